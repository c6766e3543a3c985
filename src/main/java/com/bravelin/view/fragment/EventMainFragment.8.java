package com.bravelin.view.fragment;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import com.bravelin.R;
import com.bravelin.api.EventsRepository;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.UITheme;
import com.bravelin.bus.BusProvider;
import com.bravelin.db.SelectionsHelper;
import com.bravelin.db.realm.notifications.NotificationsDatabase;
import com.bravelin.notification.NotificationsAPI;
import com.bravelin.session.Session;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Fragment showing one event; the nested MenuWidget drives its horizontal menu bar.
 */
public class EventMainFragment extends BaseFragment implements View.OnClickListener {


    private Event mEvent;
    /**
     * Holds a view id to click once on start-up. It is reset to -1 (View.NO_ID) after use, so
     * later lookups return null.
     */
    private int mExtraStep;

    private View mRoot;





    /**
     * One-shot status requests. They are cleared only after they have been applied, so a call made
     * before an activity or session exists can retry later.
     */
    private boolean mSetAttending;
    private boolean mSetInterested;

    private void attemptShowExtraStep() {
        if (mRoot == null)
            return;
        if (getArguments() == null)
            return;
        // If the view is not in the layout yet, mExtraStep is kept so a later call can still click
        // it.
        View extra = mRoot.findViewById(mExtraStep);
        if (extra == null)
            return;
        onClick(extra);

        // Reset only after the click, so the step fires once per id.
        mExtraStep = -1;
    }

    private void attemptHandleDeepLinkSetStatusArgument() {
        if (mSetAttending || mSetInterested) {

            Activity activity = getActivity();
            // Return without clearing the flags, so a later call retries once an activity is
            // attached.
            if (activity == null)
                return;

            // Same here: without a session nothing is applied and the flags stay set for a later
            // call.
            if (!Session.instance().exists())
                return;

            if (mSetAttending)
                attemptCheckIn(false);
            // Follow is skipped when the event is already selected.
            if (mSetInterested)
                if (mEvent != null && !SelectionsHelper.isEventSelected(mEvent.getId()))
                    attemptSetFollow(false);

            mSetAttending = false;
            mSetInterested = false;
        }
    }

    // maps a clicked view id to the id of the matching menu entry
    public int translateToMenu(int viewId) {
        switch (viewId) {
            case R.id.lineup_title:
                return R.id.menu_lineup;
            case R.id.media_title:
            case R.id.photo_add:
                return R.id.menu_media;
            case R.id.reviews_title:
                return R.id.menu_reviews;
            case R.id.share_button:
            case R.id.share_top:
                return R.id.menu_share;
            case R.id.sponsors_title:
                return R.id.menu_sponsors;
            case R.id.tickets_button:
                return R.id.menu_tickets;
            case R.id.visitor_photo:
            case R.id.visitors_container:
                return R.id.menu_visitors;
            default:
                // Views with no menu counterpart pass through unchanged, so callers can feed any
                // id.
                return viewId;
        }
    }

    public static class MenuWidget {


        private static final String KEY_MAP_ASKED = "KEY_MAP_ASKED";
        private static final String KEY_MAP_ACTIVATED = "KEY_MAP_ACTIVATED_v450";

        /**
         * Request codes for the two permission prompts. They must differ so their results can be
         * told apart.
         */
        public static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 69;
        public static final int PERMISSIONS_REQUEST_ACCESS_BACKGROUND_LOCATION = 6969;

        private boolean mMapOpened;
        boolean settingsShown = false;

        private final Activity activity;
        private final Object recipient;
        private Event event;
        private final View root;

        private final HorizontalScrollView scroll;
        private final ViewGroup container;
        private final LayoutInflater inflater;
        private final View.OnClickListener listener;

        private final View shadow;
        private final View background;
        private UITheme ui;
        private int id = 0;
        private int currentId = 0;


