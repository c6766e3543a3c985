/*
 * Adds sticky section headers to the notification list. Each position maps to a header id that is
 * itself a string resource id, chosen by whether the notification is acceptable, and the header
 * view shows that string.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.db.realm.notifications.NotificationRealm;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.widget.recyclerview.OnItemClickListener;
import com.bravelin.view.widget.recyclerview.stickyheaders.StickyRecyclerHeadersAdapter;

import io.realm.OrderedRealmCollection;

public class NotificationsAdapterWithHeaders extends NotificationsAdapter implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {
    public NotificationsAdapterWithHeaders(Context context, OrderedRealmCollection<NotificationRealm> data, OnItemClickListener<Object> listener) {
        super(context, data, listener);
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 1;

        private final TextView mItem;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            // The header layout's root view must be a TextView, because it is cast directly.
            mItem = (TextView) itemView;
        }
    }

    @Override
    public long getHeaderId(int position) {
        NotificationRealm item = getItem(position);
        // A missing item has no header id.
        if (item == null) return RecyclerView.NO_ID;
        // Acceptable notifications fall under the action-required header and all others under the
        // others header, so neighbouring items with the same flag share one id and one header.
        if (item.realmGet$is_acceptable()) {
            return R.string.notifications_header_action_required;
        } else {
            return R.string.notifications_header_others;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = inflater.inflate(R.layout.list_view_row_notifications_header, parent, false);
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder header = (HeaderViewHolder) holder;

            // The long id is narrowed to int. NO_ID (-1) stays -1 after the cast, and in that case
            // the empty string resource is shown instead.
            int id = (int) getHeaderId(position);
            if (id == RecyclerView.NO_ID) {
                id = R.string.empty;
            }
            ViewHelper.setOrHide(header.mItem, id);
        }
    }
}
