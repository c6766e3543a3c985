/*
 * Binds the activity's top toolbar (R.id.toolbar_main) with a chats button, a notifications button
 * and a profile button, and forwards taps to BaseActivity.onOptionsItemSelected by view id. Chats
 * and notifications each have a count badge and an icon. The constructor finds the views and hides
 * both badges, then init seeds the counts from NotificationsManager and ChatBadgeManager and
 * applies theme colors when a UITheme was given. A null theme is kept as null rather than
 * replaced, so the layout's own colors remain in that case.
 */
package com.bravelin.view.widget.toolbar;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.bravelin.R;
import com.bravelin.api.data.UITheme;
import com.bravelin.chat.ChatBadgeManager;
import com.bravelin.notification.NotificationsManager;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.activity.BaseActivity;

public class MainToolbarWidget implements View.OnClickListener
{
    private final Activity activity;
    /**
     * May be null; only init reads it, and only behind a null check.
     */
    private UITheme ui;

    private final View root;

    private View chats;
    private View chatsBadge;
    private ImageView chatsIcon;

    private View notifications;
    private View notificationsBadge;
    private ImageView notificationsIcon;

    private View profile;

    public MainToolbarWidget(Activity activity, UITheme ui)
    {
        this.activity = activity;
        this.ui = ui;

        root = activity.findViewById(R.id.toolbar_main);

        if (root != null)
        {
            chats = root.findViewById(R.id.action_chats);
            chatsBadge = root.findViewById(R.id.action_chats_count);
            chatsIcon = root.findViewById(R.id.action_chats_icon);

            notifications = root.findViewById(R.id.action_notifications);
            notificationsBadge = root.findViewById(R.id.action_notifications_count);
            notificationsIcon = root.findViewById(R.id.action_notifications_icon);

            profile = root.findViewById(R.id.action_profile_edit);

            // The profile button has no badge or icon field and only forwards its id when tapped.
            ViewHelper.setClickListener(this, chats, notifications, profile);

            ViewHelper.setVisible(chatsBadge, false);
            ViewHelper.setVisible(notificationsBadge, false);

            // Runs after the badges are hidden, so the counts seeded in init decide their final
            // visibility; without a toolbar_main view nothing is bound and init is skipped.
            init();
        }
    }

    private void init()
    {
        // Only seeds the current counts; later changes must arrive through setNotificationsBadge
        // and setChatsBadge.
        setNotificationsBadge(NotificationsManager.instance().getState().getTotalCount());
        setChatsBadge(ChatBadgeManager.instance().getCount());

        if (ui != null)
        {
            ViewHelper.setBackgroundTintInt(root, ui.getBackgroundColor());
            ViewHelper.setTintInt(notificationsIcon, ui.getBackgroundTextColor());
            ViewHelper.setBackgroundTintInt(notificationsBadge, ui.getPrimaryColor());

            ViewHelper.setTintInt(chatsIcon, ui.getBackgroundTextColor());
            ViewHelper.setBackgroundTintInt(chatsBadge, ui.getPrimaryColor());
        }
    }

    @Override
    public void onClick(View view)
    {
        if (!view.isEnabled()) return;
        BaseActivity.onOptionsItemSelected(activity, view.getId());
    }

    public void setVisible(boolean visible)
    {
        ViewHelper.setVisible(root, visible);
    }

    public boolean isVisible()
    {
        return ViewHelper.anyVisible(root);
    }

    public void setNotificationsBadge(int count)
    {
        setBadge(notifications, notificationsBadge, count);
    }

    public void setChatsBadge(int count)
    {
        setBadge(chats, chatsBadge, count);
    }

    public void setNotificationsActive(boolean enabled)
    {
        setActive(notifications, notificationsIcon, R.drawable.ic_notifications_active, enabled);
    }

    public void setChatsActive(boolean enabled)
    {
        setActive(chats, chatsIcon, R.drawable.ic_messages_active, enabled);
    }

    /**
     * Runs on the UI thread and shows the badge only when count is above zero (2 shows it, 0 hides
     * it), then re-lays out the button so it reflects the change.
     */
    private void setBadge(View target, View badge, int count)
    {
        if (activity == null) return;

        activity.runOnUiThread(() ->
        {
            if (target == null || badge == null) return;

            ViewHelper.setVisible(badge, count > 0);
            badge.invalidate();
            badge.requestLayout();
            target.forceLayout();
        });
    }

    /**
     * Only toggles the enabled state and swaps the icon drawable; no tint or text color is set
     * here, unlike in the bottom bar.
     */
    private void setActive(View target, ImageView icon, int icResId, boolean enabled)
    {
        if (target == null || icon == null) return;
        target.setEnabled(enabled);
        ViewHelper.setOrHide(icon, icResId);
    }
}