        public MenuWidget(Activity act, Object rec, Event ev, int i, View rt,
                          View.OnClickListener listenerClick) {

            activity = act;
            recipient = rec;
            event = ev;
            id = i;
            root = rt;

            shadow = root.findViewById(R.id.menu_shadow);
            background = root.findViewById(R.id.menu_background);
            scroll = (HorizontalScrollView) root.findViewById(R.id.menu_scroll);
            container = (ViewGroup) root.findViewById(R.id.menu_container);
            inflater = LayoutInflater.from(activity);
            listener = listenerClick;

            mMenuInfoContainer = root.findViewById(R.id.menu_info);
            mMenuInfoIcon = root.findViewById(R.id.menu_info_icon);
            mMenuInfoText = root.findViewById(R.id.menu_info_text);

            mMenuNotificationsContainer = root.findViewById(R.id.menu_notifications);
            mMenuNotificationsIcon = root.findViewById(R.id.menu_notifications_icon);
            mMenuNotificationsText = root.findViewById(R.id.menu_notifications_text);
            mMenuNotificationsBadge = root.findViewById(R.id.menu_notifications_badge);
            mMenuNotificationsBadgeContainer = root.findViewById(R.id.menu_notifications_badge_container);

            mMenuLineupContainer = root.findViewById(R.id.menu_lineup);
            mMenuLineupIcon = root.findViewById(R.id.menu_lineup_icon);
            mMenuLineupText = root.findViewById(R.id.menu_lineup_text);

            mMenuShareContainer = root.findViewById(R.id.menu_share);
            mMenuShareIcon = root.findViewById(R.id.menu_share_icon);
            mMenuShareText = root.findViewById(R.id.menu_share_text);

            mMenuVisitorsContainer = root.findViewById(R.id.menu_visitors);
            mMenuVisitorsIcon = root.findViewById(R.id.menu_visitors_icon);
            mMenuVisitorsText = root.findViewById(R.id.menu_visitors_text);

            mMenuMeetupContainer = root.findViewById(R.id.menu_meetup);
            mMenuMeetupIcon = root.findViewById(R.id.menu_meetup_icon);
            mMenuMeetupText = root.findViewById(R.id.menu_meetup_text);

            mMenuFeedContainer = root.findViewById(R.id.menu_feed);
            mMenuFeedIcon = root.findViewById(R.id.menu_feed_icon);
            mMenuFeedText = root.findViewById(R.id.menu_feed_text);

            mMenuTimetableContainer = root.findViewById(R.id.menu_timetable);
            mMenuTimetableIcon = root.findViewById(R.id.menu_timetable_icon);
            mMenuTimetableText = root.findViewById(R.id.menu_timetable_text);

            mMenuTicketsContainer = root.findViewById(R.id.menu_tickets);
            mMenuTicketsIcon = root.findViewById(R.id.menu_tickets_icon);
            mMenuTicketsText = root.findViewById(R.id.menu_tickets_text);

            mMenuPhotosContainer = root.findViewById(R.id.menu_media);
            mMenuPhotosIcon = root.findViewById(R.id.menu_media_icon);
            mMenuPhotosText = root.findViewById(R.id.menu_media_text);
            mMenuPhotosBadge = root.findViewById(R.id.menu_media_badge);
            mMenuPhotosBadgeContainer = root.findViewById(R.id.menu_media_badge_container);

            mMenuChatContainer = root.findViewById(R.id.menu_chat);
            mMenuChatIcon = root.findViewById(R.id.menu_chat_icon);
            mMenuChatText = root.findViewById(R.id.menu_chat_text);
            mMenuChatBadge = root.findViewById(R.id.menu_chat_badge);
            mMenuChatBadgeContainer = root.findViewById(R.id.menu_chat_badge_container);

            mMenuReviewsContainer = root.findViewById(R.id.menu_reviews);
            mMenuReviewsIcon = root.findViewById(R.id.menu_reviews_icon);
            mMenuReviewsText = root.findViewById(R.id.menu_reviews_text);

            mMenuMapContainer = root.findViewById(R.id.menu_map);
            mMenuMapIcon = root.findViewById(R.id.menu_map_icon);
            mMenuMapText = root.findViewById(R.id.menu_map_text);

            mMenuSponsorsContainer = root.findViewById(R.id.menu_sponsors);
            mMenuSponsorsIcon = root.findViewById(R.id.menu_sponsors_icon);
            mMenuSponsorsText = root.findViewById(R.id.menu_sponsors_text);


            // This array must be filled before setUI below, which loops over it; calling setUI
            // earlier would hit a null array.
            mContainers = new View[]{
                    mMenuInfoContainer,
                    mMenuNotificationsContainer,
                    mMenuLineupContainer,
                    mMenuShareContainer,
                    mMenuVisitorsContainer,
                    mMenuMeetupContainer,
                    mMenuFeedContainer,
                    mMenuTimetableContainer,
                    mMenuTicketsContainer,
                    mMenuPhotosContainer,
                    mMenuChatContainer,
                    mMenuReviewsContainer,
                    mMenuMapContainer,
                    mMenuSponsorsContainer
            };


            ViewHelper.setClickListener(listener, mContainers);


            fitContainersToNearestHalf(activity, mContainers);

            // A null event still gets a theme: setUI falls back to the default one.
            setUI(ev == null ? null : ev.ui);
        }

