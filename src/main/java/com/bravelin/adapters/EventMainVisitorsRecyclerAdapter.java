/*
 * Shows event visitors as a row of rounded profile photos, each of which can be tapped. Item ids
 * come from the profile ids and stable ids are turned on, so RecyclerView can match rows to
 * profiles across changes. Data is changed only by clear, add and addAll. None of them notify the
 * adapter, so the caller must do so after changing the list. Each photo view carries its position
 * as a tag so the click listener can identify the visitor.
 */
package com.bravelin.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.data.Profile;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Collection;

public class EventMainVisitorsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ArrayList<Profile> mData = new ArrayList<>();
    private final LayoutInflater inflater;

    private final View.OnClickListener listener;

    private final int dp48, dp32;

    public EventMainVisitorsRecyclerAdapter(View.OnClickListener listener) {
        super();
        // Stable ids come from getItemId. RecyclerView expects each id to be unique, so two
        // profiles with the same id would be treated as one item.
        setHasStableIds(true);
        this.listener = listener;
        inflater = LayoutInflater.from(BaseApplication.getAppContext());

        // dp48 is the photo size and the resize target. dp32 is the corner radius passed to the
        // transformation, so corners are larger than half the side.
        dp48 = Tools.dpToPx(48);
        dp32 = Tools.dpToPx(32);
    }

    @Override
    public long getItemId(int position) {
        return mData.get(position).getId();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        switch (viewType) {
            case VisitorViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_event_main_visitor, viewGroup, false);
                // The listener goes to the photo view inside the holder, not to the whole row.
                return new VisitorViewHolder(view, listener);
            }
            default: {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_view_row_empty, viewGroup, false);
                return new EmptyViewHolder(view);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VisitorViewHolder) {
            VisitorViewHolder vh = (VisitorViewHolder) holder;

            // The tag is set on the photo because that is the view the click listener receives.
            vh.mPhoto.setTag(position);
            Profile profile = mData.get(position);

            RequestCreator requestCreator = Picasso.get().load(Resizer.resizeSquare200(profile.photo)).noFade()
                    .resize(dp48, dp48).centerCrop().transform(new SquareRoundedCornersTransformation(dp32, 0, dp48, SquareRoundedCornersTransformation.CornerType.ALL));
            ViewHelper.setPicasso(vh.mPhoto, requestCreator, false);
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position uses the visitor type, so the empty-row branch is not reached from this
        // adapter's own types.
        return 0;
    }

    public void clear() {
        mData.clear();
    }

    /**
     * Ignores null or empty input and appends the rest, keeping earlier entries.
     */
    public void addAll(Collection<Profile> data) {
        if (data == null || data.isEmpty()) return;
        mData.addAll(data);
    }

    public void add(Profile profile) {
        mData.add(profile);
    }

    public static class VisitorViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 0;
        public final ImageView mPhoto;

        public VisitorViewHolder(View view, View.OnClickListener listener) {
            super(view);

            mPhoto = view.findViewById(R.id.visitor_photo);
            ViewHelper.setClickListener(mPhoto, listener);
        }
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public static final int TYPE = 1;

        public EmptyViewHolder(View view) {
            super(view);
        }
    }

}
