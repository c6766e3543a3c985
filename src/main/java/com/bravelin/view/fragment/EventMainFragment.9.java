package com.bravelin.view.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import com.bravelin.R;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.UITheme;
import com.bravelin.chat.ChatEventBadgeManager;
import com.bravelin.session.Session;
import com.bravelin.stats.StatManager;
import com.bravelin.tools.SelectionManager;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tracker.LocationPermissionHelper;
import com.bravelin.tracker.TrackerManager;
import com.bravelin.tracker.TrackerSettings;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.EventChatsActivity;
import com.bravelin.view.activity.EventLineupActivity;
import com.bravelin.view.activity.EventMainActivity;
import com.bravelin.view.activity.EventMapActivity;
import com.bravelin.view.activity.EventMediaActivity;
import com.bravelin.view.activity.EventNotificationsActivity;
import com.bravelin.view.activity.EventReviewsActivity;
import com.bravelin.view.activity.EventSponsorsActivity;
import com.bravelin.view.activity.EventTimetableActivity;
import com.bravelin.view.activity.EventVisitorsActivity;
import com.bravelin.view.activity.IntentStarterActivity;
import com.bravelin.view.activity.PageActivity;
import com.bravelin.view.activity.PhotoFullActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.InviteDialog;
import com.bravelin.view.dialog.MapNoPermissionsQuestionDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

