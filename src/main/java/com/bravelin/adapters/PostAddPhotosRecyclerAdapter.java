/*
 * Manages a grid of post photos that mixes photos already on the server (Photo), local files still
 * uploading (PhotoUpload) and an optional header row used as an upload button. Upload callbacks
 * find their row by upload id and then update progress, error or completion state and refresh that
 * row. setFinished swaps an upload for its resulting Photo. Single mode, set with setModeSingle,
 * keeps at most one entry: every add calls clear() first, no header is added, and getPhotos stops
 * after the first photo. Row, close and error views share one click listener and carry their
 * position as a tag.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.data.Photo;
import com.bravelin.api.data.PhotoUpload;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class PostAddPhotosRecyclerAdapter extends BaseRecyclerAdapter<Object> {
  
  /**
   * Side length of each square thumbnail in pixels: screen width minus 72dp, halved. For example,
   * on a 1080 px screen where 72dp is 216 px, this gives (1080 - 216) / 2 = 432.
   */
  private final int width;
  private final int radius;
  @NonNull private final View.OnClickListener listener;
  /**
   * When true, the adapter works in single mode; see the add overrides, ensureHeader and
   * getPhotos.
   */
  private boolean single;

  public PostAddPhotosRecyclerAdapter(@NonNull final Context context, @NonNull final View.OnClickListener listener){
    super(context);
    this.listener=listener;
    this.width=(Tools.getScreenWidthPx(context)-Tools.dpToPx(72))/2;
    this.radius=Tools.dpToPx(25);
  }
  
  @Override
  public int getItemViewType(final int position){
    final Object item=data.get(position);
    if(item instanceof Photo){
      return PhotoViewHolder.TYPE;
    }else if(item instanceof PhotoUpload){
      return PhotoUploadViewHolder.TYPE;
    }else if(item instanceof Header){
      return HeaderViewHolder.TYPE;
    }
    return super.getItemViewType(position);
  }
  
  @Override
  @NonNull public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType){
    switch(viewType){
      default: {
        return super.onCreateViewHolder(parent,viewType);
      }
      case HeaderViewHolder.TYPE: {
        final View view=inflater.inflate(R.layout.list_view_row_post_add_photo_upload_button,parent,false);
        ViewHelper.setClickListener(view,listener);
        return new HeaderViewHolder(view);
      }
      case PhotoViewHolder.TYPE: {
        final View view=inflater.inflate(R.layout.list_view_row_post_add_photo,parent,false);
        ViewHelper.setClickListener(view,listener);
        return new PhotoViewHolder(view,listener);
      }
      case PhotoUploadViewHolder.TYPE: {
        final View view=inflater.inflate(R.layout.list_view_row_post_add_photo,parent,false);
        ViewHelper.setClickListener(view,listener);
        return new PhotoUploadViewHolder(view,listener);
      }
    }
  }
  
  @Override
  public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position){
    // PhotoUploadViewHolder extends PhotoViewHolder, so it must be tested first, or uploads would
    // be bound as finished photos.
    if(holder instanceof PhotoUploadViewHolder){
      final PhotoUploadViewHolder h=(PhotoUploadViewHolder)holder;
      final PhotoUpload photo=(PhotoUpload)getItem(position);
      h.itemView.setTag(position);
      h.mClose.setTag(position);
      h.mError.setTag(position);
      // Uploads load the local file, cropped to a width-by-width square with rounded corners of
      // the given radius.
      final RequestCreator creator=Picasso.get().load(new File(photo.path.toString()))
                                           .noFade()
                                           .resize(width,width).centerCrop()
                                           .transform(new SquareRoundedCornersTransformation(radius,0,width,SquareRoundedCornersTransformation.CornerType.ALL));
      ViewHelper.setPicasso(h.mPhoto,creator,false);
      // The progress bar is shown while an upload is neither at 100 nor failed. setFinish sets 100
      // and setError sets 0 with an error, so both hide it.
      ViewHelper.setVisible(h.mProgress,photo.progress!=100 && photo.hasError()==false);
      h.mProgress.setProgress(photo.progress);
      ViewHelper.setVisible(h.mError,photo.hasError());
    }else if(holder instanceof PhotoViewHolder){
      final PhotoViewHolder h=(PhotoViewHolder)holder;
      final Photo photo=(Photo)getItem(position);
      h.itemView.setTag(position);
      h.mClose.setTag(position);
      // Finished photos load a resized remote thumbnail with the same crop and corners as uploads,
      // and never show progress or error.
      final RequestCreator creator=Picasso.get().load(Resizer.resizeSquare1000(photo.getThumbnail()))
                                           .noFade()
                                           .resize(width,width).centerCrop()
                                           .transform(new SquareRoundedCornersTransformation(radius,0,width,SquareRoundedCornersTransformation.CornerType.ALL));
      ViewHelper.setPicasso(h.mPhoto,creator,false);
      ViewHelper.setVisible(h.mProgress,false);
      ViewHelper.setVisible(h.mError,false);
    }else if(holder instanceof HeaderViewHolder){
      final HeaderViewHolder h=(HeaderViewHolder)holder;
      h.itemView.setTag(position);
    }
  }
  
  /**
   * Does nothing on an empty list. Otherwise it calls removeOfInstance for Header first, so
   * repeated calls do not pile up headers.
   */
  public void ensureHeader(){
    if(isEmpty())return;
    removeOfInstance(Header.class);
    // Outside single mode, the header goes at position 0, ahead of all photos.
    if(single==false){
      data.add(0,new Header());
    }
  }
  
  public int getPhotosCount(){
    if(isEmpty())return 0;
    int count=0;
    for(Object item:data){
      if(item==null || item instanceof Photo==false)continue;
      ++count;
    }
    return count;
  }
  
  /**
   * In single mode this returns right after the first Photo, so at most one is returned.
   */
  public Collection<? extends Photo> getPhotos(){
    final ArrayList<Photo> photos=new ArrayList<>();
    if(isEmpty())return photos;
    for(Object item:data){
      if(item==null || item instanceof Photo==false)continue;
      photos.add((Photo)item);
      if(isModeSingle())return photos;
    }
    return photos;
  }
  
  /**
   * The upload id is narrowed to int and looked up among PhotoUpload items only.
   */
  public int getPositionByPhotoUploadId(final long upload_id){
    return indexOfId((int)upload_id,PhotoUpload.class);
  }

  public PhotoUpload getPhotoUpload(final int position){
    // A negative position, such as a failed lookup, and any non-upload item both yield null, which
    // the callers below treat as nothing to update.
    if(position<0)return null;
    final Object photo=getItem(position);
    if(photo==null)return null;
    if(photo instanceof PhotoUpload==false)return null;
    return (PhotoUpload)photo;
  }

  public void setProgress(final long upload_id, final int progress){
    final int position=getPositionByPhotoUploadId(upload_id);
    final PhotoUpload item=getPhotoUpload(position);
    if(item==null)return;
    // Only the matching row is refreshed; the item object is changed in place.
    item.progress=progress;
    notifyItemChanged(position);
  }
  
  public void setError(final long upload_id, final String error){
    final int position=getPositionByPhotoUploadId(upload_id);
    final PhotoUpload item=getPhotoUpload(position);
    if(item==null)return;
    // Clearing progress together with setting the error keeps the progress bar hidden and shows
    // the error icon.
    item.progress=0;
    item.error=error;
    notifyItemChanged(position);
  }
  
  public void setError(final long upload_id, final Throwable e){
    setError(upload_id,e.getMessage());
  }
  
  public void setError(final long upload_id, @StringRes final int message){
    setError(upload_id,BaseApplication.getAppContext().getString(message));
  }
  
  public void setFinish(final long upload_id){
    final int position=getPositionByPhotoUploadId(upload_id);
    final PhotoUpload item=getPhotoUpload(position);
    if(item==null)return;
    // A progress of 100 hides the progress bar without removing the upload row.
    item.progress=100;
    notifyItemChanged(position);
  }
  
  /**
   * The upload row is removed. If the server returned a photo, the photo takes its place at the
   * same position; otherwise the row is simply dropped.
   */
  public void setFinished(final PhotoUpload upload, final Photo photo){
    if(upload==null)return;
    final int position=getPositionByPhotoUploadId(upload.getId());
    if(position<0)return;
    data.remove(position);
    if(photo!=null) {
      data.add(position, photo);
    }
    // A full refresh is used because the item count may have changed. ensureHeader then rechecks
    // the header row.
    notifyDataSetChanged();
    ensureHeader();
  }
  
  /**
   * Returns true as soon as one PhotoUpload reports hasProgress; all other items are skipped.
   */
  public boolean anyInProgress(){
    for(Object item:data){
      if(item==null || item instanceof PhotoUpload==false || ((PhotoUpload)item).hasProgress()==false)continue;
      return true;
    }
    return false;
  }
  
  public void setModeSingle(final boolean single){
    this.single=single;
  }
  
  public boolean isModeSingle(){
    return single;
  }
  
  @Override
  public void addAll(@Nullable final Collection<?> list){
    // clear() runs before the addition in single mode, so the new content replaces rather than
    // joins the old. The other add overloads do the same.
    if(isModeSingle())clear();
    super.addAll(list);
  }
  
  @Override
  public void addAll(@IntRange(from=0) final int index, @Nullable final Collection<?> list){
    if(isModeSingle())clear();
    super.addAll(index,list);
  }
  
  @Override
  public void add(@Nullable final Object item){
    if(isModeSingle())clear();
    super.add(item);
  }
  
  @Override
  public void add(@IntRange(from=0) final int index, @Nullable final Object item){
    if(isModeSingle())clear();
    super.add(index,item);
  }
  
  public static class EmptyViewHolder extends RecyclerView.ViewHolder {
    public static final int TYPE=4;
    public EmptyViewHolder(@NonNull final View view){
      super(view);
    }
  }
  
  public static class HeaderViewHolder extends RecyclerView.ViewHolder {
    public static final int TYPE=1;
    public HeaderViewHolder(@NonNull final View view){
      super(view);
      FontHelper.setTypeface(view);
    }
  }
  
  public static class PhotoViewHolder extends RecyclerView.ViewHolder {
    public static final int TYPE=2;
    @NonNull
    public final ImageView mPhoto;
    @NonNull
    public final ProgressBar mProgress;
    @NonNull
    public final ImageView mError;
    @NonNull
    public final View mClose;
    public PhotoViewHolder(@NonNull final View view, @NonNull final View.OnClickListener listener){
      super(view);
      mPhoto=view.findViewById(R.id.photo);
      mProgress=view.findViewById(R.id.progress);
      mError=view.findViewById(R.id.error);
      mClose=view.findViewById(R.id.close);
      // The error icon and close button get the same listener as the row, and their own position
      // tags let it tell which photo was tapped.
      ViewHelper.setClickListener(listener,mError,mClose);
    }
  }
  
  /**
   * Shares the photo row layout and views; only the type differs, so binding can choose upload
   * behaviour.
   */
  public static class PhotoUploadViewHolder extends PhotoViewHolder {
    public static final int TYPE=3;
    public PhotoUploadViewHolder(@NonNull final View view, @NonNull final View.OnClickListener listener){
      super(view,listener);
    }
  }
  
  public static class Header {
  
  }
}
