/*
 * Lets the user pick which Facebook permissions to request, as rows of title, description and
 * switch. Whether a permission is shown is decided per item by isShown. Both the row type and
 * getSelected use that test, so a permission without a row is never returned as selected. Switches
 * are set from each item's required and unselected flags while binding. getSelected reads those
 * flags as well, not the switches.
 */
package com.bravelin.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.contracts.FacebookPermission;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The Facebook permissions the user may still grant, one row each with title, description and a
 * switch. Permissions in the hidden set, disabled ones and nameless ones get no row. A row is
 * selected unless the user turned it off, and required rows always show as selected.
 */
public class FacebookPermissionsRecyclerAdapter extends BaseRecyclerAdapter<FacebookPermission> {

    /**
     * Set on every permission row as it is created.
     */
    private final View.OnClickListener listener;
    /**
     * Names of permissions kept out of the list; never null, since setHidden swaps null for an
     * empty set.
     */
    private HashSet<String> hidden = new HashSet<>();
    /**
     * Null until setUI is called; while it is null, rows keep the layout's text colours.
     */
    private UITheme mUI;

    public FacebookPermissionsRecyclerAdapter(Activity activity, View.OnClickListener listener) {
        super(activity);
        this.listener = listener;
    }

    private boolean isShown(FacebookPermission item) {
        // A null item, which getItem gives for a bad position, is never shown.
        return item != null && item.isEnabled() && item.hasName() && !hidden.contains(item.permission_name);
    }

    @Override
    public int getItemViewType(int position) {
        if (isShown(getItem(position))) {
            return PermissionViewHolder.TYPE;
        }
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case PermissionViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_page_with_switch, parent, false);
                // The dialog tells row taps apart by the item id.
                view.setId(R.id.item);
                ViewHelper.setClickListener(view, listener);
                return new PermissionViewHolder(view);
            }
            default: {
                return super.onCreateViewHolder(parent, viewType);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof PermissionViewHolder) {
            PermissionViewHolder holder = (PermissionViewHolder) viewHolder;
            FacebookPermission item = data.get(position);

            // getItem(View) maps a tapped row back to its permission through this tag.
            holder.itemView.setTag(position);

            // The server's texts win; the app's own texts for the known names are the fallback.
            ViewHelper.setOrHide(holder.mTitle, item.getTitleOrDefault(item.getTitleDefault(context)));
            ViewHelper.setOrHide(holder.mDescription, item.getDescriptionOrDefault(item.getDescriptionDefault(context)));
            // The shared row layout has a photo that permissions do not use.
            ViewHelper.setVisible(holder.mPhoto, false);
            // Example: a required permission that is marked unselected still shows checked; a
            // permission that is not required and is unselected shows unchecked.
            holder.mCheck.setChecked(item.isRequired() || !item.isUnselected());

            if (mUI != null) {
                ViewHelper.setTextColorInt(holder.mTitle, mUI.getBackgroundTextColor());
                ViewHelper.setTextColorInt(holder.mDescription, mUI.getBackgroundTextColor());
            }
        }
    }

    /**
     * Names of the shown permissions that are selected, required ones included.
     */
    public ArrayList<String> getSelected() {
        ArrayList<String> selected = new ArrayList<>();
        for (FacebookPermission item : data) {
            // Uses the same test as the rows, so hidden, disabled and nameless permissions are
            // never returned.
            if (isShown(item) && (item.isRequired() || !item.isUnselected())) {
                selected.add(item.permission_name);
            }
        }
        return selected;
    }

    /**
     * Rows are not refreshed here.
     */
    public void setHidden(HashSet<String> hidden) {
        // The given set is kept as is, not copied, so the caller's later changes to it also affect
        // which rows show.
        this.hidden = hidden == null ? new HashSet<String>() : hidden;
    }

    public void setUI(UITheme ui) {
        mUI = ui;
        // Unlike setHidden, this redraws all rows at once.
        notifyDataSetChanged();
    }

    public static class PermissionViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 1;

        public final ImageView mPhoto;
        public final TextView mTitle;
        public final TextView mDescription;
        /**
         * Set only from the item's state while binding.
         */
        public final CompoundButton mCheck;

        public PermissionViewHolder(View itemView) {
            super(itemView);
            mPhoto = itemView.findViewById(R.id.photo);
            mTitle = itemView.findViewById(R.id.name);
            mDescription = itemView.findViewById(R.id.type);
            mCheck = itemView.findViewById(R.id.check);

            FontHelper.setTypefaceBold(mTitle);
            FontHelper.setTypefaceRegular(mDescription);
        }
    }
}
