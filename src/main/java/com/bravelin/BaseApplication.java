/*
 * Sets up the app's process-wide services at startup and tears some of them down in onTerminate.
 * attachBaseContext installs MultiDex first. onCreate stores the static instance and context, then
 * configures Firebase, the referrers, Realm, both image loaders and the Facebook SDK, and
 * registers a series of manager and repository singletons. An activity-lifecycle callback
 * remembers the most recently resumed activity. A process-lifecycle observer flips mBackground and
 * starts or stops ChatService as the whole app enters or leaves the foreground. Shared date
 * formats, image display options and URL adjusters live in static fields that other code reads
 * directly.
 */
package com.bravelin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import com.bravelin.api.ChatRepository;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.DiscoverActivityRepository;
import com.bravelin.bus.BusProvider;
import com.bravelin.changes.ChangesManager;
import com.bravelin.chat.ChatMutedManager;
import com.bravelin.chat.ChatService;
import com.bravelin.chat.NetworkChangeReceiver;
import com.bravelin.community.CommunityStatusManager;
import com.bravelin.db.realm.RealmHelper;
import com.bravelin.notification.NotificationsBadger;
import com.bravelin.notification.NotificationsManager;
import com.bravelin.shop.PointsManager;
import com.bravelin.stats.StatManager;
import com.bravelin.status.StatusManager;
import com.bravelin.tools.DeviceIdGenerator;
import com.bravelin.tools.FinalizerWatchdogDaemonStopper;
import com.bravelin.tools.SimpleDateFormatThreadSafe;
import com.bravelin.tools.TicketCodeManager;
import com.bravelin.tools.Tools;

import com.bravelin.tools.UILHelper;
import com.bravelin.tools.facebook.FacebookHelper;
import com.bravelin.tools.picasso.PicassoProvider;
import com.bravelin.tracker.TrackerManager;
import com.bravelin.tracking.GalaxyReferrer;
import com.bravelin.tracking.PlayReferrer;
import com.bravelin.tracking.ReferrerReceiver;
import com.bravelin.uil.CloudinaryImageLoaderUrlAdjusterMock;
import com.bravelin.uil.SmartImageLoader;
import com.bravelin.view.activity.BaseMainActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.facebook.FacebookSdk;
import com.google.android.libraries.places.api.Places;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.L;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import timber.log.Timber;

