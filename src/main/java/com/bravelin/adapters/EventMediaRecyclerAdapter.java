/*
 * Feeds a RecyclerView with a mixed list of event media (Photo, Movie and PhotoUpload objects held
 * in the inherited data list), shown in one of two modes. In preview mode every adapter position
 * is a batch of up to 16 consecutive items, drawn by one CompoundViewHolder whose fixed tiles get
 * their pixel sizes from per-slot span tables. In details mode each position is one data item,
 * drawn by PhotoViewHolder for a Photo or PhotoUploadViewHolder for a PhotoUpload. Upload
 * callbacks find a PhotoUpload by id, change its progress or error in place and refresh its row;
 * setFinished swaps it for the uploaded Photo. The nested ItemAnimator plays a heart animation on
 * a photo row when a change carries the ACTION_LIKE_IMAGE_CLICKED payload, keeping running
 * animations per holder so it can cancel them and report when they finish.
 */
package com.bravelin.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.data.Movie;
import com.bravelin.api.data.Photo;
import com.bravelin.api.data.PhotoUpload;
import com.bravelin.api.data.UITheme;
import com.bravelin.session.Session;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.fragment.EventMediaFragment;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Items are kept as Object because photos, movies and uploads share one list; every bind path
 * checks the runtime class before casting. The data list and context come from
 * BaseRecyclerAdapter.
 */
public class EventMediaRecyclerAdapter extends BaseRecyclerAdapter<Object> {

    /**
     * Change payload recognised by ItemAnimator.recordPreLayoutInformation and animateChange;
     * sending this string through notifyItemChanged(position, payload) on a photo row starts the
     * heart animation.
     */
    public static final String ACTION_LIKE_IMAGE_CLICKED = "hearth";
    /**
     * The mode field starts at 0, so a new adapter is in preview mode until setModeDetails is
     * called.
     */
    private static final int MODE_PREVIEW = 0;
    private static final int MODE_DETAILS = 1;

    private int mode;
    private final View.OnClickListener listener;
    /**
     * 16dp gap used both as the outer margin in the column width and as the gap added between
     * spanned columns in tile sizes.
     */
    private final int padding2;
    /**
     * One grid column in pixels: a third of the screen width after removing two 16dp gaps.
     * Example: a 1080px screen where 16dp is 48px gives (1080 - 96) / 3 = 328.
     */
    private final int width;
    /**
     * Screen width in pixels, read once here; detail rows size their main image to it.
     */
    private final int widthFull;
    /**
     * Side of the round avatar in detail rows, 32dp in pixels.
     */
    private final int detailProfilePhotoSize;
    /**
     * Tiles per compound row; it must equal the length of the slot arrays and of
     * CompoundViewHolder.widths and heights, or binding indexes past their ends.
     */
    private static final int PARTITION_SIZE = 16;
    /**
     * Formats upload times as text relative to the current moment.
     */
    private final PrettyTime time;
    /**
     * Theme supplying text and tint colours for detail rows; set through setUI, and it stays null
     * if setUI returns early because context is null.
     */
    private UITheme mUI;

    /**
     * All pixel sizes are worked out once here; setUI(null) then installs the default theme, which
     * needs context to be set by the base constructor.
     */
    public EventMediaRecyclerAdapter(Context context, View.OnClickListener listener) {
        super(context);
        this.listener = listener;
        padding2 = Tools.dpToPx(16);
        detailProfilePhotoSize = Tools.dpToPx(32);
        widthFull = Tools.getScreenWidthPx(BaseApplication.getAppContext());
        width = (int)((widthFull - padding2 * 2) / 3f);
        time = new PrettyTime();
        setUI(null);
    }


    /**
     * Changing the mode does not notify the view; getItemCount and getItemViewType both depend on
     * it, so the caller has to refresh the data set after switching.
     */
    public void setModePreview(){
        mode = MODE_PREVIEW;
    }


    public void setModeDetails(){
        mode = MODE_DETAILS;
    }


    public boolean isModeDetails(){
        return mode == MODE_DETAILS;
    }


    public boolean isModePreview(){
        return mode == MODE_PREVIEW;
    }


    /**
     * In preview mode the type never depends on the position, because each position is a batch. In
     * details mode a Photo or PhotoUpload gets its own type; a Movie, null or any other object
     * falls to -1, which onCreateViewHolder hands to the base class.
     */
    @Override
    public int getItemViewType(int position) {
        if (mode == MODE_PREVIEW) {
            return CompoundViewHolder.TYPE;
        }
        else if (mode == MODE_DETAILS) {
            Object o = data.get(position);
            if (o instanceof Photo) {
                return PhotoViewHolder.TYPE;
            }
            else if (o instanceof PhotoUpload) {
                return PhotoUploadViewHolder.TYPE;
            }
        }
        return -1;
    }