        /**
         * Sorts by factor first (closer to half an item wins), then by smaller padding on ties.
         * Both fields must be non-null.
         */
        public static class ContainerFitting implements Comparable<ContainerFitting> {
            public BigDecimal factor;
            public Integer padding;

            @Override
            public int compareTo(ContainerFitting o) {
                int compareTo = factor.compareTo(o.factor);
                if (compareTo == 0)
                    return padding.compareTo(o.padding);
                return compareTo;
            }
        }

        // picks the horizontal padding that makes the visible item count closest to a half item
        private void fitContainersToNearestHalf(Activity activity, View[] containers) {
            int screenWidthPx = Tools.getScreenWidthPx(activity);
            // The bar's usable width is the screen minus 8dp.
            screenWidthPx = screenWidthPx - Tools.dpToPx(8);
            int baseWidth = Tools.dpToPx(66);
            int basePaddingPx = Tools.dpToPx(4);
            int maxPaddingPx = Tools.dpToPx(10);
            // Example at density 1: width 352px and item 66px. Padding 4 gives 352/74 = 4.76,
            // factor 0.26. Padding 6 gives 352/78 = 4.51, factor 0.01. Padding 10 gives 352/86 =
            // 4.09, factor 0.41. Padding 6 wins and 4.5 items show, with the half item at the
            // edge.
            ArrayList<ContainerFitting> list = new ArrayList<>();
            // Steps one pixel at a time. The list holds at least one entry while 4dp converts to
            // no more than 10dp, which list.get(0) relies on.
            for (int p = basePaddingPx; p <= maxPaddingPx; p++) {
                BigDecimal size = BigDecimal.valueOf((double) screenWidthPx / (baseWidth + p * 2))
                        .setScale(2, RoundingMode.HALF_UP);
                BigDecimal floor = BigDecimal.ONE;
                BigDecimal point5 = new BigDecimal("0.5");
                // For positive sizes this is the fractional part, e.g. 4.76 leaves 0.76.
                BigDecimal floorSize = size.remainder(floor);
                BigDecimal factor = floorSize.subtract(point5).abs();

                ContainerFitting fantom = new ContainerFitting();
                fantom.padding = p;
                fantom.factor = factor;
                list.add(fantom);
            }
            Collections.sort(list);
            ContainerFitting winner = list.get(0);
            for (View container : containers) {
                ViewHelper.setMarginHorizontal(container, winner.padding);
            }
        }


        public void setEvent(Event value) {
            event = value;

            if (event != null) {
                // id must be set before the badge calls, because setPhotosBadge reads the field
                // rather than the event.
                id = event.getId();
                setPhotosBadge();
                setNotificationsBadge(id);
            }

            setUI(event == null ? null : event.ui);
        }

        public void setUI(UITheme value) {
            if (activity == null)
                return;

            ui = value;
            // Without an event theme, the default follows the system dark mode.
            if (ui == null)
                ui = UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));

            ViewHelper.setVisibleOrInvisible(shadow, !ui.isDark());
            ViewHelper.setBackgroundTintInt(background, ContextCompat
                    .getColor(activity, this.ui.isDark() ? R.color.text_black : R.color.gray_ef));

            ViewHelper.setAlpha(background, this.ui.isDark() ? 0.80f : 0.90f);

            // Normal and current background colours are inverted between light and dark themes.
            int bgColorNormal = ContextCompat.getColor(activity, ui.isDark() ? R.color.gray_22 : R.color.text_light);
            int bgColorCurrent = ContextCompat.getColor(activity, !ui.isDark() ? R.color.gray_83 : R.color.text_light);

            for (View v : mContainers)
                setColors(v, bgColorNormal, bgColorCurrent);

            ViewHelper.setTextColorInt(mMenuNotificationsBadge, this.ui.getPrimaryTextColor());
            ViewHelper.setBackgroundTintInt(mMenuNotificationsBadge, this.ui.getPrimaryColor());

            ViewHelper.setTextColorInt(mMenuPhotosBadge, this.ui.getPrimaryTextColor());
            ViewHelper.setBackgroundTintInt(mMenuPhotosBadge, this.ui.getPrimaryColor());

