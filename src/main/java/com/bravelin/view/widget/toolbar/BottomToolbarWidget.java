/*
 * Binds the activity's bottom navigation bar (R.id.nav_bottom) to eight tabs. Each tab has a
 * clickable container, a count badge, an icon and a label, and a tap on a container is forwarded
 * to BaseActivity.onOptionsItemSelected with that container's view id. The constructor looks up
 * all the views once, applies dark-theme colors when the UITheme asks for them, hides the badges
 * and seeds the shop badge from PointsManager. After that, callers update badges through the
 * set...Badge methods and mark the current tab through the set...Active methods. When the layout
 * has no nav_bottom view, every view field stays null and the badge and active setters return
 * without touching anything.
 */
package com.bravelin.view.widget.toolbar;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.api.data.UITheme;
import com.bravelin.shop.PointsManager;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.activity.BaseActivity;

public class BottomToolbarWidget implements View.OnClickListener
{
    private final Activity activity;
    /**
     * Never null after construction, because a null theme passed in is replaced by
     * UITheme.buildDefault; setActive therefore reads colors from it without a check.
     */
    private final UITheme ui;

    private final View root;

    /**
     * Each tab keeps the same four views (container, badge, icon, label), looked up once in the
     * constructor; all of them stay null when nav_bottom is absent.
     */
    private View highlighted;
    private View highlightedBadge;
    private ImageView highlightedIcon;
    private TextView highlightedText;

    private View search;
    private View searchBadge;
    private ImageView searchIcon;
    private TextView searchText;

    private View chats;
    private View chatsBadge;
    private ImageView chatsIcon;
    private TextView chatsText;

    private View society;
    private View societyBadge;
    private ImageView societyIcon;
    private TextView societyText;

    private View notifications;
    private View notificationsBadge;
    private ImageView notificationsIcon;
    private TextView notificationsText;

    private View shop;
    private View shopBadge;
    private ImageView shopIcon;
    private TextView shopText;

    private View wallet;
    private View walletBadge;
    private ImageView walletIcon;
    private TextView walletText;

    private View more;
    private View moreBadge;
    private ImageView moreIcon;
    private TextView moreText;

    public BottomToolbarWidget(Activity activity, UITheme ui)
    {
        this.activity = activity;
        this.ui = ui != null ? ui : UITheme.buildDefault(activity);

        // The activity's content view must already be set, otherwise findViewById returns null and
        // the whole widget stays inert.
        root = activity.findViewById(R.id.nav_bottom);

        if (root != null)
        {
            highlighted = root.findViewById(R.id.action_highlighted);
            highlightedBadge = root.findViewById(R.id.action_highlighted_count);
            highlightedIcon = root.findViewById(R.id.action_highlighted_icon);
            highlightedText = root.findViewById(R.id.action_highlighted_text);

            search = root.findViewById(R.id.action_search);
            searchBadge = root.findViewById(R.id.action_search_count);
            searchIcon = root.findViewById(R.id.action_search_icon);
            searchText = root.findViewById(R.id.action_search_text);

            chats = root.findViewById(R.id.action_chats);
            chatsBadge = root.findViewById(R.id.action_chats_count);
            chatsIcon = root.findViewById(R.id.action_chats_icon);
            chatsText = root.findViewById(R.id.action_chats_text);

            society = root.findViewById(R.id.action_society);
            societyBadge = root.findViewById(R.id.action_society_count);
            societyIcon = root.findViewById(R.id.action_society_icon);
            societyText = root.findViewById(R.id.action_society_text);

            notifications = root.findViewById(R.id.action_notifications);
            notificationsBadge = root.findViewById(R.id.action_notifications_count);
            notificationsIcon = root.findViewById(R.id.action_notifications_icon);
            notificationsText = root.findViewById(R.id.action_notifications_text);

            shop = root.findViewById(R.id.action_shop);
            shopBadge = root.findViewById(R.id.action_shop_count);
            shopIcon = root.findViewById(R.id.action_shop_icon);
            shopText = root.findViewById(R.id.action_shop_text);

            wallet = root.findViewById(R.id.action_wallet);
            walletBadge = root.findViewById(R.id.action_wallet_count);
            walletIcon = root.findViewById(R.id.action_wallet_icon);
            walletText = root.findViewById(R.id.action_wallet_text);

            more = root.findViewById(R.id.action_more);
            moreBadge = root.findViewById(R.id.action_more_count);
            moreIcon = root.findViewById(R.id.action_more_icon);
            moreText = root.findViewById(R.id.action_more_text);

            // Only the eight containers get the listener, and onClick passes their ids on as
            // option ids, so these layout ids are what BaseActivity.onOptionsItemSelected
            // receives.
            ViewHelper.setClickListener(this, highlighted, search, chats, society, notifications, shop, wallet, more);

            // The light theme keeps the layout's own background and colors. The dark theme swaps
            // the bar background, tints every badge with the primary color and paints icons and
            // labels with the background text color.
            if (this.ui.isDark())
            {
                ViewHelper.setBackgroundResource(root, R.drawable.bg_appic_toolbar_dark);

                ViewHelper.setBackgroundTintInt(highlightedBadge, this.ui.getPrimaryColor());
                ViewHelper.setBackgroundTintInt(searchBadge, this.ui.getPrimaryColor());
                ViewHelper.setBackgroundTintInt(chatsBadge, this.ui.getPrimaryColor());
                ViewHelper.setBackgroundTintInt(societyBadge, this.ui.getPrimaryColor());
                ViewHelper.setBackgroundTintInt(notificationsBadge, this.ui.getPrimaryColor());
                ViewHelper.setBackgroundTintInt(shopBadge, this.ui.getPrimaryColor());
                ViewHelper.setBackgroundTintInt(walletBadge, this.ui.getPrimaryColor());
                ViewHelper.setBackgroundTintInt(moreBadge, this.ui.getPrimaryColor());

                ViewHelper.setTintInt(highlightedIcon, this.ui.getBackgroundTextColor());
                ViewHelper.setTintInt(searchIcon, this.ui.getBackgroundTextColor());
                ViewHelper.setTintInt(chatsIcon, this.ui.getBackgroundTextColor());
                ViewHelper.setTintInt(societyIcon, this.ui.getBackgroundTextColor());
                ViewHelper.setTintInt(notificationsIcon, this.ui.getBackgroundTextColor());
                ViewHelper.setTintInt(shopIcon, this.ui.getBackgroundTextColor());
                ViewHelper.setTintInt(walletIcon, this.ui.getBackgroundTextColor());
                ViewHelper.setTintInt(moreIcon, this.ui.getBackgroundTextColor());

                ViewHelper.setTextColorInt(highlightedText, this.ui.getBackgroundTextColor());
                ViewHelper.setTextColorInt(searchText, this.ui.getBackgroundTextColor());
                ViewHelper.setTextColorInt(chatsText, this.ui.getBackgroundTextColor());
                ViewHelper.setTextColorInt(societyText, this.ui.getBackgroundTextColor());
                ViewHelper.setTextColorInt(notificationsText, this.ui.getBackgroundTextColor());
                ViewHelper.setTextColorInt(shopText, this.ui.getBackgroundTextColor());
                ViewHelper.setTextColorInt(walletText, this.ui.getBackgroundTextColor());
                ViewHelper.setTextColorInt(moreText, this.ui.getBackgroundTextColor());
            }

            // These badges start hidden and only reappear when setBadge gets a count above zero.
            ViewHelper.setVisible(highlightedBadge, false);
            ViewHelper.setVisible(searchBadge, false);
            ViewHelper.setVisible(chatsBadge, false);
            ViewHelper.setVisible(societyBadge, false);
            ViewHelper.setVisible(notificationsBadge, false);
            ViewHelper.setVisible(shopBadge, false);
            ViewHelper.setVisible(moreBadge, false);

            // Runs only after the views are bound and themed, so the shop badge it touches already
            // exists; it is skipped entirely when root is null.
            init();
        }
    }