public class EventMainFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Drives the horizontal event menu. currentId names the entry of the screen being shown.
     */
    public static class MenuWidget {
        private final HorizontalScrollView scroll;
        private final Activity activity;
        private int id;
        private Event event;
        private UITheme ui;
        private boolean mMapOpened;

        private int currentId = 0;

        private final Object recipient;

        /**
         * Counts answered permission dialogs; after two, settingsShown allows a single settings
         * launch.
         */
        int dialogShown = 0;

        boolean settingsShown = false;

        /**
         * Child views are looked up by tag ("icon", "text", "badge_container", "badge"), and any
         * of them may be missing.
         */
        public static class MenuItemWidget {
            private final ViewGroup mMenuItemContainer;
            private ImageView mMenuItemIcon;
            private TextView mMenuItemText;
            private View mMenuItemBadgeContainer;
            private TextView mMenuItemBadge;

            public MenuItemWidget(ViewGroup container) {
                mMenuItemContainer = container;
                mMenuItemIcon = (ImageView) ViewHelper.findViewByTag(container, "icon");
                mMenuItemText = (TextView) ViewHelper.findViewByTag(container, "text");
                mMenuItemBadgeContainer = ViewHelper.findViewByTag(container, "badge_container");
                mMenuItemBadge = (TextView) ViewHelper.findViewByTag(container, "badge");
            }

            /**
             * A null tab hides the entry and also clears its deeplink and id tags. handleClick
             * reads these tags for menu_item_custom, so a hidden entry carries no old deeplink.
             */
            public void set(@Nullable Event.CustomTab customTab, @Nullable UITheme ui) {
                if (mMenuItemContainer == null) {
                    return;
                }
                Context context = mMenuItemContainer.getContext();
                if (context == null) {
                    return;
                }
                // setVisible returns the resulting visibility; code below it relies on customTab
                // being non-null.
                boolean visible = ViewHelper.setVisible(mMenuItemContainer, customTab != null);
                mMenuItemContainer.setTag(R.id.tag_id_deeplink, customTab != null ? customTab.deeplink : null);
                mMenuItemContainer.setTag(R.id.tag_id_uuid, customTab != null ? Integer.valueOf(customTab.getId()) : null);
                if (visible == false) {
                    return;
                }
                ViewHelper.setBackgroundTintInt(mMenuItemContainer, ContextCompat.getColor(context,
                        (ui != null && ui.isDark() ? R.color.gray_22 : R.color.text_light)));
                // An empty icon URL and a failed load both end on the same info drawable.
                if (! TextUtils.isEmpty(customTab.icon)) {
                    int size = Tools.dpToPx(24);
                    // resize works in pixels, so 24 dp is converted first (48 px at density 2.0).
                    // Picasso's centerCrop needs a resize to crop to.
                    RequestCreator creator = Picasso.get().load(customTab.icon).noFade().resize(size, size).centerCrop();
                    ViewHelper.setPicasso(mMenuItemIcon, creator, false, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {

                        }
                        @Override
                        public void onError(Exception e) {
                            ViewHelper.setImageResource(mMenuItemIcon, R.drawable.ic_event_toolbar_info);
                        }
                    });
                } else {
                    ViewHelper.setImageResource(mMenuItemIcon, R.drawable.ic_event_toolbar_info);
                }
                ViewHelper.setTint(mMenuItemIcon, (ui != null && ui.isDark() ? R.color.text_light : R.color.gray_83));
                ViewHelper.set(mMenuItemText, customTab.name);
                ViewHelper.setTextColor(mMenuItemText, (ui != null && ui.isDark() ? R.color.text_light : R.color.gray_83));
            }
        }

        private View mMenuNotificationsBadgeContainer;
        private ImageView mMenuNotificationsIcon;
        private TextView mMenuNotificationsText;
        private ImageView mMenuInfoIcon;
        private TextView mMenuInfoText;
        private ImageView mMenuLineupIcon;
        private TextView mMenuLineupText;
        private ImageView mMenuShareIcon;
        private TextView mMenuShareText;
        private ImageView mMenuVisitorsIcon;
        private TextView mMenuVisitorsText;
        private ImageView mMenuMeetupIcon;
        private TextView mMenuMeetupText;
        private ImageView mMenuFeedIcon;
        private TextView mMenuFeedText;
        private ImageView mMenuTimetableIcon;
        private TextView mMenuTimetableText;
        private ImageView mMenuTicketsIcon;
        private TextView mMenuTicketsText;
        private ImageView mMenuPhotosIcon;
        private TextView mMenuPhotosText;
        private View mMenuPhotosBadgeContainer;
        private ImageView mMenuChatIcon;
        private TextView mMenuChatText;
        private View mMenuChatBadgeContainer;
        private ImageView mMenuReviewsIcon;
        private TextView mMenuReviewsText;
        private View mMenuMapContainer;
        private ImageView mMenuMapIcon;
        private TextView mMenuMapText;
        private ImageView mMenuSponsorsIcon;
        private TextView mMenuSponsorsText;

        /**
         * Routes colors to the icon and text pair matching the container id. Ids not listed here,
         * such as custom entries, are left unchanged.
         */
        private void setColors(@NonNull View container, int iconColor, int textColor) {
            switch (container.getId()) {
                case R.id.menu_chat: {
                    setColors(container, mMenuChatIcon, mMenuChatText, iconColor, textColor);
                    break;
                }
                case R.id.menu_feed: {
                    setColors(container, mMenuFeedIcon, mMenuFeedText, iconColor, textColor);
                    break;
                }
                case R.id.menu_info: {
                    setColors(container, mMenuInfoIcon, mMenuInfoText, iconColor, textColor);
                    break;
                }
                case R.id.menu_lineup: {
                    setColors(container, mMenuLineupIcon, mMenuLineupText, iconColor, textColor);
                    break;
                }
                case R.id.menu_map: {
                    setColors(container, mMenuMapIcon, mMenuMapText, iconColor, textColor);
                    break;
                }
                case R.id.menu_media: {
                    setColors(container, mMenuPhotosIcon, mMenuPhotosText, iconColor, textColor);
                    break;
                }
                case R.id.menu_meetup: {
                    setColors(container, mMenuMeetupIcon, mMenuMeetupText, iconColor, textColor);
                    break;
                }
                case R.id.menu_notifications: {
                    setColors(container, mMenuNotificationsIcon, mMenuNotificationsText,
                            iconColor, textColor);
                    break;
                }
                case R.id.menu_reviews: {
                    setColors(container, mMenuReviewsIcon, mMenuReviewsText, iconColor, textColor);
                    break;
                }
                case R.id.menu_share: {
                    setColors(container, mMenuShareIcon, mMenuShareText, iconColor, textColor);
                    break;
                }
                case R.id.menu_sponsors: {
                    setColors(container, mMenuSponsorsIcon, mMenuSponsorsText,
                            iconColor, textColor);
                    break;
                }
                case R.id.menu_tickets: {
                    setColors(container, mMenuTicketsIcon, mMenuTicketsText, iconColor, textColor);
                    break;
                }
                case R.id.menu_timetable: {
                    setColors(container, mMenuTimetableIcon, mMenuTimetableText,
                            iconColor, textColor);
                    break;
                }
                case R.id.menu_visitors: {
                    setColors(container, mMenuVisitorsIcon, mMenuVisitorsText, iconColor, textColor);
                    break;
                }
            }
        }

        /**
         * Normal colors follow the dark or light theme. Only the media and chat badges are shown
         * again here.
         */
        public void setNormal(@Nullable ViewGroup container) {
            if (container == null) {
                return;
            }
            Context context = container.getContext();
            int icon = ContextCompat.getColor(context, ui != null && ui.isDark() ? R.color.gray_22 : R.color.text_light);
            int text = ContextCompat.getColor(context, ui != null && ui.isDark() ? R.color.text_light : R.color.gray_83);
            setColors(container, icon, text);
            if (container.getId() == R.id.menu_media) {
                ViewHelper.setVisible(mMenuPhotosBadgeContainer, true);
            } else if (container.getId() == R.id.menu_chat) {
                ViewHelper.setVisible(mMenuChatBadgeContainer, true);
            }
        }

        /**
         * ui must be non-null here. The entry is tinted with the primary colors, centered in the
         * scroll strip, and its badge is hidden.
         */
        public void setCurrent(@Nullable ViewGroup container) {
            if (container == null) {
                return;
            }
            setColors(container, ui.getPrimaryColor(), ui.getPrimaryTextColor());
            ViewHelper.scrollToViewCentered(scroll, container);
            if (container.getId() == R.id.menu_media) {
                ViewHelper.setVisible(mMenuPhotosBadgeContainer, false);
            } else if (container.getId() == R.id.menu_chat) {
                ViewHelper.setVisible(mMenuChatBadgeContainer, false);
            } else if (container.getId() == R.id.menu_notifications) {
                ViewHelper.setVisible(mMenuNotificationsBadgeContainer, false);
            }
        }

        /**
         * Defaults: tab 0, no back flag, no group id.
         */
        public boolean handleClick(int menuId, View view) {
            return handleClick(menuId, view, 0, false, null);
        }

        /**
         * Returns true when an action was taken or the entry is current. Returns false when
         * activity is null, the needed data is missing, or the id is unknown.
         */
        public boolean handleClick(int menuId, View view, int tab, boolean back, String groupId) {
            if (activity == null)
                return false;
            // Clicking the entry of the current screen starts nothing but still reports handled.
            if (menuId == currentId) {
                return true;
            }
            switch (menuId) {
                case R.id.menu_info: {
                    if (event == null)
                        return false;
                    EventMainActivity.startActivity(activity, id, null, event);
                    break;
                }
                case R.id.menu_lineup: {
                    if (event == null)
                        return false;
                    EventLineupActivity.startActivity(activity, event);
                    break;
                }
                case R.id.menu_reviews: {
                    if (event == null)
                        return false;
                    EventReviewsActivity.startActivity(activity, event.getId(), event.getId());
                    break;
                }
                case R.id.menu_sponsors: {
                    if (event == null)
                        return false;
                    EventSponsorsActivity.startActivity(activity, event.getId());
                    break;
                }
                case R.id.menu_visitors: {
                    if (event == null)
                        return false;
                    // Inside EventVisitorsActivity the tab is switched in place instead of
                    // stacking a second copy. Meetup does the same with tab 1.
                    if (activity instanceof EventVisitorsActivity) {
                        ((EventVisitorsActivity) activity).postChangeTab(0, null);
                    } else {
                        EventVisitorsActivity.startActivity(activity, id, event.name, event, tab);
                    }
                    break;
                }
                case R.id.menu_meetup: {
                    if (event == null)
                        return false;
                    // The callback can run after login completes, so activity is checked again
                    // there.
                    LoginActivity.authorize(activity, new SuccessHandler() {
                        @Override
                        public void onSuccess() {
                            if (activity == null)
                                return;
                            if (activity instanceof EventVisitorsActivity) {
                                ((EventVisitorsActivity) activity).postChangeTab(1, null);
                            } else {
                                EventVisitorsActivity.startActivity(activity, id, event.name, event, 1);
                            }
                        }
                    });
                    break;
                }
                case R.id.menu_feed: {
                    // Feed depends only on the widget id, which must be positive; event may be
                    // null.
                    if (id <= 0)
                        return false;
                    PageActivity.startActivity(activity, id, "event");
                    break;
                }
                case R.id.menu_timetable: {
                    EventTimetableActivity.startActivity(activity, event);
                    break;
                }
                case R.id.menu_tickets: {
                    // A missing event and a missing ticket link both show the same toast. A ticket
                    // deeplink is opened as an in-app URI, otherwise the link opens in the
                    // browser. The stat label is saved first.
                    if (event == null || !event.hasTicketLink()) {
                        Toast.makeText(activity, R.string.event_no_tickets, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    if (event.isTicketDeeplink()) {
                        StatManager.getInstance().save("Ticket Shop");
                        BaseActivity.startActivityFromUri(activity, Uri.parse(event.ticket_link));
                    } else {
                        StatManager.getInstance().save("Ticket Provider");
                        Tools.openBrowser(activity, event.ticket_link);
                    }
                    break;
                }
                case R.id.menu_media: {
                    if (event == null)
                        return false;
                    EventMediaActivity.startActivity(activity, id, event.name, back);
                    break;
                }
                case R.id.menu_map: {
                    if (event == null)
                        return false;
                    // Map click results are inverted: starting the map returns false, while the
                    // fallback photo or toast returns true.
                    if (! openMap(true, groupId)) {
                        lunchFallbackEventMap();
                        return true;
                    }
                    return false;
                }
                case R.id.menu_chat: {
                    if (event == null)
                        return false;
                    // The chat badge is switched to this id before the chat list opens.
                    ChatEventBadgeManager.instance().setCurrentAsUser(id);
                    EventChatsActivity.startActivity(activity, id);
                    break;
                }
                case R.id.menu_share: {
                    if (event == null)
                        return false;
                    InviteDialog inviteDialog = new InviteDialog(activity);
                    inviteDialog.setObjectId(event.getId());
                    inviteDialog.setSharingContext("event");
                    inviteDialog.show();
                    break;
                }
                case R.id.menu_notifications: {
                    if (event == null)
                        return false;
                    EventNotificationsActivity.startActivity(activity, id);
                    break;
                }
                // The deeplink comes from the tag written by MenuItemWidget.set. A missing,
                // non-String or empty tag returns false.
                case R.id.menu_item_custom: {
                    if (view == null)
                        return false;
                    Object object = view.getTag(R.id.tag_id_deeplink);
                    if (object == null || ! (object instanceof String))
                        return false;
                    String deeplink = (String)object;
                    if (TextUtils.isEmpty(deeplink))
                        return false;
                    return BaseActivity.startActivityFromUri(activity, Uri.parse(deeplink));
                }
                default: {
                    return false;
                }
            }
            return true;
        }

        /**
         * realOpen is not read here. Both a live session and an event map are required.
         */
        public boolean openMap(boolean realOpen, String groupId) {
            if (activity == null)
                return false;
            if (event == null)
                return false;
            if (! Session.instance().exists() || ! event.hasMap())
                return false;

            // An empty or null groupId leaves any earlier joinGroupId in the shared holder
            // untouched.
            if (! TextUtils.isEmpty(groupId)) {
                IntentStarterActivity.Temp.getInstance().joinGroupId = groupId;
            }
            EventMapActivity.startActivity(activity, event);

            return true;
        }

        /**
         * Only ACCESS_FINE_LOCATION is requested, and only if missing. When it is already granted,
         * an empty array is passed on.
         */
        public static void askForMapPermission(@Nullable Object recipient, @NonNull Activity activity) {
            Set<String> permissions = new HashSet<>();
            if (! Tools.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            Tools.askForPermissionUnknown(recipient, permissions.toArray(new String[0]), 69);
        }

        /**
         * The asked-for flags are kept per event id under "KEY_MAP_ASKED".
         */
        private boolean hasMapBeenAskedFor(int eventId) {
            return new SelectionManager(activity, "KEY_MAP_ASKED").isSelected(eventId);
        }

        /**
         * Unlike setMapActivated, disabling removes only this event id.
         */
        public static void setMapAskedFor(Activity activity, int eventId, boolean enable) {
            if (enable) {
                new SelectionManager(activity, "KEY_MAP_ASKED").select(eventId);
            } else {
                new SelectionManager(activity, "KEY_MAP_ASKED").unselect(eventId);
            }
        }

        public void setMapAskedFor(int eventId, boolean enable) {
            setMapAskedFor(activity, eventId, enable);
        }

        /**
         * event must be non-null; the full-screen map photo is preferred over the toast.
         */
        private void lunchFallbackEventMap() {
            if (event.hasMapPhoto()) {
                PhotoFullActivity.startActivity(activity, null, event.map_photo);
            } else {
                Toast.makeText(activity, R.string.event_no_map, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Re-runs the map click path; mMenuMapContainer must be bound. If map is the current
         * entry, handleClick returns before opening anything.
         */
        public void openMapInternal() {
            if (event == null)
                return;
            handleClick(mMenuMapContainer.getId(), mMenuMapContainer);
        }

        /**
         * Activation is stored per event id under "KEY_MAP_ACTIVATED_v450". Activating adds only
         * this event, but deactivating clears the whole set, so every event loses its flag, not
         * just this one.
         */
        public boolean hasMapActivated(int eventId) {
            return new SelectionManager(activity, "KEY_MAP_ACTIVATED_v450").isSelected(eventId);
        }

        public void setMapActivated(boolean activated) {
            setMapActivated(activity, id, activated);
        }

        /**
         * Activating adds only this event to the set; deactivating clears the whole set, so every
         * event loses its flag.
         */
        public static void setMapActivated(Context activity, int eventId, boolean activated) {
            if (activated) {
                new SelectionManager(activity, "KEY_MAP_ACTIVATED_v450").select(eventId);
            } else {
                new SelectionManager(activity, "KEY_MAP_ACTIVATED_v450").clear();
            }
        }

        /**
         * Target 6 opens the map directly. Target 7 asks for fine location again and needs a
         * recipient. Any other value returns false.
         */
        public boolean onSuccess(int targetType) {
            if (activity == null)
                return false;
            if (event == null)
                return false;
            switch (targetType) {
                case 6: {
                    EventMapActivity.startActivity(activity, event);
                    return true;
                }
                case 7: {
                    if (recipient == null)
                        return false;
                    Tools.askForPermissionUnknown(recipient, Manifest.permission.ACCESS_FINE_LOCATION, 69);
                    return true;
                }
            }
            return false;
        }

        /**
         * Targets 6 and 7 both end in the fallback map photo or toast.
         */
        public boolean onFailure(int targetType) {
            if (activity == null)
                return false;
            if (event == null)
                return false;
            switch (targetType) {
                case 6:
                case 7: {
                    lunchFallbackEventMap();
                    return true;
                }
                default: {
                    return false;
                }
            }
        }

        /**
         * Request code 69 is the same one used by askForMapPermission. A denial still returns
         * true, so the caller treats the result as consumed. On a grant the map click path is
         * re-run after 300 ms.
         */
        public boolean onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
            switch (requestCode) {
                case 69: {
                    if (! Tools.isPermissionGranted(requestCode, permissions, grantResults, 69))
                        return true;
                    new Handler().postDelayed(this::openMapInternal, 300);
                    return true;
                }
                default: {
                    return false;
                }
            }
        }

        /**
         * Tracker default mode and the activated flag for this widget's id are set before the map
         * is opened.
         */
        private void lunchInteractiveEventMapForReal() {
            TrackerManager.instance().setDefaultMode();
            setMapActivated(true);
            lunchInteractiveEventMap();
        }

        /**
         * Without background location permission the map is not opened. The user gets up to two
         * question dialogs, then one trip to the system settings, then nothing more. dialogShown
         * only grows when the user answers, so a dismissed-without-answer dialog does not count
         * toward the two.
         */
        private void lunchInteractiveEventMap() {
            if (activity == null)
                return;
            if (! LocationPermissionHelper.hasBackgroundLocationPermission(activity)) {
                if (dialogShown < 2) {
                    MapNoPermissionsQuestionDialog dialog = new MapNoPermissionsQuestionDialog(activity);
                    dialog.setListener(new SuccessHandler() {
                        @Override
                        public void onSuccess() {// yes
                            if (recipient == null)
                                return;
                            askForMapPermission(recipient, activity);
                            dialogShown++;
                        }

                        @Override
                        public void onFailure() {// no
                            setMapActivated(false);
                            lunchFallbackEventMap();
                            dialogShown++;
                        }
                    });
                    dialog.show();
                } else if (! settingsShown) {
                    // After two declined prompts, send the user to the app's system settings once
                    settingsShown = true;
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    intent.setData(uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
                return;
            }
            // The tracker's on/off window is set from the event's map dates, and the
            // off-notification flag is reset, before the map opens.
            TrackerSettings.setOffDate(event.getEventMapMaxDate());
            TrackerSettings.setOnDate(event.getEventMapMinDate(), false);
            TrackerSettings.setOffNotificationShown(false);
            // Guards against starting the map twice from quick repeated calls; the flag resets
            // 2000 ms later on the calling thread's looper.
            if (! mMapOpened) {
                EventMapActivity.startActivity(activity, event);
                mMapOpened = true;
                new Handler().postDelayed(() -> mMapOpened = false, 2000);
            }
        }

        /**
         * event must be non-null. The map opens only when it exists, is enabled now and is set to
         * auto-show.
         */
        public void handleMapOpenAfterStart(String groupId) {
            if (event.hasMap() == false)
                return;
            if (event.isEventMapEnabledNow() == false)
                return;
            if (event.autoShowMap() == false)
                return;
            openMap(false, groupId);
        }

        /**
         * Orders by factor ascending, with ties broken by the smaller padding.
         * BigDecimal.compareTo ignores scale, so 1.0 and 1.00 tie and padding 4 sorts before 8.
         * Both fields must be non-null on both sides.
         */
        public static class ContainerFitting implements Comparable<ContainerFitting> {
            public BigDecimal factor;
            public Integer padding;
            @Override
            public int compareTo(ContainerFitting containerFitting) {
                int factorCompare = factor.compareTo(containerFitting.factor);
                if (factorCompare == 0)
                    return padding.compareTo(containerFitting.padding);//minimal padding
                return factorCompare;
            }
        }
    }

}
