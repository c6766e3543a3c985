/*
 * Shows the chat list of one event in an EventChatsFragment, surrounded by an
 * EventMainFragment.MenuWidget that handles all clicks. Launching goes through
 * LoginActivity.authorize and marks the event as current in ChatEventBadgeManager. While resumed,
 * the activity is registered on the EventsRepository bus. There it takes event-data results that
 * match its event id and caller tag, plus notification updates that refresh the widget's badges.
 * The default theme is replaced by the event's own theme once event data arrives.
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
import com.bravelin.chat.ChatEventBadgeManager;
import com.bravelin.db.realm.chat.ChatItemRealm;
import com.bravelin.notification.NotificationReceived;
import com.bravelin.notification.NotificationsAPI;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.EventChatsFragment;
import com.bravelin.view.fragment.EventMainFragment;
import com.squareup.otto.Subscribe;

public class EventChatsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * eventId must be non-null because it is unboxed with intValue.
     */
    public static Intent getStartIntent(Context context, Integer eventId) {
        Intent intent = new Intent(context, EventChatsActivity.class);
        intent.putExtra("com.bravelin.extra.EVENTID", eventId.intValue());
        return intent;
    }

    public static void startActivity(final Activity context, final Integer id) {
        if (context == null) return;

        LoginActivity.authorize(context, new SuccessHandler() {
            @Override
            public void onSuccess() {
                // The badge manager is told this event is current before the screen opens.
                // onRestart repeats this when the user comes back.
                ChatEventBadgeManager.instance().setCurrentAsUser(id);
                context.startActivity(getStartIntent(context, id));
                // Called right after starting, so it applies to this launch; onBackPressed does
                // the same on the way out.
                TransitionsHelper.setNone(context);
            }
        });
    }

    private int mEventId;
    private EventChatsFragment mFragment;
    private EventMainFragment.MenuWidget mMenuWidget;
    private View mRoot;
    /**
     * Null until a matching EventDataChangedRequest arrives on the bus.
     */
    private Event mEvent;
    /**
     * Tag used to accept only event-data results meant for this screen.
     */
    private String mCaller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle arguments = getIntent().getExtras();
        if (arguments == null) {
            finish();
            return;
        }
        // A missing id defaults to -1, so both an absent extra and an id of 0 close the screen in
        // the next check.
        mEventId = arguments.getInt("com.bravelin.extra.EVENTID", -1);
        if (mEventId <= 0) {
            finish();
            return;
        }
        // For event 42 this is the fragment's class name followed by "42", so results meant for
        // other events or screens fail isCaller.
        mCaller = EventChatsFragment.class.getName() + mEventId;

        setContentView(R.layout.activity_event_chats);

        // The top and bottom toolbars are hidden; the menu widget in the drawers layout provides
        // the navigation.
        toggleBottomToolbar(false);
        hideTopToolbar();

        // mEvent is still null here, so the widget first gets only the id; the event reaches it
        // later through setEvent in onData.
        mMenuWidget = new EventMainFragment.MenuWidget(this, this, mEvent, mEventId, findViewById(R.id.drawers), this);

        mRoot = findViewById(R.id.root);

        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState == null) {
            mFragment = EventChatsFragment.instance(arguments);

            //set the fragment initially
            fm.beginTransaction().replace(R.id.form, mFragment).commit();

        } else {
            mFragment = (EventChatsFragment) fm.findFragmentById(R.id.form);
        }
    }

    @Override
    public void onClick(View v) {
        // Every click is forwarded to the menu widget along with the view's id.
        mMenuWidget.handleClick(v.getId(), v);
    }

    @Override
    public void onChatMessage(ChatItemRealm message) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume mEvent is null, so the default theme is used; after data arrives,
        // each resume reapplies the event's theme.
        setUI(mEvent);

        EventsRepository.instance().getBus().register(this);
    }

    @Override
    protected void onPause() {
        // Unregistering before super.onPause pairs with the registration in onResume, so bus
        // events arrive only while the screen is resumed.
        EventsRepository.instance().getBus().unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onData(EventsRepository.EventDataChangedRequest request) {
        // Results for another event id or another caller tag are dropped.
        if (request == null || request.id != mEventId || !request.isCaller(mCaller)) return;
        // A failed or empty result leaves the current event and theme in place.
        if (!request.hasError() && request.result != null) {
            mEvent = request.result;
            mMenuWidget.setEvent(mEvent);
            mMenuWidget.setMenu(R.id.menu_chat);
            setUI(mEvent);
        }
    }

    private void setUI(Event event) {
        Activity activity = getActivity();
        if (activity == null) return;

        // The default theme, based on dark mode, is the fallback when no event or event theme is
        // available.
        mUI = event == null || event.ui == null ? UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false)) : event.ui;
        // The second argument is the opposite of the theme's dark flag. The root background takes
        // the same theme color as the status bar.
        BaseActivity.setStatusBarColor(mUI.getBackgroundColor(), !mUI.isDark(), getWindow());
        ViewHelper.setBackgroundColorInt(mRoot, mUI.getBackgroundColor());
    }

    @Subscribe
    public void onData(NotificationReceived data) {
        if (data == null) return;
        if (mMenuWidget != null) {
            // A received notification triggers setNotificationsBadgeCheck, while a view-update
            // request below calls setNotificationsBadge.
            mMenuWidget.setNotificationsBadgeCheck(mEventId);
        }
    }

    @Subscribe
    public void onData(NotificationsAPI.RequestNotificationsViewUpdate data) {
        if (data == null) return;
        if (mMenuWidget != null) {
            mMenuWidget.setNotificationsBadge(mEventId);
        }
    }

    @Override
    protected void onRestart() {
        // The event is marked current again before super.onRestart, while the activity is
        // returning to the foreground.
        ChatEventBadgeManager.instance().setCurrentAsUser(mEventId);
        super.onRestart();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        TransitionsHelper.setNone(this);
    }

    @Override
    public String getStatEventName() {
        return "Event Chat overview";
    }

    @Override
    public String getChangesScreen() {
        return "event chats";
    }

    @Override
    public boolean isSendingStatsOnPause() {
        // Returning true turns on BaseActivity's option to send stats on pause for this screen.
        return true;
    }
}