    private void init()
    {
        // Seeds the shop badge from the current PointsManager state; later changes must come in
        // through setShopBadge.
        setShopBadge(PointsManager.getState().getShopCount());
    }

    @Override
    public void onClick(View view)
    {
        // A tab that setActive disabled ignores taps here, so a tab marked with enabled false does
        // not trigger navigation.
        if (!view.isEnabled()) return;
        BaseActivity.onOptionsItemSelected(activity, view.getId());
    }

    public void setVisible(boolean visible)
    {
        ViewHelper.setVisible(root, visible);
    }

    public boolean isVisible()
    {
        // Visibility is judged on the root bar alone, through ViewHelper.anyVisible.
        return ViewHelper.anyVisible(root);
    }

    public void setShopBadge(int count)
    {
        setBadge(shop, shopBadge, count);
    }

    public void setHighlightedBadge(int count)
    {
        setBadge(highlighted, highlightedBadge, count);
    }

    public void setSocietyBadge(int count)
    {
        setBadge(society, societyBadge, count);
    }

    public void setShopActive(boolean enabled)
    {
        setActive(shop, shopIcon, shopText, R.drawable.ic_shop_active,enabled);
    }

    public void setWalletActive(boolean enabled)
    {
        setActive(wallet, walletIcon, walletText, R.drawable.ic_wallet_active,enabled);
    }

    public void setDiscoverActive(boolean enabled)
    {
        setActive(highlighted, highlightedIcon, highlightedText,  R.drawable.ic_discover_active, enabled);
    }

    public void setSocietyActive(boolean enabled)
    {
        setActive(society, societyIcon, societyText, R.drawable.ic_society_active, enabled);
    }

    public void setMoreActive(boolean enabled)
    {
        setActive(more, moreIcon, moreText, R.drawable.ic_more_active, enabled);
    }

    public void setSearchActive(boolean enabled)
    {
        setActive(search, searchIcon, searchText, R.drawable.ic_search_nav_active, enabled);
    }

    /**
     * Shared by all badge setters; the target is the tab container that holds the badge and gets
     * re-laid out.
     */
    private void setBadge(View target, View badge, int count)
    {
        if (activity == null) return;

        // Posted to the UI thread so counts can be pushed from background callbacks; runOnUiThread
        // runs the lambda at once when already on the UI thread.
        activity.runOnUiThread(() ->
        {
            // Covers tabs whose views were not found, including every tab when nav_bottom is
            // missing.
            if (target == null || badge == null) return;

            // Only the sign of count matters and the number is not written anywhere by this
            // method: 3 shows the badge, while 0 or -1 hides it.
            ViewHelper.setVisible(badge, count > 0);
            badge.invalidate();
            badge.requestLayout();
            // forceLayout marks the container dirty so the layout pass scheduled by requestLayout
            // re-measures it with the badge's new visibility.
            target.forceLayout();
        });
    }

    /**
     * Sets the container's enabled state, swaps the icon to the given active drawable and paints
     * the icon and label with the theme's primary color. The drawable and colors are applied
     * whatever value enabled has.
     */
    private void setActive(View target, ImageView icon, TextView text, int icResId, boolean enabled)
    {
        // Silently does nothing for a tab whose views were not found.
        if (target == null || icon == null || text == null) return;
        target.setEnabled(enabled);

        ViewHelper.setOrHide(icon, icResId);
        ViewHelper.setTextColorInt(text, ui.getPrimaryColor());
        ViewHelper.setTintInt(icon, ui.getPrimaryColor());
    }
}