public class BaseApplication extends Application {
    /**
     * Built once in the static initializer; every format except PlaneDateFormat uses the default
     * locale, so month and day names follow the device language.
     */
    public static final SimpleDateFormat DateTimeFormat;
    public static final SimpleDateFormat DateFormat;
    public static final SimpleDateFormat DayDateFormatShortMonth;
    public static final SimpleDateFormat PlaneDateFormat;
    public static final SimpleDateFormat PlaneDateTimeFormat;
    public static final SimpleDateFormat PlaneDateFormatShortMonth;
    public static final SimpleDateFormat PlaneDateFormatFullMonth;
    public static final SimpleDateFormat PlaneDateFormatFullMonthAndTimeWithSpaces;
    public static final SimpleDateFormat PlaneDateFormatFullMonthAndTime;
    public static final SimpleDateFormat HourMinuteFormat;
    public static final SimpleDateFormat HourMinuteLocalTimeZoneFormat;
    public static final SimpleDateFormat DayNameFormat;
    public static final SimpleDateFormat MonthShortFormat;
    public static final SimpleDateFormat HourFormat;
    public static final SimpleDateFormat MinuteFormat;
    public static final boolean ALARM_ENABLE_EVENT = false;
    public static final boolean ALARM_ENABLE_PERFORMANCE = true;
    /**
     * Null until onCreate runs, so getAppContext, getMetaData and getDeviceIdInternal only work
     * after that point.
     */
    private static Context mContext;
    /**
     * Null from the static initializer until setImageLoader assigns them during onCreate.
     */
    public static DisplayImageOptions ImageDisplayOptions;
    public static DisplayImageOptions ImageDisplayOptionsNoScale;
    public static DisplayImageOptions ImageDisplayOptionsCircle;
    public static DisplayImageOptions ImageDisplayOptionsSilent;
    /**
     * Shared failure handler for image loads; it passes each failure to UILHelper together with
     * the view's own context.
     */
    public static ImageLoadingListener ImageLoadingListenerGeneric;
    /**
     * All four adjusters are separate instances of the same class, created in the static
     * initializer.
     */
    public static SmartImageLoader.ImageLoaderUrlAdjuster ImageLoaderUrlAdjusterThumbs;
    public static SmartImageLoader.ImageLoaderUrlAdjuster ImageLoaderUrlAdjusterThumbsPeople;
    public static SmartImageLoader.ImageLoaderUrlAdjuster ImageLoaderUrlAdjusterNone;
    public static SmartImageLoader.ImageLoaderUrlAdjuster ImageLoaderUrlAdjusterFullPhoto;
    /**
     * Kept so onTerminate can unregister the same object from the bus.
     */
    private TrackerManager tracker;
    /**
     * Starts true, so the app counts as in the background until the process lifecycle first
     * reaches onResume.
     */
    private boolean mBackground = true;
    /**
     * Weak, so remembering the last resumed activity does not keep it from being collected after
     * it is destroyed.
     */
    private WeakReference<Activity> mActivity;
    /**
     * Kept so onTerminate can unregister exactly the callback that onCreate registered.
     */
    private Application.ActivityLifecycleCallbacks mLifecycleCallback;

    /**
     * Convenience overload that uses ImageScaleType.EXACTLY.
     */
    public static DisplayImageOptions getImageDisplayOptions(BitmapDisplayer displayer, int imageResId) {
        return getImageDisplayOptions(displayer, imageResId, ImageScaleType.EXACTLY);
    }

    /**
     * One drawable serves as the placeholder for empty URIs, failed loads and loads in progress;
     * each load clears the view first and caches in memory and on disk. RGB_565 stores 2 bytes per
     * pixel instead of the 4 of ARGB_8888, so a 1000 x 1000 bitmap takes about 2 MB rather than 4
     * MB, at the cost of transparency. A null displayer falls back to a SimpleBitmapDisplayer.
     */
    public static DisplayImageOptions getImageDisplayOptions(BitmapDisplayer displayer, int imageResId, ImageScaleType imageScaleType) {
        return ((new DisplayImageOptions.Builder()).showImageForEmptyUri(imageResId)
                .showImageOnFail(imageResId)
                .showImageOnLoading(imageResId)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(imageScaleType)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer((BitmapDisplayer) (displayer != null ? displayer : new SimpleBitmapDisplayer())))
                .build();
    }

