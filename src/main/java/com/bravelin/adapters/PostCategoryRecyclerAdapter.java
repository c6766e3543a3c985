/*
 * Shows post categories as rows with an icon and a name, kept in the adapter's own list that
 * callers fill with add, addAll and clear. Every row is tagged with its position, so the shared
 * click listener can turn the clicked view back into a PostCategory through getItem(View).
 * PostCategory holds a name value, two icon values and an optional type, and it compares by name
 * alone.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings("unused")
public class PostCategoryRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Never reassigned. add and addAll drop null entries before storing anything.
     */
    private final ArrayList<PostCategory> data = new ArrayList<>();
    private final LayoutInflater inflater;
    private final View.OnClickListener listener;

    public PostCategoryRecyclerAdapter(Context context, View.OnClickListener listener) {
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {

        PostCategory item = data.get(position);

        if (item != null) {
            return CategoryViewHolder.TYPE;
        }
        return EmptyViewHolder.TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {
            case CategoryViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_post_category, parent, false);
                ViewHelper.setClickListener(view, listener);
                return new CategoryViewHolder(view);
            }
        }

        View view = inflater.inflate(R.layout.list_view_row_empty, parent, false);
        return new EmptyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof CategoryViewHolder) {

            CategoryViewHolder h = (CategoryViewHolder) holder;

            PostCategory item = data.get(position);

            h.itemView.setTag(position);

            // Only iconAdd is shown in this list; iconList is not read by the adapter.
            ViewHelper.setOrHide(h.mIcon, item.iconAdd);

            ViewHelper.setOrHide(h.mName, item.name);
        }
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    /**
     * An untagged view gives NO_POSITION, which getItem then turns into null.
     */
    public int getPosition(View view) {

        Integer position = (Integer) view.getTag();

        if (position == null) {
            return RecyclerView.NO_POSITION;
        }

        return position;
    }


    public PostCategory getItem(View view) {
        return getItem(getPosition(view));
    }

    public PostCategory getItem(int position) {

        if (position < 0 || data.size() <= position) {
            return null;
        }

        return data.get(position);
    }

    /**
     * None of the mutators notify the adapter, so callers must call notifyDataSetChanged or a
     * similar method after changing the list.
     */
    public void clear() {
        data.clear();
    }

    /**
     * Null or empty input does nothing. Otherwise the non-null items are appended in iteration
     * order, duplicates included.
     */
    public void addAll(Collection<? extends PostCategory> collection) {

        if (collection == null || collection.isEmpty()) {
            return;
        }

        for (PostCategory item : collection) {
            if (item == null) {
                continue;
            }

            data.add(item);
        }
    }

    public void add(PostCategory category) {

        if (category == null) {
            return;
        }

        data.add(category);
    }

    public boolean isEmpty() {
        return data == null || data.isEmpty();
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 1;

        public final ImageView mIcon;
        public final TextView mName;

        public CategoryViewHolder(View itemView) {
            super(itemView);

            FontHelper.setTypeface(itemView);

            this.mIcon = itemView.findViewById(R.id.icon);
            this.mName = itemView.findViewById(R.id.name);
        }
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 2;

        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class PostCategory {

        public final int name;
        public final int iconAdd;
        public final int iconList;
        @Nullable
        public final String type;

        /**
         * Both shorter constructors use one icon for iconAdd and iconList. This one also leaves
         * type null.
         */
        public PostCategory(int name, int iconId) {
            this(name, iconId, null);
        }

        public PostCategory(int name, int iconId, @Nullable String type) {
            this(name, iconId, iconId, type);
        }

        public PostCategory(int name, int iconAdd, int iconList, @Nullable String type) {
            this.name = name;
            this.iconAdd = iconAdd;
            this.iconList = iconList;
            this.type = type;
        }

        /**
         * The hash is the name value itself, which matches equals, since equals looks only at
         * name. Two categories with the same name but different icons are therefore equal.
         */
        @Override
        public int hashCode() {
            return Integer.valueOf(this.name).hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            else if (obj instanceof Integer) {
                return name == ((Integer) obj);
            }
            if (getClass() != obj.getClass()) return false;
            PostCategory other = (PostCategory) obj;
            if (name != other.name) return false;
            return true;
        }
    }
}
