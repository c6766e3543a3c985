/*
 * Feeds event performances into a RecyclerView, where each performance becomes a tile with up to
 * four artist photos or one performance photo, plus a name and a status badge. getItemViewType
 * picks a layout from the number of photos. onCreateViewHolder inflates that layout and attaches
 * the shared click listener, and onBindViewHolder fills it from mData using the colors in mUI.
 * Every bound row stores its adapter position as the view tag, which getPosition and getItem read
 * back when the listener fires. Callers load data with clear, addAll and the static sort, and size
 * the list with getRecyclerHeight.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.data.Performances;
import com.bravelin.api.data.Profile;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class EventMainPerformancesRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds performances, More markers and any other object, and each element's class decides its
     * row layout. Nulls never get in, because addAll drops them.
     */
    private final ArrayList<Object> mData = new ArrayList<>();

    private final Context context;
    private final LayoutInflater inflater;
    private final View.OnClickListener listener;
    /**
     * Theme that supplies every color applied at bind time. The constructor's setUI call assigns
     * it before the first bind.
     */
    private UITheme mUI;

    /**
     * Edge of a full square tile in pixels, used for the row width and for the single-photo
     * collage.
     */
    private final int dpItemSize;
    private final int dpItemSizeHalf;
    private final int dpCorners;
    private final int dpTwoLinesHeight;

    private final String canceled;
    private final String newlyAdded;

    public EventMainPerformancesRecyclerAdapter(Context context, View.OnClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);

        // The tile edge is the screen width minus 72 dp, divided by 2.5. A 360 dp screen gives
        // (360 - 72) / 2.5 = 115.2, which is truncated to 115 dp and then converted to pixels.
        this.dpItemSize = Tools.dpToPx((int) ((Tools.getScreenWidthDp(context) - 72.0f) / 2.5f));
        // Edge of the quarter tiles in the collages. Truncation can leave two halves one pixel
        // short of the full edge, for example 231 px gives 115.
        this.dpItemSizeHalf = (int) (dpItemSize / 2.0f);
        this.dpCorners = Tools.dpToPx(14);
        // Extra height that getRecyclerHeight adds per row on top of the square tile.
        this.dpTwoLinesHeight = Tools.dpToPx(68);

        // Badge texts are resolved once here, so binding does not look them up for each row.
        this.canceled = context.getString(R.string.canceled);
        this.newlyAdded = context.getString(R.string.recently_added);

        setUI(null);
    }

    /**
     * Row count for the current items, following the static rule at the bottom of the class.
     */
    public int getRowsCount() {
        return getRowsCount(mData.size());
    }

    /**
     * Pixel height for the list: the tile edge plus dpTwoLinesHeight for each row. With 7 items on
     * a 360 dp screen at density 1 this is 2 × (115 + 68) = 366 px.
     */
    public int getRecyclerHeight() {
        int count = getRowsCount();
        return (dpItemSize + dpTwoLinesHeight) * count;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = mData.get(position);

        if (item instanceof Performances.Performance) {
            Performances.Performance performance = (Performances.Performance) item;

            // A null artists list gives 0 even when a performance photo is set. Otherwise a
            // non-empty photo gives 1, and anything else gives the count of artists without
            // placeholder. Any count of 4 or more shares the quadruple layout, so six artists also
            // show four photos. A count of 0 falls through to the empty row.
            int count;
            if (performance.artists == null) {
                count = 0;
            } else if (!TextUtils.isEmpty(performance.photo)) {
                // a performance photo is shown as a single image
                count = 1;
            } else {
                count = performance.sizeArtistsWithoutPlaceholder();
            }

            if (count == 1) {
                return PerformanceSingleViewHolder.TYPE;
            } else if (count == 2) {
                return PerformanceDoubleViewHolder.TYPE;
            } else if (count == 3) {
                return PerformanceTripleViewHolder.TYPE;
            } else if (count >= 4) {
                return PerformanceQuadrupleViewHolder.TYPE;
            }

        } else if (item instanceof More) {
            // Placing a More marker in the data produces the "more" tile.
            return MoreViewHolder.TYPE;
        }

        // Any other object ends here, and so does a performance that counted zero photos.
        return EmptyViewHolder.TYPE;
    }

    /**
     * Each performance type inflates its own layout, whose photo ids match the fields of its
     * holder. Every type except the empty row gets the shared click listener. Unknown type values
     * fall back to the empty layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        switch (viewType) {
            case PerformanceSingleViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_event_main_performance_single, parent, false);
                ViewHelper.setClickListener(view, listener);
                viewHolder = new PerformanceSingleViewHolder(view);
                break;
            }
            case PerformanceDoubleViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_event_main_performance_double, parent, false);
                ViewHelper.setClickListener(view, listener);
                viewHolder = new PerformanceDoubleViewHolder(view);
                break;
            }
            case PerformanceTripleViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_event_main_performance_triple, parent, false);
                ViewHelper.setClickListener(view, listener);
                viewHolder = new PerformanceTripleViewHolder(view);
                break;
            }
            case PerformanceQuadrupleViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_event_main_performance_quadruple, parent, false);
                ViewHelper.setClickListener(view, listener);
                viewHolder = new PerformanceQuadrupleViewHolder(view);
                break;
            }
            case MoreViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_event_main_performance_more, parent, false);
                ViewHelper.setClickListener(view, listener);
                viewHolder = new MoreViewHolder(view);
                break;
            }
            case EmptyViewHolder.TYPE:
            default: {
                View view = inflater.inflate(R.layout.list_view_row_empty, parent, false);
                viewHolder = new EmptyViewHolder(view);
                break;
            }
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // All four performance holders extend PerformanceSingleViewHolder, so this branch handles
        // every performance row. The inner checks must test the deepest subclass first, because a
        // quadruple holder is also a triple and a double holder.
        if (holder instanceof PerformanceSingleViewHolder) {
            Profile artist1 = null;
            Profile artist2 = null;
            Profile artist3 = null;
            Profile artist4 = null;

            PerformanceSingleViewHolder viewHolder = (PerformanceSingleViewHolder) holder;
            // The cast holds because getItemViewType gives these holder types only to
            // performances.
            Performances.Performance performance = (Performances.Performance) mData.get(position);
            // getPosition and getItem read this tag when the listener fires. It holds the position
            // as of this bind.
            viewHolder.itemView.setTag(position);
            // Only the width is forced to the tile edge here; the row's height is left to the
            // layout.
            ViewHelper.setWidthPx(viewHolder.itemView, dpItemSize);

            // Without a performance photo the tile is a collage of artist photos. Slots with no
            // artist stay null, and bindPhoto shows the empty-artist placeholder for them.
            if (TextUtils.isEmpty(performance.photo)) {
                if (holder instanceof PerformanceQuadrupleViewHolder) {
                    PerformanceQuadrupleViewHolder quadrupleViewHolder = (PerformanceQuadrupleViewHolder) holder;
                    // Four quarter tiles, each rounding only the corner named for its place.
                    // Artists after the fourth are not shown.
                    ArrayList<Profile> artistsWithoutPlaceholder = performance.getArtistsWithoutPlaceholder();
                    int size = artistsWithoutPlaceholder.size();
                    if (size >= 1) artist1 = artistsWithoutPlaceholder.get(0);
                    if (size >= 2) artist2 = artistsWithoutPlaceholder.get(1);
                    if (size >= 3) artist3 = artistsWithoutPlaceholder.get(2);
                    if (size >= 4) artist4 = artistsWithoutPlaceholder.get(3);
                    viewHolder.bindPhoto((artist1 == null ? null : artist1.photo),
                            quadrupleViewHolder.mPhoto1,
                            dpItemSizeHalf, dpItemSizeHalf,
                            dpCorners, SquareRoundedCornersTransformation.CornerType.TOP_LEFT);
                    viewHolder.bindPhoto((artist2 == null ? null : artist2.photo),
                            quadrupleViewHolder.mPhoto2,
                            dpItemSizeHalf, dpItemSizeHalf,
                            dpCorners, SquareRoundedCornersTransformation.CornerType.TOP_RIGHT);
                    viewHolder.bindPhoto((artist3 == null ? null : artist3.photo),
                            quadrupleViewHolder.mPhoto3,
                            dpItemSizeHalf, dpItemSizeHalf,
                            dpCorners, SquareRoundedCornersTransformation.CornerType.BOTTOM_LEFT);
                    viewHolder.bindPhoto((artist4 == null ? null : artist4.photo),
                            quadrupleViewHolder.mPhoto4,
                            dpItemSizeHalf, dpItemSizeHalf,
                            dpCorners, SquareRoundedCornersTransformation.CornerType.BOTTOM_RIGHT);

                } else if (holder instanceof PerformanceTripleViewHolder) {
                    PerformanceTripleViewHolder tripleViewHolder = (PerformanceTripleViewHolder) holder;
                    // One tall left tile (half width, full height) rounded on the left, and two
                    // quarter tiles rounded at top-right and bottom-right. Passing a
                    // RoundedCornersTransformation corner type selects the bindPhoto overload that
                    // honours the height.
                    ArrayList<Profile> artistsWithoutPlaceholder = performance.getArtistsWithoutPlaceholder();
                    int size = artistsWithoutPlaceholder.size();
                    if (size >= 1) artist1 = artistsWithoutPlaceholder.get(0);
                    if (size >= 2) artist2 = artistsWithoutPlaceholder.get(1);
                    if (size >= 3) artist3 = artistsWithoutPlaceholder.get(2);
                    viewHolder.bindPhoto((artist1 == null ? null : artist1.photo),
                            tripleViewHolder.mPhoto1,
                            dpItemSizeHalf, dpItemSize,
                            dpCorners, RoundedCornersTransformation.CornerType.LEFT);
                    viewHolder.bindPhoto((artist2 == null ? null : artist2.photo),
                            tripleViewHolder.mPhoto2,
                            dpItemSizeHalf, dpItemSizeHalf,
                            dpCorners, SquareRoundedCornersTransformation.CornerType.TOP_RIGHT);
                    viewHolder.bindPhoto((artist3 == null ? null : artist3.photo),
                            tripleViewHolder.mPhoto3,
                            dpItemSizeHalf, dpItemSizeHalf,
                            dpCorners, SquareRoundedCornersTransformation.CornerType.BOTTOM_RIGHT);

                } else if (holder instanceof PerformanceDoubleViewHolder) {
                    PerformanceDoubleViewHolder doubleViewHolder = (PerformanceDoubleViewHolder) holder;
                    // Two tall halves, rounded on the left and on the right, both bound through
                    // the height-aware overload.
                    ArrayList<Profile> artistsWithoutPlaceholder = performance.getArtistsWithoutPlaceholder();
                    int size = artistsWithoutPlaceholder.size();
                    if (size >= 1) artist1 = artistsWithoutPlaceholder.get(0);
                    if (size >= 2) artist2 = artistsWithoutPlaceholder.get(1);
                    viewHolder.bindPhoto((artist1 == null ? null : artist1.photo),
                            doubleViewHolder.mPhoto1,
                            dpItemSizeHalf, dpItemSize,
                            dpCorners, RoundedCornersTransformation.CornerType.LEFT);
                    viewHolder.bindPhoto((artist2 == null ? null : artist2.photo),
                            doubleViewHolder.mPhoto2,
                            dpItemSizeHalf, dpItemSize,
                            dpCorners, RoundedCornersTransformation.CornerType.RIGHT);

                } else {
                    // One full square with every corner rounded. An empty artist list leaves
                    // artist1 null, so the placeholder fills the square.
                    ArrayList<Profile> artistsWithoutPlaceholder = performance.getArtistsWithoutPlaceholder();
                    if (artistsWithoutPlaceholder.size() >= 1) artist1 = artistsWithoutPlaceholder.get(0);
                    viewHolder.bindPhoto((artist1 == null ? null : artist1.photo),
                            viewHolder.mPhoto1, dpItemSize, dpItemSize,
                            dpCorners, SquareRoundedCornersTransformation.CornerType.ALL);
                }
            } else {
                // A performance photo replaces the collage. getItemViewType gives such
                // performances the single layout, so mPhoto1 is the slot to fill.
                viewHolder.bindPhoto(performance.photo, viewHolder.mPhoto1, dpItemSize, dpItemSize,
                        dpCorners, SquareRoundedCornersTransformation.CornerType.ALL);
            }

            ViewHelper.setOrHide(viewHolder.mName, performance.name);
            ViewHelper.setTextColorInt(viewHolder.mName, mUI.getBackgroundTextColor());

            // Cancelled takes precedence over fresh. With neither, highlight stays null and
            // setOrHide gets no text.
            String highlight = null;
            if (performance.isCancelled()) {
                highlight = canceled;
            } else if (performance.isFresh()) {
                highlight = newlyAdded;
            }
            ViewHelper.setOrHide(viewHolder.mHighlight, highlight);
            // Badge colors are applied only when anyVisible reports the badge as shown.
            if (ViewHelper.anyVisible(viewHolder.mHighlight)) {
                ViewHelper.setBackgroundTintInt(viewHolder.mHighlight, mUI.getPrimaryColor());
                ViewHelper.setTextColorInt(viewHolder.mHighlight, mUI.getPrimaryTextColor());
            }


        } else if (holder instanceof MoreViewHolder) {
            MoreViewHolder viewHolder = (MoreViewHolder) holder;
            viewHolder.itemView.setTag(position);
            // The More tile is forced square at the tile edge and tinted with the theme's primary
            // colors.
            ViewHelper.setSizePx(viewHolder.itemView, dpItemSize, dpItemSize);

            ViewHelper.setBackgroundTintInt(viewHolder.mContainer, mUI.getPrimaryColor());
            ViewHelper.setTextColorInt(viewHolder.mTitle, mUI.getPrimaryTextColor());
            ViewHelper.setTintInt(viewHolder.mIcon, mUI.getPrimaryTextColor());

        } else if (holder instanceof EmptyViewHolder) {
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Empties the list without notifying the adapter. After clear or addAll the caller has to call
     * a notify method.
     */
    public void clear() {
        mData.clear();
    }

    /**
     * Appends the non-null items in order and ignores a null or empty collection.
     */
    public void addAll(Collection<Object> data) {
        if (data == null || data.isEmpty()) return;
        for (Object item : data) {
            if (item == null) continue;
            mData.add(item);
        }
    }

    /**
     * Sorts the caller's list in place, not mData. Two performances are ordered by
     * compareByFreshThenByFollowersCount, with forMe passed through. Any pair that includes
     * another object, such as a More marker, compares as equal.
     */
    public static void sort(boolean forMe, ArrayList<Object> data) {
        Collections.sort(data, (Object object, Object other) -> {
            if ((!(object instanceof Performances.Performance))) return 0;
            if ((!(other instanceof Performances.Performance))) return 0;
            Performances.Performance objectPerformance = (Performances.Performance) object;
            Performances.Performance otherPerformance = (Performances.Performance) other;
            return Performances.Performance.compareByFreshThenByFollowersCount(forMe, objectPerformance, otherPerformance);
        });
    }

    /**
     * Passing null rebuilds the default theme for the current dark-mode state, so callers can
     * reset to defaults this way.
     */
    public void setUI(UITheme ui) {
        if (ui == null) {
            mUI = UITheme.buildDefault(context, ViewHelper.isDarkMode(context, false));
        } else {
            mUI = ui;
        }

        // we have new colors
        notifyDataSetChanged();
    }

    /**
     * Reads back the position that bind stored as the tag. It returns -1 for a null view, for a
     * missing tag or for a tag that is not an Integer.
     */
    public int getPosition(View view) {
        if (view == null) return -1;
        Object pos = view.getTag();
        if (pos == null) return -1;
        if (pos instanceof Integer) return (int) pos;
        return -1;
    }

    /**
     * Maps a clicked row back to its data item. It returns null when the tag is missing or out of
     * range, for example after clear shrank mData and the view was not rebound.
     */
    public Object getItem(View view) {
        int position = getPosition(view);
        if (position < 0) return null;
        if (position >= mData.size()) return null;
        return mData.get(position);
    }

    /**
     * Up to six items use one row and more use two: 6 gives 1 and 7 gives 2. Zero also gives 1, so
     * an empty list keeps the height of one row.
     */
    private static int getRowsCount(int itemCount) {
        if (itemCount <= 6) return 1;
        return 2;
    }

    /**
     * Base holder for the single layout; each subclass adds one more photo view and its own TYPE.
     * The TYPE values 0 to 5 across the holders must stay distinct, because getItemViewType and
     * onCreateViewHolder switch on them.
     */
    public static class PerformanceSingleViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 0;

        public final ImageView mPhoto1;
        public final TextView mName;
        public final TextView mHighlight;

        public PerformanceSingleViewHolder(View view) {
            super(view);

            mPhoto1 = view.findViewById(R.id.photo_1);
            mName = view.findViewById(R.id.name);
            mHighlight = view.findViewById(R.id.highlight);
        }

        /**
         * Square variant: the height argument is ignored, and both the request and the view use
         * width × width, which suits the quarter tiles and the full tile. An empty url loads the
         * placeholder drawable. Otherwise the url goes through Resizer.resizeSquare400, and the
         * placeholder also serves as the error image.
         */
        public void bindPhoto(String url, ImageView view, int width, int height,
                              int borderDp, SquareRoundedCornersTransformation.CornerType cornerType) {
            RequestCreator picasso;
            if (TextUtils.isEmpty(url)) {
                picasso = Picasso.get()
                        .load(R.drawable.ic_empty_artist)
                        .noFade()
                        .resize(width, width).centerCrop()
                        .transform(new SquareRoundedCornersTransformation(
                                borderDp, 0, width, cornerType));

            } else {
                picasso = Picasso.get()
                        .load(Resizer.resizeSquare400(url))
                        .error(R.drawable.ic_empty_artist)
                        .noFade()
                        .resize(width, width).centerCrop()
                        .transform(new SquareRoundedCornersTransformation(
                                borderDp, 0, width, cornerType));
            }

            ViewHelper.setSizePx(view, width, width);
            ViewHelper.setPicasso(view, picasso, false);
        }

        /**
         * Rectangle variant for the tall collage halves. It resizes the image and the view to
         * width × height and rounds the corners with the wasabeef RoundedCornersTransformation.
         * Java picks this overload when the argument is a RoundedCornersTransformation.CornerType.
         */
        public void bindPhoto(String url, ImageView view, int width, int height,
                              int borderDp, RoundedCornersTransformation.CornerType cornerType) {
            RequestCreator picasso;
            if (TextUtils.isEmpty(url)) {
                picasso = Picasso.get()
                        .load(R.drawable.ic_empty_artist)
                        .noFade()
                        .resize(width, height).centerCrop()
                        .transform(new RoundedCornersTransformation(
                                borderDp, 0, cornerType));

            } else {
                picasso = Picasso.get()
                        .load(Resizer.resizeSquare400(url))
                        .error(R.drawable.ic_empty_artist)
                        .noFade()
                        .resize(width, height).centerCrop()
                        .transform(new RoundedCornersTransformation(
                                borderDp, 0, cornerType));
            }

            ViewHelper.setSizePx(view, width, height);
            ViewHelper.setPicasso(view, picasso, false);
        }


        /**
         * Follows the same placeholder and error rules and sizes to width × height, but applies no
         * corner rounding.
         */
        public void bindPhoto(String url, ImageView view, int width, int height) {
            RequestCreator picasso;
            if (TextUtils.isEmpty(url)) {
                picasso = Picasso.get()
                        .load(R.drawable.ic_empty_artist)
                        .noFade()
                        .resize(width, height).centerCrop();

            } else {
                picasso = Picasso.get()
                        .load(Resizer.resizeSquare400(url))
                        .error(R.drawable.ic_empty_artist)
                        .noFade()
                        .resize(width, height).centerCrop();
            }

            ViewHelper.setSizePx(view, width, height);
            ViewHelper.setPicasso(view, picasso, false);
        }
    }

    /**
     * Adds the second photo view, so the double layout has to provide R.id.photo_2.
     */
    public static class PerformanceDoubleViewHolder extends PerformanceSingleViewHolder {
        public static final int TYPE = 1;

        public final ImageView mPhoto2;

        public PerformanceDoubleViewHolder(View view) {
            super(view);

            mPhoto2 = view.findViewById(R.id.photo_2);
        }
    }

    public static class PerformanceTripleViewHolder extends PerformanceDoubleViewHolder {
        public static final int TYPE = 2;

        public final ImageView mPhoto3;

        public PerformanceTripleViewHolder(View view) {
            super(view);
            mPhoto3 = view.findViewById(R.id.photo_3);
        }
    }

    public static class PerformanceQuadrupleViewHolder extends PerformanceTripleViewHolder {
        public static final int TYPE = 3;

        public final ImageView mPhoto4;

        public PerformanceQuadrupleViewHolder(View view) {
            super(view);
            mPhoto4 = view.findViewById(R.id.photo_4);
        }
    }

    /**
     * Marker with no fields; where an instance sits in the data, a "more" tile appears.
     */
    public static class More {
    }

    /**
     * Binding applies only theme colors to these three views and shows no item data.
     */
    public static class MoreViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 4;

        private final View mContainer;
        private final TextView mTitle;
        private final ImageView mIcon;

        public MoreViewHolder(View view) {
            super(view);

            mContainer = view.findViewById(R.id.lineup_container);
            mTitle = view.findViewById(R.id.lineup_title);
            mIcon = view.findViewById(R.id.lineup_icon);
        }
    }

    /**
     * Row for items that have nothing to show. It gets no click listener, and bind leaves it
     * exactly as inflated.
     */
    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 5;

        public EmptyViewHolder(View view) {
            super(view);
        }
    }
}
