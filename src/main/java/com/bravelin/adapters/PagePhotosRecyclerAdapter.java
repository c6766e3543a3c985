/*
 * Shows a page's photo grid in a RecyclerView whose single data list mixes saved Photo items,
 * in-progress PhotoUpload items and a Header item that inflates the upload button row.
 * getItemViewType maps each item's class to a holder TYPE, onCreateViewHolder inflates the
 * matching row, and onBindViewHolder loads the picture through Picasso and sets visibility from
 * the item's state. Upload callbacks look up an upload by id, change it in place and notify that
 * row. setFinished swaps the upload for its saved Photo and then calls ensureFooter so the Header
 * ends up last. Drag reordering runs through ItemTouchHelperAdapter, and touching a photo row
 * starts the drag.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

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
import com.bravelin.view.widget.recyclerview.drag.ItemTouchHelperAdapter;
import com.bravelin.view.widget.recyclerview.drag.ItemTouchHelperViewHolder;
import com.bravelin.view.widget.recyclerview.drag.OnStartDragListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class PagePhotosRecyclerAdapter
    extends BaseRecyclerAdapter<Object>
    implements ItemTouchHelperAdapter {
    /**
     * Side of each square thumbnail in pixels: screen width minus 36dp on each side, halved. For
     * example, a 1080px screen where 72dp is 216px gives (1080 - 216) / 2 = 432.
     */
    private final int width;
    /**
     * Corner radius in pixels, passed to SquareRoundedCornersTransformation for every thumbnail.
     */
    private final int radius;

    /**
     * Receives clicks from rows, the header and the close and error views; the tags set in
     * onBindViewHolder hold the adapter position, so the listener can tell which item was hit.
     */
    private final View.OnClickListener listener;
    private final OnStartDragListener dragStartListener;

    /**
     * Holder for a saved photo row. It is also the base for upload rows, which share its layout
     * and drag behaviour.
     */
    public static class PhotoViewHolder
        extends RecyclerView.ViewHolder
        implements ItemTouchHelperViewHolder {
        public final static int TYPE = 2;

        public final ImageView mPhoto;
        public final ProgressBar mProgress;
        public final ImageView mError;
        public final View mClose;
        public final View mDefault;

        public PhotoViewHolder(View view, View.OnClickListener listener, OnStartDragListener dragStartListener) {
            super(view);

            mPhoto = view.findViewById(R.id.photo);
            mProgress = view.findViewById(R.id.progress);
            mError = view.findViewById(R.id.error);
            mClose = view.findViewById(R.id.close);
			mDefault = view.findViewById(R.id.default_container);

            ViewHelper.setClickListener(listener, mError, mClose);

            // Any press on the row asks the drag listener to start dragging this holder at once,
            // without waiting for a long press.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        dragStartListener.onStartDrag(PhotoViewHolder.this);
                    }
                    // Returning false leaves the touch unconsumed, so the row's click listener
                    // still gets the tap.
                    return false;
                }
            });
        }

		/**
		 * The default marker and the close button are shown one at a time, so the default photo
		 * gets no remove control.
		 */
		public void setDefault(boolean isDefault) {
			ViewHelper.setVisible(mDefault, isDefault);
			ViewHelper.setVisible(mClose, !isDefault);
		}

        /**
         * Dims the photo while the row is picked up for dragging; onItemClear restores full
         * opacity when it is released.
         */
        @Override
        public void onItemSelected() {
            mPhoto.setAlpha(0.6f);
        }

        @Override
        public void onItemClear() {
            mPhoto.setAlpha(1f);
        }
    }

    public static class PhotoUploadViewHolder
        extends PhotoViewHolder {
        public final static int TYPE = 3;

        public PhotoUploadViewHolder(View view, View.OnClickListener listener, OnStartDragListener dragListener) {
            super(view, listener, dragListener);
        }
    }

    /**
     * Marker object with no fields; its presence in data is what makes the upload button row
     * appear.
     */
    public static class Header {
    }

    public static class HeaderViewHolder
        extends RecyclerView.ViewHolder {

        public final static int TYPE = 1;

        public HeaderViewHolder(View view) {
            super(view);

            FontHelper.setTypeface(view);
        }
    }

    public static class EmptyViewHolder
        extends RecyclerView.ViewHolder {

        public final static int TYPE = 4;

        public EmptyViewHolder(View view) {
            super(view);
        }
    }

    public PagePhotosRecyclerAdapter(Context context, View.OnClickListener listener, OnStartDragListener dragStartListener) {
        super(context);

        this.listener  = listener;
        this.dragStartListener = dragStartListener;

        this.width  = (Tools.getScreenWidthPx(context) - Tools.dpToPx(36 * 2)) / 2;
        this.radius = Tools.dpToPx(25);
    }

    @Override
    public int getItemViewType(int position) {
        Object obj = data.get(position);

        // Items that match none of the three classes fall back to the base adapter's view type.
        if (obj instanceof Photo)
            return PhotoViewHolder.TYPE;
        else if (obj instanceof PhotoUpload)
            return PhotoUploadViewHolder.TYPE;
        else if (obj instanceof Header)
            return HeaderViewHolder.TYPE;

        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        // The switch value is the view type from getItemViewType, despite the parameter name.
        // Photo and upload rows inflate the same layout and differ only in holder class.
        switch (position) {
            case HeaderViewHolder.TYPE:
                View header = inflater.inflate(R.layout.list_view_row_page_photo_upload_button, parent, false);
                ViewHelper.setClickListener(header, listener);
                return new HeaderViewHolder(header);

            case PhotoViewHolder.TYPE:
                View photo = inflater.inflate(R.layout.list_view_row_page_photo, parent, false);
                ViewHelper.setClickListener    (photo, listener);
                return new PhotoViewHolder(photo, listener, dragStartListener);

            case PhotoUploadViewHolder.TYPE:
                View picture = inflater.inflate(R.layout.list_view_row_page_photo, parent, false);
                ViewHelper.setClickListener    (picture, listener);
                return new PhotoUploadViewHolder(picture, listener, dragStartListener);

            default:
                return super.onCreateViewHolder(parent, position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // PhotoUploadViewHolder is checked before PhotoViewHolder because it is a subclass and
        // would otherwise fall into the photo branch.
        if (holder instanceof PhotoUploadViewHolder) {
            PhotoUploadViewHolder vh = (PhotoUploadViewHolder) holder;
            PhotoUpload item = (PhotoUpload) getItem(position);

            vh.itemView.setTag(position);
            vh.mClose.setTag(position);
            vh.mError.setTag(position);

            // Uploads load straight from the local file being sent, cropped to a width x width
            // square with all corners rounded.
            RequestCreator picasso = Picasso.get()
                .load    (new File(item.path))
                .noFade()
                .resize  (width, width)
                .centerCrop()
                .transform(new SquareRoundedCornersTransformation(radius, 0, width,
                    SquareRoundedCornersTransformation.CornerType.ALL));
            ViewHelper.setPicasso (vh.mPhoto   , picasso, false);
            // The bar shows only while an upload is running. For example, progress 45 with no
            // error shows it at 45, setFinish's 100 hides it, and setError resets progress to 0
            // but hides it through hasError.
            ViewHelper.setVisible (vh.mProgress, item.progress != 100 && !item.hasError());
            vh.mProgress.setProgress(item.progress);
            ViewHelper.setVisible (vh.mError   , item.hasError());

        } else if (holder instanceof PhotoViewHolder) {
            PhotoViewHolder vh = (PhotoViewHolder) holder;
            Photo item = (Photo) getItem(position);

            vh.itemView.setTag(position);
            vh.mClose.setTag(position);

            // Saved photos load from the thumbnail URL passed through Resizer.resizeSquare1000,
            // then are scaled down to the same rounded square.
            RequestCreator picasso = Picasso.get()
                .load    (Resizer.resizeSquare1000(item.getThumbnail()))
                .noFade()
                .resize  (width, width)
                .centerCrop()
                .transform(new SquareRoundedCornersTransformation(radius, 0, width,
                    SquareRoundedCornersTransformation.CornerType.ALL));
            ViewHelper.setPicasso (vh.mPhoto   , picasso, false);
            ViewHelper.setVisible (vh.mProgress, false);
            ViewHelper.setVisible (vh.mError   , false);

			// Only the photo at position 0 is marked default, so a drag that moves another photo
			// to the top changes the default once rows rebind.
			vh.setDefault(position == 0);

        } else if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder vh = (HeaderViewHolder) holder;
            vh.itemView.setTag(position);
        }
    }

    /**
     * Moves the Header to the end of data: an existing one is removed, then a new one is appended
     * if anything is left. Does nothing on an empty list and notifies nothing itself, so callers
     * must refresh the view.
     */
    public void ensureFooter() {
        if (isEmpty())
            return;

        int indexOf = indexOfInstance(Header.class);
        if (indexOf >= 0) {
            data.remove(indexOf);
        }

        // Add only if there is at least one record
        if (data.size() > 0)
            data.add(new Header());
    }

    /**
     * Counts Photo items only; uploads, the Header and nulls are skipped.
     */
    public int getPhotosCount() {
        if (isEmpty())
            return 0;

        int result = 0;
        for (Object o : data) {
            if (o == null || !(o instanceof Photo)) {
                continue;
            }

            result ++;
        }

        return result;
    }

    /**
     * Returns the Photo at the index found by indexOfInstance, or null when there is no Photo.
     */
    public Photo getMainPhoto() {
        int indexOf = indexOfInstance(Photo.class);
        if (indexOf < 0)
            return null;

        return (Photo) getItem(indexOf);
    }

    /**
     * Returns a new list of the Photo items in their current order, or an empty list when there
     * are none.
     */
    public Collection<? extends Photo> getPhotos() {
		ArrayList<Photo> results = new ArrayList<>();
        if (isEmpty()) {
			return results;
		}

        for (Object o : data) {
            if (o == null || !(o instanceof Photo)) {
                continue;
            }
            results.add( (Photo) o);
        }

		return results;
    }

    /**
     * Collects getId() of each Photo in current data order; pending uploads and the Header are
     * left out.
     */
    public Collection<? extends Integer> getPhotoIds() {
        ArrayList<Integer> results = new ArrayList<>();
        if (isEmpty()) {
            return results;
        }

        for (Object o : data) {
            if (o == null || !(o instanceof Photo)) {
                continue;
            }

            results.add (((Photo) o).getId());
        }

        return results;
    }

    /**
     * The long upload id is narrowed to int for the base lookup by id among PhotoUpload items.
     */
    public int getPositionByPhotoUploadId(long uploadId) {
        return indexOfId ((int) uploadId, PhotoUpload.class);
    }

    /**
     * Returns null for a negative position, a null item or a non-upload item. The setters below
     * rely on this to ignore ids that are not found.
     */
    public PhotoUpload getPhotoUpload(int position) {
        if (position < 0)
            return null;

        Object obj = getItem(position);
        if (obj == null)
            return null;

        if (!(obj instanceof PhotoUpload))
            return null;

        return (PhotoUpload) obj;
    }

    public void setProgress(long uploadId, int progress) {
        int position = getPositionByPhotoUploadId(uploadId);
        PhotoUpload item = getPhotoUpload(position);
        if (item == null)
            return;

        item.progress = progress;
        notifyItemChanged(position);
    }

    /**
     * Resets progress to 0 and stores the message, so on rebind hasError hides the bar and shows
     * the error icon.
     */
    public void setError(long uploadId, String error) {
        int position = getPositionByPhotoUploadId(uploadId);
        PhotoUpload item = getPhotoUpload(position);
        if (item == null)
            return;

        item.progress    = 0;
        item.error = error;

        notifyItemChanged(position);
    }

    public void setError(long uploadId, Throwable e) {
        // The throwable's message becomes the error text as-is.
        String error = e.getMessage();
        setError (uploadId, error);
    }

    public void setError (long uploadId, int messageId) {
        // Resolves the string resource through the application context rather than a view's
        // context.
        String error = BaseApplication.getAppContext()
            .getString(messageId);
        setError (uploadId, error);
    }

    public void setFinish(long uploadId) {
        int position = getPositionByPhotoUploadId(uploadId);
        PhotoUpload item = getPhotoUpload(position);
        if (item == null)
            return;

        item.progress = 100;
        notifyItemChanged(position);
    }

    /**
     * Replaces the finished upload with the saved photo in the same slot, keeping the user's
     * order. With a null photo the upload is only removed. An unknown id leaves data untouched,
     * but the list is still refreshed and the Header is moved last.
     */
    public void setFinished(PhotoUpload upload, Photo photo) {
        if (upload == null)
            return;

        int position = getPositionByPhotoUploadId(upload.getId());
        if (position > -1 && position < data.size()) {
            data.remove(position);

            if (photo != null)
                data.add(position, photo);
        }

        notifyDataSetChanged();
        ensureFooter();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // swap reorders data so positions match what the user sees; returning true accepts every
        // move.
        swap(fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);

        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        data.remove(position);
        notifyItemRemoved(position);
        // Rebinds every later row so its position tag matches its new index. For example, with 5
        // items, removing position 1 leaves 4 and rebinds 3 rows starting at 1.
        notifyItemRangeChanged(position, data.size() - position);
    }

    @Override
    public void onItemMoved(RecyclerView.ViewHolder viewHolder) {
        if (dragStartListener != null) {
            dragStartListener.onStopDrag(viewHolder);
        }
    }
}