            ViewHelper.setTextColorInt(mMenuChatBadge, this.ui.getPrimaryTextColor());
            ViewHelper.setBackgroundTintInt(mMenuChatBadge, this.ui.getPrimaryColor());

            // reload current
            setCurrent((ViewGroup) root.findViewById(currentId));
        }


        public void setMenu(int currentMenuIndex) {

            if (event != null) {
                ViewHelper.setVisible(mMenuSponsorsContainer, event.hasSponsors());

                // disabled / grey
                mMenuTicketsContainer.setEnabled(event.hasTicketLink());
                // Disabled entries stay visible but are dimmed to 20% opacity.
                mMenuTicketsIcon.setAlpha(mMenuTicketsContainer.isEnabled() ? 1 : 0.2f);
                mMenuTicketsText.setAlpha(mMenuTicketsContainer.isEnabled() ? 1 : 0.2f);

                mMenuMapContainer.setEnabled(event.hasMap() || event.hasMapPhoto());
                mMenuMapIcon.setAlpha(mMenuMapContainer.isEnabled() ? 1 : 0.2f);
                mMenuMapText.setAlpha(mMenuMapContainer.isEnabled() ? 1 : 0.2f);

                // custom tabs
                setMenuCustom();
            }

            // adult only
            mMenuMeetupContainer.setEnabled(!Session.instance().exists() || Session.instance().isAdult());
            mMenuMeetupIcon.setAlpha(mMenuMeetupContainer.isEnabled() ? 1 : 0.2f);
            mMenuMeetupText.setAlpha(mMenuMeetupContainer.isEnabled() ? 1 : 0.2f);

            // Runs even with no event, so the highlight always follows the index passed in.
            setCurrentNormal(currentMenuIndex);
        }

        private void setMenuCustom() {
            if (event == null)
                return;

            ArrayList<Event.CustomTab> customTabs = event.getCustomTabs();
            // Stale tabs are removed before the empty check, so an empty list clears every custom
            // tab.
            refreshCustomTabs(customTabs);

            if (customTabs.isEmpty())
                return;

            for (Event.CustomTab customTab : customTabs) {
                if (customTab == null)
                    continue;

                // Existing cells are reused by tab id. Only missing ones are inflated and appended
                // after the built-in entries.
                ViewGroup cell = getCustomTabById(customTab.getId());
                if (cell == null) {
                    cell = (ViewGroup) inflater.inflate(R.layout.menu_item_event, container, false);
                    ViewHelper.setClickListener(cell, listener);
                    container.addView(cell, container.getChildCount());
                }
                MenuItemWidget item = new MenuItemWidget(cell);
                item.set(customTab, ui);
            }
        }

        private ViewGroup getCustomTabById(int id) {
            // Children without an Integer tag under R.id.tag_id_uuid are built-in entries and are
            // never matched. Scanning from the end returns the last cell with the id.
            for (int i = container.getChildCount() - 1; i >= 0; i--) {
                View child = container.getChildAt(i);
                if (child == null || !(child instanceof ViewGroup))
                    continue;

                Object tag = child.getTag(R.id.tag_id_uuid);
                if (tag == null || !(tag instanceof Integer))
                    continue;

                Integer customTabId = (Integer) tag;
                // The Integer is unboxed, so this compares values rather than object identity.
                if (customTabId == null || customTabId != id)
                    continue;

                return ((ViewGroup) child);
            }
            return null;
        }

        private void refreshCustomTabs(ArrayList<Event.CustomTab> customTabs) {
            ViewHelper.setVisible(mMenuNotificationsContainer, event != null && event.hasCustomTabKeyNotifications());

            // Iterates backwards so removeViewAt does not shift indices not yet visited.
            for (int i = container.getChildCount() - 1; i >= 0; i--) {
                View child = container.getChildAt(i);
                if (child == null)
                    continue;

                Object tag = child.getTag(R.id.tag_id_uuid);
                if (tag == null || !(tag instanceof Integer))
                    continue;

                Integer customTabId = (Integer) tag;
                // Untagged children are never removed here.
                if (!Event.containsCustomTab(customTabs, customTabId))
                    container.removeViewAt(i);
            }
        }


        int dialogShown = 0;


        private void setCurrentNormal(int id) {
            // currentId 0 means nothing has been highlighted yet, so there is nothing to reset.
            // Re-selecting the same id skips the reset.
            if (currentId != id && currentId != 0)
                setNormal((ViewGroup) root.findViewById(currentId));
            currentId = id;
            setCurrent((ViewGroup) root.findViewById(id));
        }


        private void setPhotosBadge() {
            if (event == null) {
                ViewHelper.setVisible(mMenuPhotosBadge, false);
                return;
            }
            int newBadgeValue = EventsRepository.PhotosBadgeManager.instance().get(id);
            // The badge shows photos added since clearBadgePhotos last stored the count. Example:
            // 120 photos, 15 stored, badge 105, shown as "99+". A lower current count clamps to 0
            // and hides the badge.
            int setNew = event.getPhotosCount() - newBadgeValue;
            if (setNew < 0)
                setNew = 0;
            ViewHelper.set(mMenuPhotosBadge, setNew > 99 ? "99+" : ("" + setNew));
            ViewHelper.setVisible(mMenuPhotosBadge, setNew > 0);
        }

        public void clearBadgePhotos() {
            if (event == null)
                return;
            // Storing the current count makes the next setPhotosBadge compute 0.
            EventsRepository.PhotosBadgeManager.instance().set(event.getId(), event.getPhotosCount());
        }

        public void setChatBadge(int eventId, boolean show) {
            // Updates meant for another event are ignored.
            if (id != eventId)
                return;
            ViewHelper.setVisible(mMenuChatBadge, show);
        }

        /*
         *       Notifications
         */

        public void setNotificationsBadgeCheck(int eventId) {
            // Only posts a refresh request. The eventId argument is not used here.
            BusProvider.instance().post(new NotificationsAPI.RequestGet());
        }

        public void setNotificationsBadge(int eventId) {
            // Ignored unless it matches the event this menu shows.
            if (id != eventId)
                return;
            long newBadgeValue = NotificationsDatabase.instance()
                    .getEventUnreadCount(eventId);
            // Negative counts are shown as 0 and hide the badge. Over 99 is shown as "99+".
            if (newBadgeValue < 0)
                newBadgeValue = 0;
            ViewHelper.set(mMenuNotificationsBadge, newBadgeValue > 99 ? "99+" : ("" + newBadgeValue));
            ViewHelper.setVisible(mMenuNotificationsBadge, newBadgeValue > 0);
        }


        private void setColors(View container, ImageView icon, TextView text, int bgColorIdDefault, int bgColorIdEnabled) {
            ViewHelper.setBackgroundTintInt(container, bgColorIdDefault);
            ViewHelper.setTintInt(icon, bgColorIdEnabled);
            ViewHelper.setTextColorInt(text, bgColorIdEnabled);
        }

        private final View[] mContainers;

        private View mMenuInfoContainer;
        private ImageView mMenuInfoIcon;
        private TextView mMenuInfoText;

        private View mMenuLineupContainer;
        private ImageView mMenuLineupIcon;
        private TextView mMenuLineupText;

        private View mMenuNotificationsContainer;
        private ImageView mMenuNotificationsIcon;
        private TextView mMenuNotificationsText;
        private TextView mMenuNotificationsBadge;
        private View mMenuNotificationsBadgeContainer;

        private View mMenuShareContainer;
        private ImageView mMenuShareIcon;
        private TextView mMenuShareText;

        private View mMenuVisitorsContainer;
        private ImageView mMenuVisitorsIcon;
        private TextView mMenuVisitorsText;

        private View mMenuMeetupContainer;
        private ImageView mMenuMeetupIcon;
        private TextView mMenuMeetupText;

        private View mMenuFeedContainer;
        private ImageView mMenuFeedIcon;
        private TextView mMenuFeedText;

        private View mMenuTimetableContainer;
        private ImageView mMenuTimetableIcon;
        private TextView mMenuTimetableText;

        private View mMenuTicketsContainer;
        private ImageView mMenuTicketsIcon;
        private TextView mMenuTicketsText;

        private View mMenuPhotosContainer;
        private ImageView mMenuPhotosIcon;
        private TextView mMenuPhotosText;
        private TextView mMenuPhotosBadge;
        private View mMenuPhotosBadgeContainer;

        private View mMenuChatContainer;
        private ImageView mMenuChatIcon;
        private TextView mMenuChatText;
        private TextView mMenuChatBadge;
        private View mMenuChatBadgeContainer;

        private View mMenuReviewsContainer;
        private ImageView mMenuReviewsIcon;
        private TextView mMenuReviewsText;

        private View mMenuMapContainer;
        private ImageView mMenuMapIcon;
        private TextView mMenuMapText;

        private View mMenuSponsorsContainer;
        private ImageView mMenuSponsorsIcon;
        private TextView mMenuSponsorsText;
    }

}
