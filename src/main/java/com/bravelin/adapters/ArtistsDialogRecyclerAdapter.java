/*
 * Shows the people of ArtistsDialog as rows with a round photo and a name, coloured by a theme.
 * The dialog itself is the click listener for every row. Binding tags each row with its position,
 * so the base adapter's getItem(View) can turn a tapped row back into its PersonBase. A null entry
 * in the list gets the base adapter's empty row instead of a person row.
 */
package com.bravelin.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.data.PersonBase;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.bravelin.view.dialog.ArtistsDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * The people listed in ArtistsDialog, one row each with photo and name. A tapped row reaches the
 * dialog, which reads the person through getItem(View).
 */
public class ArtistsDialogRecyclerAdapter extends BaseRecyclerAdapter<PersonBase> {

    /**
     * The dialog, set on every person row as it is inflated.
     */
    private final View.OnClickListener listener;
    private final int width;
    private final int radius;
    /**
     * Never null after construction, because setUI swaps null for the default theme;
     * onBindViewHolder reads it on every bind.
     */
    private UITheme mUI;

    public ArtistsDialogRecyclerAdapter(ArtistsDialog<?> dialog) {
        super(dialog.getContext());
        this.listener = dialog;

        // A 48dp photo with half of it as corner radius, so photos are drawn as circles.
        width = Tools.dpToPx(48);
        radius = Tools.dpToPx(24);
        // Called here so that mUI already holds a default theme before the first bind.
        setUI(null);
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry falls to TYPE_UNKNOWN and gets an empty Space row.
        if (getItem(position) != null) {
            return PersonViewHolder.TYPE;
        }
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case PersonViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_page, parent, false);
                ViewHelper.setClickListener(view, listener);
                return new PersonViewHolder(view);
            }
            default: {
                return super.onCreateViewHolder(parent, viewType);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof PersonViewHolder) {
            PersonViewHolder holder = (PersonViewHolder) viewHolder;
            // Only non-null items get a PersonViewHolder (see getItemViewType), so item is not
            // null here.
            PersonBase item = data.get(position);

            // The tag is rewritten on every bind, because a recycled row still holds its old
            // position.
            holder.itemView.setTag(position);

            // The thumbnail URL goes through Resizer.resizeSquare250 and is scaled and
            // centre-cropped to width by width pixels. It is then rounded by radius on all four
            // corners.
            RequestCreator request = Picasso.get().load(Resizer.resizeSquare250(item.thumbnail)).noFade()
                    .resize(width, width).centerCrop()
                    .transform(new SquareRoundedCornersTransformation(radius, 0, width, SquareRoundedCornersTransformation.CornerType.ALL));
            ViewHelper.setPicasso(holder.mPhoto, request, false);

            ViewHelper.setOrHide(holder.mName, item.getFullName());
            ViewHelper.setTextColorInt(holder.mName, mUI.getBackgroundTextColor());
            // Artists are listed by name only.
            ViewHelper.setVisible(holder.mAddress, false);
        }
    }

    /**
     * A null theme falls back to the default one.
     */
    public void setUI(UITheme ui) {
        mUI = ui == null ? UITheme.buildDefault(context) : ui;
    }

    /**
     * Holds the views of list_view_row_page; the address view is looked up only so that bind can
     * hide it.
     */
    public static class PersonViewHolder extends RecyclerView.ViewHolder {
        /**
         * Must differ from TYPE_UNKNOWN (-1) so that onCreateViewHolder can tell person rows from
         * empty ones.
         */
        public static final int TYPE = 1;

        public final ImageView mPhoto;
        public final TextView mName;
        public final TextView mAddress;

        public PersonViewHolder(View itemView) {
            super(itemView);
            mPhoto = itemView.findViewById(R.id.photo);
            mName = itemView.findViewById(R.id.name);
            mAddress = itemView.findViewById(R.id.address);

            FontHelper.setTypefaceMedium(mName);
        }
    }
}
