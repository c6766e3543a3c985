/*
 * Shows event suggestions as a RecyclerView list. Callers fill it with add, addAll or clear and
 * must notify the list themselves, because none of these methods sends a change notification. Each
 * bound row is tagged with its position, so the shared click listener can map a tapped view back
 * to its EventHighlighted through getItem(View).
 */
package com.bravelin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.data.EventHighlighted;
import com.bravelin.tools.ViewHelper;

import java.util.ArrayList;

public class PostAddEventAutocompleteRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * add and addAll skip nulls, so no stored entry is null.
     */
    private final ArrayList<EventHighlighted> data = new ArrayList<>();

    private final LayoutInflater inflater;
    private final View.OnClickListener listener;

    public PostAddEventAutocompleteRecyclerAdapter(Context c, View.OnClickListener l)
    {
        inflater = LayoutInflater.from(c);
        listener = l;
    }

    /**
     * Entries are never null after add or addAll, so rows get the event type; the empty type
     * applies only to a null entry.
     */
    @Override
    public int getItemViewType(int position)
    {
        Object o = data.get(position);

        if(o!=null) {
            return EventViewHolder.TYPE;
        }

        return EmptyViewHolder.TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v;

        switch (viewType)
        {
            case EventViewHolder.TYPE:
                v = inflater.inflate(R.layout.list_view_row_post_add_event_autocomplete, parent, false);
                ViewHelper.setClickListener(v, listener);
                return new EventViewHolder(v);
        }

        // Any type other than the event type gets the empty layout.
        v = inflater.inflate(R.layout.list_view_row_empty, parent, false);
        return new EmptyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
    {
        if(holder instanceof EventViewHolder)
        {
            EventViewHolder vh = (EventViewHolder) holder;
            EventHighlighted event = data.get(position);

            // getPosition reads this tag back; it holds the position at bind time.
            vh.itemView.setTag(position);

            ViewHelper.setOrHide(vh.mName, event.name);
            ViewHelper.setOrHide(vh.mDate, event.getStartEndString());
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Returns -1 for an untagged view. A tag that is not an Integer would throw
     * ClassCastException.
     */
    public int getPosition(View v)
    {
        Integer pos = (Integer) v.getTag();
        return pos==null ? -1 : pos;
    }

    public EventHighlighted getItem(View v) {
        return getItem(getPosition(v));
    }

    /**
     * Out-of-range positions yield null, including -1 from an untagged view.
     */
    public EventHighlighted getItem(int position)
    {
        if(position<0 || data.size()<=position) {
            return null;
        }

        return data.get(position);
    }

    public void clear()
    {
        data.clear();
    }

    /**
     * Null or empty input is ignored and null entries are skipped; the list is not notified.
     */
    public void addAll(ArrayList<? extends EventHighlighted> event)
    {
        if(event==null||event.isEmpty()) {
            return;
        }

        for(EventHighlighted o : event)
        {
            if(o==null) {
                continue;
            }

            data.add(o);
        }
    }

    public void add(EventHighlighted event)
    {
        if(event==null) {
            return;
        }

        data.add(event);
    }

    /**
     * data is final and initialised at declaration, so the null test never holds and this reduces
     * to data.isEmpty().
     */
    public boolean isEmpty()
    {
        return data==null || data.isEmpty();
    }


    public static class EventViewHolder extends RecyclerView.ViewHolder
    {
        public static final int TYPE = 1;

        public final TextView mName;
        public final TextView mDate;

        public EventViewHolder(View itemView)
        {
            super(itemView);

            mName = itemView.findViewById(R.id.name);
            mDate = itemView.findViewById(R.id.date);
        }
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder
    {
        public static final int TYPE = 2;

        public EmptyViewHolder(View itemView)
        {
            super(itemView);
        }
    }
}
