/*
 * Renders enum options as rows whose label turns bold when the option's key is in the current
 * selection set. For options flagged multiple, a check icon switches between two drawables. Either
 * setSelected overload replaces the whole selection, and onBindViewHolder reads it. Neither
 * overload triggers a rebind, so a new selection only shows on rows bound afterwards. All row
 * clicks go to the one listener given at construction, and each row view carries its position in
 * its tag.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.data.form.FormEntryEnumValue;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

import java.util.ArrayList;
import java.util.HashSet;

public class EnumRecyclerAdapter extends BaseRecyclerAdapter<FormEntryEnumValue>{
    private final View.OnClickListener listener;
    /**
     * Stays null until the first setSelected call; onBindViewHolder treats null as nothing
     * selected.
     */
    private HashSet<String> selections;

    public EnumRecyclerAdapter(Context context, final View.OnClickListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Non-null items get the option row type; null items fall through to the base class's view
        // type.
        if (getItem(position) != null) {
            return EnumViewHolder.TYPE;
        }
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case EnumViewHolder.TYPE:
                View view = inflater.inflate(R.layout.list_view_row_option, parent, false);
                // The listener is attached once per created row, not per bind, so it must resolve
                // the row from the tag set in onBindViewHolder.
                ViewHelper.setClickListener(view, listener);
                return new EnumViewHolder(view);
            default:
                return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof EnumViewHolder) {
            EnumViewHolder o = (EnumViewHolder) holder;
            FormEntryEnumValue item = data.get(position);

            // The boxed position is rewritten on every bind, so a recycled row reports its current
            // position to the shared listener.
            o.itemView.setTag(Integer.valueOf(position));
            ViewHelper.setOrHide(o.mName, item.text);

            // Selection is matched on the option's key, not its displayed text.
            boolean selected = selections != null && selections.contains(item.key);
            if(selected) FontHelper.setTypefaceBold(o.mName);
            else FontHelper.setTypefaceRegular(o.mName);

            // Single-choice rows show neither check view, so for them the bold label is the only
            // sign of selection.
            ViewHelper.setVisible(o.mCheck, item.multiple);
            ViewHelper.setVisible(o.mCheckCounter, item.multiple);
            if(item.multiple) {
                ViewHelper.setOrHide(o.mCheck, selected ? R.drawable.ic_check_appic : R.drawable.ic_check);
            }
        }
    }

    public void setSelected(ArrayList<String> selected) {
        // A fresh set on each call drops the previous selection; a null or empty list leaves an
        // empty, non-null set.
        selections = new HashSet<>();
        if(selected != null && !selected.isEmpty()) {
            selections.addAll(selected);
        }
    }

    public void setSelected(String selectedKey) {
        selections = new HashSet<>();
        // A null or empty key leaves the selection empty.
        if(!TextUtils.isEmpty(selectedKey)) {
            selections.add(selectedKey);
        }
    }

    public static class EnumViewHolder extends RecyclerView.ViewHolder {
        /**
         * Matched against the value returned by getItemViewType for non-null items.
         */
        public static final int TYPE = 1;
        public final TextView mName;
        public final ImageView mCheck;
        public final View mCheckCounter;

        public EnumViewHolder(View view) {
            super(view);
            mName = view.findViewById(R.id.name);
            mCheck = view.findViewById(R.id.check);
            mCheckCounter = view.findViewById(R.id.check_counter);
        }
    }
}
