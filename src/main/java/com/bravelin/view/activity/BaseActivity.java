/*
 * Provides the common base for the app's activities. Whenever a layout is set, it wires up the
 * top, main and bottom toolbars and the navigation drawer. Menu and title-button clicks go through
 * one static handler, and deep links are turned into screens. An anonymous bus listener is created
 * in onCreate, registered in onResume and unregistered in onPause, so badge, points, chat,
 * screenshot and API-error events reach only the foreground activity. Deep links go from
 * startActivityFromUri through link resolution, referral and tracking hooks into processUri, which
 * chooses a screen from the link's module, submodule and parameters. Static helpers queue check-in
 * and check-out jobs, apply referral statuses and run the startup chain in doOnMainActivity.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.contracts.BaseStatusResponse;
import com.bravelin.api.contracts.CheckinNewContract;
import com.bravelin.api.contracts.CheckinSaveContract;
import com.bravelin.api.contracts.CheckoutContract;
import com.bravelin.api.contracts.FeedbackResponse;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.SearchEventVenueContract;
import com.bravelin.api.contracts.SearchPeopleContract;
import com.bravelin.api.contracts.SearchResponse;
import com.bravelin.api.contracts.community.PageNotificationsContract;
import com.bravelin.api.contracts.search.SearchFilter;
import com.bravelin.api.data.AppUpdate;
import com.bravelin.api.data.Artist;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.Profile;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.data.VenueNew;
import com.bravelin.api.data.win.v2.WinGameV2Deeplink;
import com.bravelin.api.retrofit.interceptors.APIGlobalErrorInterceptor;
import com.bravelin.apichat.contracts.ChatBadgeResponse;
import com.bravelin.apichat.data.Chat;
import com.bravelin.apichat.data.ChatError;
import com.bravelin.apichat.signalr.ChatClient;
import com.bravelin.bus.BusProvider;
import com.bravelin.changes.ChangesManager;
import com.bravelin.chat.ChatBadgeManager;
import com.bravelin.chat.ChatMutedManager;
import com.bravelin.chat.NetworkChangeReceiver;
import com.bravelin.community.CommunityStatusManager;
import com.bravelin.db.realm.chat.ChatItemRealm;
import com.bravelin.job.EventCheckInJob;
import com.bravelin.job.EventCheckOutJob;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.PageSetNotificationSettingsJob;
import com.bravelin.job.PostPromoCodeJob;
import com.bravelin.job.TicketCodeJob;
import com.bravelin.notification.NotificationsManager;
import com.bravelin.notification.NotificationsPermissionManager;
import com.bravelin.notification.NotificationsStateChanged;
import com.bravelin.notification.NotificationsTracker;
import com.bravelin.session.Session;
import com.bravelin.shop.PointsAPI;
import com.bravelin.shop.PointsManager;
import com.bravelin.shop.PointsState;
import com.bravelin.shop.PointsStateChanged;
import com.bravelin.stats.StatManager;
import com.bravelin.stats.StatProvider;
import com.bravelin.stats.StatViewEvent;
import com.bravelin.stats.clarity.ClarityManager;
import com.bravelin.status.StatusManager;
import com.bravelin.sync.SyncManager;
import com.bravelin.tools.AnalyticsHelper;
import com.bravelin.tools.DeepLinkHelper;
import com.bravelin.tools.FeedbackHelper;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.ScreenshotObserver;
import com.bravelin.tools.TicketCodeManager;
import com.bravelin.tools.Tools;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.bravelin.tracker.LocationPermissionHelper;
import com.bravelin.tracking.FirebaseDynamicLinksManager;
import com.bravelin.tracking.ReferralManager;
import com.bravelin.tracking.ReferrerReceiver;
import com.bravelin.view.activity.chat.ChatActivity;
import com.bravelin.view.activity.chat.ChatAddActivity;
import com.bravelin.view.activity.chat.ChatsActivity;
import com.bravelin.view.activity.shop.InviteActivity;
import com.bravelin.view.activity.shop.PromoCodeActivity;
import com.bravelin.view.activity.shop.TransactionsActivity;
import com.bravelin.view.activity.shopv2.ProductActivity;
import com.bravelin.view.activity.shopv2.ProductsActivity;
import com.bravelin.view.activity.shopv2.TransactionActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.activity.user.LoginChangePasswordActivity;
import com.bravelin.view.activity.user.LoginCodeActivity;
import com.bravelin.view.activity.user.LoginFacebookActivity;
import com.bravelin.view.activity.user.LoginOnboardingActivity;
import com.bravelin.view.activity.user.LoginRegisterActivity;
import com.bravelin.view.activity.user.LoginsActivity;
import com.bravelin.view.activity.wingame.WinGameExclusiveCodeActivity;
import com.bravelin.view.activity.wingame.WinGameExclusiveCodeAlreadyPlayedActivity;
import com.bravelin.view.activity.wingame.WinGameExclusiveCodeAlreadyUsedActivity;
import com.bravelin.view.activity.wingame.WinGameExclusiveCodeCanNotPlayActivity;
import com.bravelin.view.activity.wingame.WinGameExclusiveCodeComplaintSentActivity;
import com.bravelin.view.activity.wingame.WinGameExclusiveSlotMachineActivity;
import com.bravelin.view.activity.wingame.WinGameExclusiveSoonActivity;
import com.bravelin.view.activity.wingame.WinGameExpiredActivity;
import com.bravelin.view.activity.wingame.WinGameFacebookRequiredActivity;
import com.bravelin.view.activity.wingame.WinGameFacebookRsvpRequiredActivity;
import com.bravelin.view.activity.wingame.WinGameLostActivity;
import com.bravelin.view.activity.wingame.WinGameLostTimerActivity;
import com.bravelin.view.activity.wingame.WinGameNoConnectionActivity;
import com.bravelin.view.activity.wingame.WinGamePromoActivity;
import com.bravelin.view.activity.wingame.WinGamePromoInvitedAlreadyActivity;
import com.bravelin.view.activity.wingame.WinGamePromoOwnActivity;
import com.bravelin.view.activity.wingame.WinGamePromoWonAlreadyActivity;
import com.bravelin.view.activity.wingame.WinGameSlotMachineActivity;
import com.bravelin.view.activity.wingame.WinGameSoonCustomActivity;
import com.bravelin.view.activity.wingame.WinGameSoonTimerActivity;
import com.bravelin.view.activity.wingame.WinGameWinClaimActivity;
import com.bravelin.view.activity.wingame.WinGameWinClaimExpiredActivity;
import com.bravelin.view.activity.wingame.WinGameWinClaimPassActivity;
import com.bravelin.view.activity.wingame.WinGameWinInviteExpiredActivity;
import com.bravelin.view.activity.wingame.WinGameWinInviteInfoActivity;
import com.bravelin.view.activity.wingame.WinGameWinInviteSentActivity;
import com.bravelin.view.activity.wingame.WinGameWinInviteSummaryActivity;
import com.bravelin.view.activity.wingame.WinGameWinNoInviteActivity;
import com.bravelin.view.activity.wingamev2.BaseWinGameV2Activity;
import com.bravelin.view.dialog.ChangesDialogFragment;
import com.bravelin.view.dialog.ConfirmDialog;
import com.bravelin.view.dialog.UpdateDialogFragment;
import com.bravelin.view.dialog.bus.PartyBusJoinDialog;
import com.bravelin.view.dialog.info.InfoDialog;
import com.bravelin.view.fragment.wingame.BaseWinGameFragment;
import com.bravelin.view.fragment.wingamev2.BaseWinGameV2Fragment;
import com.bravelin.view.widget.MenuItemFake;
import com.bravelin.view.widget.drawer.DrawerWidget;
import com.bravelin.view.widget.snackbar.SnackBar;
import com.bravelin.view.widget.toolbar.BottomToolbarWidget;
import com.bravelin.view.widget.toolbar.MainToolbarWidget;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.TextHttpResponseHandler;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Field;
import java.util.Calendar;

import permissions.dispatcher.PermissionRequest;

import timber.log.Timber;

/**
 * Subclasses must assign mUI before calling setContentView, because the theme is read there. The
 * toolbar and drawer widgets only exist after setContentView has run, because they are created
 * inside it. As an APIActivity it shows API errors as toasts and records progress state; as a
 * StatProvider it measures time on screen between startTimeSpent and stopTimeSpent.
 */
public class BaseActivity extends AppCompatActivity implements APIActivity, StatProvider {

  /**
   * Intent extra keys shared across screens. Each value carries the package prefix, so an extra
   * put by one activity is read back by another through the same constant.
   */
  public static final String EXTRA_PROFILE = "com.bravelin.extra.PROFILE";
  public static final String EXTRA_SESSION = "com.bravelin.extra.SESSION";
  public static final String EXTRA_EVENT = "com.bravelin.extra.EVENT";
  public static final String EXTRA_URL = "com.bravelin.extra.URL";
  public static final String EXTRA_VENUE = "com.bravelin.extra.VENUE";
  public static final String EXTRA_VENUE_NEW = "com.bravelin.extra.VENUENEW";
  public static final String EXTRA_ARTIST = "com.bravelin.extra.ARTIST";
  public static final String EXTRA_SEED = "com.bravelin.extra.SEED";
  public static final String EXTRA_COLUMNS = "com.bravelin.extra.COLUMNS";
  public static final String EXTRA_ROWS = "com.bravelin.extra.ROWS";
  public static final String EXTRA_ALBUM = "com.bravelin.extra.ALBUM";
  public static final String EXTRA_ALBUM_ID = "com.bravelin.extra.ALBUMID";
  public static final String EXTRA_TAB = "com.bravelin.extra.TAB";
  public static final String EXTRA_POI = "com.bravelin.extra.POI";
  public static final String EXTRA_RESTART = "com.bravelin.extra.RESTART";
  public static final String EXTRA_MIN = "com.bravelin.extra.EXTRA_MIN";
  public static final String EXTRA_MAX = "com.bravelin.extra.EXTRA_MAX";

  public static final String EXTRA_MAX_1 = "com.bravelin.extra.EXTRA_MAX_1";
  public static final String EXTRA_MAX_2 = "com.bravelin.extra.EXTRA_MAX_2";
  public static final String EXTRA_AREA = "com.bravelin.extra.EXTRA_AREA";
  public static final String EXTRA_DATA = "com.bravelin.extra.DATA";
  public static final String EXTRA_DATE = "com.bravelin.extra.DATE";
  public static final String EXTRA_COMMENT = "com.bravelin.extra.COMMENT";
  public static final String EXTRA_FILTER = "com.bravelin.extra.FILTER";
  public static final String EXTRA_PERFORMANCE_ID = "com.bravelin.extra.PERFORMANCEID";
  public static final String EXTRA_VENUE_ID = "com.bravelin.extra.VENUEID";
  public static final String EXTRA_EVENT_ID = "com.bravelin.extra.EVENTID";
  public static final String EXTRA_REMOVE = "com.bravelin.extra.REMOVE";
  public static final String EXTRA_PROFILE_ID = "com.bravelin.extra.PROFILEID";
  public static final String EXTRA_BOOLEAN1 = "com.bravelin.extra.EXTRA_BOOLEAN1";
  public static final String EXTRA_BOOLEAN2 = "com.bravelin.extra.EXTRA_BOOLEAN2";
  public static final String EXTRA_BOOLEAN3 = "com.bravelin.extra.EXTRA_BOOLEAN3";
  public static final String EXTRA_BOOLEAN4 = "com.bravelin.extra.EXTRA_BOOLEAN4";
  public static final String EXTRA_TEXT1 = "com.bravelin.extra.TEXT1";
  public static final String EXTRA_TEXT2 = "com.bravelin.extra.TEXT2";
  public static final String EXTRA_TEXT3 = "com.bravelin.extra.TEXT3";
  public static final String EXTRA_TEXT4 = "com.bravelin.extra.TEXT4";
  public static final String EXTRA_TEXT5 = "com.bravelin.extra.TEXT5";
  public static final String EXTRA_PRICE = "com.bravelin.extra.PRICE";
  public static final String EXTRA_POST = "com.bravelin.extra.POST";
  public static final String EXTRA_POST_HIGHLIGHT = "com.bravelin.extra.POST_HIGHLIGHT";
  public static final String EXTRA_PHOTO = "com.bravelin.extra.PHOTO";
  public static final String EXTRA_PERMALINK = "com.bravelin.extra.PERMALINK";
  public static final String EXTRA_SESSION_ID = "com.bravelin.extra.SESSIONID";
  public static final String EXTRA_PRIZE = "com.bravelin.extra.PRIZE";
  public static final String EXTRA_CLOSE = "com.bravelin.extra.CLOSE";
  public static final String EXTRA_DELIVERY_STATUS_ID = "com.bravelin.extra.DELIVERY_STATUS_ID";
  public static final String EXTRA_CHAT = "com.bravelin.extra.CHAT";
  public static final String EXTRA_DETAILS = "com.bravelin.extra.DETAILS";
  public static final String EXTRA_SEARCH = "com.bravelin.extra.SEARCH";
  public static final String EXTRA_INDEX = "com.bravelin.extra.INDEX";
  public static final String EXTRA_PERFORMANCE = "com.bravelin.extra.EXTRA_PERFORMANCE";
  public static final String EXTRA_GAME = "com.bravelin.extra.GAME";
  public static final String EXTRA_KEY = "com.bravelin.extra.KEY";
  public static final String EXTRA_STEP = "com.bravelin.extra.STEP";
  public static final String EXTRA_ID = "com.bravelin.extra.ID";
  public static final String EXTRA_FOLLOWERS = "com.bravelin.extra.FOLLOWERS";
  public static final String EXTRA_TYPE = "com.bravelin.extra.TYPE";
  public static final String EXTRA_MODE = "com.bravelin.extra.MODE";
  public static final String EXTRA_PAGE_INDEX = "com.bravelin.extra.PAGE_INDEX";
  public static final String EXTRA_JOIN_GROUP_ID = "com.bravelin.extra.JOIN_GROUP_ID";
  public static final String EXTRA_MOVIE = "com.bravelin.extra.MOVIE";
  public static final String EXTRA_ZOOM_TYPE = "com.bravelin.extra.ZOOM_TYPE";
  public static final String EXTRA_TITLE = "com.bravelin.extra.TITLE";
  public static final String EXTRA_PRODUCT = "com.bravelin.extra.PRODUCT";
  public static final String EXTRA_PRODUCT_ID = "com.bravelin.extra.PRODUCT_ID";
  public static final String EXTRA_PAGE = "com.bravelin.extra.PAGE";
  public static final String EXTRA_CART = "com.bravelin.extra.CART";
  public static final String EXTRA_UUID = "com.bravelin.extra.UUID";
  public static final String EXTRA_SET_INTERESTED = "com.bravelin.extra.SET_INTERESTED";
  public static final String EXTRA_SET_ATTENDING = "com.bravelin.extra.SET_ATTENDING";
  public static final String EXTRA_TAP_FOLLOW = "com.bravelin.extra.TAP_FOLLOW";

