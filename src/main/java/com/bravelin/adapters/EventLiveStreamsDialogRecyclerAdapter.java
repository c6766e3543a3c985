/*
 * Binds a list of live streams to rows in a dialog. Each stream that has a performance shows the
 * performance name, the first artist photo as a rounded 48dp square, the stage name, the time
 * range in parentheses and an icon whose visibility follows isActive against the stored event.
 * Each row sends clicks to the listener given to the constructor, and the row's tag holds its
 * adapter position. Items without a performance fall back to the base adapter's view type, and
 * this class does not bind them.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.data.Event;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class EventLiveStreamsDialogRecyclerAdapter extends BaseRecyclerAdapter<Event.LiveStream> {

    /**
     * Shared by every live-stream row; it receives the row view, whose tag is the position of the
     * item that row currently shows.
     */
    private final View.OnClickListener listener;
    /**
     * 48dp in pixels, used as both sides of the Picasso resize and as the size given to the corner
     * transformation.
     */
    private final int width;
    private final int radius;
    /**
     * Null until setEvent is called; each stream's isActive check reads it at bind time.
     */
    private Event event;


    public EventLiveStreamsDialogRecyclerAdapter(Context context, View.OnClickListener listener) {
        super(context);
        this.listener = listener;
        this.width = Tools.dpToPx(48);
        this.radius = Tools.dpToPx(16);
    }

    /**
     * Does not notify the adapter, so rows already bound keep their icon visibility until they are
     * rebound.
     */
    public void setEvent(Event event) {
        this.event = event;
    }

    @Override
    public int getItemViewType(int position) {
        Event.LiveStream item = getItem(position);

        // Only a non-null item with a non-null performance gets the live-stream type, because
        // onBindViewHolder dereferences _performance without checking it.
        if (item != null && item._performance != null) {
            return LiveStreamViewHolder.TYPE;
        }

        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {

            case LiveStreamViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_dialog_live_stream, parent, false);
                // The listener is attached once, at inflation; recycled views get the right item
                // because onBindViewHolder resets the tag.
                ViewHelper.setClickListener(view, listener);
                return new LiveStreamViewHolder(view);
            }
        }

        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LiveStreamViewHolder) {
            LiveStreamViewHolder inHolder = ((LiveStreamViewHolder) holder);
            Event.LiveStream item = data.get(position);
            // Reset on every bind because a recycled view can move to a different position.
            inHolder.itemView.setTag(position);

            // Name
            ViewHelper.setOrHide(inHolder.mName, item._performance.name);

            // Photo
            RequestCreator creator = Picasso.get()
                    .load(Resizer.resizeSquare250(item._performance.getFirstArtistPhoto()))
                    .noFade()
                    .resize(width, width)
                    .centerCrop()
                    .transform(new SquareRoundedCornersTransformation(radius, 0, width, SquareRoundedCornersTransformation.CornerType.ALL));
            ViewHelper.setPicasso(inHolder.mPhoto, creator, false);

            // Stage
            String name = item._performance.getAreaName();
            ViewHelper.setOrHide(inHolder.mStage, name);

            // Date
            Event.DateRangeInfo info = item._performance.getStartEndStrings();
            // The date line is hidden when the performance has no start/end info; only the times
            // are shown, so a getTimes value of X is displayed as "(X)".
            ViewHelper.setVisible(inHolder.mDate, info != null);
            if (info != null) {
                info.getDates();
                String date = "(" + info.getTimes() + ")";
                ViewHelper.set(inHolder.mDate, date);
            }

            // Icon
            ViewHelper.setVisible(inHolder.mIcon, item.isActive(event));
        }
    }


    /**
     * Holds the row's five child views, looked up once per inflated row; TYPE is the view type
     * returned for streams with a performance.
     */
    public static class LiveStreamViewHolder extends RecyclerView.ViewHolder {

        public static final int TYPE = 1;

        public final ImageView mPhoto;
        public final TextView mName;
        public final TextView mStage;
        public final TextView mDate;
        public final View mIcon;

        public LiveStreamViewHolder(View view) {
            super(view);
            mPhoto = view.findViewById(R.id.photo);
            mName = view.findViewById(R.id.name);
            mStage = view.findViewById(R.id.stage);
            mDate = view.findViewById(R.id.date);
            mIcon = view.findViewById(R.id.icon);

            // Fonts are applied once per inflated row, not on each bind.
            FontHelper.setTypeface(view);
        }
    }

}