    /**
     * Reads a string from the application's manifest meta-data. Any failure, including a missing
     * meta-data bundle, is logged and yields null, so callers must accept null.
     */
    public static String getMetaData(String key) {
        Context context = BaseApplication.getAppContext();

        try {
            String packageName = context.getPackageManager().getApplicationInfo(BaseApplication.getAppContext().getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString(key);
            return packageName;
        } catch (Throwable e) {
            Timber.e(e);
            return null;
        }
    }

    /**
     * Order matters: mContext is stored before the later steps here, which read it through
     * getAppContext and getMetaData.
     */
    public void onCreate() {
        super.onCreate();
        BaseApplication.instance = this;
        mContext = this.getApplicationContext();
        // Removes every planted Timber tree, so the Timber calls in this class produce no output
        // unless a tree is planted later.
        this.setTimber();
        PicassoProvider.ensureTls12(this);
        FirebaseApp.initializeApp(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        ReferrerReceiver.setNewInstall(true);
        PlayReferrer.onAppStart(mContext);
        GalaxyReferrer.onAppStart(mContext);
        // Realm is initialized only when Tools.isMainProcess() returns true; other processes that
        // run this Application class skip it.
        if (Tools.isMainProcess())
            RealmHelper.init();
        // Passing true keeps the loader's memory cache; only false would switch it to
        // MemoryCache.NONE.
        this.setImageLoader(true);
        PicassoProvider.getInstance().initializeSafe(BaseApplication.getAppContext(), true);
        this.setFacebook();
        // The callback is stored in mLifecycleCallback in the same expression that registers it,
        // so onTerminate can remove it.
        this.registerActivityLifecycleCallbacks(this.mLifecycleCallback = new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
                // Records every resumed activity. Nothing clears the record on pause or destroy,
                // so getCurrentActivity can return an activity that is no longer in front until it
                // is collected.
                BaseApplication.this.setCurrentActivity(activity);
                // The status check and the Facebook token refresh run only for BaseMainActivity
                // instances, and again on every resume.
                if (activity instanceof BaseMainActivity) {
                    LoginActivity.attemptCheckStatus(activity);
                    FacebookHelper.refreshTokenIfLoggedInWithFacebook(activity);
                }
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }
        });
        // ProcessLifecycleOwner reports the foreground state of the whole app rather than of a
        // single activity. Its onResume follows the first activity coming to the front, and its
        // onPause follows the last one leaving.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            public void onResume(LifecycleOwner owner) {
                Timber.d("ProcessLifecycleOwner onResume");
                // Each return to the foreground clears the background flag, updates and reports
                // tracker state, calls NotificationsBadger.remove and restarts ChatService.
                BaseApplication.this.mBackground = false;
                TrackerManager.instance().updateLastKnown();
                NotificationsBadger.remove();
                TrackerManager.instance().report();
                ChatService.start(BaseApplication.getAppContext());
            }

