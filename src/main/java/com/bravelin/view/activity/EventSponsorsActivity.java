/*
 * Shows the sponsors screen for one event. It hosts an EventSponsorsFragment in the form container
 * and a MenuWidget drawer, and recolors the status bar and title from the event's theme. While
 * resumed, it is registered on the EventsRepository bus, requests the event under its own caller
 * name and asks for the chat badge. A matching event replaces mEvent, reapplies the theme and is
 * handed to the menu, while chat and notification events update the menu's badges. All clicks go
 * to the menu widget.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.api.EventsRepository;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.UITheme;
import com.bravelin.apichat.contracts.ChatBadgeEventResponse;
import com.bravelin.chat.ChatEventBadgeManager;
import com.bravelin.notification.NotificationReceived;
import com.bravelin.notification.NotificationsAPI;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.fragment.EventMainFragment;
import com.bravelin.view.fragment.EventSponsorsFragment;
import com.squareup.otto.Subscribe;

public class EventSponsorsActivity extends BaseActivity implements View.OnClickListener {
    private EventSponsorsFragment mFragment;
    /**
     * Read from the ID extra and must be above 0, or onCreate finishes.
     */
    private int mEventId;

    private EventMainFragment.MenuWidget mMenuWidget;

    /**
     * Null until the first matching EventDataChangedRequest arrives, so setUI uses the default
     * theme until then.
     */
    private Event mEvent;
    private UITheme mUI;

    /**
     * The class name, used to ignore event responses requested by other callers.
     */
    private String mCaller;

    /**
     * Unlike the reviews screen, no login step is involved. A negative id does nothing, and an id
     * of 0 starts the screen, which then finishes in onCreate.
     */
    public static void startActivity(Activity parent, int id) {
        if (id < 0) {
            return;
        }
        Intent intent = new Intent(parent, EventSponsorsActivity.class);
        intent.putExtra("com.bravelin.extra.ID", id);
        parent.startActivity(intent);
        TransitionsHelper.setNone(parent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWhiteActionBar();

        Bundle extras = getIntent().getExtras();
        // Without extras there is no event id, so the screen closes at once.
        if (extras == null) {
            finish();
            return;
        }

        Activity activity = getActivity();
        // If getActivity() returns null, onCreate returns here without finishing and without a
        // layout.
        if (activity == null) {
            return;
        }

        mEventId = extras.getInt("com.bravelin.extra.ID", -1);
        // A missing ID reads as the -1 default, and both that and 0 close the screen.
        if (mEventId <= 0) {
            finish();
            return;
        }

        mCaller = EventSponsorsActivity.class.getName();

        setContentView(R.layout.activity_event_sponsors);

        toggleBottomToolbar(false);
        hideTopToolbar();
        setTitle(R.string.title_activity_sponsors);

        mUI = UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));

        // Built with a null event; setEventData gives it the loaded event later.
        mMenuWidget = new EventMainFragment.MenuWidget(activity, this, mEvent, mEventId, findViewById(R.id.drawers), this);

        FragmentManager fm = getSupportFragmentManager();
        // On recreation the restored fragment is looked up by container id instead of a new one
        // being added.
        if (savedInstanceState == null) {
            mFragment = EventSponsorsFragment.instance(mEventId);
            fm.beginTransaction().replace(R.id.form, mFragment).commit();
        } else {
            mFragment = (EventSponsorsFragment) fm.findFragmentById(R.id.form);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUI(mEvent);
        // Registered before the event request so that the posted result can reach onData.
        EventsRepository.instance().getBus().register(this);

        EventsRepository.instance().requestEvent(mEventId, false, mCaller);
        ChatEventBadgeManager.instance().fetch(mEventId);
    }

    @Override
    protected void onPause() {
        EventsRepository.instance().getBus().unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onData(EventsRepository.EventDataChangedRequest request) {
        if (request == null) {
            return;
        }
        if (request.id != mEventId) {
            return;
        }
        if (!request.isCaller(mCaller)) {
            return;
        }
        if (request.hasError()) {
            return;
        }
        if (request.result == null) {
            return;
        }
        mEvent = request.result;
        setUI(mEvent);
        setEventData();
    }

    @Subscribe
    public void onData(ChatBadgeEventResponse response) {
        if (response == null) {
            return;
        }
        if (response.getId() != mEventId) {
            return;
        }
        if (mMenuWidget != null) {
            mMenuWidget.setChatBadge(response.getId(), response.hasUnread());
        }
    }

    @Subscribe
    public void onData(NotificationReceived response) {
        if (response == null) {
            return;
        }
        if (mMenuWidget != null) {
            mMenuWidget.setNotificationsBadgeCheck(mEventId);
        }
    }

    @Subscribe
    public void onData(NotificationsAPI.RequestNotificationsViewUpdate response) {
        if (response == null) {
            return;
        }
        if (mMenuWidget != null) {
            mMenuWidget.setNotificationsBadge(mEventId);
        }
    }

    /**
     * Called only from onData, after onCreate has created mMenuWidget.
     */
    private void setEventData() {
        mMenuWidget.setEvent(mEvent);
        mMenuWidget.setMenu(R.id.menu_sponsors);
    }

    private void setUI(Event event) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Prefers the event's theme when present, otherwise the default theme for the current
        // dark-mode setting. Only the status bar, drawer background and title are recolored here.
        mUI = event != null && event.ui != null ? event.ui : UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));

        BaseActivity.setStatusBarColor(mUI.getBackgroundColor(), !mUI.isDark(), getWindow());
        mUI.setBackground(mDrawers);

        ViewHelper.setTextColorInt(getTitleView(), mUI.getBackgroundTextColor());
    }

    @Override
    public void onClick(final View view) {
        // The handled flag is ignored because this screen has no top buttons of its own.
        mMenuWidget.handleClick(view.getId(), view);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so that the exit uses no transition animation.
        TransitionsHelper.setNone(this);
    }

    @Override
    public String getStatEventName() {
        return "Event Sponsors";
    }

    @Override
    public String getChangesScreen() {
        return "event sponsors";
    }

    @Override
    public boolean isSendingStatsOnPause() {
        return true;
    }
}