    /**
     * Each known type inflates its own row layout without attaching it to the parent, and every
     * holder shares the one click listener given to the adapter.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case CompoundViewHolder.TYPE:
                View compoundView = LayoutInflater.
                        from(parent.getContext()).
                        inflate(R.layout.list_view_row_event_media_compound, parent, false);
                return new CompoundViewHolder(compoundView, listener);

            case PhotoViewHolder.TYPE:
                View photoView = LayoutInflater.
                        from(parent.getContext()).
                        inflate(R.layout.list_view_row_event_media_photo, parent, false);
                return new PhotoViewHolder(photoView, listener);

            case PhotoUploadViewHolder.TYPE:
                View photoUploadView = LayoutInflater.
                        from(parent.getContext()).
                        inflate(R.layout.list_view_row_event_media_photo_upload, parent, false);
                return new PhotoUploadViewHolder(photoUploadView, listener);
        }

        return super.onCreateViewHolder(parent, viewType);
    }


    /**
     * Picks the bind path by holder class. For detail holders the position is an index into data;
     * for the compound holder it is a batch number.
     */
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PhotoViewHolder) {
            final PhotoViewHolder thisHolder = (PhotoViewHolder)holder;
            final Photo photo = (Photo)data.get(position);
            // Stores the data index on the clickable views so the shared listener can tell which
            // item was tapped.
            thisHolder.setTag(position);

            final boolean hasUser = photo.hasUser();
            // With a user the avatar is cropped to a circle: a corner radius of half the 32dp size
            // rounds all four corners into one. Without a user, the app icon and app name are
            // shown in its place.
            if (hasUser) {
                RequestCreator requestCreator = Picasso.get().
                        load(Resizer.resizeSquare200(photo.user.photo)).
                        noFade().
                        resize(detailProfilePhotoSize, detailProfilePhotoSize).
                        centerCrop().
                        transform(new RoundedCornersTransformation(detailProfilePhotoSize/2, 0, RoundedCornersTransformation.CornerType.ALL));
                ViewHelper.setPicasso(thisHolder.mProfilePhoto, requestCreator, false);
                ViewHelper.setOrHide(thisHolder.mProfileName, photo.user.name);
            }
            else {
                ViewHelper.setOrHide(thisHolder.mProfilePhoto, R.drawable.ic_intro_appic_new);
                ViewHelper.setOrHide(thisHolder.mProfileName, R.string.app_name);
            }

            ViewHelper.setTextColorInt(thisHolder.mProfileName, mUI.getBackgroundTextColor());
            ViewHelper.setTintInt(thisHolder.mMore, mUI.getBackgroundTextColor());
            ViewHelper.setOrHide(thisHolder.mDate, time.format(photo.getUploadedAt()));
            ViewHelper.setTextColorInt(thisHolder.mDate, mUI.getBackgroundTextColor());

            // Lets the photo cache its display height in heightInAspect, passing the full width
            // and 10/27 of it as the second argument (400px for a 1080px screen); the image view
            // is then sized to exactly that, so the request is resized to match.
            photo.ensureHeightInAspect(widthFull, widthFull*10/27);
            ViewHelper.setSizePx(thisHolder.mPhoto, widthFull, photo.heightInAspect);
            RequestCreator requestCreator = Picasso.get().
                    load(Resizer.resizeAspect1000(photo.getThumbnail())).
                    noFade().
                    resize(widthFull, photo.heightInAspect).
                    centerCrop();
            ViewHelper.setPicasso(thisHolder.mPhoto, requestCreator, false);
            // Hides the overlay heart, since a recycled holder may keep the alpha left by an
            // earlier animation; the ItemAnimator raises it again only while it plays.
            thisHolder.mPhotoHeath.setAlpha(0f);

            // A null like count or one equal to 0 gives null text; the count is then made
            // invisible rather than gone, so the row layout keeps its space.
            final String countString = photo.likes == null || photo.likes.equals(0) ? null : String.valueOf(photo.likes);
            ViewHelper.set(thisHolder.mCount, countString);
            ViewHelper.setVisibleOrInvisible(thisHolder.mCount, !TextUtils.isEmpty(countString));
            ViewHelper.setTextColorInt(thisHolder.mCount, mUI.getBackgroundTextColor());

            // The heart icon comes from a static lookup in EventMediaFragment keyed on the photo
            // id, so it reflects the like state kept by the fragment rather than a field of the
            // photo.
            ViewHelper.setOrHide(thisHolder.mHeart, EventMediaFragment.getStatusIcon(photo.getId()));
            ViewHelper.setTintInt(thisHolder.mHeart, mUI.getBackgroundTextColor());

            ViewHelper.setTextColorInt(thisHolder.mShareText, mUI.getBackgroundTextColor());
            ViewHelper.setTintInt(thisHolder.mShareIcon, mUI.getBackgroundTextColor());
        }
        else if (holder instanceof PhotoUploadViewHolder) {
            // Upload rows show the signed-in session's own avatar and name, with the date
            // formatted from the current time rather than from the item.
            final PhotoUploadViewHolder thisHolder = (PhotoUploadViewHolder)holder;
            final PhotoUpload photoUpload = (PhotoUpload)data.get(position);
            thisHolder.setTag(position);

            final String photo = Session.instance().getProfilePhoto();
            final String name = Session.instance().getFullName();
            RequestCreator requestCreator = Picasso.get().
                    load(Resizer.resizeSquare200(photo)).
                    noFade().
                    resize(detailProfilePhotoSize, detailProfilePhotoSize).
                    centerCrop().
                    transform(new RoundedCornersTransformation(detailProfilePhotoSize/2, 0, RoundedCornersTransformation.CornerType.ALL));
            ViewHelper.setPicasso(thisHolder.mProfilePhoto, requestCreator, false);
            ViewHelper.setOrHide(thisHolder.mProfileName, name);
            ViewHelper.setTextColorInt(thisHolder.mProfileName, mUI.getBackgroundTextColor());
            ViewHelper.setOrHide(thisHolder.mDate, time.format(Calendar.getInstance()));
            ViewHelper.setTextColorInt(thisHolder.mDate, mUI.getBackgroundTextColor());

            // Same sizing as a photo row, but the image is read from the local file at
            // photoUpload.path instead of a URL.
            photoUpload.ensureHeightInAspect(widthFull, widthFull * 10 / 27);
            ViewHelper.setSizePx(thisHolder.mPhoto, widthFull, photoUpload.heightInAspect);
            RequestCreator thumbnailCreator = Picasso.get().
                    load(new File(photoUpload.path)).
                    noFade().
                    resize(widthFull, photoUpload.heightInAspect).
                    centerCrop();
            ViewHelper.setPicasso(thisHolder.mPhoto, thumbnailCreator, false);

            // The bar shows while progress is below 100 and there is no error; setError resets
            // progress to 0 and setFinish sets it to 100, and either one hides the bar here.
            ViewHelper.setVisible(thisHolder.mProgress, photoUpload.progress != 100 && !photoUpload.hasError());
            thisHolder.mProgress.setProgress(photoUpload.progress);

            ViewHelper.setVisible(thisHolder.mError, photoUpload.hasError());

        }
        else if (holder instanceof CompoundViewHolder) {
            // The batch holds items position*16 up to position*16+15. Slots past the end of the
            // batch are hidden, and so is any slot whose item cannot be drawn, so a short last
            // batch leaves its trailing tiles empty.
            final CompoundViewHolder thisHolder = (CompoundViewHolder)holder;
            final List<Object> cluster = getBatch(position);

            int index;
            final int count = cluster.size();
            for (index = 0; index < PARTITION_SIZE; ++index) {
                if (index < count) {
                    Object o = cluster.get(index);
                    boolean set = onBindViewHolderPart(
                            thisHolder.mPhotos[index],
                            thisHolder.mPlays[index],
                            thisHolder.mProgresses[index],
                            thisHolder.mErrors[index],
                            thisHolder.mContainers[index],
                            o,
                            index);
                    ViewHelper.setVisible(thisHolder.mContainers[index], set);
                }
                else {
                    ViewHelper.setVisible(thisHolder.mContainers[index], false);
                }
            }
        }
    }


    /**
     * Binds one tile and returns whether it can be shown. It returns false for null, for any class
     * other than Photo, Movie or PhotoUpload, and for an empty thumbnail URL or file path, and the
     * caller then hides the container.
     */
    private boolean onBindViewHolderPart(@NonNull ImageView thisPhoto, @NonNull View thisPlay, @NonNull ProgressBar thisProgress, @NonNull View thisError, @NonNull View thisContainer, Object o, int index) {
        if (o == null) {
            return false;
        }

        final RequestCreator photoCreator;
        PhotoUpload photoUpload = null;
        if (o instanceof Photo) {
            final String thumbnailUrl = ((Photo)o).getThumbnail();
            if (TextUtils.isEmpty(thumbnailUrl)) return false;
            photoCreator = Picasso.get().load(Resizer.resizeAspect1000(thumbnailUrl));
        }
        else if (o instanceof Movie) {
            final String thumbnailUrl = ((Movie)o).getThumbnailUrl();
            if (TextUtils.isEmpty(thumbnailUrl)) return false;
            photoCreator = Picasso.get().load(Resizer.resizeAspect1000(thumbnailUrl));
        }
        else if (o instanceof PhotoUpload) {
            photoUpload = (PhotoUpload)o;
            if (TextUtils.isEmpty(photoUpload.path)) return false;
            photoCreator = Picasso.get().load(new File(photoUpload.path));
        }
        else {
            return false;
        }

        // The tile size is spans times the column width plus one gap between each pair of adjacent
        // spans. Example with width 328 and padding2 48: slot 0 spans 2 by 2, so 656 + 48 = 704
        // square; slot 10 spans 3 by 3, so 984 + 96 = 1080, the full screen width.
        final int widthSpans = width * CompoundViewHolder.widths[index];
        final int widthGaps = (CompoundViewHolder.widths[index]-1) * padding2;
        final int heightSpans = width * CompoundViewHolder.heights[index];
        final int heightGaps = (CompoundViewHolder.heights[index]-1) * padding2;

        final RequestCreator creator = photoCreator.
                noFade().
                resize(widthSpans + widthGaps, heightSpans+heightGaps).
                centerCrop().
                transform(new RoundedCornersTransformation(Tools.dpToPx(24), 0, RoundedCornersTransformation.CornerType.ALL));
        ViewHelper.setPicasso(thisPhoto, creator, false);

        // The play badge is shown only for movies and is reset on every bind, because tiles are
        // recycled between item types.
        ViewHelper.setVisible(thisPlay, o instanceof Movie);

        // Only uploads still below 100 and without an error show progress, and only uploads with
        // an error show the error badge; photos and movies hide both.
        boolean showProgress = photoUpload != null && !(photoUpload.progress == 100 || photoUpload.hasError());
        boolean showError = photoUpload != null && photoUpload.hasError();
        ViewHelper.setVisible(thisProgress, showProgress);
        // Resets the bar to 0 for non-uploads so a recycled tile does not keep an earlier upload's
        // value.
        thisProgress.setProgress(photoUpload == null ? 0 : photoUpload.progress);
        ViewHelper.setVisible(thisError, showError);

        // Tags the tile and its error badge with the item's index in the full data list, not its
        // slot or batch number, so clicks resolve directly to data. indexOf returns the first
        // element equal to o, so items that compare equal share the first one's index.
        ViewHelper.setTag(data.indexOf(o), thisContainer, thisError);
        return true;
    }


    /**
     * Returns the index-th run of 16 items, or a new empty list if the index is negative or past
     * the last batch. The whole list is split again on each call, so the cost grows with the data
     * size.
     */
    public List<Object> getBatch(int index) {
        if (index < 0) {
            return new ArrayList<>();
        }

        final List<List<Object>> partitions = partition(data, PARTITION_SIZE);
        if (partitions.size() > index) {
            return partitions.get(index);
        }

        return new ArrayList<>();
    }


    /**
     * Splits the list into consecutive copies of partitionSize items, the last one shorter.
     * Example: 35 items with size 16 give runs of 16, 16 and 3; an empty list gives no runs.
     * partitionSize must be positive; with 0 the index never advances and the loop never ends.
     */
    static <T> List<List<T>> partition(List<T> countries, int partitionSize)
    {
        List<List<T>> partitions = new ArrayList<>();
        int index = 0;
        int size = countries.size();
        while (index < size) {
            int min = Math.min(size, index + partitionSize);
            partitions.add(new ArrayList<>(countries.subList(index, min)));
            index += partitionSize;
        }
        return partitions;
    }


    /**
     * Preview mode counts batches, which is the item count divided by 16 and rounded up (35 items
     * give 3 rows). Details mode counts items, and any other mode value gives an empty list.
     */
    @Override
    public int getItemCount() {
        if (mode == MODE_PREVIEW) {
            return partition(data, PARTITION_SIZE).size();
        }
        else if (mode == MODE_DETAILS) {
            return super.getItemCount();
        }
        return 0;
    }


    /**
     * Builds a new list of only the Photo items, in data order, skipping nulls and every other
     * class.
     */
    public ArrayList<Photo> getPhotos() {
        ArrayList<Photo> photos = new ArrayList<>();
        for (Object o : data) {
            if (o == null) continue;
            if (!(o instanceof Photo)) continue;
            photos.add((Photo)o);
        }
        return photos;
    }


    /**
     * Same filter as getPhotos, keeping only Movie items.
     */
    public ArrayList<Movie> getMovies() {
        ArrayList<Movie> movies = new ArrayList<>();
        for (Object o : data) {
            if (o == null) continue;
            if (!(o instanceof Movie)) continue;
            movies.add((Movie)o);
        }
        return movies;
    }


    /**
     * A null theme is replaced by a default built from the context's dark-mode setting. Nothing
     * happens when context is null; otherwise every row is rebound so the new colours apply.
     */
    public void setUI(UITheme eu) {
        if (context == null) return;
        eu = eu == null ? UITheme.buildDefault(context, ViewHelper.isDarkMode(context, false)) : eu;
        mUI = eu;
        notifyDataSetChanged();
    }


    /**
     * The long id is narrowed to int before the base class looks it up, so ids beyond the int
     * range wrap around and may not match.
     */
    public int getPositionByPhotoUploadId(long id) {
        return indexOfId((int)id, PhotoUpload.class);
    }


    /**
     * Returns null for a negative position, a null item or an item that is not an upload; callers
     * rely on this to ignore unknown ids.
     */
    public PhotoUpload getPhotoUpload(int position) {
        if (position < 0) return null;
        final Object o = getItem(position);
        if (o == null) return null;
        if (!(o instanceof PhotoUpload)) return null;
        return (PhotoUpload)o;
    }


    /**
     * An unknown id is ignored. Otherwise the upload is changed in place and only its position is
     * refreshed, which rebinds the progress bar.
     */
    public void setProgress(long id, int progress) {
        final int positionToChange = getPositionByPhotoUploadId(id);
        final PhotoUpload photoUploadToChange = getPhotoUpload(positionToChange);
        if (photoUploadToChange == null) return;
        photoUploadToChange.progress = progress;
        notifyItemChanged(positionToChange);
    }


    /**
     * An error also resets progress to 0, so both bind paths hide the bar and show the error
     * badge.
     */
    public void setError(long id, String error) {
        final int positionToChange = getPositionByPhotoUploadId(id);
        final PhotoUpload photoUploadToChange = getPhotoUpload(positionToChange);
        if (photoUploadToChange == null) return;
        photoUploadToChange.progress = 0;
        photoUploadToChange.error = error;
        notifyItemChanged(positionToChange);
    }


    /**
     * Passes the throwable's message through as is, so a throwable without a message gives a null
     * error text.
     */
    public void setError(long id, Throwable e) {
        setError(id, e.getMessage());
    }


    /**
     * Resolves the string resource through the application context, so it does not depend on this
     * adapter's context.
     */
    public void setError(long id, int errorResHelp) {
        setError(id, BaseApplication.getAppContext().getString(errorResHelp));
    }


    /**
     * Progress 100 hides the bar in both the upload row and the compound tile.
     */
    public void setFinish(long id) {
        final int positionToChange = getPositionByPhotoUploadId(id);
        final PhotoUpload photoUploadToChange = getPhotoUpload(positionToChange);
        if (photoUploadToChange == null) return;
        photoUploadToChange.progress = 100;
        notifyItemChanged(positionToChange);
    }


    /**
     * Replaces the upload at its position with the uploaded photo, or just removes it when
     * photoNew is null. The range check guards against an id that is not found. A full refresh
     * follows because a removal shifts every later item and can change batch boundaries.
     */
    public void setFinished(PhotoUpload photoUploadOld, Photo photoNew) {
        if (photoUploadOld == null) return;
        final int positionToReplace = getPositionByPhotoUploadId(photoUploadOld.getId());
        if (positionToReplace >-1 && positionToReplace < data.size()) {
            data.remove(positionToReplace);
            if (photoNew != null) {
                data.add(positionToReplace, photoNew);
            }
        }
        notifyDataSetChanged();
    }


    public static class Empty {

    }


    /**
     * Detail row for an upload in progress, type 2. Clicks on the avatar, name and error badge go
     * to the shared listener.
     */
    public static class PhotoUploadViewHolder extends RecyclerView.ViewHolder {

        public static final int TYPE = 2;

        public final ImageView mProfilePhoto;
        public final TextView mProfileName;
        public final TextView mDate;

        private final View mPhotoContainer;
        public final ImageView mPhoto;
        public final ProgressBar mProgress;
        public final View mError;

        public PhotoUploadViewHolder(View v, View.OnClickListener listener) {
            super(v);

            mProfilePhoto = v.findViewById(R.id.profile_photo);
            mProfileName = v.findViewById(R.id.profile_name);
            mDate = v.findViewById(R.id.date);
            mPhotoContainer = v.findViewById(R.id.photo_container);
            mPhoto = v.findViewById(R.id.photo);
            mProgress = v.findViewById(R.id.progress);
            mError = v.findViewById(R.id.error);

            ViewHelper.setClickListener(
                    listener,
                    mProfilePhoto,
                    mProfileName,
                    mError
            );
        }


        /**
         * Tags the same three clickable views with the data index, so the listener can map a click
         * back to its item.
         */
        public void setTag(int tag) {
            ViewHelper.setTag(
                    tag,
                    mProfilePhoto,
                    mProfileName,
                    mError);
        }
    }


    /**
     * Detail row for a posted photo, type 1. Plain clicks cover the header, menu, heart and share
     * views, while taps on the photo area go through a gesture detector.
     */
    public static class PhotoViewHolder extends RecyclerView.ViewHolder {

        public static final int TYPE = 1;

        public final ImageView mProfilePhoto;
        public final TextView mProfileName;
        public final ImageView mMore;
        public final TextView mDate;

        private final View mPhotoContainer;
        public final ImageView mPhoto;
        private final ImageView mPhotoHeath;
        public final TextView mCount;
        public final ImageView mHeart;
        public final View mShare;
        public final TextView mShareText;
        public final ImageView mShareIcon;

        /**
         * Turns touches on the photo container into clicks: a single tap clicks mPhoto and a
         * double tap clicks mHeart, so a double tap on the photo acts like pressing the heart.
         */
        private final GestureDetector mGestureDetector;

        public PhotoViewHolder(View v, View.OnClickListener listener) {
            super(v);
            mProfilePhoto = v.findViewById(R.id.profile_photo);
            mProfileName = v.findViewById(R.id.profile_name);
            mMore = v.findViewById(R.id.more);
            mDate = v.findViewById(R.id.date);
            mPhotoContainer = v.findViewById(R.id.photo_container);
            mPhoto = v.findViewById(R.id.photo);
            mPhotoHeath = v.findViewById(R.id.photo_heart);
            mCount = v.findViewById(R.id.count);
            mHeart = v.findViewById(R.id.heart);
            mShare = v.findViewById(R.id.share);
            mShareText = v.findViewById(R.id.share_text);
            mShareIcon = v.findViewById(R.id.share_icon);

            ViewHelper.setClickListener(
                    listener,
                    mProfilePhoto,
                    mProfileName,
                    mMore,
                    mHeart,
                    mShare
            );

            mGestureDetector = new GestureDetector(v.getContext(), new GestureListener(listener, mPhoto, mHeart));

            // The touch listener returns the detector's result; since onDown always returns true,
            // the container keeps getting the rest of each gesture.
            mPhotoContainer.setOnTouchListener((view, event) -> mGestureDetector.onTouchEvent(event));
        }


        /**
         * mPhoto and mPhotoContainer are tagged as well, because the gesture listener reports taps
         * as clicks on mPhoto and the listener reads the tag from the clicked view.
         */
        public void setTag(int tag) {
            ViewHelper.setTag(
                    tag,
                    mProfilePhoto,
                    mProfileName,
                    mMore,
                    mPhoto,
                    mPhotoContainer,
                    mHeart,
                    mShare);
        }


        /**
         * onDown returns true because otherwise the later events of a gesture are not delivered
         * and taps are never found. Single taps use onSingleTapConfirmed, which fires only once no
         * second tap follows, so a double tap does not also count as a single tap.
         */
        public static class GestureListener extends GestureDetector.SimpleOnGestureListener {

            private final View.OnClickListener listener;
            private final View singleTapTarget;
            private final View doubleTapTarget;

            public GestureListener(View.OnClickListener listener, View singleTapTarget, View doubleTapTarget) {
                this.listener = listener;
                this.singleTapTarget = singleTapTarget;
                this.doubleTapTarget = doubleTapTarget;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (listener != null) {
                    listener.onClick(doubleTapTarget);
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) {
                    listener.onClick(singleTapTarget);
                }
                return true;
            }
        }
    }


    /**
     * One preview row of 16 tiles, type 3. For each slot it holds a container, a play badge, an
     * image, a progress bar and an error badge, found by numbered ids.
     */
    public static class CompoundViewHolder extends RecyclerView.ViewHolder {

        public static final int TYPE = 3;

        public final View mContainer1;
        public final View mContainer2;
        public final View mContainer3;
        public final View mContainer4;
        public final View mContainer5;
        public final View mContainer6;
        public final View mContainer7;
        public final View mContainer8;
        public final View mContainer9;
        public final View mContainer10;
        public final View mContainer11;
        public final View mContainer12;
        public final View mContainer13;
        public final View mContainer14;
        public final View mContainer15;
        public final View mContainer16;
        public View[] mContainers;

        public final View mPlay1;
        public final View mPlay2;
        public final View mPlay3;
        public final View mPlay4;
        public final View mPlay5;
        public final View mPlay6;
        public final View mPlay7;
        public final View mPlay8;
        public final View mPlay9;
        public final View mPlay10;
        public final View mPlay11;
        public final View mPlay12;
        public final View mPlay13;
        public final View mPlay14;
        public final View mPlay15;
        public final View mPlay16;
        public View[] mPlays;

        public final ImageView mPhoto1;
        public final ImageView mPhoto2;
        public final ImageView mPhoto3;
        public final ImageView mPhoto4;
        public final ImageView mPhoto5;
        public final ImageView mPhoto6;
        public final ImageView mPhoto7;
        public final ImageView mPhoto8;
        public final ImageView mPhoto9;
        public final ImageView mPhoto10;
        public final ImageView mPhoto11;
        public final ImageView mPhoto12;
        public final ImageView mPhoto13;
        public final ImageView mPhoto14;
        public final ImageView mPhoto15;
        public final ImageView mPhoto16;
        public ImageView[] mPhotos;

        public final ProgressBar mProgress1;
        public final ProgressBar mProgress2;
        public final ProgressBar mProgress3;
        public final ProgressBar mProgress4;
        public final ProgressBar mProgress5;
        public final ProgressBar mProgress6;
        public final ProgressBar mProgress7;
        public final ProgressBar mProgress8;
        public final ProgressBar mProgress9;
        public final ProgressBar mProgress10;
        public final ProgressBar mProgress11;
        public final ProgressBar mProgress12;
        public final ProgressBar mProgress13;
        public final ProgressBar mProgress14;
        public final ProgressBar mProgress15;
        public final ProgressBar mProgress16;
        public ProgressBar[] mProgresses;

        public final ImageView mError1;
        public final ImageView mError2;
        public final ImageView mError3;
        public final ImageView mError4;
        public final ImageView mError5;
        public final ImageView mError6;
        public final ImageView mError7;
        public final ImageView mError8;
        public final ImageView mError9;
        public final ImageView mError10;
        public final ImageView mError11;
        public final ImageView mError12;
        public final ImageView mError13;
        public final ImageView mError14;
        public final ImageView mError15;
        public final ImageView mError16;
        public View[] mErrors;

        /**
         * Span counts per slot in grid columns, used only to size each tile's image request; slot
         * 0 covers 2 by 2 columns and slot 10 covers 3 by 3. Both arrays need exactly
         * PARTITION_SIZE entries.
         */
        public static Integer[] heights = { 2, 1, 1, 1, 1, 1, 1, 1, 2, 2, 3, 1, 1, 1, 1, 1 };
        public static Integer[] widths =  { 2, 1, 1, 2, 1, 1, 1, 1, 1, 2, 3, 2, 1, 1, 1, 1 };

        public CompoundViewHolder(View v, View.OnClickListener listener) {
            super(v);
            mContainer1 = v.findViewById(R.id.photo_container_1);
            mContainer2 = v.findViewById(R.id.photo_container_2);
            mContainer3 = v.findViewById(R.id.photo_container_3);
            mContainer4 = v.findViewById(R.id.photo_container_4);
            mContainer5 = v.findViewById(R.id.photo_container_5);
            mContainer6 = v.findViewById(R.id.photo_container_6);
            mContainer7 = v.findViewById(R.id.photo_container_7);
            mContainer8 = v.findViewById(R.id.photo_container_8);
            mContainer9 = v.findViewById(R.id.photo_container_9);
            mContainer10 = v.findViewById(R.id.photo_container_10);
            mContainer11 = v.findViewById(R.id.photo_container_11);
            mContainer12 = v.findViewById(R.id.photo_container_12);
            mContainer13 = v.findViewById(R.id.photo_container_13);
            mContainer14 = v.findViewById(R.id.photo_container_14);
            mContainer15 = v.findViewById(R.id.photo_container_15);
            mContainer16 = v.findViewById(R.id.photo_container_16);

            mPlay1 = v.findViewById(R.id.photo_play_1);
            mPlay2 = v.findViewById(R.id.photo_play_2);
            mPlay3 = v.findViewById(R.id.photo_play_3);
            mPlay4 = v.findViewById(R.id.photo_play_4);
            mPlay5 = v.findViewById(R.id.photo_play_5);
            mPlay6 = v.findViewById(R.id.photo_play_6);
            mPlay7 = v.findViewById(R.id.photo_play_7);
            mPlay8 = v.findViewById(R.id.photo_play_8);
            mPlay9 = v.findViewById(R.id.photo_play_9);
            mPlay10 = v.findViewById(R.id.photo_play_10);
            mPlay11 = v.findViewById(R.id.photo_play_11);
            mPlay12 = v.findViewById(R.id.photo_play_12);
            mPlay13 = v.findViewById(R.id.photo_play_13);
            mPlay14 = v.findViewById(R.id.photo_play_14);
            mPlay15 = v.findViewById(R.id.photo_play_15);
            mPlay16 = v.findViewById(R.id.photo_play_16);

            mPhoto1 = v.findViewById(R.id.photo_1);
            mPhoto2 = v.findViewById(R.id.photo_2);
            mPhoto3 = v.findViewById(R.id.photo_3);
            mPhoto4 = v.findViewById(R.id.photo_4);
            mPhoto5 = v.findViewById(R.id.photo_5);
            mPhoto6 = v.findViewById(R.id.photo_6);
            mPhoto7 = v.findViewById(R.id.photo_7);
            mPhoto8 = v.findViewById(R.id.photo_8);
            mPhoto9 = v.findViewById(R.id.photo_9);
            mPhoto10 = v.findViewById(R.id.photo_10);
            mPhoto11 = v.findViewById(R.id.photo_11);
            mPhoto12 = v.findViewById(R.id.photo_12);
            mPhoto13 = v.findViewById(R.id.photo_13);
            mPhoto14 = v.findViewById(R.id.photo_14);
            mPhoto15 = v.findViewById(R.id.photo_15);
            mPhoto16 = v.findViewById(R.id.photo_16);

            mProgress1 = v.findViewById(R.id.progress_1);
            mProgress2 = v.findViewById(R.id.progress_2);
            mProgress3 = v.findViewById(R.id.progress_3);
            mProgress4 = v.findViewById(R.id.progress_4);
            mProgress5 = v.findViewById(R.id.progress_5);
            mProgress6 = v.findViewById(R.id.progress_6);
            mProgress7 = v.findViewById(R.id.progress_7);
            mProgress8 = v.findViewById(R.id.progress_8);
            mProgress9 = v.findViewById(R.id.progress_9);
            mProgress10 = v.findViewById(R.id.progress_10);
            mProgress11 = v.findViewById(R.id.progress_11);
            mProgress12 = v.findViewById(R.id.progress_12);
            mProgress13 = v.findViewById(R.id.progress_13);
            mProgress14 = v.findViewById(R.id.progress_14);
            mProgress15 = v.findViewById(R.id.progress_15);
            mProgress16 = v.findViewById(R.id.progress_16);

            mError1 = v.findViewById(R.id.error_1);
            mError2 = v.findViewById(R.id.error_2);
            mError3 = v.findViewById(R.id.error_3);
            mError4 = v.findViewById(R.id.error_4);
            mError5 = v.findViewById(R.id.error_5);
            mError6 = v.findViewById(R.id.error_6);
            mError7 = v.findViewById(R.id.error_7);
            mError8 = v.findViewById(R.id.error_8);
            mError9 = v.findViewById(R.id.error_9);
            mError10 = v.findViewById(R.id.error_10);
            mError11 = v.findViewById(R.id.error_11);
            mError12 = v.findViewById(R.id.error_12);
            mError13 = v.findViewById(R.id.error_13);
            mError14 = v.findViewById(R.id.error_14);
            mError15 = v.findViewById(R.id.error_15);
            mError16 = v.findViewById(R.id.error_16);

            // The five arrays are index-aligned, so entry i in each belongs to slot i+1;
            // onBindViewHolder walks them with the item's index within its batch.
            mContainers = new View[] {
                    mContainer1,
                    mContainer2,
                    mContainer3,
                    mContainer4,
                    mContainer5,
                    mContainer6,
                    mContainer7,
                    mContainer8,
                    mContainer9,
                    mContainer10,
                    mContainer11,
                    mContainer12,
                    mContainer13,
                    mContainer14,
                    mContainer15,
                    mContainer16
            };

            mPlays = new View[] {
                    mPlay1,
                    mPlay2,
                    mPlay3,
                    mPlay4,
                    mPlay5,
                    mPlay6,
                    mPlay7,
                    mPlay8,
                    mPlay9,
                    mPlay10,
                    mPlay11,
                    mPlay12,
                    mPlay13,
                    mPlay14,
                    mPlay15,
                    mPlay16
            };

            mPhotos = new ImageView[] {
                    mPhoto1,
                    mPhoto2,
                    mPhoto3,
                    mPhoto4,
                    mPhoto5,
                    mPhoto6,
                    mPhoto7,
                    mPhoto8,
                    mPhoto9,
                    mPhoto10,
                    mPhoto11,
                    mPhoto12,
                    mPhoto13,
                    mPhoto14,
                    mPhoto15,
                    mPhoto16
            };

            mProgresses = new ProgressBar[] {
                    mProgress1,
                    mProgress2,
                    mProgress3,
                    mProgress4,
                    mProgress5,
                    mProgress6,
                    mProgress7,
                    mProgress8,
                    mProgress9,
                    mProgress10,
                    mProgress11,
                    mProgress12,
                    mProgress13,
                    mProgress14,
                    mProgress15,
                    mProgress16
            };

            mErrors = new ImageView[] {
                    mError1,
                    mError2,
                    mError3,
                    mError4,
                    mError5,
                    mError6,
                    mError7,
                    mError8,
                    mError9,
                    mError10,
                    mError11,
                    mError12,
                    mError13,
                    mError14,
                    mError15,
                    mError16
            };

            // Only containers get the click listener; onBindViewHolderPart tags each one with its
            // item's data index.
            ViewHelper.setClickListener(
                    listener,
                    mContainers
            );
        }
    }


    /**
     * Adds a like animation on photo rows to the default item animations, keeping track of running
     * animations so RecyclerView hears when a change animation ends.
     */
    public static class ItemAnimator extends DefaultItemAnimator {

        /**
         * Running heart animation per holder; an entry exists only while its animation runs, and
         * the end listener removes it.
         */
        private Map<RecyclerView.ViewHolder, AnimatorSet> heartAnimationsMap = new HashMap<>();
        private static final DecelerateInterpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();
        private static final AccelerateInterpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator();
        private static final OvershootInterpolator OVERSHOOT_INTERPOLATOR = new OvershootInterpolator(4);

        /**
         * Only a change whose flags equal exactly FLAG_CHANGED is checked; the first String
         * payload is carried to animateChange in a PhotoViewHolderInfo. Any other change, or one
         * without a String payload, gets the default record.
         */
        @Override
        public RecyclerView.ItemAnimator.ItemHolderInfo recordPreLayoutInformation(@NonNull RecyclerView.State state, @NonNull RecyclerView.ViewHolder viewHolder,
                                                                                   int changeFlags, @NonNull List<Object> payloads) {
            if (changeFlags == FLAG_CHANGED) {
                for (Object payload : payloads) {
                    if (payload instanceof String) {
                        return new PhotoViewHolderInfo((String)payload);
                    }
                }
            }

            return super.recordPreLayoutInformation(state, viewHolder, changeFlags, payloads);
        }


        /**
         * Any heart animation still running on the holder is cancelled first, so a quick second
         * like restarts it. Returning false means no pending work is queued for
         * runPendingAnimations; the heart runs on its own and reports the end from its listener.
         */
        @Override
        public boolean animateChange(@NonNull RecyclerView.ViewHolder oldHolder, @NonNull RecyclerView.ViewHolder newHolder,
                                                                    @NonNull RecyclerView.ItemAnimator.ItemHolderInfo preInfo, @NonNull RecyclerView.ItemAnimator.ItemHolderInfo postInfo) {
            cancelCurrentAnimationIfExists(newHolder);

            if (preInfo instanceof PhotoViewHolderInfo) {
                PhotoViewHolderInfo photoViewHolderInfo = (PhotoViewHolderInfo)preInfo;
                // The cast is unchecked, so String payloads must only be sent to photo rows in
                // details mode; any other holder would throw here.
                PhotoViewHolder photoViewHolder = (PhotoViewHolder)newHolder;
                if (TextUtils.equals(ACTION_LIKE_IMAGE_CLICKED, photoViewHolderInfo.updateAction)) {
                    animateHeartButton(photoViewHolder);
                }
            }

            return false;
        }

        private void cancelCurrentAnimationIfExists(RecyclerView.ViewHolder item) {
            if (heartAnimationsMap.containsKey(item)) {
                heartAnimationsMap.get(item).cancel();
            }
        }

        /**
         * Scale and fade-out start together once the fade-in has finished. Because the set is
         * stored in the map, endAnimation and endAnimations can cancel it.
         */
        private void animateHeartButton(final PhotoViewHolder holder) {
            AnimatorSet animatorSet = new AnimatorSet();

            ObjectAnimator bounceAnimX = ObjectAnimator.ofFloat(holder.mPhotoHeath, "alpha", 0, 1);
            bounceAnimX.setDuration(300);
            bounceAnimX.setInterpolator(DECELERATE_INTERPOLATOR);

            // Scales from full size down to 40% and back; the overshoot interpolator pushes it
            // past full size before it settles.
            ObjectAnimator bounceAnimY = ObjectAnimator.ofFloat(holder.mPhotoHeath, "scaleX", 1, .4f, 1);
            bounceAnimY.setDuration(1200);
            bounceAnimY.setInterpolator(OVERSHOOT_INTERPOLATOR);

            ObjectAnimator bounceAnimZ = ObjectAnimator.ofFloat(holder.mPhotoHeath, "scaleY", 1, .4f, 1);
            bounceAnimZ.setDuration(1200);
            bounceAnimZ.setInterpolator(OVERSHOOT_INTERPOLATOR);

            ObjectAnimator colorFade = ObjectAnimator.ofFloat(holder.mPhotoHeath, "alpha", 1, 0);
            bounceAnimX.setDuration(600);
            bounceAnimX.setInterpolator(DECELERATE_INTERPOLATOR);

            // The end listener sits on the scaleY animator; cancelling the set also ends its
            // children, so the map entry is cleared and the finish is dispatched even for a
            // cancelled animation.
            bounceAnimZ.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (holder == null) return;
                    heartAnimationsMap.remove(holder);
                    dispatchChangeFinishedIfAllAnimationsEnded(holder);
                }
            });

            animatorSet.play(bounceAnimY).with(bounceAnimZ).with(colorFade).after(bounceAnimX);

            animatorSet.start();
            heartAnimationsMap.put(holder, animatorSet);
        }


        /**
         * The finish is reported only once no heart animation for the holder is left in the map.
         */
        private void dispatchChangeFinishedIfAllAnimationsEnded(PhotoViewHolder holder) {
            if (heartAnimationsMap.containsKey(holder)) {
                return;
            }

            dispatchAnimationFinished(holder);
        }

        /**
         * The default animator ends its own work first; cancelling the heart then runs its end
         * listener, which clears the entry.
         */
        @Override
        public void endAnimation(RecyclerView.ViewHolder item) {
            super.endAnimation(item);
            cancelCurrentAnimationIfExists(item);
        }

        @Override
        public void endAnimations() {
            super.endAnimations();
            for (AnimatorSet animatorSet : heartAnimationsMap.values()) {
                animatorSet.cancel();
            }
        }

        /**
         * Added rows get no add animation and show up at once.
         */
        @Override
        public boolean animateAdd(RecyclerView.ViewHolder holder) {
            return false;
        }

        /**
         * Returning true makes RecyclerView rebind the same holder for a change, so the heart
         * plays on the row already on screen instead of on a fresh copy.
         */
        @Override
        public boolean canReuseUpdatedViewHolder(@NonNull RecyclerView.ViewHolder viewHolder) {
            return true;
        }

        /**
         * Carries the change payload string from pre-layout recording to animateChange.
         */
        public static class PhotoViewHolderInfo extends RecyclerView.ItemAnimator.ItemHolderInfo {
            public String updateAction;

            public PhotoViewHolderInfo(String updateAction) {
                this.updateAction = updateAction;
            }
        }
    }
}
