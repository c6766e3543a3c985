/*
 * Lists prizes as rows with a title and a subtitle, and sends taps on a row to the listener passed
 * in. Every position uses the same view type. The subtitle only gets a medium typeface and the
 * theme's primary colour, so its text stays as inflated. The theme is never null: the constructor
 * and setUI fall back to a default, and setUI redraws all rows.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.data.Prize;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

public class EventMainUserTicketsRecyclerAdapter extends BaseRecyclerAdapter<Prize>{

    private final View.OnClickListener listener;
    private UITheme ui;

    public EventMainUserTicketsRecyclerAdapter(Context context, View.OnClickListener listener) {
        super(context);
        this.listener = listener;
        setUI(null);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position uses the ticket row, so only the ticket branch of onCreateViewHolder is
        // reached from this adapter's own types.
        return TicketViewHolder.TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TicketViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_event_main_user_ticket, parent, false);
                ViewHelper.setClickListener(view, listener);
                return new TicketViewHolder(view);
            }
            default:
                return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Applies the typeface to the whole row before the subtitle's medium typeface is set
        // below. Swapping the two would let the general typeface override the medium one.
        FontHelper.setTypeface(holder.itemView);
        if (holder instanceof TicketViewHolder) {
            TicketViewHolder vh = (TicketViewHolder) holder;
            Prize item = data.get(position);

            // The position tag lets the shared click listener find which prize was tapped.
            vh.itemView.setTag(position);

            ViewHelper.setOrHide(vh.mTitle, item.title);

            FontHelper.setTypefaceMedium(vh.mSubtitle);
            ViewHelper.setTextColorInt(vh.mSubtitle, ui.getPrimaryColor());
        }
    }

    /**
     * A null theme is replaced by a default chosen from dark mode. notifyDataSetChanged rebinds so
     * the subtitle colour updates.
     */
    public void setUI(UITheme ui) {
        this.ui = ui == null ? UITheme.buildDefault(context, ViewHelper.isDarkMode(context, false)) : ui;
        notifyDataSetChanged();
    }

    public static class TicketViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 0;
        public final TextView mTitle, mSubtitle;

        public TicketViewHolder(View view) {
            super(view);
            mTitle = view.findViewById(R.id.title);
            mSubtitle = view.findViewById(R.id.subtitle);
        }

    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 1;

        public EmptyViewHolder(View view) {
            super(view);
        }
    }

}
