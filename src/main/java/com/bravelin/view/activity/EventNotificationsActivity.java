/*
 * Shows an event's notifications in a fragment next to the event menu drawer, opened through
 * startActivity only after the user authorizes. onCreate checks the event id, builds the menu
 * widget and adds the fragment, or finds the restored one after recreation. onResume registers on
 * the event bus and requests the event; the reply updates the menu and theme, and onPause
 * unregisters.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.api.EventsRepository;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.UITheme;
import com.bravelin.apichat.contracts.ChatBadgeEventResponse;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.EventMainFragment;
import com.bravelin.view.fragment.EventNotificationsFragment;
import com.squareup.otto.Subscribe;

public class EventNotificationsActivity extends BaseActivity implements View.OnClickListener {

    private View mRoot;

    private int mEventId;
    private String mCaller;
    private Event mEvent;
    private EventNotificationsFragment mFragment;
    private UITheme ui;
    private EventMainFragment.MenuWidget mMenuWidget;

    /**
     * Builds the intent without any authorization; startActivity wraps it in
     * LoginActivity.authorize.
     */
    public static Intent getStartIntent(Context context, final Integer eventId) {
        final Intent intent = new Intent(context, EventNotificationsActivity.class);
        intent.putExtra("com.bravelin.extra.EVENTID", eventId.intValue());
        return intent;
    }

    /**
     * A null activity does nothing; the screen opens only from the authorize success callback.
     */
    public static void startActivity(final Activity activity, final Integer eventId) {
        if (activity == null) return;
        LoginActivity.authorize(activity, new SuccessHandler() {
            @Override
            public void onSuccess() {
                activity.startActivity(getStartIntent(activity, eventId));
                TransitionsHelper.setNone(activity);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }

        mEventId = extras.getInt("com.bravelin.extra.EVENTID", -1);
        if (mEventId <= 0) {
            finish();
            return;
        }

        // Unlike the media screen, the caller tag includes the event id, e.g. the class name
        // followed by 42 for event 42.
        mCaller = EventNotificationsActivity.class.getName() + mEventId;

        setContentView(R.layout.activity_event_notifications);

        toggleBottomToolbar(false);
        hideTopToolbar();

        mRoot = findViewById(R.id.root);

        // mEvent is null here; onData hands the event over later.
        mMenuWidget = new EventMainFragment.MenuWidget(this, this, mEvent, mEventId, findViewById(R.id.drawers), this);

        FragmentManager fm = getSupportFragmentManager();
        // On a fresh start the fragment is created from the same extras; after recreation the
        // fragment manager has already restored it, so it is looked up instead of being added
        // twice.
        if (savedInstanceState == null) {

            // fragment
            fm.beginTransaction()
                    .replace(R.id.form, mFragment = EventNotificationsFragment.instance(extras))
                    .commit();

        } else {

            mFragment = (EventNotificationsFragment) fm.findFragmentById(R.id.form);

        }

        // Applies the default theme before any event arrives.
        setUI(null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onClick(View v) {
        // The widget's return value is ignored; every click goes to it.
        mMenuWidget.handleClick(v.getId(), v);
    }

    @Override
    protected void onResume() {
        super.onResume();

        setUI(mEvent);

        EventsRepository.instance().getBus().register(this);
        EventsRepository.instance().requestEvent(mEventId, false, mCaller);
    }

    @Override
    protected void onPause() {
        EventsRepository.instance().getBus().unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onData(EventsRepository.EventDataChangedRequest request) {
        // Same filter as the media screen: other events, other callers, errors and null results
        // leave the screen unchanged.
        if (request == null || request.id != mEventId || !request.isCaller(mCaller) || request.hasError()) return;
        if (request.result == null) return;

        // event
        mEvent = request.result;
        if (mMenuWidget != null) {
            mMenuWidget.setEvent(mEvent);
            mMenuWidget.setMenu(R.id.menu_notifications);
        }

        setUI(mEvent);
    }

    private void setUI(Event event) {
        final Activity activity = getActivity();
        if (activity == null) return;

        // Falls back to the default light or dark theme when the event carries none.
        ui = event != null && event.ui != null ? event.ui : UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));
        setStatusBarColor(ui.getBackgroundColor(), !ui.isDark(), getWindow());
        ViewHelper.setBackgroundColorInt(mRoot, ui.getBackgroundColor());

        if (mFragment != null) {
            mFragment.setUI(ui);
        }

        // The menu widget is themed here only when there is no event; with an event, onData has
        // just passed it the event through setEvent.
        if (mMenuWidget != null && event == null) {
            mMenuWidget.setUI(ui);
        }
    }

    @Subscribe
    public void onData(ChatBadgeEventResponse response) {
        if (response == null) return;

        // Badges for other events are ignored.
        if (response.getId() != mEventId) return;

        if (mMenuWidget == null) return;

        mMenuWidget.setChatBadge(response.getId(), response.hasUnread());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs the transition helper after the base back handling.
        TransitionsHelper.setNone(this);
    }

    @Override
    public String getStatEventName() {
        return "Event notifications";
    }

    @Override
    public String getChangesScreen() {
        return "event notifications";
    }

    @Override
    public boolean isSendingStatsOnPause() {
        return true;
    }
}