  /**
   * Mode values passed through EXTRA_MODE or as method arguments. processUri, for example, passes
   * MODE_PROFILE and MODE_ARTIST to PageActivity, and MODE_EDIT or MODE_FILL_MISSING to
   * LoginRegisterActivity.
   */
  public static final String MODE_SELECTED = "selected";
  public static final String MODE_POST = "post";
  public static final String MODE_MAP = "map";
  public static final String MODE_REGISTER = "register";
  public static final String MODE_PRIVACY = "privacy";
  public static final String MODE_ACTION = "action";
  public static final String MODE_CHAT = "chat";
  public static final String MODE_TICKETS = "tickets";
  public static final String MODE_TICKET = "ticket";
  public static final String MODE_PROFILE = "profile";
  public static final String MODE_EVENT = "event";
  public static final String MODE_EVENT_PHOTOS = "event-photos";
  public static final String MODE_ARTIST = "artist";
  public static final String MODE_VENUE = "venue";
  public static final String MODE_PERFORMANCE = "performance";
  public static final String MODE_EDIT = "edit";
  public static final String MODE_MEET_UP = "meetup";
  public static final String MODE_FACEBOOK_RSVP = "facebook-rsvp";
  public static final String MODE_FACEBOOK = "facebook";
  public static final String MODE_SHOP = "shop";
  public static final String MODE_PRODUCT = "product";
  public static final String MODE_SINGLE = "single";
  public static final String MODE_FILL_MISSING = "fill-missing";
  public static final String MODE_FIRST = "first";
  public static final String MODE_LAST = "last";
  public static final String MODE_MIDDLE = "middle";
  public static final String MODE_PAGE = "page";
  public static final String MODE_ALL = "all";
  public static final String MODE_BARCODE = "barcode";

  public static final Integer AGE_MIN_VALUE = 16;
  public static final Integer AGE_MAX_VALUE = 75;

  public static final String STORED_INSTANCE_KEY_FILE_URI = "outputFileUri";
  public static final String STORED_INSTANCE_KEY_FILE_URI_2 = "outputFileUri2";
  public static final int REQUEST_CODE_FILTER = 1;
  public static final int REQUEST_CODE_PIC_CROP = 2;
  public static final int REQUEST_CODE_UPLOAD_IMAGE = 3;
  public static final int REQUEST_CODE_ADD_REVIEW = 4;
  public static final int REQUEST_CODE_MEET_UP_PREFERENCES = 5;
  public static final int REQUEST_CODE_PERMISSIONS = 6;
  public static final int REQUEST_CODE_UPDATE_EMAIL = 7;
  public static final int REQUEST_CODE_INTERACTIVE_MAP_INVITE = 6;
  public static final int REQUEST_CODE_INTERACTIVE_NO_PERMISSIONS = 7;

  /**
   * Theme used for the toolbars, the title colour and the tint of the profile placeholder. When it
   * is null the widgets get no theme colours. It is read in setContentView, so subclasses must
   * assign it before that call.
   */
  protected UITheme mUI;

  protected ViewPager mPager = null;
  private TextView mTitleText;

  /**
   * Root drawer layout found in setContentView. It is null for layouts without R.id.drawers; back,
   * toggle and reveal-search then fall back to their behaviour without a drawer.
   */
  protected DrawerLayout mDrawers;
  private NavigationView mDrawer;
  private MainToolbarWidget mMainToolbar;
  private BottomToolbarWidget mBottomToolbar;
  private DrawerWidget mDrawerWidget;

  public static final int REQUEST_CODE_PICK_IMAGE = 999;
  /**
   * Set by revealSearchInDrawer when it has to open the drawer first. onDrawerOpened consumes it
   * once and scrolls the drawer to its search section.
   */
  private boolean mScrollToSearchAfterOpenDrawer;
  private boolean isUpdateDialogVisible;
  /**
   * Epoch milliseconds when screen timing started. A value of 0 means timing is stopped, which
   * makes getTimeSpent return -1.
   */
  private long mEntered;
  /**
   * Created by setDrawerToggle only when a drawer layout exists. Every use checks for null, so
   * layouts without a drawer still work.
   */
  protected ActionBarDrawerToggle mDrawerToggle;
  private Toolbar mTopToolbar;
  private View mTitleButton;
  private ImageView mTitleButtonIcon;
  private TextView mTitleButtonText;
  /**
   * Menu id that a tap on the title button dispatches through onOptionsItemSelected. It defaults
   * to R.id.action_search in setupSystemActionBar and is replaced by setTitleButton.
   */
  private int mTitleButtonResId;
  private Object mBusListener;
  private boolean mShowNotifications;
  private ImageView mProfileMenuImageView;
  private View mProfileMenu;
  /**
   * Recorded by showProgress and read by hasProgress; nothing is drawn on screen for it in this
   * class.
   */
  private boolean hasProgress;

  /**
   * Sets the status bar colour and whether its icons are drawn for a light background: with light
   * true the insets controller switches the icons to dark, with false they stay light. A null
   * window returns before anything is applied. A null decor view returns after the colour is
   * already set, so only the icon switch is skipped.
   */
  public static void setStatusBarColor(int backgroundColor, boolean light, Window window) {
    if (window == null) {
      return;
    }
    window.setStatusBarColor(backgroundColor);
    View decorView = window.getDecorView();
    if (decorView == null) {
      return;
    }
    WindowInsetsControllerCompat wic = WindowCompat.getInsetsController(window, decorView);
    wic.setAppearanceLightStatusBars(light);
  }
  /**
   * Builds the intent that restarts the app's task. Pending account steps override the passed
   * intent, in this order: login code confirmation, filling missing registration fields,
   * onboarding, then an unclaimed win-game code (only when reporting sharing with a session).
   * Example: a session that needs code confirmation yields the LoginCodeActivity intent even when
   * a deep-link intent was passed. With no pending step and a null intent, the MainActivity intent
   * is used.
   */
  public static Intent getMainActivityIntent(Context context, boolean shouldReportSharing, boolean shouldGetSession, Intent intent) {
    Session session = Session.instance();
    // Sharing is reported only when a session exists. The report runs in the background and does
    // not affect which intent is chosen below.
    if (shouldReportSharing) {
      if (session.exists()) {
        FirebaseDynamicLinksManager.reportSharingUuidInBackground();
      }
    }

    Intent afterLoginIntent = null;
    if (LoginCodeActivity.requiresLoginConfirmation(session.get())) {
      afterLoginIntent = LoginCodeActivity.getIntent(context, null, null, 0);
    } else if (LoginRegisterActivity.validationApplies(session.get(), false)) {
      afterLoginIntent = LoginRegisterActivity.getIntent(context, BaseActivity.MODE_FILL_MISSING, null, null, null, null);
    } else if (LoginOnboardingActivity.canShow(context)) {
      afterLoginIntent = LoginOnboardingActivity.getStartIntent(context);
    } else if (shouldReportSharing && session.exists() && OnboardingActivity.hasWinGameCodeToClaim(context)) {
      afterLoginIntent = WinGamePromoActivity.getStartIntent(context, OnboardingActivity.getWinGameCodeToClaim(context));
    }
    if (afterLoginIntent != null) {
      intent = afterLoginIntent;
    }
    if (intent == null) {
      intent = MainActivity.getStartIntent(context, shouldGetSession);
    }
    // NEW_TASK together with CLEAR_TASK empties the existing task, so the returned screen becomes
    // the only activity and back leaves the app. The flags are added to the chosen intent object
    // itself, including one passed in by the caller.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    return intent;
  }

  public static Intent getMainActivityIntent(Context context, boolean shouldReportSharing, boolean shouldGetSession) {
    return getMainActivityIntent(context, shouldReportSharing, shouldGetSession, null);
  }
  public static Intent getMainActivityIntent(Context context) {
    return getMainActivityIntent(context, false, false);
  }

