/*
 * Shows community pages as cards sized so that about 1.7 fit across the screen width. Each card
 * has a square photo with rounded corners, the page name and its translated role. Both text lines
 * use the theme's background text colour. Card and image sizes are computed once in the
 * constructor, and the host reads them through getItemWidth and getItemHeight. setUI swaps the
 * theme and rebinds all rows, and the constructor calls it with null to build a default.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.data.community.Page;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class EventMainPagesRecyclerAdapter extends BaseRecyclerAdapter<Page> {


    private final Context context;
    private final View.OnClickListener listener;
    private final int itemWidth;
    private final int itemHeight;
    private final int imageWidth;
    private final int corners;

    private UITheme ui;

    public EventMainPagesRecyclerAdapter(Context context, View.OnClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        float dpScreenWidth = Tools.getScreenWidthDp(context);
        float dpCount = 1.7f;
        int dpMargin = 24 + 16;
        // The division is done in dp and truncated before converting to pixels. For a 380dp
        // screen, (380 - 40) / 1.7 = 200dp.
        itemWidth = Tools.dpToPx((int)((dpScreenWidth - dpMargin) / dpCount));
        // The card is taller than wide by 40dp, so a 200dp-wide card is 240dp tall.
        itemHeight = Tools.dpToPx(40) + itemWidth;
        // The photo square is 30dp narrower than the card, and both its sides use this width.
        imageWidth = itemWidth - Tools.dpToPx(30);
        corners = Tools.dpToPx(16);
        setUI(null);
    }

    public int getItemWidth() {
        return itemWidth;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position maps to the page type, so the base fallback in onCreateViewHolder is
        // reached only for other view types.
        return PageViewHolder.TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {

            case PageViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_event_main_page, parent, false);
                ViewHelper.setClickListener(view, listener);
                return new PageViewHolder(view);
            }
        }

        return super.onCreateViewHolder(parent, viewType);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PageViewHolder) {
            PageViewHolder inHolder = ((PageViewHolder) holder);
            Page page = data.get(position);
            inHolder.itemView.setTag(position);

            // Width
            ViewHelper.setSizePx(inHolder.itemView, itemWidth, itemHeight);

            // Photo
            ViewHelper.setSizePx(inHolder.mPhoto, imageWidth, imageWidth);
            // Pages without a profile photo thumbnail pass null to the resizer instead of a URL.
            String photoUrl = page.hasProfilePhotoThumbnail() ? page.getProfilePhoto() : null;
            RequestCreator creator = Picasso.get()
                    .load(Resizer.resizeSquare400(photoUrl))
                    .noFade()
                    .resize(imageWidth, imageWidth)
                    .centerCrop()
                    .transform(new SquareRoundedCornersTransformation(corners, 0, imageWidth, SquareRoundedCornersTransformation.CornerType.OTHER_BOTTOM_LEFT));
            ViewHelper.setPicasso(inHolder.mPhoto, creator, false);

            // Name
            ViewHelper.setOrHide(inHolder.mName, page.name);
            // The text colours depend on the theme, so they change only after setUI rebinds the
            // rows.
            ViewHelper.setTextColorInt(inHolder.mName, ui.getBackgroundTextColor());

            // Role
            String role = context.getString(page.getRoleTranslation());
            ViewHelper.setOrHide(inHolder.mType, role);
            ViewHelper.setTextColorInt(inHolder.mType, ui.getBackgroundTextColor());
        }
    }

    /**
     * Holds the photo, name and role views, looked up once per inflated row; fonts are applied to
     * the whole row at creation.
     */
    public static class PageViewHolder extends RecyclerView.ViewHolder {

        public static final int TYPE = 0;

        public final ImageView mPhoto;
        public final TextView mName;
        public final TextView mType;

        public PageViewHolder(View view) {
            super(view);
            mPhoto = view.findViewById(R.id.photo);
            mName = view.findViewById(R.id.name);
            mType = view.findViewById(R.id.type);

            FontHelper.setTypeface(view);
        }
    }


    /**
     * Passing null builds the default theme for the current dark-mode state; notifyDataSetChanged
     * rebinds every card with the new text colour.
     */
    public void setUI(UITheme ui) {
        if (ui == null) {
            ui = UITheme.buildDefault(context, ViewHelper.isDarkMode(context, false));
        }
        this.ui = ui;
        notifyDataSetChanged();
    }

}
