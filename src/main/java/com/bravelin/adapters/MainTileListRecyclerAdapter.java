/*
 * RecyclerView adapter that shows highlighted event tiles, each a fixed-size cover photo with
 * rounded corners, a title and an optional shadow. Tiles are kept in an internal list that addAll
 * fills and clear empties; neither method notifies the RecyclerView. The constructor derives a
 * default tile size from the margin, and binding writes that size into any tile whose width is
 * still zero. Each bound row is tagged with its Tile, so getPosition and getItem map a clicked
 * view back to the list.
 */
package com.bravelin.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.contracts.EventsHighlightedV4Response.Tile;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.picasso.TopBottomLeftRoundedCornersTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

public class MainTileListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Holds only non-null tiles, because addAll skips nulls.
     */
    private final ArrayList<Tile> mData = new ArrayList<>();
    private final LayoutInflater inflater;
    private final View.OnClickListener clickListener;
    private final int eventViewRadius;
    private final int itemWidth;
    private final int itemHeight;
    private final boolean showShadow;

    public MainTileListRecyclerAdapter(View.OnClickListener clickListener, LayoutInflater inflater, int margin, int eventViewRadius)
    {
        this.clickListener = clickListener;
        this.inflater = inflater;
        // Width is 55% of the margin, and height is that width times 0.8158; for example, a margin
        // of 400 gives 220.0, so the width is 220 and the height is (int) 179.476 = 179.
        float current = ((float)margin) * 0.55F;
        this.itemWidth = (int) current;
        this.itemHeight = (int) (current * 0.8158F);
        this.eventViewRadius = eventViewRadius;
        // The shadow is shown only when the default tile height exceeds 147dp converted to pixels;
        // the check uses the default size, not each tile's own size.
        this.showShadow = this.itemHeight > Tools.dpToPx(147);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view;
        switch (viewType)
        {
            // Any type other than the tile type gets an empty row; getItemViewType returns only
            // the tile type, so this branch is not reached with the shown types.
            default:
                view = inflater.inflate(R.layout.list_view_row_empty, parent, false);
                return new EmptyViewHolder(view);

            case TileViewHolder.TYPE:
                view = inflater.inflate(R.layout.list_view_row_main_highlighted_tile, parent, false);
                // The listener is attached once per created view; the click handler can recover
                // the tile from the view tag set in onBindViewHolder.
                ViewHelper.setClickListener(view, this.clickListener);
                return new TileViewHolder(view);

        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        FontHelper.setTypeface(holder.itemView);

        if (holder instanceof TileViewHolder)
        {
            TileViewHolder viewHolder = (TileViewHolder) holder;
            final Tile item = mData.get(position);

            // Tagging with the Tile itself, not its position, lets getPosition find it with
            // indexOf.
            viewHolder.itemView.setTag(item);

            ViewHelper.setVisible(viewHolder.mShadow, showShadow);

            // A tile with no width takes the adapter defaults, and they are stored on the Tile
            // object, so later binds of the same tile skip this branch.
            if(item.width == 0)
            {
                item.width = itemWidth;
                item.height = itemHeight;
            }

            ViewHelper.setSizePx(viewHolder.itemView, item.width, item.height);

            // The image is resized to exactly the row's pixel size and center-cropped, so it fills
            // the tile.
            RequestCreator creator = Picasso.get()
                    .load(Resizer.resizeAspect1000(item.cover_photo))
                    .noFade()
                    .placeholder(R.drawable.bg_placeholder_rounded_top_bottom_right)
                    .resize(item.width, item.height)
                    .centerCrop()
                    .transform(new TopBottomLeftRoundedCornersTransformation(eventViewRadius, 0));

            ViewHelper.setPicasso(viewHolder.mPhoto, creator, false);

            ViewHelper.setOrHide(viewHolder.mName, item.title);

        }
        else if (holder instanceof EmptyViewHolder)
        {

        }

    }

    @Override
    public int getItemCount()
    {
        return mData.size();
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so a tile's id changes when the list changes.
        return position;
    }

    @Override
    public int getItemViewType(int position)
    {
        return TileViewHolder.TYPE;
    }

    public int getPosition(View view)
    {
        Object tag = view.getTag();
        // An Integer tag is used directly; any other tag is looked up by equality, giving -1 when
        // absent or null.
        return tag instanceof Integer ? (Integer) tag : mData.indexOf(tag);
    }

    public Object getItem(View view)
    {
        return getItem(getPosition(view));
    }

    public Object getItem(int pos)
    {
        // An out-of-range position, including -1 from getPosition, yields null.
        if (pos < 0 || mData.size() <= pos)
        {
            return null;
        }

        return mData.get(pos);
    }

    public void clear()
    {
        mData.clear();
    }

    public void addAll(ArrayList<Tile> data)
    {
        if (data == null || data.isEmpty())
        {
            return;
        }

        for (Tile current : data)
        {
            if (current == null)
            {
                continue;
            }

            mData.add(current);
        }
    }

    /**
     * Returns true at the first non-null tile whose getId() equals id; an empty list gives false.
     */
    public boolean contains(int id)
    {
        for (Tile current : mData)
        {
            if (current == null)
            {
                continue;
            }

            if (current.getId() == id)
            {
                return true;
            }
        }

        return false;
    }

    public static class TileViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * The view-type value returned by getItemViewType and matched in onCreateViewHolder.
         */
        public static final int TYPE = 50;

        public final ImageView mPhoto;
        public final TextView mName;
        public final View mShadow;

        public TileViewHolder(View itemView)
        {
            super(itemView);

            mPhoto = itemView.findViewById(R.id.photo);
            mName = itemView.findViewById(R.id.name);
            mShadow = itemView.findViewById(R.id.shadow);
        }
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder
    {
        public static final int TYPE = 51;

        public EmptyViewHolder(View itemView)
        {
            super(itemView);
        }
    }
}