  /**
   * Forces the overflow button to show by using reflection to set ViewConfiguration's private
   * sHasPermanentMenuKey to false on the instance for this context. Any reflection failure, such
   * as a platform without that field, is only logged and the menu keeps its default behaviour.
   */
  public static void alwaysShowMoreButtonInMenu(Context context) {
    try {
      ViewConfiguration config = ViewConfiguration.get(context);
      Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
      if (menuKeyField != null) {
        menuKeyField.setAccessible(true);
        menuKeyField.setBoolean(config, false);
      }
    } catch (Exception e) {
      Timber.e(e, null);
    }
  }
  /**
   * The standard creation path always enables the system action bar. Subclasses that supply their
   * own toolbar layout call the two-argument form with false.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    onCreate(savedInstanceState, true);
  }

  /**
   * Sets the recents task entry, creates the bus listener and, unless changes are disabled, shows
   * the update or changes dialog. Subclasses that override onCreate must still reach this method:
   * onResume registers mBusListener, and it is only created here.
   */
  protected void onCreate(final Bundle savedInstanceState, boolean withSystemActionBar) {
    // Paired with the APIClient.cancelRequests call in onDestroy for the same activity.
    APIClient.removeCancelation(this);
    // Gives the recents entry the app name, the launcher icon and the task background colour. The
    // TaskDescription call is guarded for Lollipop and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      int color = ContextCompat.getColor(this, R.color.twoxpr_task_description_background);
      ActivityManager.TaskDescription taskDescription =
        new ActivityManager.TaskDescription( getString(R.string.app_name),BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher),color);
      setTaskDescription(taskDescription);
    }

    mShowNotifications = true;

    super.onCreate(savedInstanceState);

    // Reports the screen under getStatEventName, so a subclass named FooActivity is recorded as
    // Foo.
    ClarityManager.instance().setScreen(getStatEventName());

    // The system action bar is configured after super.onCreate, because getSupportActionBar needs
    // the AppCompat delegate that is set up there.
    if (withSystemActionBar) {
      setupSystemActionBar();
    }
    mBusListener = new Object() {

      // Applies the set-status instructions of a referral result as soon as it arrives while this
      // activity is in the foreground.
      @Subscribe
      public void onReferrer(ReferralManager.ReferralResult result) {
        if (result == null) {
          return;
        }
        final BaseActivity activity = BaseActivity.this;
        if (activity == null) {
          return;
        }
        attemptHandleReferralSetStatusArgument(activity, result);
      }

      @Subscribe
      public void onGetNotificationsStateChanged(NotificationsStateChanged data) {
        if (data == null) {
          return;
        }
        if (mDrawerWidget != null) {
          mDrawerWidget.setNotifications(data.getTotal());
        }
        if (isMainToolbarVisible()) {
          mMainToolbar.setNotificationsBadge(data.getTotal());
        }
      }

      @Subscribe
      public void onGetPointsStateChanged(PointsStateChanged data) {
        if (data == null) {
          return;
        }
        if (mDrawerWidget != null) {
          mDrawerWidget.setPoints(data.getTotal(), data.getShop());
        }
        if (isBottomToolbarVisible()) {
          mBottomToolbar.setShopBadge(data.getShop());
        }
      }

      @Subscribe
      public void onGetPointsUpdateRequested(PointsAPI.RequestPointsViewUpdate data) {
        if (data == null) {
          return;
        }
        if (mDrawerWidget == null) {
          return;
        }
        PointsState state = PointsManager.getState();
        if (state == null) {
          return;
        }
        mDrawerWidget.setPoints(state.getTotalCount(), state.getShopCount());
      }

      @Subscribe
      public void onScreenshotTaken(ScreenshotObserver.OnTaken data) {
        if (data == null) {
          return;
        }
        boolean isEmpty = data.isEmpty();
        if (isEmpty) {
          return;
        }
        Toast.makeText(BaseActivity.this, "Screen captured.", Toast.LENGTH_LONG).show();
      }

      @Subscribe
      public void onUnauthorizedAPI(APIGlobalErrorInterceptor.Unauthorized data) {
        if (data == null) {
          return;
        }

        Context context = BaseActivity.this;
        if (context == null) {
          return;
        }

        Toast.makeText(context, R.string.error_api_unauthorized, Toast.LENGTH_SHORT).show();
        LoginActivity.logout(BaseActivity.this);
      }

      @Subscribe
      public void onTooManyRequestsAPI(APIGlobalErrorInterceptor.TooManyRequests data) {
        if (data == null) {
          return;
        }

        Context context = BaseActivity.this;
        if (context == null) {
          return;
        }

        Toast.makeText(context, R.string.error_api_too_many_requests, Toast.LENGTH_SHORT).show();
      }

      @Subscribe
      public void onUpdateRequired(APIGlobalErrorInterceptor.UpdateRequired data) {
        if (data == null) {
          return;
        }

        Context context = BaseActivity.this;
        if (context == null) {
          return;
        }

        shopUpdateRequired(context, data.data);
      }

      @Subscribe
      public void onChatEvent(ChatItemRealm event) {
        if (event == null) {
          return;
        }

        if (!event.isKindMessage()) {
          return;
        }

        if (event.isUser(Session.instance().getUuid())) {
          return;
        }

        onChatMessage(event);
      }

      @Subscribe
      public void onChatError(ChatError event) {
        if (event == null) {
          return;
        }

        boolean isConnectionError = event.is("connection");
        if (!isConnectionError) {
          return;
        }

        boolean connected = event.connected;
        if (!connected) {
          return;
        }

        ChatBadgeManager.instance().fetch();
      }

      @Subscribe
      public void onConnectionChanged(NetworkChangeReceiver.InternetConnectionStatus status) {
        if (status == NetworkChangeReceiver.InternetConnectionStatus.CONNECTED) {
          ChatClient.instance().reconnect();
        } else if (status == NetworkChangeReceiver.InternetConnectionStatus.DISCONNECTED) {
          ChatClient.instance().stop();
        }
      }

      @Subscribe
      public void onChatBadge(ChatBadgeResponse data) {
        if (data == null) {
          return;
        }

        if (getActivity() instanceof ChatsActivity) {
          if (data.hasUnread()) {
            ChatBadgeManager.instance().clear();
          }
          return;
        }

        if (mDrawerWidget != null) {
          mDrawerWidget.setChats(data.hasUnread() ? 1 : 0);
        }
        if (isMainToolbarVisible()) {
          mMainToolbar.setChatsBadge(data.hasUnread() ? 1 : 0);
        }
      }

      @Subscribe
      public void onRatedChanged(FeedbackResponse data) {
        updateDrawerRated();
      }
    };

    // At most one dialog opens here: the changes dialog is tried only when no update dialog was
    // shown for a new version. Subclasses turn both off by overriding isChangesDisabled.
    if (!BaseActivity.this.isChangesDisabled()) {
      boolean showedUpdateDialogForNewVersion = UpdateDialogFragment.showIfNeeded(this);
      if (!showedUpdateDialogForNewVersion) {
        ChangesDialogFragment.showIfNeeded(this);
      }
    }
  }

  /**
   * Entry point for chat messages from other users. The badge is raised before the snackbar logic
   * runs, so the count is set even when muting suppresses the popup.
   */
  public void onChatMessage(ChatItemRealm chatItem) {
    onChatMessageIncreaseBadge();
    onChatMessageShowNotification(chatItem);
  }

  /**
   * Shows an in-app snackbar for a chat message unless the chat is muted. A fully muted chat shows
   * nothing. A chat with messages muted shows the popup only when the message tags the current
   * user's uuid. Tapping the snackbar opens that chat by its cid.
   */
  public void onChatMessageShowNotification(ChatItemRealm chatItem) {
    String cid = chatItem.realmGet$cid();
    ChatMutedManager mutedManager = ChatMutedManager.instance();
    int mutedValue = mutedManager.getMuted(cid);
    boolean isMutedFully = Chat.isMutedFully(mutedValue);
    if (isMutedFully) {
      return;
    }
    boolean isMutedMessages = Chat.isMutedMessages(mutedValue);
    if (isMutedMessages) {
      boolean isMentioned = chatItem.hasTagUuid(Session.instance().getUuid());
      if (!isMentioned) {
        return;
      }
    }

    // The tag callback passed to getTextWithTags has an empty body; the gray_22 colour is the only
    // tag argument that carries anything.
    new SnackBar.Builder(this)
      .withOnClickListener(v -> ChatActivity.startActivity(getActivity(), chatItem.realmGet$cid()))
      .withPhoto(chatItem.realmGet$up())
      .withTitle(chatItem.realmGet$un())
      .withText(chatItem.getTextWithTags((textStart, textEnd, tag) -> {
      }, ContextCompat.getColor(this, R.color.gray_22)))
      .withTime(chatItem.realmGet$s())
      .show();
  }

  /**
   * Sets the badge count to 1 rather than adding to it, which matches the binary badge applied in
   * onChatBadge.
   */
  public void onChatMessageIncreaseBadge() {
    ChatBadgeManager.instance().setCount(1);
  }
  /**
   * Applies referral set-status instructions for a logged-in user, one entry at a time by type.
   * Event attending queues a check-in and then marks attendance. Event interested, artist and
   * profile entries follow through EventMainActivity.Helper. Space entries queue default
   * notification settings, and ticket entries queue a code job. Follows and jobs run
   * asynchronously, and their failure callbacks do nothing.
   */
  public static void attemptHandleReferralSetStatusArgument(Context context, ReferralManager.ReferralResult result) {
    Timber.d("attemptHandleReferralSetStatusArgument");
    if (context == null) {
      return;
    }
    if (!Session.instance().exists()) {
      return;
    }
    // This is marked before the result is inspected, so a null or empty result still counts as the
    // referrer call having happened for a logged-in user.
    ReferrerReceiver.setStatusReferrerCalled(true);
    if (result == null) {
      return;
    }
    if (result.setStatuses == null) {
      return;
    }
    if (result.setStatuses.isEmpty()) {
      return;
    }
    for (final ReferralManager.ReferralResult.ReferralSetStatus status : result.setStatuses) {
      if (status.isType("event")) {
        if (status.isAction("attending")) {
          // The Context form of attemptCheckIn queues the job and calls onSuccess straight away,
          // so attendance is toggled locally before the server has answered.
          attemptCheckIn(context, status.id, null, new SuccessHandler() {

            @Override
            public void onSuccess() {
              StatusManager
                .getInstance()
                .toggleEventAttending(context, status.id, Session.instance().getId(), true, false);
            }
          });
        } else if (status.isAction("interested")) {
          final Event event = new Event();
          event.id = status.id;
          new EventMainActivity.Helper<Event>().attemptSetFollow(context, event, false, false, null, new DoneHandler<Event>() {
            @Override
            public void onDone(Event item) {
              StatusManager.getInstance().requestViewUpdate();
            }

            @Override
            public void onFailure(Throwable e) {
            }
          });
        }
      } else if (status.isType("artist")) {
        final Artist artist = new Artist();
        artist.id = status.id;
        new EventMainActivity.Helper<Artist>().attemptSetFollow(context, artist, false, false, null, new DoneHandler<Artist>() {
          @Override
          public void onDone(Artist item) {
            StatusManager.getInstance().requestViewUpdate();
          }

          @Override
          public void onFailure(Throwable e) {
          }
        });
      } else if (status.isType("profile")) {
        // A referral pointing at the user's own profile is skipped, so no follow of oneself is
        // attempted.
        if (Session.instance().getId() == status.id) {
          continue;
        }
        final Profile profile = new Profile();
        profile.id = status.id;
        new EventMainActivity.Helper<Profile>().attemptSetFollow(context, profile, false, false, null, new DoneHandler<Profile>() {
          @Override
          public void onDone(Profile item) {
            StatusManager.getInstance().requestViewUpdate();
          }

          @Override
          public void onFailure(Throwable e) {
          }
        });
      } else if (status.isType("space")) {

        String token = Session.instance().getToken();
        String uuid = status.getUuid();
        // A space entry sets default notification settings for the page with the entry's uuid,
        // through a background job that carries the session token.
        PageNotificationsContract data = PageNotificationsContract.buildDefaultToFollowUnattended();
        JobManagerProvider.getInstance().provide().addJobInBackground(new PageSetNotificationSettingsJob(token, uuid, data, true));

      } else if (status.isType("ticket")) {

        String token = Session.instance().getToken();
        String code = status.code;
        JobManagerProvider.getInstance().provide().addJobInBackground(new TicketCodeJob(token, code));
      }
    }
    // The statuses are cleared before the result is stored, so the stored result carries none;
    // passing it here again stops at the null check and nothing is applied twice.
    result.setStatuses = null;
    OnboardingActivity.setReferrer(context, result);
  }

  /**
   * Overrides <code>setContentView</code> method in order to add toolbars to any content view.
   */
  @Override public void setContentView(int layoutResID) {
    // Runs after the layout is inflated, so every findViewById below can see the new content. Each
    // piece is optional: a layout without toolbar_top, drawers or profile views simply leaves
    // those fields null.
    super.setContentView(layoutResID);

    mTopToolbar = findViewById(R.id.toolbar_top);
    if (mTopToolbar != null) {
      // A layout with its own top toolbar makes it the support action bar. Its built-in title is
      // hidden because toolbar_title shows the text, and home-as-up enables the back or drawer
      // icon.
      setSupportActionBar(mTopToolbar);
      ActionBar supportActionBar = getSupportActionBar();
      if (supportActionBar != null) {
        supportActionBar.setDisplayShowTitleEnabled(false);
        supportActionBar.setHomeButtonEnabled(true);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDisplayShowHomeEnabled(true);
      }
    }
    // Only dark themes change the status bar here, so light is always false in this branch and the
    // icons stay light on the theme's background colour.
    if (mUI != null && mUI.isDark()) {
      boolean light = !mUI.isDark();
      setStatusBarColor(mUI.getBackgroundColor(), light);
    }

    // The toolbar and drawer widgets are rebuilt on every setContentView call with the current
    // mUI, so a second call replaces the earlier widget instances.
    mMainToolbar = new MainToolbarWidget(this, mUI);
    mTitleText = findViewById(R.id.toolbar_title);
    if (mUI != null) {
      ViewHelper.setTextColorInt(mTitleText, mUI.getBackgroundTextColor());
    }
    mBottomToolbar = new BottomToolbarWidget(this, mUI);
    mDrawers = findViewById(R.id.drawers);
    mDrawer = findViewById(R.id.drawer);
    // A drawer toggle without a toolbar is created only when the layout has a drawer. It is added
    // as a drawer listener so it keeps the arrow icon in sync and runs the open and close
    // callbacks.
    if (mDrawers != null) {
      setDrawerToggle(null);
      mDrawers.addDrawerListener(mDrawerToggle);
    }
    mDrawerWidget = new DrawerWidget(this, mDrawers);
    mDrawerWidget.initialize();

    setLeftIconColor(ContextCompat.getColor(this, R.color.text_black));

    // Profile menu views are looked up only while the fields are still null; once found, they are
    // kept across later layouts.
    if (mProfileMenuImageView == null) {
      mProfileMenuImageView = findViewById(R.id.menu_profile_photo);
    }
    if (mProfileMenu == null) {
      mProfileMenu = findViewById(R.id.action_profile_edit);
    }

    // Refreshes the profile photo and tooltip for the current login state as soon as the views are
    // found.
    updateMenuLoggedIn();
  }

  public BottomToolbarWidget getBottomToolbar() {
    return mBottomToolbar;
  }

  public MainToolbarWidget getMainToolbar() {
    return mMainToolbar;
  }

  public void setupWhiteActionBar() {
  }

  /**
   * Recolours the drawer arrow icon. It does nothing without a toggle, for example in layouts that
   * have no drawer.
   */
  public void setLeftIconColor(int color) {
    if (mDrawerToggle == null) {
      return;
    }
    DrawerArrowDrawable icon = mDrawerToggle.getDrawerArrowDrawable();
    if (icon == null) {
      return;
    }
    icon.setColor(color);
  }

  public void setStatusBarColor(int backgroundColor, boolean light) {
    setStatusBarColor(backgroundColor, light, getWindow());
  }

  /**
   * Replaces the toggle with one bound to the given toolbar, or to none when toolbar is null. The
   * caller must add the new toggle to mDrawers as a listener; setContentView does this for the
   * first toggle.
   */
  public void setDrawerToggle(Toolbar toolbar) {
    mDrawerToggle =
      new ActionBarDrawerToggle(this, mDrawers, toolbar, R.string.app_name, R.string.app_name) {

        /**
         * Called when a drawer has settled in a completely closed state.
         */
        @Override public void onDrawerClosed(View view) {
          super.onDrawerClosed(view);
          if (mDrawerWidget != null) {
            mDrawerWidget.onDrawerClosed(view);
          }
        }

        /**
         * Called when a drawer has settled in a completely open state.
         */
        @Override public void onDrawerOpened(View view) {
          // Opening the drawer refreshes points from the API and hides the keyboard. It also
          // consumes the scroll request set by revealSearchInDrawer, so that scroll runs only
          // once.
          super.onDrawerOpened(view);
          PointsManager.getInstance().getFromAPI();
          hideKeyboard(BaseActivity.this);
          if (mScrollToSearchAfterOpenDrawer) {
            mScrollToSearchAfterOpenDrawer = false;
            mDrawerWidget.smoothScrollToSearch();
          }
        }
      };
  }

  /**
   * Pushes the drawer view down by the toolbar height, so it opens below the toolbar instead of
   * covering it.
   */
  public void setDrawerTop() {
    int toolbarHeight = Tools.getToolbarHeight(this);
    View drawer = findViewById(R.id.drawer);
    ViewHelper.setMarginTop(drawer, toolbarHeight);
  }

  /**
   * Resolves the resource and reuses the CharSequence overload, so the custom title view and the
   * system title always receive the same text.
   */
  @Override public void setTitle(int titleId) {
    setTitle(getText(titleId));
  }

  @Override public void setTitle(CharSequence title) {
    if (mTitleText != null) {
      mTitleText.setText(title);
    }
    super.setTitle(title);
  }

  public TextView getTitleView() {
    return mTitleText;
  }

  /**
   * Returning false hides the options menu for layouts without a top toolbar.
   */
  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    if (mTopToolbar == null) {
      return false;
    }
    return true;
  }

  /**
   * Override in subclass to show correct menu.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  protected boolean onCreateBottomOptionsMenu(Menu menu) {
    return true;
  }

  /**
   * Reads the platform's status_bar_height dimension by name. getIdentifier returns 0 when the
   * resource does not exist, so the result stays 0 in that case.
   */
  public int getStatusBarHeight() {
    int result = 0;
    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  public void hideTopToolbar() {
    ActionBar toolbar = getSupportActionBar();
    if (toolbar == null) {
      return;
    }
    toolbar.hide();
  }

  public void toggleBottomToolbar(boolean isVisible) {
    if (mBottomToolbar == null) {
      return;
    }
    mBottomToolbar.setVisible(isVisible);
  }

  public boolean isBottomToolbarVisible() {
    return mBottomToolbar != null && mBottomToolbar.isVisible();
  }

  public void toggleMainToolbar(boolean isVisible) {
    if (mMainToolbar == null) {
      return;
    }
    mMainToolbar.setVisible(isVisible);
  }

  public boolean isMainToolbarVisible() {
    return mMainToolbar != null && mMainToolbar.isVisible();
  }

  /**
   * Adds the translucent navigation flag so content can draw behind the navigation bar; the flag
   * is only applied from KitKat on.
   */
  protected void setTranslucentNavigation() {
    Window w = getWindow();
    if (w == null) {
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }
  }

  protected void setTranslucentStatus() {
    Window w = getWindow();
    if (w == null) {
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
  }

  public void setChatNotifications(boolean enabled) {
    mShowNotifications = enabled;
  }

  /**
   * After super.onDestroy, cancels this activity's API requests and unbinds the drawables under
   * the content view.
   */
  @Override public void onDestroy() {
    super.onDestroy();
    APIClient.cancelRequests(getActivity());
    ViewHelper.unbindDrawables(findViewById(android.R.id.content));
    System.gc();
  }

  /**
   * Marks this activity as the current one and subscribes the listener to the points, screenshot
   * and general buses before super.onResume. Timing starts when stats are sent either on pause or
   * on tab change, so subclasses that send per tab also have a start time.
   */
  @Override protected void onResume() {
    BaseApplication.getInstance().setCurrentActivity(this);
    PointsManager.register(mBusListener);
    ScreenshotObserver.register(mBusListener);
    BusProvider.instance().register(mBusListener);
    if (isSendingStatsOnPause() || isSendingStatsOnChangingTab()) {
      startTimeSpent();
    }
    super.onResume();
    AnalyticsHelper.setScreenName(this, getStatEventName());
    updateDrawerLoggedIn();
    updateMenuLoggedIn();
  }

  /**
   * Clears the current activity and unsubscribes the listener. The system pauses the old activity
   * before resuming the next one, so clearing here does not wipe the next activity's registration.
   * The stat is sent before stopTimeSpent resets mEntered; in the reverse order, getTimeSpent
   * would return -1 and no event would be built.
   */
  @Override protected void onPause() {
    BaseApplication.getInstance().setCurrentActivity(null);
    PointsManager.unregister(mBusListener);
    ScreenshotObserver.unregister(mBusListener);
    BusProvider.instance().unregister(mBusListener);
    if (isSendingStatsOnPause()) {
      sendStatEvent();
    }
    super.onPause();
    if (isSendingStatsOnPause()) {
      stopTimeSpent();
    }
  }

  /**
   * Syncs the drawer arrow after state restore, so a drawer restored in the open position shows
   * the matching icon.
   */
  @Override protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    if (mDrawerToggle != null) {
      mDrawerToggle.syncState();
    }
  }

  /**
   * Back closes an open drawer first and only falls back to the default behaviour when no drawer
   * is open. Both START and LEFT gravity are checked.
   */
  @Override public void onBackPressed() {
    if (mDrawers == null) {
      super.onBackPressed();
    } else {
      if (mDrawers.isDrawerOpen(GravityCompat.START) ||
        mDrawers.isDrawerOpen(Gravity.LEFT)) {
        mDrawers.closeDrawers();
      } else {
        super.onBackPressed();
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Puts a fixed entry into the state bundle before the framework saves its own state, so the
    // saved bundle always holds at least one key.
    outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
    super.onSaveInstanceState(outState);
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Pass any configuration change to the drawer toggles
    if (mDrawerToggle != null) {
      mDrawerToggle.onConfigurationChanged(newConfig);
    }
  }

  /**
   * Configures the system action bar with the custom title layout, a black back arrow and the
   * toolbar background colour, then wires up the title button. If the action bar lookup throws,
   * the error is logged and the bar stays unconfigured, but the title button is still wired.
   */
  private void setupSystemActionBar() {
    ActionBar actionBar = null;
    try {
      actionBar = getSupportActionBar();
    } catch (ClassCastException e) {
      Timber.e(e);
    } catch (RuntimeException e) {
      Timber.e(e);
    }
    if (actionBar != null) {
      actionBar.setDisplayShowCustomEnabled(true);
      actionBar.setCustomView(R.layout.twoxpr_action_bar_light_title);
      // The custom view's parent is the action bar's Toolbar; zeroing its content insets lets the
      // title layout span the full width.
      Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
      parent.setContentInsetsAbsolute(0, 0);
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setIcon(R.drawable.ic_fake_home);
      try {
        // abc_ic_ab_back_material is the AppCompat back arrow; it is tinted black with SRC_ATOP.
        // Any failure is logged and recorded through FirebaseCrashlyticsHelper, and the default
        // indicator stays.
        Drawable resIndicatorHome =
          ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        if (resIndicatorHome != null) {
          resIndicatorHome.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
          actionBar.setHomeAsUpIndicator(resIndicatorHome);
        }
      } catch (Throwable e) {
        Timber.e(e);
        FirebaseCrashlyticsHelper.recordException(e);
      }
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        actionBar.setElevation(0);
      }
      int titleBackground = ContextCompat.getColor(this, R.color.toolbar_bg);
      setTitleBackgroundColor(actionBar, titleBackground);
    }
    mTitleButtonResId = R.id.action_search;
    mTitleButton = findViewById(R.id.title_button);
    mTitleButtonIcon = findViewById(R.id.title_button_icon);
    mTitleButtonText = findViewById(R.id.title_button_text);
    // The title button acts as a menu item: a MenuItemFake carrying mTitleButtonResId is sent
    // through onOptionsItemSelected. The id set by setTitleButton therefore decides what a tap
    // does; by default it opens search.
    ViewHelper.setClickListener(v -> {
      MenuItem fakeMenuItem = new MenuItemFake(mTitleButtonResId);
      onOptionsItemSelected(fakeMenuItem);
    }, mTitleButton);
  }

  /**
   * Returns the top toolbar from the layout when there is one, otherwise the Toolbar holding the
   * custom action bar view. Returns null when there is no action bar or the custom view's parent
   * is not a Toolbar.
   */
  public Toolbar getToolbar() {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar == null) {
      return null;
    }
    if (mTopToolbar != null) {
      return mTopToolbar;
    }
    View customView = actionBar.getCustomView();
    if (customView == null) {
      return null;
    }
    ViewParent parent = customView.getParent();
    if (!(parent instanceof Toolbar)) {
      return null;
    }
    return (Toolbar) parent;
  }

  public void setTitleBackgroundColor(ActionBar actionBar, int backgroundColor) {
    if (actionBar != null) {
      ColorDrawable colorDrawable = new ColorDrawable(backgroundColor);
      actionBar.setBackgroundDrawable(colorDrawable);
    }
  }

  /**
   * In the two-argument form, the second argument becomes the id the button dispatches, and the
   * label is hidden because 0 is passed as the text resource.
   */
  protected void setTitleButton(int iconResId, int textResId) {
    setTitleButton(iconResId, textResId, 0);
  }

  protected void setTitleButton(int iconResId, int titleButtonResId, int textResId) {
    mTitleButtonResId = titleButtonResId;
    if (mTitleButtonIcon != null) {
      mTitleButtonIcon.setImageResource(iconResId);
    }
    if (mTitleButtonText != null) {
      // A text id of 0 or below hides the label and clears its text; a positive id sets the text
      // and shows it.
      if (textResId <= 0) {
        mTitleButtonText.setVisibility(View.GONE);
        mTitleButtonText.setText("");
      } else {
        mTitleButtonText.setText(textResId);
        mTitleButtonText.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Disables the title button so taps stop dispatching, then switches the icon. The button is
   * disabled even when there is no icon view.
   */
  protected void setTitleButtonActive(int iconResId) {
    if (mTitleButton == null) {
      return;
    }
    mTitleButton.setEnabled(false);
    if (mTitleButtonIcon == null) {
      return;
    }
    mTitleButtonIcon.setImageResource(iconResId);
  }

  protected void setTitleButtonVisibility(int visibility) {
    if (mTitleButton == null) {
      return;
    }
    mTitleButton.setVisibility(visibility);
  }

  /**
   * Order matters here: the drawer toggle handles home clicks first when a drawer exists, before
   * the static handler would treat android.R.id.home as finish. Ids the static handler rejects go
   * on to super.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
      return true;
    }
    return onOptionsItemSelected(this, item.getItemId())
      || super.onOptionsItemSelected(item);
  }

  public void updateDrawerLoggedIn() {
    if (mDrawerWidget == null) {
      return;
    }
    mDrawerWidget.updateProfile();
  }

  public void updateDrawerRated() {
    if (mDrawerWidget == null) {
      return;
    }
    mDrawerWidget.updateRated();
  }

  /**
   * Does nothing when the layout has neither profile view. The tooltip needs Android O; it reads
   * "edit profile" when logged in and "sign in" otherwise.
   */
  public void updateMenuLoggedIn() {
    if (mProfileMenuImageView == null && mProfileMenu == null) {
      return;
    }
    LoginResponse loginResponse = Session.instance().get();
    boolean loggedIn = Session.instance().exists();
    updateProfilePhoto(mProfileMenuImageView, loginResponse, mUI, loggedIn);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (mProfileMenu != null) {
        mProfileMenu.setTooltipText(getString(loggedIn ?
            R.string.action_profile_edit :
            R.string.login_action_sign_in
          )
        );
      }
    }
  }

  /**
   * Public entry point for views outside this activity. It reads the current session and delegates
   * to the private loader with the given theme.
   */
  public static void updateProfilePhoto(ImageView view, UITheme theme) {
    if (view == null) {
      return;
    }
    Context context = view.getContext();
    if (context == null) {
      return;
    }
    LoginResponse loginResponse = Session.instance().get();
    boolean loggedIn = Session.instance().exists();
    updateProfilePhoto(view, loginResponse, theme, loggedIn);
  }

  /**
   * Loads the user's photo into the menu view, or shows a tinted placeholder when logged out or
   * when there is no photo. The view's tag holds the URL currently shown, compared
   * case-insensitively, so repeated calls with the same URL do nothing. The placeholder gets 4dp
   * padding and a null tag; the photo gets no padding. Example: two calls with the same URL load
   * once, and logging out resets the tag so a later login loads again.
   */
  private static void updateProfilePhoto(ImageView view, LoginResponse loginResponse, UITheme theme, boolean loggedIn) {
    if (view == null) {
      return;
    }
    ImageView profileMenuPhoto = view;
    final int dp4 = Tools.dpToPx(4);
    final UITheme ui = theme;
    // loggedIn is checked first, so loginResponse is only dereferenced when a session exists.
    if (!loggedIn || TextUtils.isEmpty(loginResponse.profile_photo)) {
      ViewHelper.setPicasso(profileMenuPhoto, R.drawable.ic_profile_empty, false, null);
      if (ui != null) {
        ViewHelper.setTintInt(profileMenuPhoto, ui.getBackgroundTextColor());
      }
      profileMenuPhoto.setPadding(dp4, dp4, dp4, dp4);
      profileMenuPhoto.setTag(null);
      return;
    }
    String currentPhoto = (String) ViewHelper.getTag(profileMenuPhoto);
    if (Tools.equalsIgnoreCase(currentPhoto, loginResponse.profile_photo)) {
      return;
    }
    final ImageView photo = profileMenuPhoto;
    profileMenuPhoto.setPadding(0, 0, 0, 0);
    // The tag is set before loading starts, so a second call while the image is still loading does
    // not start another request.
    profileMenuPhoto.setTag(loginResponse.profile_photo);
    // Loads the 200px square resize of the photo, scaled and centre-cropped to 32dp, with the
    // rounded-corner transformation applied to all corners.
    final int photoSize = Tools.dpToPx(32);
    RequestCreator creator = Picasso
      .get()
      .load(Resizer.resizeSquare200(loginResponse.profile_photo))
      .noFade()
      .resize(photoSize, photoSize)
      .centerCrop()
      .transform(
        new SquareRoundedCornersTransformation(
          photoSize, 0, photoSize, SquareRoundedCornersTransformation.CornerType.ALL)
      );
    ViewHelper.setPicasso(profileMenuPhoto, creator, true, new Callback() {
      @Override public void onSuccess() {
      }

      // When loading fails, the placeholder is restored and the tag cleared, so the next update
      // tries the URL again instead of treating it as already shown.
      @Override public void onError(Exception e) {
        ViewHelper.setPicasso(photo, R.drawable.ic_profile_empty, false, null);
        if (ui != null) {
          ViewHelper.setTintInt(photo, ui.getBackgroundTextColor());
        }
        photo.setPadding(dp4, dp4, dp4, dp4);
        photo.setTag(null);
      }
    });
  }

  public boolean onOptionsItemSelected(int id) {
    return onOptionsItemSelected(this, id);
  }

  /**
   * Universal options menu handling.
   */
  public static boolean onOptionsItemSelected(final Activity activity, int id) {
    if (activity == null) {
      return false;
    }
    switch (id) {

      // Close activity if user clicked home up button
      case android.R.id.home: {
        // Home/up finishes the activity; when called from the instance onOptionsItemSelected, a
        // drawer toggle gets the click first.
        activity.finish();
        return true;
      }
      // Delegates to the instance showSearch so subclasses can change what search opens. A caller
      // that is not a BaseActivity gets no screen, but true is still returned.
      case R.id.action_search: {
        showSearch(activity);
        return true;
      }
      case R.id.action_search_venues: {
        SearchVenuesActivity.startActivity(activity, new SearchEventVenueContract());
        return true;
      }
      case R.id.action_search_artists: {
        SearchArtistsActivity.startActivity(activity, new SearchPeopleContract());
        return true;
      }
      case R.id.action_search_events:
      case R.id.action_search_pages: {
        SearchActivity.startActivity(activity, SearchActivity.getDefaultFilter());
        return true;
      }
      case R.id.action_search_people: {
        SearchProfilesActivity.startActivity(activity, new SearchPeopleContract());
        return true;
      }

      case R.id.action_socials_edit: {
        PageSocialsActivity.startActivity(activity);
        return true;
      }
      case R.id.action_bio: {
        PageBiographyActivity.startActivity(activity);
        return true;
      }
      case R.id.action_communication: {
        // The screen starts inside the authorize success callback, so a user who abandons login
        // opens nothing, yet the item still counts as handled.
        LoginActivity.authorize(activity, new SuccessHandler() {
          @Override public void onSuccess() {
            CommunicationActivity.startActivity(activity);
          }
        });
        return true;
      }
      case R.id.action_preferences_notifications: {
        LoginActivity.authorize(activity, new SuccessHandler() {
          @Override public void onSuccess() {
            PreferencesNotificationsActivity.startActivity(activity);
          }
        });
        return true;
      }
      case R.id.action_change_password: {
        LoginChangePasswordActivity.startActivity(activity);
        return true;
      }
      case R.id.action_onboarding: {
        LoginActivity.authorize(activity, new SuccessHandler() {
          @Override public void onSuccess() {
            LoginOnboardingActivity.startActivity(activity);
          }
        });
        return true;
      }
      case R.id.action_account_edit: {
        PageProfileActivity.startActivityForResult(activity);
        return true;
      }
      case R.id.action_preferences_meet_up: {
        LoginActivity.authorize(activity, new SuccessHandler() {
          @Override public void onSuccess() {
            PreferencesMeetUpActivity.startActivity(activity);
          }
        });
        return true;
      }
      case R.id.action_preferences_music: {
        LoginActivity.authorize(activity, new SuccessHandler() {
          @Override public void onSuccess() {
            PreferencesMusicActivity.startActivity(activity);
          }
        });
        return true;
      }
      case R.id.action_society: {
        FeedActivity.startActivity(activity);
        TransitionsHelper.setNone(activity);
        return true;
      }
      case R.id.action_manage_logins: {
        LoginsActivity.startActivity(activity);
        return true;
      }
      case R.id.action_privacy: {
        LoginActivity.authorize(activity, new SuccessHandler() {
          @Override public void onSuccess() {
            PrivacyActivity.startActivity(activity);
          }
        });
        return true;
      }
      // Unlike the other cases, these two break out of the switch. The method then returns false
      // after requesting authorization, and the instance caller also passes the item to super.
      case R.id.action_wallet: {
        LoginActivity.authorize(activity, new SuccessHandler() {
          @Override public void onSuccess() {
            PrizesActivity.startActivity(activity);
            TransitionsHelper.setNone(activity);
          }
        });
        break;
      }
      case R.id.action_promo: {
        LoginActivity.authorize(activity, new SuccessHandler() {
          @Override public void onSuccess() {
            WinGamePromoActivity.startActivity(activity, null);
          }
        });
        break;
      }
      case R.id.action_shop: {
        ProductsActivity.startActivity(activity);
        TransitionsHelper.setNone(activity);
        return true;
      }

      case R.id.action_shop_faq: {
        // These URLs come from string resources and open in the in-app WebViewActivity.
        WebViewActivity.startActivity(activity, Uri.parse(activity.getString(R.string.faq_shop_url)), true);
        return true;
      }

      case R.id.action_referral: {
        PromoCodeActivity.startActivity(activity, null);
        return true;
      }

      case R.id.action_points: {
        TransactionsActivity.startActivity(activity);
        return true;
      }
      case R.id.action_feedback: {
        LoginActivity.authorize(activity, new SuccessHandler() {
          @Override public void onSuccess() {
            FeedbackHelper.showFeedbackDialog(activity);
          }
        });
        return true;
      }

      case R.id.action_facebook_invite_shop: {
        InviteActivity.startActivity(activity);
        return true;
      }

      // When logged in, the profile action opens the user's own page, sliding in from the left.
      // Otherwise it opens LoginFacebookActivity, sliding in from the right. The drawer header ids
      // further down repeat this behaviour.
      case R.id.action_profile_edit: {
        if (Session.instance().exists()) {
          PageActivity.startActivity(activity, Session.instance().getUuid());
          TransitionsHelper.setSlideFromLeft(activity);
        } else {
          LoginFacebookActivity.startActivity(activity, false);
          TransitionsHelper.setSlideFromRight(activity);
        }
        return true;
      }

      case R.id.action_more: {
        // Routed through the static toggleDrawer, which ignores activities that are not a
        // BaseActivity.
        toggleDrawer(activity);
        return true;
      }

      case R.id.action_privacy_policy: {
        WebViewActivity.startActivity(activity, Uri.parse(activity.getString(R.string.privacy_policy_url)), true);
        return true;
      }
      case R.id.action_terms: {
        WebViewActivity.startActivity(activity, Uri.parse(activity.getString(R.string.terms_url)), true);
        return true;
      }
      case R.id.action_faq: {
        WebViewActivity.startActivity(activity, Uri.parse(activity.getString(R.string.faq_url)), true);
        return true;
      }
      case R.id.action_notifications: {
        NotificationsActivity.startActivity(activity);
        return true;
      }
      case R.id.action_chats: {
        ChatsActivity.startActivity(activity);
        return true;
      }
      case R.id.action_highlighted: {
        MainActivity.startActivity(activity);
        TransitionsHelper.setNone(activity);
        return true;
      }
      // Logged-in users must confirm before logging out. Logged-out users get the login screen
      // instead, so the same item also acts as sign-in.
      case R.id.action_logout: {
        if (Session.instance().exists()) {
          ConfirmDialog dialog =
            new ConfirmDialog(activity, activity.getString(R.string.logout_confirm_title), "");
          dialog.setListener(new SuccessHandler() {
            @Override public void onSuccess() {
              if (activity == null) {
                return;
              }
              LoginActivity.logout(activity);
              TransitionsHelper.setSlideFromLeft(activity);
            }
          });
          dialog.setOkButton(R.string.action_logout);
          dialog.setCancelButton(R.string.cancel);
          dialog.show();
        } else {
          LoginFacebookActivity.startActivity(activity, false);
          TransitionsHelper.setSlideFromRight(activity);
        }
        return true;
      }
      case R.id.nav_profile_photo:
      case R.id.nav_profile_name:
      case R.id.nav_profile_container: {
        if (Session.instance().exists()) {
          PageActivity.startActivity(activity, Session.instance().getUuid());
          TransitionsHelper.setSlideFromLeft(activity);
        } else {
          LoginFacebookActivity.startActivity(activity, false);
          TransitionsHelper.setSlideFromRight(activity);
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Only a BaseActivity can open search through this path; any other activity is silently skipped.
   */
  private static void showSearch(Activity activity) {
    if (!(activity instanceof BaseActivity)) {
      return;
    }
    final BaseActivity baseActivity = (BaseActivity) activity;
    baseActivity.showSearch();
  }

  /**
   * Opens search with the default filter. Subclasses override this to change what
   * R.id.action_search does.
   */
  public void showSearch() {
    SearchActivity.startActivity(this, SearchActivity.getDefaultFilter());
  }

  /**
   * Shows the drawer's search section. Without a drawer, the main screen is restarted with session
   * fetching. When the drawer is closed, the flag is set before opening it, and the drawer's
   * onDrawerOpened callback does the scrolling. DrawerLayout throws IllegalArgumentException when
   * no drawer has LEFT gravity; that exception is logged.
   */
  public void revealSearchInDrawer() {
    if (mDrawers == null) {
      startActivity(getMainActivityIntent(this,false, true));
      return;
    }
    try {
      if (mDrawers.isDrawerOpen(Gravity.LEFT)) {
        mDrawerWidget.smoothScrollToSearch();
      } else {
        // Open drawer
        mScrollToSearchAfterOpenDrawer = true;
        mDrawers.openDrawer(Gravity.LEFT);
      }
    } catch (IllegalArgumentException e) {
      Timber.e(e);
    }
  }

  /**
   * Static form for callers holding a plain Activity; activities that are not a BaseActivity are
   * ignored.
   */
  public static void toggleDrawer(Activity activity) {
    if (!(activity instanceof BaseActivity)) {
      return;
    }
    ((BaseActivity) activity).toggleDrawer();
  }

  /**
   * Opens or closes the LEFT drawer depending on its current state. Does nothing without a drawer
   * layout, and a missing LEFT drawer only logs.
   */
  public void toggleDrawer() {
    if (mDrawers == null) {
      return;
    }
    try {
      if (mDrawers.isDrawerOpen(Gravity.LEFT)) {
        // Close drawer
        mDrawers.closeDrawer(Gravity.LEFT);
      } else {
        // Open drawer
        mDrawers.openDrawer(Gravity.LEFT);
      }
    } catch (IllegalArgumentException e) {
      Timber.e(e);
    }
  }

  /**
   * Builds a check-in with meeting-up turned off and the given reason, then delegates to the
   * overload that takes a contract.
   */
  public static void attemptCheckIn(final APIActivity activity, final Integer id_event, final Integer id_venue, final Integer meetUpReason, final SuccessHandler successHandler) {
    CheckinSaveContract contract = new CheckinSaveContract();
    contract.is_open_for_meeting_up = false;
    contract.meeting_up_options.meeting_up__casual = null;
    contract.meeting_up_options.meeting_up__dating = null;
    contract.meeting_up_options.meeting_up__business = null;
    contract.reason = meetUpReason;
    attemptCheckIn(activity, contract, id_event, id_venue, successHandler);
  }
  /**
   * Queues an EventCheckInJob with the session token, hides progress and reports success straight
   * away; the server's answer never reaches successHandler. The passed contract is modified: its
   * event, venue and token fields are overwritten.
   */
  public static void attemptCheckIn(final APIActivity activity, final CheckinSaveContract contract, final Integer id_event, final Integer id_venue, final SuccessHandler successHandler) {
    if (activity == null) {
      return;
    }
    activity.getActivity();
    String token = Session.instance().getToken();
    contract.event = id_event;
    contract.venue = id_venue;
    contract.token = token;
    JobManagerProvider.getInstance().provide().addJobInBackground(new EventCheckInJob(contract));
    activity.showProgress(false);
    if (successHandler != null) {
      successHandler.onSuccess();
    }
  }

  /**
   * Context variant with meeting-up turned off and no reason set. It is used where no APIActivity
   * is available, such as referral handling.
   */
  public static void attemptCheckIn(final Context context, final Integer id_event, final Integer id_venue, final SuccessHandler successHandler) {
    CheckinSaveContract contract = new CheckinSaveContract();
    contract.is_open_for_meeting_up = false;
    contract.meeting_up_options.meeting_up__casual = null;
    contract.meeting_up_options.meeting_up__dating = null;
    contract.meeting_up_options.meeting_up__business = null;
    attemptCheckIn(context, contract, id_event, id_venue, successHandler);
  }

  /**
   * Works like the APIActivity form but does not touch progress. The contract's event, venue and
   * token fields are overwritten here as well.
   */
  public static void attemptCheckIn(final Context context, final CheckinSaveContract contract, final Integer id_event, final Integer id_venue, final SuccessHandler successHandler) {
    if (context == null) {
      return;
    }
    String token = Session.instance().getToken();
    contract.event = id_event;
    contract.venue = id_venue;
    contract.token = token;
    JobManagerProvider.getInstance().provide().addJobInBackground(new EventCheckInJob(contract));
    if (successHandler != null) {
      successHandler.onSuccess();
    }
  }

  /**
   * Asynchronous check-in to a new venue. Progress is shown with the checking-in text, and
   * successHandler gets onSuccess or onFailure only after the response arrives. venue must not be
   * null, because its id is read before the request is sent.
   */
  public static void attemptCheckInNew(final APIActivity activity, final CheckinNewContract data, VenueNew venue, final SuccessHandler successHandler) {
    if (activity == null) {
      return;
    }
    final Activity context = activity.getActivity();
    String token = Session.instance().getToken();
    activity.setProgressText(R.string.checkin_progress_checking_in);
    activity.showProgress(true);
    APIClient.postCheckInNew(context, token, venue.getId(), "venue", data, new APIClientResponseHandler(new TextHttpResponseHandler() {
      @Override public void onSuccess(int status, Header[] headers, String responseString) {
        SearchResponse response;
        try {
          // A body that is not valid JSON is logged together with the request payload and reported
          // as an unknown error, ending with onFailure.
          response = SearchResponse.fromJson(responseString, SearchResponse.class);
        } catch (JsonSyntaxException e) {
          APIClient.logAPIException("rest-api/v1/venues/{id}/check_in", null, data.toJson(), responseString, e);
          activity.showProgress(false);
          activity.showUnknownAPIError();
          if (successHandler != null) {
            successHandler.onFailure();
          }
          return;
        }
        // Errors in a successful HTTP response are shown after the unknown-error text, with the
        // server's errors in parentheses, followed by onFailure.
        if (response.hasErrors()) {
          activity.showProgress(false);
          activity.showAPIError(context.getString(R.string.error_api_unknown) + " (" + response.getErrors() + ")");
          if (successHandler != null) {
            successHandler.onFailure();
          }
        } else {
          activity.showProgress(false);
          if (successHandler != null) {
            successHandler.onSuccess();
          }
        }
      }

      @Override public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        activity.showProgress(false);
        // When LoginActivity.handleAPIErrors handles the status itself (it returns true), no
        // generic error is shown and successHandler gets no callback at all.
        if (!LoginActivity.handleAPIErrors(activity.getActivity(), statusCode, false)) {
          activity.showUnknownAPIError();
          if (successHandler != null) {
            successHandler.onFailure();
          }
        }
      }
    }));
  }

  /**
   * Queues an EventCheckOutJob and reports success straight away. A null date leaves contract.date
   * unset; otherwise the date is formatted with APIClient.DateFormat. A null activity only skips
   * the progress update.
   */
  public static void attemptCheckOut(final APIActivity activity, Integer id_event, Integer id_venue, Calendar date, final SuccessHandler successHandler) {
    String token = Session.instance().getToken();
    CheckoutContract contract = new CheckoutContract();
    contract.id_event = id_event;
    contract.id_venue = id_venue;
    if (date != null) {
      contract.date = APIClient.DateFormat.format(date.getTime());
    }
    contract.token = token;
    JobManagerProvider.getInstance().provide().addJobInBackground(new EventCheckOutJob(contract));
    if (activity != null) {
      activity.showProgress(false);
    }
    if (successHandler != null) {
      successHandler.onSuccess();
    }
  }
  public static boolean shopUpdateRequired(Context context, AppUpdate appUpdate) {
    return false;
  }
  /**
   * Consults shopUpdateRequired only when the response is marked outdated and carries app update
   * data; every other case, including a null context or response, returns false.
   */
  public static boolean handleStatusError(Context context, BaseStatusResponse response) {
    if (context == null) {
      return false;
    }
    if (response != null && response.isStatusOutdated()) {
      if (response.hasAppUpdate()) {
        return shopUpdateRequired(context, response.app_update);
      }
    }
    return false;
  }
  private void setUpdateDialogVisible(boolean isUpdateDialogVisible) {
    this.isUpdateDialogVisible = isUpdateDialogVisible;
  }
  public boolean isUpdateDialogVisible() {
    return isUpdateDialogVisible;
  }

  public void onSuccess(int requestCode) {
  }

  public void onFailure(int requestCode) {
  }

  /**
   * Every API error variant ends here as a short toast on this activity.
   */
  @Override public void showAPIError(String message) {
    Activity activity = getActivity();
    if (activity == null) {
      return;
    }
    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
  }

  @Override public void showAPIError(int messageId) {
    Activity activity = getActivity();
    if (activity == null) {
      return;
    }
    Toast.makeText(activity, messageId, Toast.LENGTH_SHORT).show();
  }

  /**
   * Resolves both string resources, joins where and reason with a space and shows the result.
   */
  @Override public void showAPIError(int where, int reason) {
    String strWhere = getString(where);
    String strReason = getString(reason);
    showAPIError(strWhere, strReason);
  }

  @Override public void showAPIError(String where, String reason) {
    showAPIError(Tools.join(" ", where, reason));
  }

  @Override public void showUnknownAPIError() {
    showAPIError(R.string.error_api_unknown);
  }

  /**
   * Does nothing in this class; the id is ignored unless a subclass overrides the method.
   */
  @Override public void setProgressText(int id) {

  }

  @Override public void showProgress(boolean isVisible) {
    hasProgress = isVisible;
  }

  public boolean hasProgress() {
    return hasProgress;
  }

  /**
   * Static form for any context. It returns false for null and for contexts that are not a
   * BaseActivity.
   */
  public static boolean hasProgress(Context context) {
    if (context == null) {
      return false;
    }
    if (!(context instanceof BaseActivity)) {
      return false;
    }
    BaseActivity baseActivity = (BaseActivity) context;
    return baseActivity.hasProgress();
  }

  /**
   * Entry point for deep links given as a parsed Uri. App links and dynamic links are first
   * resolved asynchronously, and the resolved Uri re-enters this method; true is returned at once,
   * even if a failed resolution later opens nothing. Other links are parsed into DeepLinkInfo,
   * passed to referral handling, rewritten for sharing and notification tracking, then handed to
   * processUri.
   */
  public static boolean startActivityFromUri(final Activity activity, Uri uri) {
    if (uri == null) {
      return false;
    }
    if (activity == null) {
      return false;
    }
    Timber.i("Start uri/deeplink: %s", uri.toString());
    boolean hasAppIcHost = DeepLinkHelper.isHostAppicLink(uri) || DeepLinkHelper.isHostDynamicLink(uri);
    if (hasAppIcHost) {
      FirebaseDynamicLinksManager.resolve(activity, uri, new DoneHandler<Uri>() {
        @Override
        public void onDone(Uri item) {
          startActivityFromUri(activity, item);
        }

        @Override
        public void onFailure(Throwable e) {
        }
      });
      return true;
    }

    DeepLinkHelper.DeepLinkInfo info = DeepLinkHelper.getInfo(uri);
    final Uri source = info.source;

    ReferralManager.handleDeeplink(activity, info);

    // Only links carrying a sharing uuid go through FirebaseDynamicLinksManager.processDeepLink.
    // Every link then passes through the notification tracker, whose returned Uri replaces the
    // source.
    boolean hasSharingUuid = !TextUtils.isEmpty(info.queryParameterSharingUuid);
    Uri fixedSource = source;
    if (hasSharingUuid) {
      fixedSource = FirebaseDynamicLinksManager.processDeepLink(activity, source);
    }
    NotificationsTracker tracker = NotificationsTracker.instance();
    fixedSource = tracker.processDeepLink(fixedSource);
    boolean processed = processUri(activity, fixedSource, info);
    return processed;
  }
  /**
   * Entry point into app for deep links or scanned links.
   */
  public static boolean startActivityFromUri(final Activity activity, String deeplink) {
    if (activity == null) {
      return false;
    }
    if (TextUtils.isEmpty(deeplink)) {
      return false;
    }
    try {
      Uri uri = Uri.parse(deeplink);
      return startActivityFromUri(activity, uri);
    } catch (Throwable e) {
      return false;
    }
  }

  /**
   * Picks a screen for a parsed link from its module, submodule, parameters and query values, and
   * returns true once a screen or browser has been started. A module branch that does not return,
   * such as an event link without a numeric parameter, skips the scheme check and goes to the web
   * handling at the end. Links with no module that use the app's own schemes open the main screen.
   */
  private static boolean processUri(Activity activity, Uri source, DeepLinkHelper.DeepLinkInfo info) {
    // Only warns about a user mismatch; processing continues either way.
    processUserDifference(info);

    if (info.hasModule()) {
      // Parameter
      final Integer parameterId = info.getParameterAsInteger();

      if (info.is("home")) {
        MainActivity.startActivity(activity);
        return true;
      } else if (info.is("curated")) {
        // Ids below 1 count as missing. The second argument prefers the permalink; without one,
        // the raw parameter string is passed only when no usable id exists. Example: a parameter
        // that parses to 12 with no permalink passes 12 and null, while one that parses to 0
        // passes 0 and the raw parameter string.
        Integer parameterAsInteger = info.getParameterAsInteger();

        if (parameterAsInteger != null) {
          if (parameterAsInteger < 1) {
            parameterAsInteger = null;
          }
        }

        String permalink = info.getPermalink();

        CuratedV1Activity.startActivity(
          activity,
          parameterAsInteger == null ? 0 : parameterAsInteger,
          TextUtils.isEmpty(permalink) ? parameterAsInteger == null ? info.getParameterAsString() : null :
            permalink
        );
        return true;

      } else if (info.is("list")) {
        Integer parameterAsInteger = info.getParameterAsInteger();

        if (parameterAsInteger != null) {
          if (parameterAsInteger < 1) {
            parameterAsInteger = null;
          }
        }

        String permalink = info.getPermalink();

        // Uses the same id and permalink rules as curated, but the numeric id itself is not
        // passed; the search filter is built from the link's query values.
        CuratedActivity.startActivity(
          activity,
          TextUtils.isEmpty(permalink) ? parameterAsInteger == null ? info.getParameterAsString() : null :
            permalink,
          SearchFilter.fromDeeplink(info),
          null
        );
        return true;

      } else if (info.is("artists")) {

        // Artist links build a fresh filter instead of reading the link's filter. They take only
        // the trimmed name and the non-empty music styles.
        SearchFilter filter = new SearchFilter();
        filter.types.add("artist");

        if (!TextUtils.isEmpty(info.queryParameterName)) {
          filter.setQuery(info.queryParameterName.trim());
        }

        if (info.queryParameterMusicStyles != null) {
          filter.music_styles.addAll(Tools.removeEmpty(info.queryParameterMusicStyles, true));
        }

        SearchActivity.startActivity(activity, filter);
        return true;
      } else if (info.is("search")) {

        // The parameter adds a result type on top of the filter built from the query values; an
        // unknown parameter leaves the filter's types as they are.
        SearchFilter filter = SearchFilter.fromDeeplink(info);

        if (info.isParameter("events")) {
          filter.types.add("event");
        } else if (info.isParameter("venues")) {
          filter.types.add("venue");
        } else if (info.isParameter("artists")) {
          filter.types.add("artist");
        } else if (info.isParameter("people")) {
          filter.types.add("user");
        } else if (info.isParameter("concepts")) {
          filter.types.add("concept");
        } else if (info.isParameter("tickets")) {
          filter.types.add("tickets");
        }

        SearchActivity.startActivity(activity, filter);
        return true;

      } else if (info.is("event")) {

        if (parameterId != null) {

          // menuItem picks the event tab that opens first, and 0 leaves the default tab.
          // initialTab selects a page inside that tab and is only set for meet-up. Timetable links
          // with a UUID subparameter, and livestream links whose isDeeplink flag is false, open in
          // the browser instead.
          int initialTab = 0;
          String filterUsers = null;
          String filterUsersType = null;

          int menuItem = 0;
          boolean showDetails = false;

          //
          // Basic
          //

          if (info.isSubmodule("info")) {
            // Show Info tab
            menuItem = R.id.menu_info;
          } else if (info.isSubmodule("lineup")) {
            // Show Lineup tab
            menuItem = R.id.menu_lineup;
          } else if (info.isSubmodule("timetable")) {
            // Show Timetable tab; a timetable link with a UUID opens in the browser
            if (info.isSubparameterUUID()) {
              return Tools.openBrowser(activity, info.getSource());
            }
            menuItem = R.id.menu_timetable;
          } else if (info.isSubmodule("visitors")) {
            // Show Visitors tab
            menuItem = R.id.menu_visitors;
          } else if (info.isSubmodule("meetup") || info.isSubmodule("meet-up")) {
            // Show Visitors tab on its second page
            menuItem = R.id.menu_visitors;
            initialTab = 1;
          } else if (info.isSubmodule("invite-fb-friends")) {
            // Show Share tab
            menuItem = R.id.menu_share;
          } else if (info.isSubmodule("photos")) {
            // Show Event photos tab
            showDetails = info.isSubparameter("details");
            // The details subparameter sets showDetails for the photos tab.
            menuItem = R.id.menu_media;
          } else if (info.isSubmodule("reviews")) {
            // Show Reviews tab
            menuItem = R.id.menu_reviews;
          } else if (info.isSubmodule("chat")) {
            // Show Chat tab
            menuItem = R.id.menu_chat;
          } else if (info.isSubmodule("notifications")) {
            // Show Notifications tab
            menuItem = R.id.menu_notifications;
          } else if (info.isSubmodule("map")) {
            // Show Map tab, filtered by the shared users
            filterUsers = info.queryParameterSharingUuid;
            // The map tab receives the link's sharing uuid and type query values as its user
            // filter.
            filterUsersType = info.queryParameterType;
            menuItem = R.id.menu_map;
          } else if (info.isSubmodule("tickets")) {
            // Show Ticket tab
            menuItem = R.id.menu_tickets;
          } else if (info.isSubmodule("sponsors")) {
            // Show Sponsors tab
            menuItem = R.id.menu_sponsors;
          } else if (info.isSubmodule("share")) {
            // Show Share tab
            menuItem = R.id.menu_share;
          } else if (info.isSubmodule("livestream") && !info.isDeeplink) {
            // Show Livestream in the browser
            return Tools.openBrowser(activity, info.getSource());
          }

          //
          // Status
          //

          boolean isAttending = false;
          boolean isInterested = false;

          // Set-status values are matched by digit: a 1 means attending and a 2 means interested,
          // and attending wins when both appear. Example: "12" sets only attending, while "2" sets
          // only interested.
          if (!TextUtils.isEmpty(info.queryParameterSetStatus)) {

            isAttending = info.queryParameterSetStatus.toLowerCase().contains("1");
            isInterested = info.queryParameterSetStatus.toLowerCase().contains("2");

            if (isAttending && isInterested) {
              isInterested = false;
            }
          }

          //
          // Start activity
          //

          Intent intent =
            IntentStarterActivity.getEventStartIntent(activity, parameterId, info.getPermalink(), null,
              0, menuItem, initialTab, isAttending, isInterested, showDetails, filterUsers, filterUsersType);
          activity.startActivity(intent);
          return true;
        }
      } else if (info.is("venue")) {

        if (parameterId != null) {

          // albumId stays 0 unless the submodule is albums, in which case it is the subparameter's
          // integer. The submodule name is passed along as well.
          Integer albumId = 0;

          if (info.isSubmodule("albums")) {
            albumId = info.getSubparameterAsInteger();
          }

          Intent intent =
            IntentStarterActivity.getVenueStartIntent(activity, parameterId, null, null, info.submodule, albumId);

          activity.startActivity(intent);
          return true;
        }
      } else if (info.is("profile")) {

        if (parameterId != null) {

          // A set-status query is applied to the profile before its page opens; the helper
          // receives the whole link info.
          if (!TextUtils.isEmpty(info.queryParameterSetStatus)) {
            Profile profile = new Profile();
            profile.id = parameterId;
            new EventMainActivity.Helper<Profile>().attemptHandleDeeplink(
              activity, profile, info);
          }

          if (info.isSubmodule("events")) {
            PageFollowersActivity.startActivity(activity, parameterId, MODE_PROFILE);
          } else if (info.isSubmodule("following")) {
            PageFollowersActivity.startActivity(activity, parameterId, MODE_PROFILE);
          } else if (info.isSubmodule("followers")) {
            PageFollowersActivity.startActivity(activity, parameterId, MODE_PROFILE);
          } else if (info.isSubmodule("photos")) {
            PageActivity.startActivity(activity, parameterId, MODE_PROFILE);
          } else {
            PageActivity.startActivity(activity, parameterId, MODE_PROFILE);
          }
          return true;
        } else if (info.isParameter("edit")) {

          LoginRegisterActivity.startActivity(activity, BaseActivity.MODE_EDIT, null, null, null, null);
          return true;

        } else if (info.isParameter("fill-missing")) {

          LoginRegisterActivity.startActivity(activity, BaseActivity.MODE_FILL_MISSING, null, null, null, null);
          return true;

        } else if (info.isParameter("code-verify")) {

          LoginCodeActivity.startActivity(activity, null, null, 0);
          return true;
        }
      } else if (info.is("artist")) {

        if (parameterId != null) {

          // Same set-status handling as for profiles, applied to the artist before its page opens
          // with MODE_ARTIST.
          if (!TextUtils.isEmpty(info.queryParameterSetStatus)) {
            Artist artist = new Artist();
            artist.id = parameterId;
            new EventMainActivity.Helper<Artist>().attemptHandleDeeplink(
              activity, artist, info);
          }

          PageActivity.startActivity(activity, parameterId, MODE_ARTIST);
          return true;
        }
      } else if (info.is("chat") || info.is("matches") || info.is("chats")) {
        // For chat links, add opens the new-chat screen. Otherwise the parameter is the chat id,
        // and -1 means the permalink is used instead. An empty id opens the chat list; submodules
        // or a sharing uuid choose the flags ChatActivity is opened with.
        if (info.isParameter("add")) {
          ChatAddActivity.startActivity(activity, null);
        } else {
          String id = info.getParameterAsString();
          if (TextUtils.equals("-1", id)) {
            String permalink = info.getPermalink();
            id = permalink;
          }
          if (TextUtils.isEmpty(id)) {
            ChatsActivity.startActivity(activity);
          } else if (info.isSubmodule("users")) {
            ChatActivity.startActivity(activity, id, false, true, false, false);
          } else if (info.isSubmodule("invite")) {
            ChatActivity.startActivity(activity, id, true, false, false, false);
          } else if (!TextUtils.isEmpty(info.queryParameterSharingUuid)) {
            // Share link
            ChatActivity.startActivity(activity, id, false, false, true, false);
          } else {
            ChatActivity.startActivity(activity, id);
          }
        }
        return true;
      } else if (info.is("notifications")) {
        NotificationsActivity.startActivity(activity);
        return true;
      } else if (info.is("notification-settings") || info.is("notifications-settings")) {
        PreferencesNotificationsActivity.startActivity(activity);
        return true;
      } else if (info.is("communication-settings")) {
        CommunicationActivity.startActivity(activity);
        return true;
      } else if (info.is("privacy-settings")) {
        PrivacyActivity.startActivity(activity);
        return true;
      } else if (info.is("change-password")) {
        LoginChangePasswordActivity.startActivity(activity);
        return true;
      } else if (info.is("music-preferences")) {
        PreferencesMusicActivity.startActivity(activity);
        return true;
      } else if (info.is("meet-up-preferences")) {
        PreferencesMeetUpActivity.startActivity(activity);
        return true;
      } else if (info.is("me")) {
        if (info.isParameter("photos")) {
          PagePhotosActivity.startActivity(activity);
          return true;
        } else if (info.isParameter("socials")) {
          PageSocialsActivity.startActivity(activity);
          return true;
        } else if (info.isParameter("remove")) {
          activity.startActivity(IntentStarterActivity.getPrivacyStartIntent(activity, true));
          return true;
        } else if (info.isParameter("logins")) {
          LoginsActivity.startActivity(activity);
          return true;
        } else {
          PageActivity.startActivityMe(activity);
          return true;
        }
      } else if (info.is("invite-friends")) {
        // Reuses the menu dispatcher, so invite links behave exactly like the drawer's invite
        // item.
        onOptionsItemSelected(activity, R.id.action_facebook_invite_shop);
        return true;
      } else if (info.is("favourites")) {
        FeedActivity.startActivity(activity);
        return true;
      } else if (info.is("wingame")) {
        // With a numeric game id, the submodule picks the game screen; without one, the parameter
        // picks a ticket or promo-code screen. Combinations that match nothing fall through.
        if (parameterId != null) {
          // A specific game
          if (!info.hasSubmodule()) {
            // A game link with no submodule starts the game itself through BaseWinGameFragment.
            BaseWinGameFragment.performStartGame(activity, parameterId, null);
            return true;
          } else if (info.isSubmodule("expired")) {
            WinGameExpiredActivity.startActivity(activity, parameterId);
            return true;
          } else if (info.isSubmodule("soon")) {
            if (info.isSubparameter("custom")) {
              WinGameSoonCustomActivity.startActivity(activity, parameterId);
            } else {
              WinGameSoonTimerActivity.startActivity(activity, parameterId);
            }
            return true;
          } else if (info.isSubmodule("noconnection")) {
            WinGameNoConnectionActivity.startActivity(activity, parameterId);
            return true;
          } else if (info.isSubmodule("sessions")) {
            // A certain game session
            Integer submodule = info.getSubparameterAsInteger();
            if (submodule != null) {
              int sessionId = submodule;
              if (info.isSubsubmodule("fruits")) {
                WinGameSlotMachineActivity.startActivity(activity, parameterId, sessionId);
                return true;
              } else if (info.isSubsubmodule("claim")) {
                if (info.isSubsubparameter("pass")) {
                  WinGameWinClaimPassActivity.startActivity(activity, parameterId, sessionId);
                } else if (info.isSubsubparameter("expired")) {
                  WinGameWinClaimExpiredActivity.startActivity(activity, parameterId, sessionId);
                } else {
                  WinGameWinClaimActivity.startActivity(activity, parameterId, sessionId);
                }
                return true;
              } else if (info.isSubsubmodule("noinvite")) {
                WinGameWinNoInviteActivity.startActivity(activity, parameterId, sessionId);
                return true;
              } else if (info.isSubsubmodule("invite")) {
                if (info.isSubsubparameter("info")) {
                  WinGameWinInviteInfoActivity.startActivity(activity, parameterId, sessionId);
                  return true;
                } else if (info.isSubsubparameter("summary")) {
                  WinGameWinInviteSummaryActivity.startActivity(activity, parameterId, sessionId);
                  return true;
                } else if (info.isSubsubparameter("expired")) {
                  WinGameWinInviteExpiredActivity.startActivity(activity, parameterId, sessionId);
                  return true;
                } else if (info.isSubsubparameter("sent")) {
                  WinGameWinInviteSentActivity.startActivity(activity, parameterId, sessionId);
                  return true;
                }
              } else if (info.isSubsubmodule("lost")) {
                if (info.isSubsubparameter("timer")) {
                  WinGameLostTimerActivity.startActivity(activity, parameterId, sessionId);
                } else {
                  WinGameLostActivity.startActivity(activity, parameterId, sessionId);
                }
                return true;
              } else if (info.isSubsubmodule("exclusive-fruits")) {
                WinGameExclusiveSlotMachineActivity.startActivity(activity, parameterId, sessionId);
                return true;
              } else if (info.isSubsubmodule("exclusive-lost")) {
                if (info.isSubsubparameter("timer")) {
                  WinGameLostTimerActivity.startActivity(activity, parameterId, sessionId);
                } else {
                  WinGameLostActivity.startActivity(activity, parameterId, sessionId);
                }
                return true;
              }
            }
          } else if (info.isSubmodule("exclusive-code")) {
            // Known subparameters are status screens; any other subparameter is taken as the
            // exclusive code itself. For already-used, the code sits one level deeper in the path.
            if (info.isSubparameter("can-not-play")) {
              WinGameExclusiveCodeCanNotPlayActivity.startActivity(activity, parameterId);
            } else if (info.isSubparameter("already-played")) {
              WinGameExclusiveCodeAlreadyPlayedActivity.startActivity(activity, parameterId);
            } else if (info.isSubparameter("already-used")) {
              String code = info.getSubsubmoduleAsString();
              WinGameExclusiveCodeAlreadyUsedActivity.startActivity(activity, parameterId, code);
            } else if (info.isSubparameter("complaint-sent")) {
              WinGameExclusiveCodeComplaintSentActivity.startActivity(activity, parameterId);
            } else {
              String code = info.getSubparameterAsString();
              WinGameExclusiveCodeActivity.startActivity(activity, parameterId, code);
            }
            return true;
          } else if (info.isSubmodule("exclusive-soon")) {
            WinGameExclusiveSoonActivity.startActivity(activity, parameterId);
            return true;
          } else if (info.isSubmodule("fb-login")) {
            WinGameFacebookRequiredActivity.startActivity(activity, parameterId);
            return true;
          } else if (info.isSubmodule("fb-login-rsvp")) {
            WinGameFacebookRsvpRequiredActivity.startActivity(activity, parameterId);
            return true;
          }
        } else {
          // A claim code is stored in TicketCodeManager before the prize list opens; an empty code
          // opens the list without storing anything.
          if (info.isParameter("mytickets")) {
            if (info.isSubmodule("claim")) {
              String code = info.getSubparameterAsString();
              if (!TextUtils.isEmpty(code)) {
                TicketCodeManager.instance().storeCode(code);
              }
              PrizesActivity.startActivity(activity);
              return true;
            }
            Integer id = info.getSubmoduleAsInteger();
            if (id != null) {
              PrizeTicketActivity.startActivity(activity, id, null);
              return true;
            }
            PrizesActivity.startActivity(activity);
            return true;
          } else if (info.isParameter("code")) {
            // The code value can be one of three status words that each open an outcome screen;
            // any other value, including null, is passed to the promo screen as a code.
            String code = info.getSubmoduleAsString();
            if (TextUtils.equals("won-already", code)) {
              WinGamePromoWonAlreadyActivity.startActivity(activity);
            } else if (TextUtils.equals("used-own-code", code)) {
              WinGamePromoOwnActivity.startActivity(activity);
            } else if (TextUtils.equals("invited-to-another-session-already", code)) {
              WinGamePromoInvitedAlreadyActivity.startActivity(activity);
            } else {
              WinGamePromoActivity.startActivity(activity, code);
            }
            return true;
          }
        }
      } else if (info.is("v2")) {
        // v2 links are parsed from the raw source Uri. A screen name is mapped to an activity
        // class through ScreenMap, and an unknown name is logged and falls through. Without a
        // screen name, a game uuid starts the game.
        WinGameV2Deeplink parsed = WinGameV2Deeplink.fromUri(source);
        if (parsed != null) {
          if (parsed.hasScreen()) {
            Class<? extends BaseWinGameV2Activity> clazz = (Class<? extends BaseWinGameV2Activity>) BaseWinGameV2Activity.ScreenMap.get(parsed.getScreen());
            if (clazz != null) {
              BaseWinGameV2Activity.startActivity(activity, clazz, parsed.getGameUuid(), parsed.getSessionUuid());
              return true;
            } else {
              Timber.e("Class not found for screen name %s", parsed.getScreen());
            }
          } else if (parsed.hasGameUuid()) {
            BaseWinGameV2Fragment.performStartGame(activity, parsed.getGameUuid(), null);
            return true;
          }
        }
      } else if (info.is("mytickets")) {
        // Follows the same ticket rules as wingame/mytickets, one path level higher. With neither
        // claim nor a numeric id, the tickets screen opens at the ticket given by the ticket query
        // value.
        if (info.isParameter("claim")) {
          String code = info.getSubmoduleAsString();
          if (!TextUtils.isEmpty(code)) {
            TicketCodeManager.instance().storeCode(code);
          }
          PrizesActivity.startActivity(activity);
          return true;
        }
        Integer id = info.getSubmoduleAsInteger();
        if (id != null) {
          PrizeTicketActivity.startActivity(activity, id, null);
          return true;
        }
        Intent intent = IntentStarterActivity.getTicketsIntent(activity, Tools.tryParseInt(info.queryParameterTicket));
        activity.startActivity(intent);
        return true;
      } else if (info.is("shop")) {
        // productStr is set only for product links and handed to the product list. Cart links with
        // an empty uuid and unknown parameters also end at the product list, filtered to tickets,
        // with the name query as the fallback search text.
        String productStr = null;

        if (info.isParameter("product")) {
          productStr = info.getSubmoduleAsString();
        } else if (info.isParameter("transactions")) {
          TransactionsActivity.startActivity(activity);
          return true;
        } else if (info.isParameter("faq")) {
          WebViewActivity.startActivity(activity, Uri.parse(activity.getString(R.string.faq_shop_url)), true);
          return true;
        } else if (info.isParameter("transaction")) {
          String uuid = info.getSubmoduleAsString();
          TransactionActivity.startActivity(activity, uuid);
          return true;
        } else if (info.isParameter("cart")) {
          String uuid = info.getSubmoduleAsString();
          if (!TextUtils.isEmpty(uuid)) {
            ProductActivity.startActivity(activity, uuid);
            return true;
          }
        }

        SearchFilter filter = SearchFilter.fromDeeplink(info);
        filter.setType("tickets");

        if (!filter.hasQuery()) {
          filter.setQuery(info.queryParameterName);
        }

        ProductsActivity.startActivity(activity, filter, productStr);
        return true;
      } else if (info.is("promo")) {
        PromoCodeActivity.startActivity(activity, info.getParameterAsString());
        return true;
      } else if (info.is("promo-sent") || info.is("promo-send")) {
        String code = info.getParameterAsString();
        String token = Session.instance().getToken();
        // The promo code job is queued only when a token exists and no login confirmation is
        // pending; the main screen opens in every case.
        if (!TextUtils.isEmpty(token) && !Session.instance().requiresLoginConfirmation()) {
          JobManagerProvider.getInstance().provide().addJobInBackground(new PostPromoCodeJob(code, token));
        }
        MainActivity.startActivity(activity);
        return true;
      } else if (info.is("invite")) {
        InviteActivity.startActivity(activity);
        return true;
      } else if (info.is("website")) {
        // Website links open the url query value in the external browser, and Tools.openBrowser's
        // boolean is returned unchanged.
        return Tools.openBrowser(activity, info.queryParameterUrl);
      } else if (info.is("onboarding")) {
        LoginOnboardingActivity.startActivity(activity);
        return true;
      } else if (info.is("feed")) {
        FeedActivity.startActivity(activity);
        return true;
      } else if (info.is("page") || info.is("space")) {
        // A permalink takes precedence over the uuid. With a uuid, the submodule decides which
        // getPageStartIntent flags and which post or comment uuids are passed. An empty uuid with
        // no permalink falls through.
        String uuid = info.getParameterAsString();

        String permalink = info.getPermalink();
        if (!TextUtils.isEmpty(permalink)) {
          activity.startActivity(IntentStarterActivity.getPageStartIntent(
            activity,
            uuid,
            null,
            false,
            null,
            true,
            false,
            permalink,
            false
          ));
          return true;
        } else if (!TextUtils.isEmpty(uuid)) {
          if (info.isSubmodule("follow")) {
            activity.startActivity(IntentStarterActivity.getPageStartIntent(activity, uuid, null, false, null, false, false, null, true));
            return true;
          } else if (info.isSubmodule("followers")) {
            activity.startActivity(IntentStarterActivity.getPageStartIntent(activity, uuid, null, false, null, true, false, null, false));
            return true;
          } else if (info.isSubmodule("post")) {
            if (info.hasSubparameter()) {
              String postUuid = info.getSubparameterAsString();

              if (info.isSubsubmodule("comment")) {
                if (info.hasSubsubparameter()) {
                  // Deep link to post with comment UUID
                  activity.startActivity(IntentStarterActivity.getPageStartIntent(activity, uuid, postUuid, false, info.getSubsubparameterAsString(), false, false, null, false));
                } else {
                  activity.startActivity(IntentStarterActivity.getPageStartIntent(activity, uuid, postUuid, false, null, false, false, null, false));
                }
              } else {
                activity.startActivity(IntentStarterActivity.getPageStartIntent(activity, uuid, postUuid, true, null, false, false, null, false));
              }
              return true;
            }
            activity.startActivity(IntentStarterActivity.getPageStartIntent(activity, uuid, null, false, null, false, false, null, false));
            return true;
          } else if (info.isSubmodule("photos")) {
            activity.startActivity(IntentStarterActivity.getPageStartIntent(activity, uuid, null, false, null, false, true, null, false));
            return true;
          } else {
            activity.startActivity(PageActivity.getStartIntent(activity, uuid));
            return true;
          }
        }
      } else if (info.is("post")) {
        String uuid = info.getParameterAsString();
        if (!TextUtils.isEmpty(uuid)) {
          activity.startActivity(PostActivity.getStartIntent(activity, uuid, null));
          return true;
        }
      } else if (info.is("developer")) {
        if (info.isParameter("requests")) {
          activity.startActivity(RequestsActivity.getStartIntent(activity));
          return true;
        }
      } else if (info.is("partybus")) {
        // join stores the key and restarts the main screen, where doOnMainActivity calls
        // PartyBusManager.applyUuid. Other partybus links open a ticket by numeric id, or the
        // prize list.
        if (info.isSubmodule("join")) {
          String key = info.getParameterAsString();
          if (!TextUtils.isEmpty(key)) {
            PartyBusJoinDialog.PartyBusManager.instance().storeUuid(key);
          }

          activity.startActivity(getMainActivityIntent(activity));
          return true;
        }
        Integer id = info.getSubmoduleAsInteger();
        if (id != null) {
          PrizeTicketActivity.startActivity(activity, id, null);
          return true;
        }
        PrizesActivity.startActivity(activity);
        return true;
      }
    } else if (info.isScheme("bravelin")
      || info.isScheme("beappic")) {
      // Invalid link, show main screen
      activity.startActivity(getMainActivityIntent(activity));
      return true;
    }

    // Web links open in the in-app browser with reference_id set to the session id, the session
    // language and source=app appended as query values. Links in any other scheme return false.
    if (DeepLinkHelper.isHttpOrHttps(source)) {
      WebViewActivity.startActivity(activity,
        source
          .buildUpon()
          .appendQueryParameter("reference_id", String.valueOf(Session.instance().getId()))
          .appendQueryParameter("lang", Session.instance().getLanguage())
          .appendQueryParameter("source", "app")
          .build());
      return true;
    }

    return false;
  }

  /**
   * Shows a toast when the link names a user uuid different from the logged-in one. It stays
   * silent when either uuid is empty or when they match.
   */
  private static void processUserDifference(DeepLinkHelper.DeepLinkInfo info) {
    String userUuid = info.queryParameterUserUuid;
    if (TextUtils.isEmpty(userUuid)) {
      return;
    }
    String sessionUuid = Session.instance().getUuid();
    if (TextUtils.isEmpty(sessionUuid)) {
      return;
    }
    if (TextUtils.equals(sessionUuid, userUuid)) {
      return;
    }
    Context context = BaseApplication.getAppContext();
    if (context == null) {
      return;
    }
    Toast.makeText(context, R.string.error_deeplink_user_id_mismatch, Toast.LENGTH_LONG).show();
  }

  /**
   * Shows a message when the environment named in an app link differs from the active API endpoint.
   * @param uri the incoming URI
   * @return false when there is no mismatch to report
   */
  public static boolean processEnvironmentDifference(Uri uri) {
    if (uri == null) {
      return false;
    }
    try {
      String appicLinkEnvironment = DeepLinkHelper.getAppicLinkEnvironment(uri);
      if (TextUtils.isEmpty(appicLinkEnvironment)) {
        return false;
      }

      // The environment must be the first subdomain of the active api endpoint
      String absoluteUrlFirstSubdomain = APIClient.getAbsoluteUrlFirstSubdomain();
      if (TextUtils.isEmpty(absoluteUrlFirstSubdomain)) {
        return false;
      }

      String deeplinkEnv = appicLinkEnvironment.toLowerCase().trim();
      String endpointEnv = absoluteUrlFirstSubdomain.toLowerCase().trim();

      // The production endpoint's first subdomain is "api"
      if (TextUtils.equals(endpointEnv, "api")) {
        endpointEnv = "production";
      }

      if (TextUtils.equals(endpointEnv, deeplinkEnv)) {
        return false;
      }

      Context context = BaseApplication.getAppContext();
      if (context == null) {
        return false;
      }

      // The message is formatted with the link environment, the app name and the endpoint
      // environment, in that order.
      String error = context.getString(R.string.error_appic_link_environment_mismatch, deeplinkEnv, context.getString(R.string.app_name), endpointEnv);

      Toast.makeText(context, error, Toast.LENGTH_LONG).show();
    } catch (Throwable e) {
      Timber.e(e);
    }
    return true;
  }



  public void finishWithOk() {
    setResult(Activity.RESULT_OK);
    finish();
  }

  /**
   * Hides the keyboard using the dialog window's decor token, because a focused field in a dialog
   * is not the activity's current focus.
   */
  public static void hideKeyboard(AlertDialog dialog) {
    if (dialog == null) {
      return;
    }
    Context context = dialog.getContext();
    if (context == null) {
      return;
    }
    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm == null) {
      return;
    }
    Window window = dialog.getWindow();
    if (window == null) {
      return;
    }
    View decorView = window.getDecorView();
    if (decorView == null) {
      return;
    }
    imm.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
  }

  /**
   * A focused view is needed for its window token. Focus is cleared afterwards, so no field stays
   * focused once the keyboard is gone.
   */
  public static void hideKeyboard(Activity activity) {
    if (activity == null) {
      return;
    }
    View focus = activity.getCurrentFocus();
    if (focus == null) {
      return;
    }
    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm == null) {
      return;
    }
    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    focus.clearFocus();
  }

  /**
   * Requests the keyboard with SHOW_IMPLICIT for the current focus; nothing happens without a
   * focused view.
   */
  public static void showKeyboard(Activity activity) {
    if (activity == null) {
      return;
    }
    View focus = activity.getCurrentFocus();
    if (focus == null) {
      return;
    }
    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm == null) {
      return;
    }
    imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
  }

  /**
   * Should be used by the MainActivity.
   */
  public static void doOnMainActivity(Activity activity) {
    if (activity == null) {
      return;
    }
    SyncManager.init(activity);
    NotificationsManager.instance().getFromAPI();
    ChangesManager.instance().getFromAPI();
    CommunityStatusManager.instance().getFromAPI();

    boolean deeplinkStarted = NotificationsPermissionManager.showIfNeeded(activity, "general", false, true);
    if (!deeplinkStarted) {
      deeplinkStarted = PartyBusJoinDialog.PartyBusManager.instance().applyUuid();
    }
    if (!deeplinkStarted) {
      deeplinkStarted = LocationPermissionHelper.showLocationPermissionDialogIfNotShown(activity);
    }
    // Show deep links on launch after login
    if (!deeplinkStarted && Session.instance().exists()) {
      // Pops stored deep links until one of them starts a screen. When popDeeplink returns null,
      // startActivityFromUri returns false and the loop condition sees null, which ends the loop.
      // Example: a stored link that opens nothing followed by a profile link tries both and stops
      // at the profile.
      Uri deeplink;
      do {
        deeplink = IntentStarterActivity.Temp.popDeeplink();
        deeplinkStarted = startActivityFromUri(activity, deeplink);
      } while (!deeplinkStarted && deeplink != null);
    }
    if (!deeplinkStarted) {
      deeplinkStarted = UpdateDialogFragment.showIfNeeded((BaseActivity) activity);
    }
    if (!deeplinkStarted) {
      deeplinkStarted = ChangesDialogFragment.showIfNeeded((BaseActivity) activity);
    }
    if (!deeplinkStarted) {
      FeedbackHelper.showIfNeeded(activity);
    }
  }

  /**
   * Rationale dialog for PermissionsDispatcher: OK proceeds with the request and cancel cancels
   * it. While the activity is finishing no dialog is shown, so the request gets neither answer.
   */
  public void showRationaleForExternalStorage(final PermissionRequest request, int messageResId) {
    if (ViewHelper.isActivityFinishing(this)) {
      return;
    }
    InfoDialog dialog =
      new InfoDialog(this, R.string.empty, messageResId, R.string.ok, R.string.cancel, new SuccessHandler() {
        @Override
        public void onSuccess() {
          if (request != null) {
            request.proceed();
          }
        }

        @Override
        public void onFailure() {
          if (request != null) {
            request.cancel();
          }
        }
      });
    dialog.show();
  }

  public void showDeniedForExternalStorage(int messageResId) {
    Toast.makeText(this, messageResId, Toast.LENGTH_SHORT).show();
  }

  public void showNeverAskForExternalStorage(int messageResId) {
    Toast.makeText(this, messageResId, Toast.LENGTH_SHORT).show();
  }

  /**
   * Same flow as the storage rationale, for location, with an illustration added to the dialog.
   */
  public void showRationaleForLocation(final PermissionRequest request) {
    if (ViewHelper.isActivityFinishing(this)) {
      return;
    }
    InfoDialog dialog =
      new InfoDialog(this, R.string.empty, R.string.permission_location_rationale, R.string.ok,
        R.string.cancel, new SuccessHandler() {
        @Override
        public void onSuccess() {
          if (request != null) {
            request.proceed();
          }
        }

        @Override
        public void onFailure() {
          if (request != null) {
            request.cancel();
          }
        }
      });
    dialog.setPhoto(R.drawable.ic_onboarding_no_location_permission_200dp);
    dialog.show();
  }

  public void showDeniedForLocation() {
    Toast.makeText(this, R.string.permission_location_denied, Toast.LENGTH_SHORT).show();
  }

  public void showNeverAskForLocation() {
    Toast.makeText(this, R.string.permission_location_neverask, Toast.LENGTH_SHORT).show();
  }

  @Override public Activity getActivity() {
    return this;
  }

  protected boolean isChangesDisabled() {
    return false;
  }

  public String getChangesScreen() {
    return null;
  }

  @Override public boolean isSendingStatsOnChangingTab() {
    return false;
  }

  @Override public boolean isSendingStatsOnPause() {
    return false;
  }

  /**
   * Returns null when timing is not running or no positive time has passed; otherwise returns the
   * stat name with the elapsed milliseconds.
   */
  @Override public StatViewEvent getStatEvent() {
    long time = getTimeSpent();
    if (time < 0) {
      return null;
    }
    return new StatViewEvent(getStatEventName(), time);
  }

  /**
   * Removes every occurrence of "Activity" from the simple class name: ChatsActivity becomes
   * Chats. The same name is used for stats, ClarityManager and the analytics screen name.
   */
  @Override public String getStatEventName() {
    String localClassName = getClass().getSimpleName();
    return localClassName.replace("Activity", "");
  }

  /**
   * Elapsed milliseconds since startTimeSpent. Returns -1 when timing is stopped (mEntered is 0)
   * or when the difference is not positive. Example: started at 1000, now 6000, returns 5000.
   */
  @Override public long getTimeSpent() {
    if (mEntered < 1) {
      return -1;
    }
    Calendar calendar = Calendar.getInstance();
    long milliseconds = calendar.getTimeInMillis();
    long left = mEntered;
    long difference = milliseconds - left;
    if (difference > 0) {
      return difference;
    }
    return -1;
  }

  @Override public void sendStatEvent() {
    StatManager.getInstance().save(getStatEvent());
  }

  @Override public void startTimeSpent() {
    Calendar calendar = Calendar.getInstance();
    long milliseconds = calendar.getTimeInMillis();
    mEntered = milliseconds;
  }

  @Override public void stopTimeSpent() {
    mEntered = 0;
  }

  /**
   * FLAG_SECURE blocks screenshots and screen recording of this window and hides its content in
   * the recents screen.
   */
  protected void disableScreenshots() {
    Window window = getWindow();
    window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
  }
  /**
   * true forces full brightness for this window. false returns to the system setting scaled from
   * the 0-255 range to 0-1; for example, 128 gives about 0.5. A missing setting throws, which is
   * only logged, and the previous brightness stays.
   */
  protected void setRequireFullBrightness(boolean enabled) {
    try {
      Window window = getWindow();
      WindowManager.LayoutParams attributes = window.getAttributes();
      float brightness = 1.0f;
      if (!enabled) {
        brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255f;
      }
      attributes.screenBrightness = brightness;
      window.setAttributes(attributes);
    } catch (Throwable e) {
      Timber.e(e);
    }
  }
  /**
   * Keeps the screen on while this window is visible; the flag is never cleared in this class.
   */
  protected void setRequireScreenAlwaysOn() {
    Window window = getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * A null activity returns only the code, without any message.
   */
  public static String getStringWithCode(Activity activity, int resourceId, String code) {
    if (activity == null) {
      return code;
    }
    String message = activity.getString(resourceId);
    return getStringWithCode(message, code);
  }

  public String getStringWithCode(int resourceId, String code) {
    return getStringWithCode(getActivity(), resourceId, code);
  }

  /**
   * An empty code returns the message alone; otherwise the code, wrapped in parentheses, is joined
   * after the message with a space separator.
   */
  public static String getStringWithCode(String message, String code) {
    if (TextUtils.isEmpty(code)) {
      return message;
    }
    return Tools.join(" ", message, "(" + code + ")");
  }

  /**
   * Pins the font scale to 1.0 so the system font-size setting does not resize text. The override
   * is applied before super.attachBaseContext, because ContextThemeWrapper rejects overrides once
   * its resources have been created.
   */
  @Override
  protected void attachBaseContext(Context newBase) {
    Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
    configuration.fontScale = 1.0f;
    applyOverrideConfiguration(configuration);
    super.attachBaseContext(newBase);
  }
  /**
   * Returns the top edge of the bottom navigation within its parent, in pixels. Returns -1 when
   * there is no R.id.nav_bottom view, and 0 before the first layout pass.
   */
  public int getNavBottomTopPx() {
    View nav = findViewById(R.id.nav_bottom);
    if (nav == null) {
      return -1;
    }
    return nav.getTop();
  }
}
