/*
 * Lists install reasons as tappable rows, using one layout for every non-null item. Null items
 * fall back to the base adapter's type and view. Each row carries its position as a tag so the
 * shared click listener can tell which reason was picked. An optional theme, when set, colors the
 * row background and text.
 */
package com.bravelin.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.data.InstallReason;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.ViewHelper;

public class InstallReasonRecyclerAdapter extends BaseRecyclerAdapter<InstallReason>  {
    public static class InstallReasonViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 0;

        public final TextView mText;

        public InstallReasonViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);

            this.mText = itemView.findViewById(R.id.text);

            ViewHelper.setClickListener(listener, itemView);
        }

        public void setTag(int position) {
            ViewHelper.setTag(position, this.itemView);
        }
    }

    private final View.OnClickListener listener;

    /**
     * Optional theme; while it is null, rows keep their layout colors. setUI does not refresh
     * existing rows, so a new theme appears only on rows bound afterwards.
     */
    private UITheme ui;

    public InstallReasonRecyclerAdapter(Activity activity, View.OnClickListener listener) {
        super(activity);

        this.listener = listener;
    }

    public void setUI(UITheme ui) {
        this.ui = ui;
    }

    @Override
    public int getItemViewType(int position) {
        InstallReason item = this.getItem(position);

        if (item != null) {
            return InstallReasonViewHolder.TYPE;
        }

        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        switch (viewType) {
            case InstallReasonViewHolder.TYPE:
                v = inflater.inflate(R.layout.list_view_row_install_reason, parent, false);
                return new InstallReasonViewHolder(v, this.listener);
        }

        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof InstallReasonViewHolder) {
            InstallReasonViewHolder vh = (InstallReasonViewHolder)holder;
            InstallReason item = this.data.get(position);

            // The position tag is rewritten on every bind since the holder may have been recycled
            // from another position.
            vh.setTag(position);
            ViewHelper.setOrHide(vh.mText, item.name);

            // The background tint uses the theme's primary color and the label uses its primary
            // text color.
            if (this.ui != null) {
                ViewHelper.setBackgroundTintInt(vh.itemView, this.ui.getPrimaryColor());
                ViewHelper.setTextColorInt(vh.mText, this.ui.getPrimaryTextColor());
            }
        }
    }
}
