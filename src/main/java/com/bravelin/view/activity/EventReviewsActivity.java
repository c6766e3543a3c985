/*
 * Shows the reviews screen for one event. It hosts an EventReviewsFragment in the form container
 * and a MenuWidget drawer, and recolors the status bar, title and two top buttons from the event's
 * theme. While resumed, it listens on the EventsRepository bus, requests the event under its own
 * caller name and asks for the chat badge. Matching event data replaces mEvent, reapplies the
 * theme and hands the event to the menu. Clicks go to the menu widget first; otherwise the add and
 * share buttons pass a login check before reaching the fragment or an invite dialog.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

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
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.InviteDialog;
import com.bravelin.view.fragment.EventMainFragment;
import com.bravelin.view.fragment.EventReviewsFragment;
import com.squareup.otto.Subscribe;

public class EventReviewsActivity extends BaseActivity implements View.OnClickListener {
    private EventReviewsFragment mFragment;
    /**
     * mEventId drives the menu, theme and badges. mViewEventId goes only to the fragment and
     * equals mEventId unless startActivity got a positive view id.
     */
    private int mEventId;
    private int mViewEventId;
    private ImageView mAddTopButton;
    private ImageView mShareButton;

    private EventMainFragment.MenuWidget mMenuWidget;

    /**
     * Stays null until the first matching EventDataChangedRequest arrives, so until then setUI
     * falls back to the default theme.
     */
    private Event mEvent;
    private UITheme mUI;

    /**
     * Set to this class's name so that only responses to this screen's own requestEvent are
     * applied in onData.
     */
    private String mCaller;

    /**
     * A negative current id does nothing, and navigation happens only once LoginActivity.authorize
     * calls onSuccess. An id of 0 passes this check, but onCreate then finishes because it
     * requires an id above 0.
     */
    public static void startActivity(Activity parent, int currentEventId, int viewEventId) {
        if (currentEventId < 0) {
            return;
        }

        LoginActivity.authorize(parent, new SuccessHandler() {
            @Override
            public void onSuccess() {
                Intent intent = new Intent(parent, EventReviewsActivity.class);
                intent.putExtra("com.bravelin.extra.EVENTID", currentEventId);
                // Non-positive view ids fall back to the current id: (12, 0) sends ID 12, while
                // (12, 30) sends ID 30.
                intent.putExtra("com.bravelin.extra.ID", viewEventId > 0 ? viewEventId : currentEventId);
                parent.startActivity(intent);
                TransitionsHelper.setNone(parent);
            }
        });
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

        // If getActivity() returns null, onCreate stops here without finishing and without setting
        // a layout.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        mEventId = extras.getInt("com.bravelin.extra.EVENTID", -1);
        // A missing EVENTID reads as the -1 default, and both that and 0 close the screen.
        if (mEventId <= 0) {
            finish();
            return;
        }
        mViewEventId = extras.getInt("com.bravelin.extra.ID", -1);

        mCaller = EventReviewsActivity.class.getName();

        setContentView(R.layout.activity_event_reviews);

        toggleBottomToolbar(false);
        hideTopToolbar();
        setTitle(R.string.title_activity_reviews);

        // Built here so that mUI is non-null before any event loads; setUI rebuilds it on each
        // resume and on each data change.
        mUI = UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));
        // The widget receives mEvent while it is still null; setEventData supplies the loaded
        // event later.
        mMenuWidget = new EventMainFragment.MenuWidget(this, this, mEvent, mEventId, findViewById(R.id.drawers), this);
        mAddTopButton =  findViewById(R.id.review_add_button);
        mShareButton =  findViewById(R.id.share_button);
        // Both top buttons route to onClick below.
        ViewHelper.setClickListener(this, mAddTopButton, mShareButton);

        FragmentManager fm = getSupportFragmentManager();
        // On recreation the fragment manager restores the fragment itself, so it is looked up by
        // container id instead of added a second time.
        if (savedInstanceState == null) {
            mFragment = EventReviewsFragment.instance(mEventId, mViewEventId);
            fm.beginTransaction().replace(R.id.form, mFragment).commit();
        } else {
            mFragment = (EventReviewsFragment) fm.findFragmentById(R.id.form);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the current theme on every resume, which is the default until event data has
        // arrived.
        setUI(mEvent);
        // Registration comes before the event request so that the result posted on this bus can
        // reach onData.
        EventsRepository.instance().getBus().register(this);

        EventsRepository.instance().requestEvent(mEventId, false, mCaller);
        ChatEventBadgeManager.instance().fetch(mEventId);
    }

    @Override
    protected void onPause() {
        // Pairs with the register call in onResume, so no bus events are handled while paused.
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
     * Uses mMenuWidget without a null check; it is called only from onData, after onCreate has
     * built the widget.
     */
    private void setEventData() {
        mMenuWidget.setEvent(mEvent);
        mMenuWidget.setMenu(R.id.menu_reviews);
    }

    private void setUI(Event event) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Uses the event's own theme when the event and its ui are present; otherwise it builds
        // the default theme for the current dark-mode setting.
        mUI = event != null && event.ui != null ? event.ui : UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));

        BaseActivity.setStatusBarColor(mUI.getBackgroundColor(), !mUI.isDark(), getWindow());
        // mDrawers is inherited from BaseActivity.
        mUI.setBackground(mDrawers);

        ViewHelper.setTextColorInt(getTitleView(), mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mAddTopButton, mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mShareButton, mUI.getBackgroundTextColor());
    }

    @Override
    public void onClick(final View view) {
        // When the menu widget handles the click, the top buttons below are skipped.
        if (mMenuWidget.handleClick(view.getId(), view)) {
            return;
        }
        switch (view.getId()) {
            case R.id.review_add_button:
                // After login succeeds, the original clicked view is forwarded to the fragment's
                // onClick.
                LoginActivity.authorize(getActivity(), new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        if (mFragment != null) {
                            mFragment.onClick(view);
                        }
                    }
                });

                break;
            case R.id.share_button:
                LoginActivity.authorize(getActivity(), new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        // getActivity() is checked again inside the callback before the dialog is
                        // built.
                        if (getActivity() == null) {
                            return;
                        }
                        InviteDialog inviteDialog = new InviteDialog(getActivity());
                        inviteDialog.setObjectId(mEventId);
                        // The dialog is tagged with this event's id and the "reviews" sharing
                        // context.
                        inviteDialog.setSharingContext("reviews");
                        inviteDialog.show();
                    }
                });
                break;
        }
    }

    /**
     * Shows the plus icon when isAdd is true and the review-edit icon otherwise.
     */
    public void setTopMenu(boolean isAdd) {
        ViewHelper.setOrHide(mAddTopButton, isAdd ? R.drawable.ic_plus_square : R.drawable.ic_review_edit);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_CODE_ADD_REVIEW: review screen
        if (requestCode == REQUEST_CODE_ADD_REVIEW && resultCode == Activity.RESULT_OK) {
            // Only a successful result from REQUEST_CODE_ADD_REVIEW refreshes the list. All other results
            // go to the base class.
            if(mFragment != null) {
                // A successful REQUEST_CODE_ADD_REVIEW result makes the fragment reload its list.
                mFragment.onRefresh();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so that TransitionsHelper.setNone applies to this screen's exit.
        TransitionsHelper.setNone(this);
    }

    @Override
    public String getStatEventName() {
        return "Event Reviews";
    }

    @Override
    public String getChangesScreen() {
        return "event reviews";
    }

    @Override
    public boolean isSendingStatsOnPause() {
        // Always true, with no condition.
        return true;
    }
}
