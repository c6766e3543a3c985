/*
 * RecyclerView adapter that shows music styles as clickable text rows. addAll fills an internal
 * list, skipping nulls, and clear empties it. Each bound row is tagged with its list position, so
 * getPosition and getItem map a clicked view back to its MusicStyle. A null list entry would map
 * to an empty row type, but addAll never stores nulls.
 */
package com.bravelin.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.data.community.Page;
import com.bravelin.tools.ViewHelper;

import java.util.ArrayList;

public class MusicStyleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private final ArrayList<Page.MusicStyle> data = new ArrayList<>();
    private ArrayList<String> userMusicStyles = new ArrayList<>();
    private final LayoutInflater inflater;
    private final View.OnClickListener listener;

    public MusicStyleAdapter(View.OnClickListener listener)
    {
        // The inflater comes from the application context, not from the parent view.
        this.inflater = LayoutInflater.from(BaseApplication.getAppContext());
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position)
    {
        // A null entry selects the empty row type (-1), which onCreateViewHolder handles in its
        // default branch.
        return data.get(position) == null ? EmptyViewHolder.TYPE : MusicStyleViewHolder.TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view;
        switch (viewType)
        {
            default:
                view = inflater.inflate(R.layout.list_view_row_empty, parent, false);
                return new EmptyViewHolder(view);

            case MusicStyleViewHolder.TYPE:
                view = inflater.inflate(R.layout.list_view_row_event_main_music_style, parent, false);
                ViewHelper.setClickListener(view, this.listener);
                return new MusicStyleViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        if (holder instanceof MusicStyleViewHolder)
        {
            final MusicStyleViewHolder viewHolder = (MusicStyleViewHolder) holder;
            final Page.MusicStyle item = data.get(position);

            // The position is stored as the tag; getPosition reads it back as an Integer, so the
            // tag must stay an Integer.
            viewHolder.itemView.setTag(position);

            ViewHelper.setOrHide(viewHolder.mText, item.name);
        }
        
        else if (holder instanceof EmptyViewHolder)
        {

        }
    }

    @Override
    public int getItemCount()
    {
        return data.size();
    }

    public int getPosition(View view)
    {
        // A missing tag gives -1, which getItem turns into null; a non-Integer tag would throw
        // ClassCastException.
        Integer position = (Integer) view.getTag();
        return position == null ? -1 : position;
    }

    public Page.MusicStyle getItem(View view)
    {
        return getItem(getPosition(view));
    }

    public Page.MusicStyle getItem(int pos)
    {
        if (pos < 0 || data.size() <= pos)
        {
            return null;
        }

        return data.get(pos);
    }

    public void clear()
    {
        data.clear();
    }

    /**
     * The parameter shadows the field, so the loop adds to this.data explicitly; a null or empty
     * list leaves the adapter unchanged.
     */
    public void addAll(ArrayList<Page.MusicStyle> data)
    {
        if (data == null || data.isEmpty())
        {
            return;
        }

        for (Page.MusicStyle current : data)
        {
            if (current == null)
            {
                continue;
            }

            this.data.add(current);
        }
    }

    public boolean contains(String uuid)
    {
        for (Page.MusicStyle current : data)
        {
            if (current == null)
            {
                continue;
            }

            // TextUtils.equals treats two nulls as equal, so a null uuid matches a style whose
            // uuid is null.
            if (TextUtils.equals(current.getUuid(), uuid))
            {
                return true;
            }
        }

        return false;
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder
    {
        public static final int TYPE = -1;

        public EmptyViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    public static class MusicStyleViewHolder extends RecyclerView.ViewHolder
    {
        public static final int TYPE = 0;

        public final TextView mText;

        public MusicStyleViewHolder(View itemView)
        {
            super(itemView);

            // The root view of the row layout is the TextView itself, so the cast requires a
            // TextView at the root of list_view_row_event_main_music_style.
            mText = (TextView) itemView;
        }
    }
}
