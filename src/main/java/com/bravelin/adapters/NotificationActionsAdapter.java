/*
 * Shows a notification's actions as a list of buttons, one per Notification.Action in the
 * inherited data list, all using a single view type. Each button is tagged with its position so
 * the click listener can map it back to its action, and styling alternates by position using the
 * theme colours.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.data.Notification;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.ViewHelper;

@SuppressWarnings({"unused", "WeakerAccess"})
public class NotificationActionsAdapter extends BaseRecyclerAdapter<Notification.Action> {

    private final View.OnClickListener listener;
    // Binding reads its colours with no null check, so this must not be null.
    private final UITheme ui;

    public NotificationActionsAdapter(Context context, UITheme ui, View.OnClickListener listener) {
        super(context);
        this.listener = listener;
        this.ui = ui;
    }

    public static class NotificationActionViewHolder extends RecyclerView.ViewHolder {
        public final static int TYPE = 1;
        public final TextView mButton;

        public NotificationActionViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);

            mButton = (TextView) itemView;

            // The row itself is the button, so the click listener is attached to the whole item
            // view.
            ViewHelper.setClickListener(listener, itemView);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case NotificationActionViewHolder.TYPE:
                View view = inflater.inflate(R.layout.list_view_row_notification_action, parent, false);
                ViewHelper.setClickListener(view, listener);
                return new NotificationActionViewHolder(view, listener);
        }
        // Not reached for this adapter's own types, because getItemViewType only ever returns
        // NotificationActionViewHolder.TYPE.
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof NotificationActionViewHolder) {
            NotificationActionViewHolder h = (NotificationActionViewHolder) holder;
            final Notification.Action action = data.get(position);
            // even positions get the filled primary style, odd ones the outlined style
            final boolean primary = position % 2 == 0;
            // The position tag lets the listener look up the clicked action.
            ViewHelper.setTag(position, h.itemView);
            ViewHelper.setOrHide(h.mButton, action.name);
            ViewHelper.setBackgroundResource(h.mButton, primary ? R.drawable.bg_appic_24dp : R.drawable.bg_gray_22_outline_24dp);
            ViewHelper.setBackgroundTintInt(h.mButton, primary ? ui.getPrimaryColor() : ui.getBackgroundTextColor());
            ViewHelper.setTextColorInt(h.mButton, primary ? ui.getPrimaryTextColor() : ui.getBackgroundTextColor());
        }
    }

    @Override
    public int getItemViewType(int position) {
        return NotificationActionViewHolder.TYPE;
    }

}
