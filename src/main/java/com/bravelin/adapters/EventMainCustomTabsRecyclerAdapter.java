/*
 * Shows an event's custom tabs as square tiles sized so that about two and a half fit across the
 * screen width. Tile colours come from the UI theme. In dark mode every tile uses a fixed gray
 * background with light foreground, and otherwise it uses the theme's primary colour and primary
 * text colour. The icon is loaded from the tab's URL and falls back to a built-in info icon when
 * the URL is empty or the load fails. Colours are read at bind time, so setUI rebinds every row.
 * The constructor calls setUI(null), so a theme exists before any bind.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class EventMainCustomTabsRecyclerAdapter  extends BaseRecyclerAdapter<Event.CustomTab> {


    private final Context context;
    private final View.OnClickListener listener;
    private final int dpItemWidth;
    private final int dpItemImageWidth;
    private final int dpTwoLinesHeight;

    private final int colorBackgroundDark;
    private final int colorForegroundDark;

    private UITheme mUI;

    public EventMainCustomTabsRecyclerAdapter(Context context, View.OnClickListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        // Sizes are computed once from the screen width at construction and are not recomputed
        // later.
        float dpScreenWidth = Tools.getScreenWidthDp(context);
        float dpCount = 2.5f;
        int dpMargin = 72;
        // The division is done in dp and truncated before converting to pixels. For a 432dp
        // screen, (432 - 72) / 2.5 = 144dp.
        dpItemWidth = Tools.dpToPx((int)((dpScreenWidth - dpMargin) / dpCount));
        // The icon side is about 11/30 of the tile side; a 432px tile gives 432 * 0.36666667 =
        // 158.4, truncated to 158px.
        dpItemImageWidth = (int)(dpItemWidth * 0.36666667f);
        dpTwoLinesHeight = Tools.dpToPx(68);

        this.colorBackgroundDark = ContextCompat.getColor(context, R.color.gray_22);
        this.colorForegroundDark = ContextCompat.getColor(context, R.color.text_light);

        // Builds the default theme from the context's dark mode, so mUI is non-null before the
        // first bind.
        setUI(null);
    }

    /**
     * The pixel height the list needs: the square tile side plus 68dp.
     */
    public int getRecyclerHeight() {
        return dpItemWidth + dpTwoLinesHeight;
    }

    @Override
    public int getItemViewType(int position) {
        Event.CustomTab item = getItem(position);

        // Any non-null item uses the tab row type; only a null item falls back to the base type.
        if (item != null) {
            return CustomTabViewHolder.TYPE;
        }

        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        switch (viewType) {

            case CustomTabViewHolder.TYPE: {
                View view = inflater.inflate(R.layout.list_view_row_event_main_custom_tab, parent, false);
                ViewHelper.setClickListener(view, listener);
                return new CustomTabViewHolder(view);
            }
        }

        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CustomTabViewHolder) {
            final CustomTabViewHolder inHolder = ((CustomTabViewHolder) holder);
            Event.CustomTab item = getItem(position);
            inHolder.itemView.setTag(position);

            // Width
            ViewHelper.setSizePx(inHolder.itemView, dpItemWidth, dpItemWidth);
            // Background color
            ViewHelper.setBackgroundTintInt(inHolder.itemView, mUI.isDark() ? colorBackgroundDark : mUI.getPrimaryColor());

            // Photo
            ViewHelper.setSizePx(inHolder.mPhoto, dpItemImageWidth, dpItemImageWidth);
            // An empty or null icon URL skips Picasso and shows the fallback icon immediately.
            if (!TextUtils.isEmpty(item.icon)) {
                RequestCreator creator = Picasso.get()
                        .load(item.icon)
                        .noFade()
                        .resize(dpItemImageWidth, dpItemImageWidth)
                        .centerCrop();
                ViewHelper.setPicasso(inHolder.mPhoto, creator, false, new Callback() {
                    @Override
                    public void onSuccess() {
                        // nothing todo
                    }

                    @Override
                    public void onError(Exception e) {
                        // A failed load replaces the image with the same fallback icon used for an
                        // empty URL.
                        ViewHelper.setImageResource(inHolder.mPhoto, R.drawable.ic_event_toolbar_info);
                    }
                });
            } else {
                ViewHelper.setImageResource(inHolder.mPhoto, R.drawable.ic_event_toolbar_info);
            }
            // Both the loaded icon and the fallback icon get the same foreground tint as the name
            // text.
            ViewHelper.setTintInt(inHolder.mPhoto, mUI.isDark() ? colorForegroundDark : mUI.getPrimaryTextColor());

            // Name
            ViewHelper.setOrHide(inHolder.mName, item.name);
            ViewHelper.setTextColorInt(inHolder.mName, mUI.isDark() ? colorForegroundDark : mUI.getPrimaryTextColor());
        }
    }


    public static class CustomTabViewHolder extends RecyclerView.ViewHolder {

        public static final int TYPE = 1;

        public final ImageView mPhoto;
        public final TextView mName;

        public CustomTabViewHolder(View view) {
            super(view);
            mPhoto = view.findViewById(R.id.photo);
            mName = view.findViewById(R.id.name);
        }
    }


    /**
     * Passing null restores the default theme for the current dark-mode state;
     * notifyDataSetChanged makes every visible tile rebind with the new colours.
     */
    public void setUI(UITheme ui) {
        if (ui == null) {
            ui = UITheme.buildDefault(context, ViewHelper.isDarkMode(context, false));
        }
        this.mUI = ui;
        notifyDataSetChanged();
    }

}