            public void onPause(LifecycleOwner owner) {
                // ChatService is stopped before mBackground is set, so isBackground still returns
                // false while the stop call runs.
                Timber.i("ProcessLifecycleOwner onPause");
                ChatService.stop(BaseApplication.getAppContext());
                BaseApplication.this.mBackground = true;
            }
        });
        // Also started here because the observer's onResume fires only once an activity reaches
        // the foreground, so a process that starts without any UI still gets ChatService.
        ChatService.start(this);
        NetworkChangeReceiver.register(BaseApplication.getAppContext());
        ChatMutedManager.instance().migrate();
        // onTerminate unregisters these singletons in the same order they are registered here.
        NotificationsManager.instance().register();
        NotificationsBadger.remove();
        ChangesManager.instance().register();
        CommunityStatusManager.instance().register();
        StatusManager.getInstance().register();
        PointsManager.getInstance().register();
        StatManager.getInstance().register();
        DiscoverActivityRepository.instance().register();
        CommunityRepository.instance().register();
        ChatRepository.instance().register();
        // The Places API key comes from manifest meta-data through getMetaData, which returns null
        // on any failure.
        Places.initialize(this.getApplicationContext(), getMetaData("com.google.android.geo.API_KEY"));
        // The TrackerManager singleton is stored in tracker in the same expression that subscribes
        // it to the bus.
        BusProvider.instance().register(this.tracker = TrackerManager.instance());

        TicketCodeManager.instance();
    }

    /**
     * Reflects the last process-lifecycle event: false after onResume, and true after onPause or
     * before the first onResume.
     */
    public boolean isBackground() {
        return mBackground;
    }

    /**
     * Only TRIM_MEMORY_COMPLETE clears the in-memory bitmap caches of both image loaders; every
     * other level gets the superclass handling alone.
     */
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        switch (level) {
            case android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE: {
                SmartImageLoader.getInstance().clearMemoryCache();
                PicassoProvider.getInstance().clearMemoryCache();
                break;
            }
        }
    }

    /**
     * Undoes the registrations made in onCreate. The null checks cover the callback and tracker
     * fields, which only onCreate assigns.
     */
    public void onTerminate() {
        super.onTerminate();
        ChatService.stop(this);
        NotificationsManager.instance().unregister();
        ChangesManager.instance().unregister();
        CommunityStatusManager.instance().unregister();
        StatusManager.getInstance().unregister();
        PointsManager.getInstance().unregister();
        StatManager.getInstance().unregister();
        DiscoverActivityRepository.instance().unregister();
        CommunityRepository.instance().unregister();
        ChatRepository.instance().unregister();
        if (this.mLifecycleCallback != null) {
            this.unregisterActivityLifecycleCallbacks(this.mLifecycleCallback);
        }
        if (this.tracker != null) {
            BusProvider.instance().unregister(this.tracker);
        }
    }

    /**
     * Replaces the reference each time, so only the most recent activity is held.
     */
    public void setCurrentActivity(Activity mActivity) {
        this.mActivity = new WeakReference<>(mActivity);
    }

    /**
     * Returns null before any activity has resumed, or after the held activity has been collected.
     */
    public Activity getCurrentActivity() {
        return this.mActivity == null ? null : this.mActivity.get();
    }

    /**
     * The identifiers and the application name, taken from the app_name string resource, are set
     * before sdkInitialize is called.
     */
    private void setFacebook() {
        FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
        FacebookSdk.setClientToken("YOUR_FACEBOOK_CLIENT_TOKEN");
        FacebookSdk.setApplicationName(this.getApplicationContext().getString(R.string.app_name));
        FacebookSdk.sdkInitialize(this.getApplicationContext());
    }

    private void setTimber() {
        Timber.uprootAll();
    }

    /**
     * Builds the shared display options, then initializes both ImageLoader and SmartImageLoader
     * with one configuration, so both share the same downloader and cache settings. The library's
     * logging is switched off at the end.
     */
    private void setImageLoader(boolean memorySafe) {
        ImageDisplayOptions = getImageDisplayOptions((BitmapDisplayer) null, R.drawable.empty_photo);
        ImageDisplayOptionsNoScale = getImageDisplayOptions((BitmapDisplayer) null, R.drawable.empty_photo, ImageScaleType.NONE_SAFE);
        // The Silent and Circle options pass 0 as the drawable id, so no placeholder is shown for
        // an empty URI, a failure or a load in progress. Here the two are built identically.
        ImageDisplayOptionsSilent = getImageDisplayOptions((BitmapDisplayer) null, 0);
        ImageDisplayOptionsCircle = getImageDisplayOptions((BitmapDisplayer) null, 0);

        ImageLoaderConfiguration.Builder imageLoaderConfig = (new ImageLoaderConfiguration.Builder(this.getApplicationContext()))
                .imageDownloader(new BaseImageDownloader(this.getApplicationContext()));
        if(!memorySafe) {
            imageLoaderConfig = imageLoaderConfig.memoryCache(MemoryCache.NONE);
        }
        ImageLoaderConfiguration config = imageLoaderConfig.build();
        ImageLoader.getInstance().init(config);
        SmartImageLoader.getInstance().init(config);
        L.writeLogs(false);
    }

    /**
     * For each signing certificate of the package named com.bravelin, logs the Base64 form of its
     * SHA digest. A missing package or a missing algorithm is logged instead of thrown.
     */
    public static void showHashKey(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    "com.bravelin",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // Creating a new digest for each signature keeps each logged hash independent of
                // the previous one.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT appends a line break to the encoded text.
                Timber.i("KeyHash: %s", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e);
        } catch (NoSuchAlgorithmException e) {
            Timber.e(e);
        }
    }

    /**
     * Returns null if called before onCreate stores the context.
     */
    public static Context getAppContext() {
        return mContext;
    }

    private static BaseApplication instance;

    /**
     * Throws IllegalStateException when called before onCreate has assigned instance.
     */
    public static BaseApplication getInstance() {
        if (BaseApplication.instance == null) {
            throw new IllegalStateException();
        }
        return BaseApplication.instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can be
        // loaded by the time onCreate runs. FinalizerWatchdogDaemonStopper.stop follows right
        // after it.
        MultiDex.install(this);
        FinalizerWatchdogDaemonStopper.stop();
    }

    private static String deviceId;

    /**
     * Reads the id lazily and caches it in deviceId. If the read returns null or an empty string,
     * TextUtils.isEmpty leaves the id uncached, and the next call reads it again.
     */
    public static String getDeviceIdInternal() {
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = DeviceIdGenerator.readDeviceId(BaseApplication.getAppContext());
        }
        return deviceId;
    }

    /**
     * Creates the HTTP-cache database before the main one; the two DBController classes share a
     * name but live in different packages.
     */
    public static void initDB() {
        com.bravelin.api.httpcache.db.DBController.createDB();
        com.bravelin.db.DBController.createDB();
    }

    static {
        // Patterns like this one produce the full weekday name, a day.month.year date separated by
        // dots, and a 24-hour time.
        DateTimeFormat = new SimpleDateFormatThreadSafe("EEEE, dd.MM.yyyy HH:mm");
        DateFormat = new SimpleDateFormatThreadSafe("EEEE, dd.MM.yyyy");
        DayDateFormatShortMonth = new SimpleDateFormatThreadSafe("EEEE d MMM yyyy");
        PlaneDateFormat = new SimpleDateFormatThreadSafe("dd.MM.yyyy", Locale.GERMANY);
        PlaneDateTimeFormat = new SimpleDateFormatThreadSafe("dd.MM.yyyy, HH:mm");
        PlaneDateFormatShortMonth = new SimpleDateFormatThreadSafe("EEE, d MMM yyyy");
        PlaneDateFormatFullMonth = new SimpleDateFormatThreadSafe("d MMMM yyyy");
        PlaneDateFormatFullMonthAndTimeWithSpaces = new SimpleDateFormatThreadSafe("dd MMMM yyyy,   HH:mm");
        PlaneDateFormatFullMonthAndTime = new SimpleDateFormatThreadSafe("dd MMMM yyyy, HH:mm");
        HourMinuteFormat = new SimpleDateFormatThreadSafe("HH:mm");
        // Built with the same pattern as HourMinuteFormat. Nothing in this file gives it a
        // different time zone, so the two format identically as created here.
        HourMinuteLocalTimeZoneFormat = new SimpleDateFormatThreadSafe("HH:mm");
        DayNameFormat = new SimpleDateFormatThreadSafe("EEEE");
        MonthShortFormat = new SimpleDateFormatThreadSafe("MMM");
        HourFormat = new SimpleDateFormatThreadSafe("HH");
        MinuteFormat = new SimpleDateFormatThreadSafe("mm");
        ImageDisplayOptions = null;
        ImageDisplayOptionsNoScale = null;
        ImageDisplayOptionsCircle = null;
        ImageDisplayOptionsSilent = null;
        ImageLoadingListenerGeneric = new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // Without a view there is no context to pass to UILHelper, so the failure is
                // ignored.
                if (view == null) return;

                UILHelper.handleImageLoadingFailed(imageUri, view, failReason, view.getContext());
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            }
        };
        ImageLoaderUrlAdjusterThumbs = new CloudinaryImageLoaderUrlAdjusterMock();
        ImageLoaderUrlAdjusterThumbsPeople = new CloudinaryImageLoaderUrlAdjusterMock();
        ImageLoaderUrlAdjusterNone = new CloudinaryImageLoaderUrlAdjusterMock();
        ImageLoaderUrlAdjusterFullPhoto = new CloudinaryImageLoaderUrlAdjusterMock();
    }
}
