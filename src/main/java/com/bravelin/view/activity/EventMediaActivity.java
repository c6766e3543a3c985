/*
 * Shows an event's photo and video tabs in a ViewPager, themes the screen from the event and lets
 * a signed-in user add photos. onCreate reads and checks the event id from the intent extras, then
 * builds the menu widget and the tabs. onResume registers on the repository bus and requests the
 * event; the reply in onData stores it, re-themes the screen and refreshes the menu and tab
 * styling. Bus registration lasts from onResume to onPause, so nothing posted while paused reaches
 * this screen. Activity results and back presses go first to the pager adapter, and request
 * success and failure go first to the menu widget; the base class handles them only when those
 * return false.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.bravelin.R;
import com.bravelin.adapters.EventPhotosTabsPagerAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.EventsRepository;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.UITheme;
import com.bravelin.apichat.contracts.ChatBadgeEventResponse;
import com.bravelin.chat.ChatEventBadgeManager;
import com.bravelin.notification.NotificationReceived;
import com.bravelin.notification.NotificationsAPI;
import com.bravelin.tools.ImageUploadHelper;
import com.bravelin.tools.ShareHelper;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.picasso.ImagePickerPicassoImageLoader;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.PhotoSourceDialog;
import com.bravelin.view.fragment.EventMainFragment;
import com.bravelin.view.widget.performances.CustomUnderlinedTabsHelper;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.features.ImagePickerComponentHolder;
import com.esafirm.imagepicker.features.ReturnMode;
import com.google.android.material.tabs.TabLayout;
import com.squareup.otto.Subscribe;

public class EventMediaActivity extends BaseActivity implements APIActivity, View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Null until the first successful repository reply; the menu widget is built with this null
     * value and gets the real event later through setEvent.
     */
    private Event mEvent;
    private EventMainFragment.MenuWidget mMenuWidget;

    private EventPhotosTabsPagerAdapter mAdapter;

    /**
     * Taken from the intent; zero or below, including the -1 default for a missing extra, makes
     * onCreate finish the activity.
     */
    private int mEventId;
    /**
     * Kept across recreation as a string under "outputFileUri" in onSaveInstanceState and parsed
     * back in onRestoreInstanceState when that string is non-empty.
     */
    public Uri mOutputFileUri;

    /**
     * Starts as the default theme and is replaced by the event's theme when one arrives;
     * attachTabHelper reads its text color, so it must be set before setTabs runs.
     */
    private UITheme mUI;

    private TabLayout mTabs;

    /**
     * Passed unchanged to the pager adapter.
     */
    private boolean mDetails;
    private ImageView mUploadButton;

    public ImageUploadHelper mImageUploader;

    /**
     * Packs the event id, title and details flag as extras; eventId is unboxed, so a null id
     * throws NullPointerException before anything starts.
     */
    public static void startActivity(Context context, Integer eventId, String title, boolean other) {
        Intent intent = new Intent(context, EventMediaActivity.class);
        intent.putExtra("com.bravelin.extra.EVENTID", eventId.intValue());
        intent.putExtra("com.bravelin.extra.TITLE", title);
        intent.putExtra("com.bravelin.extra.DETAILS", other);
        context.startActivity(intent);
        TransitionsHelper.setNone(context);
    }

    /**
     * Tag sent with each event request; onData drops replies whose caller does not match. Here it
     * is the class name alone, so all instances of this screen share it and only the id check
     * tells them apart.
     */
    private String mCaller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupWhiteActionBar();

        final Bundle extras = getIntent().getExtras();
        // Without extras there is no event id, so the screen closes at once.
        if (extras == null) {
            finish();
            return;
        }

        final Activity activity = getActivity();
        if (activity == null) return;

        mEventId = extras.getInt("com.bravelin.extra.EVENTID", -1);
        if (mEventId <= 0) {
            finish();
            return;
        }

        mDetails = extras.getBoolean("com.bravelin.extra.DETAILS", false);

        mCaller = EventMediaActivity.class.getName();

        setContentView(R.layout.activity_event_media);

        toggleBottomToolbar(false);
        hideTopToolbar();
        setTitle(R.string.photo_videos);

        // Default theme built before the tabs, so attachTabHelper inside setTabs has colors to
        // read.
        mUI =  UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));

        // mEvent is still null here; the widget receives the event in setEventData.
        mMenuWidget = new EventMainFragment.MenuWidget(activity, this, mEvent, mEventId, findViewById(R.id.drawers), this);

        mUploadButton = findViewById(R.id.upload_photo_button);
        ViewHelper.setClickListener(this, mUploadButton);
        mImageUploader = new ImageUploadHelper(R.string.action_upload_photo);

        setTabs();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applies the cached event's theme, or the default on the first resume.
        setUI(mEvent);

        // Registration comes before the request, so a reply posted while requestEvent runs can
        // still reach onData.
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
        // Drops null requests, replies for other events or other callers, and errors; a null
        // result is also ignored, so the last good event stays on screen.
        if (request == null || request.id != mEventId || !request.isCaller(mCaller) || request.hasError()) return;
        if (request.result == null) return;


        // event
        mEvent = request.result;
        setUI(mEvent);
        // Runs after setUI so the tab helper it rebuilds picks up the new theme's text color.
        setEventData();
    }

    @Subscribe
    public void onData(ChatBadgeEventResponse response) {
        if (response == null) return;

        if (response.getId() != mEventId) return;

        if (mMenuWidget == null) return;

        // Only badges for this event reach the menu widget.
        mMenuWidget.setChatBadge(response.getId(), response.hasUnread());
    }

    @Subscribe
    public void onData(NotificationReceived notification) {
        if (notification == null || mMenuWidget == null) return;
        mMenuWidget.setNotificationsBadgeCheck(mEventId);
    }

    @Subscribe
    public void onData(NotificationsAPI.RequestNotificationsViewUpdate request) {
        if (request == null || mMenuWidget == null) return;
        mMenuWidget.setNotificationsBadge(mEventId);
    }

    /**
     * Uses the event's own theme when it has one, otherwise the light or dark default, and applies
     * it to the status bar, drawer background, title text and upload button tint; the status bar
     * call gets the negation of isDark.
     */
    private void setUI(Event event) {
        final Activity activity = getActivity();
        if (activity == null) return;

        // UITheme
        mUI = event != null && event.ui != null ? event.ui : UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));

        setStatusBarColor(mUI.getBackgroundColor(), !mUI.isDark(), getWindow());

        mUI.setBackground(mDrawers);

        ViewHelper.setTextColorInt(getTitleView(), mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mUploadButton, mUI.getBackgroundTextColor());
    }

    /**
     * Called only after a successful event reply; clears the photos badge, selects the media menu
     * entry and rebuilds the tab styling on the current page, so new colors apply without jumping
     * back to the first tab.
     */
    private void setEventData() {
        mMenuWidget.setEvent(mEvent);
        mMenuWidget.clearBadgePhotos();

        mMenuWidget.setMenu(R.id.menu_media);

        attachTabHelper(mPager.getCurrentItem());
    }

    private void setTabs() {
        mPager = ((ViewPager)findViewById(R.id.pager));
        if (mPager == null)
            return;

        // The adapter gets the pager itself, the event id and the details flag.
        mAdapter = new EventPhotosTabsPagerAdapter(getActivity(), getSupportFragmentManager(), mPager, mEventId, mDetails);

        // Keeps up to two pages on each side of the current one alive.
        mPager.setOffscreenPageLimit(2);
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(this);

        mTabs = findViewById(R.id.tabs);
        mTabs.setupWithViewPager(mPager);

        attachTabHelper(0);
    }

    /**
     * A new helper is built on each call; both color arguments receive the same theme text color.
     */
    private void attachTabHelper(int page) {
        new CustomUnderlinedTabsHelper(
                mTabs,
                mPager,
                mAdapter,
                R.dimen.text_size_semi,
                mUI.getBackgroundTextColor(),
                mUI.getBackgroundTextColor(),
                R.layout.tab_item_new_underlined,
                false,
                page);
    }

    /**
     * Hands the path straight to ShareHelper with the flag true; this method makes no permission
     * check of its own.
     */
    public void sharePhotoWithPermissionCheck(final String filepath) {
        ShareHelper.sharePhoto(this, filepath, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwarded to the menu widget after the base class has seen it.
        mMenuWidget.onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onSuccess(int requestCode) {
        // The menu widget claims the request code by returning true; otherwise the base class
        // handles it.
        if (mMenuWidget.onSuccess(requestCode))
            return;

        super.onSuccess(requestCode);
    }

    @Override
    public void onFailure(int requestCode) {
        if (mMenuWidget.onFailure(requestCode))
            return;

        super.onFailure(requestCode);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (mOutputFileUri != null) {
            savedInstanceState.putString("outputFileUri", mOutputFileUri.toString());
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            String mediaUri = savedInstanceState.getString("outputFileUri");
            if (!TextUtils.isEmpty(mediaUri)) {
                mOutputFileUri = Uri.parse(mediaUri);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mAdapter.onActivityResult(requestCode, resultCode, data))
            return;

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(final View v) {

        // The menu widget gets each click first and returns true when it consumed it.
        if (mMenuWidget.handleClick(v.getId(), v)) {
            return;
        }

        switch (v.getId()) {

            // Both upload ids start the same flow: authorize, then offer a photo source dialog
            // only for ongoing or past events, otherwise show a toast. The toast also appears
            // while mEvent is still null, before the event has loaded.
            case R.id.upload_button:
            case R.id.upload_photo_button:
                LoginActivity.authorize(getActivity(), new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        final Activity activity = getActivity();
                        if (activity == null) return;
                        if (mEvent != null && (mEvent.isOngoing() || mEvent.isPast())) {
                            final PhotoSourceDialog dialog = new PhotoSourceDialog(activity);
                            dialog.setOnCreatedListener(new SuccessHandler() {
                                @Override
                                public void onSuccess() {
                                    // Option 3 is switched off as soon as the dialog is created.
                                    dialog.toggleOption(R.id.option_3, false);
                                }
                            });
                            dialog.setListener(new SuccessHandler() {
                                @Override
                                public void onSuccess() {
                                    final Activity activity = getActivity();
                                    if (activity == null) return;
                                    // The image loader is set on the shared holder before each
                                    // pick.
                                    ImagePickerComponentHolder.getInstance().setImageLoader(new ImagePickerPicassoImageLoader());
                                    switch (dialog.getSelection()) {
                                        // Option 1 opens the camera alone; option 2 opens a
                                        // multi-select picker without video. Any other selection
                                        // starts nothing.
                                        case R.id.option_1:
                                            ImagePicker.cameraOnly().start(activity);
                                            break;
                                        case R.id.option_2:
                                            ImagePicker.create(activity)
                                                    .returnMode(ReturnMode.CAMERA_ONLY)
                                                    .toolbarImageTitle(activity.getString(R.string.tap_to_select)) // image selection title
                                                    .includeVideo(false)
                                                    .multi()
                                                    .enableLog(false)
                                                    .theme(R.style.ImagePickerTheme)
                                                    .start();
                                            break;
                                    }
                                }
                            });
                            dialog.show();
                        } else {
                            Toast.makeText(activity, R.string.error_event_media_upload_not_possible, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The adapter may consume back for the current page; only otherwise does the activity
        // close.
        if (mAdapter != null && mAdapter.onBackPressed(mPager.getCurrentItem())) {
            return;
        }
        super.onBackPressed();
        TransitionsHelper.setNone(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The upload button shows only on the first tab, position 0.
        ViewHelper.setVisible(mUploadButton, position == 0);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public String getStatEventName() {
        // Name reported for screen statistics.
        return "Event Media";
    }

    @Override
    public String getChangesScreen() {
        return "event media";
    }

    @Override
    public boolean isSendingStatsOnPause() {
        return true;
    }
}
