/*
 * Shows one event's map in a Google MapView. The map carries a downloaded ground-overlay image,
 * area and point-of-interest markers filtered by category chips, and live friend positions that
 * arrive over a WebSocket. Data comes in through bus subscriptions (event details, visitors, POIs,
 * the device's own location) and through the socket listener. These paths write into shared
 * concurrent maps keyed by user id or by marker, and markers are added asynchronously because each
 * icon bitmap is drawn first. onCreateView prepares views and the location client; onResume
 * registers on the bus, requests data, opens the socket, starts location updates and a 10-second
 * refresh timer; onPause stops them. The initial camera is set once, after the map is ready, laid
 * out and has usable bounds.
 */
package com.bravelin.view.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.adapters.EventMapFriendsRecyclerAdapter;
import com.bravelin.adapters.EventMapInfoWindowAdapter;
import com.bravelin.adapters.EventMapPerformancesRecyclerAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.EventsRepository;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.WSClient;
import com.bravelin.api.contracts.EventMapJoinGroupContract;
import com.bravelin.api.contracts.EventMapJoinGroupResponse;
import com.bravelin.api.contracts.EventPOIsResponse;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.EventPOI;
import com.bravelin.api.data.HasSponsor;
import com.bravelin.api.data.HasUpdatedAt;
import com.bravelin.api.data.Performances;
import com.bravelin.api.data.PersonBase;
import com.bravelin.api.data.Profile;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.data.map.Friend;
import com.bravelin.api.data.map.PutGhostModeRequest;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.bus.BusProvider;
import com.bravelin.db.SelectionsHelper;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.PutGhostModeJob;
import com.bravelin.notification.NotificationsPermissionManager;
import com.bravelin.session.Session;
import com.bravelin.stats.StatViewEvent;
import com.bravelin.status.StatusManager;
import com.bravelin.tools.Connectivity;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tracker.TrackerManager;
import com.bravelin.tracker.TrackerSaver;
import com.bravelin.tracker.TrackerSettings;
import com.bravelin.tracker.db.controller.ReportController;
import com.bravelin.tracker.db.data.TrackEntity;
import com.bravelin.tracker.gms.GatherBroadcastReceiver;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.EventLineupActivity;
import com.bravelin.view.activity.EventMapActivity;
import com.bravelin.view.activity.IntentStarterActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.ConfirmDialog;
import com.bravelin.view.dialog.InviteDialog;
import com.bravelin.view.dialog.MapFriendsDialog;
import com.bravelin.view.dialog.MapPerformancesDialog;
import com.bravelin.view.dialog.MapStatusDialog;
import com.bravelin.view.dialog.MapTypeDialog;
import com.firebase.tubesock.WebSocket;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.AdvancedMarkerOptions;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.squareup.otto.Subscribe;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * The fragment is its own click, long-click and map listener. The switches in onClick and
 * onLongClick therefore serve the floating buttons, the menu items, the category chips and the
 * friend rows, and all three camera callbacks lead into onCameraChange.
 */
public class EventMapFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveListener {

    // Numbers
    private static final long REFRESH_INTERVAL = 10000L;

    // Members
    private int mId;
    /**
     * Set only by the event onData handler when the repository answers for this event id and
     * caller. It is null until then, and most methods check it before use.
     */
    private Event mEvent;
    /**
     * The map day picked by getRightEventMapByFull. It supplies the overlay image url, the overlay
     * bounds and the style url, and it is the day filter passed to every POI visibility check.
     */
    private Event.EventMapDay mDay;
    /**
     * Areas of the current timetable day. They give the area markers, the "areas" category chip
     * and the second choice of initial camera bounds.
     */
    private ArrayList<Performances.Area> mAreas;
    /**
     * Day used to filter an area's performances. When it is null, getPerformances returns an empty
     * list, so tapping an area shows at most its sponsor or its name.
     */
    private Event.TimetableDay mTimetableDay;
    /**
     * Set when a reconnect timer is queued after a socket error and cleared after setSocket has
     * run again. Further network errors in the meantime do not stack more timers.
     */
    private boolean reconnectScheduled;

    // Widgets
    private MapView mMapView;
    /**
     * Null until the getMapAsync callback in setMap runs. Every map-touching method returns early
     * while it is null.
     */
    private GoogleMap mMap;
    /**
     * Added once the overlay bitmap arrives. setMapType makes it fully transparent in satellite
     * mode and opaque otherwise.
     */
    private GroundOverlay mMapOverlay;

    /**
     * Wraps the status, friends, invite and close menu buttons. Its clicks come back to this
     * fragment's onClick, which is why their ids appear in that switch.
     */
    private MenuWidget mMenuWidget;
    /**
     * Banner showing the single highest-priority problem chosen by refreshErrorsAndMenu. Tapping
     * it leads to the matching fix in onClick.
     */
    private NotificationWidget mNotificationWidget;

    /**
     * updateFabs shows or hides these buttons from state: locate needs a known location, the
     * map-type button needs a ready map, the separator needs both, and the bus button needs a
     * visible party-bus POI.
     */
    private ImageView mFabLocate;
    private View mFabGroupModeLocate;
    private View mFabLocateModeSeparator;
    private ImageView mFabMode;
    private ImageView mFabBus;

    /**
     * Holds one chip per POI category. It is hidden when updatePOICategories produces no chips.
     */
    private HorizontalScrollView mCategoriesScroll;
    private ViewGroup mCategoriesContainer;

    /**
     * Recreated on each startRefreshTimer and cancelled in onPause. A cancelled java.util.Timer
     * cannot schedule again, so the instance is not reused.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;

    /**
     * Non-null only while the friends dialog is open. Tapping a friend row closes it through its
     * cancel action before the camera moves.
     */
    private MapFriendsDialog dialogFriends;
    private EventMapFriendsRecyclerAdapter mFriendsAdapter;
    /**
     * Image-loader target for the overlay. setEventData rebuilds it, and setMapOverlay feeds it
     * the day's image url.
     */
    private MapOverlayAware mMapAware;

    // Markers
    private ConcurrentHashMap<Integer, Marker> visibleMarkers = new ConcurrentHashMap<>();
    /**
     * Reverse lookup from a friend marker to its Friend. visibleMarkers (user id to marker) holds
     * the same markers. onMarkerClick, the info-window adapter and refreshMarkers read this map,
     * and moveMarker, removeMarker and onCameraChange drop the entry when they remove the marker.
     */
    private ConcurrentHashMap<Marker, Friend> markerReference = new ConcurrentHashMap<>();
    /**
     * Every known position by user id, including the user's own entry created in
     * onLocationChanged. Only the entries that fall inside the visible region get markers.
     */
    private ConcurrentHashMap<Integer, Friend> allFriends = new ConcurrentHashMap<>();

    /**
     * POI marker to POI, read by the info-window adapter and rebuilt by setPOIMarkers.
     */
    private ConcurrentHashMap<Marker, EventPOI> markerPOIReference = new ConcurrentHashMap<>();
    /**
     * Area marker to area. setAreaMarkers removes every marker listed here and refills it.
     */
    private ConcurrentHashMap<Marker, Performances.Area> markerAreaReference = new ConcurrentHashMap<>();

    // Bounds
    private LatLngBounds mMapOverlayBounds;

    // Location / Tracking
    private Location mInitialLocation = null;
    /**
     * Created in onCreateView. Requests start in onResume and stop in onPause through the same
     * callback instance.
     */
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Kept in a field because removeLocationUpdates must receive the exact callback that was
     * registered.
     */
    private LocationCallback mLocationCallback;
    private LocationRequest mLocationRequest;

    // Section --Latches
    private boolean mMapOverlaySet;
    /**
     * Once true, the no-argument setMapCamera does nothing. zoomToPOIs with afterLayout also sets
     * it, so a pending deep-link zoom is not replaced by the default event bounds.
     */
    private boolean mMapCameraInitialSet = false;
    /**
     * Becomes true after the map view has been laid out. CameraUpdateFactory.newLatLngBounds with
     * padding needs the view's size and throws if the map has not been laid out, so camera moves
     * wait for this flag.
     */
    private boolean mAfterLayout = false;
    /**
     * Blocks further marker clicks for one second after a click was handled; setMarkerClicked
     * clears it.
     */
    private boolean markerClickedLatch = false;
    // Section --Latches

    // Section --Updating
    private WebSocket socket = null;
    /**
     * Last own location handed to the socket. If the socket reports an error,
     * handleReportToSaveOnError stores it with TrackerSaver, triggers a tracker report and clears
     * it.
     */
    private TrackEntity reportToSaveIfError;
    // Section --Updating

    // Caller
    private String mCaller;

    // Presenting social data
    private ArrayList<PersonBase> mFriends;
    /**
     * Current POI list. The POI onData handler replaces it unless the current list has a strictly
     * newer latest update time.
     */
    private ArrayList<EventPOI> mPOIs;
    /**
     * Negative filter: the groups the user has switched off, including the localized "areas" label
     * for area markers. An empty set means every group is shown.
     */
    private HashSet<String> mPOIGroupsUnselected = new HashSet<>();

    // User
    private int mUserId;
    /**
     * Theme applied to widgets and dialogs. setUI recolors the widgets only when this is null or
     * the dark flag changes.
     */
    private UITheme mUI;
    /**
     * Cached ghost-mode flag. While it is true, incoming friend positions remove their markers and
     * refreshMarkers does nothing.
     */
    private boolean mIsGhostMode;

    // Social intents
    private String mJoinGroupId;

    /**
     * Copies only the event id extra into the arguments. onCreateView reads it back with getInt,
     * so a missing or non-Integer value becomes -1 and the activity is finished.
     */
    public static EventMapFragment instance(Bundle extras) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.bravelin.extra.EVENTID", extras.getSerializable("com.bravelin.extra.EVENTID"));
        EventMapFragment f = new EventMapFragment();
        f.setArguments(bundle);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated first so that a view is returned even when the fragment finishes
        // its activity below.
        View view = inflater.inflate(R.layout.fragment_event_map, container, false);
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return view;
        }
        // Without arguments, or with an event id of zero or less, the hosting activity is finished
        // and the returned view keeps an uninitialised map.
        Bundle arguments = getArguments();
        if (arguments == null) {
            EventMapActivity.finishActivity(activity);
            return view;
        }

        mUserId = Session.instance().getId();
        mId = arguments.getInt("com.bravelin.extra.EVENTID", -1);
        // Repository requests carry this caller name, and the event onData handler ignores
        // responses tagged with any other caller.
        mCaller = EventVisitorsFragment.class.getName();

        if (mId <= 0) {
            EventMapActivity.finishActivity(activity);
            return view;
        }

        // Initialization failures are only logged here; setMap calls initialize again once the map
        // object exists.
        try {
            MapsInitializer.initialize(BaseApplication.getAppContext());
        } catch (Throwable ignore) {
            Timber.e(ignore);
        }

        mMapView = view.findViewById(R.id.mapview);
        // MapView needs its lifecycle calls forwarded by the host. This onCreate starts that
        // sequence, and onResume, onPause, onDestroy, onLowMemory and onSaveInstanceState continue
        // it.
        mMapView.onCreate(savedInstanceState);

        mMenuWidget = new MenuWidget(view, this, this);
        mNotificationWidget = new NotificationWidget(view, this);
        mFriendsAdapter = new EventMapFriendsRecyclerAdapter(activity, this);

        mFabGroupModeLocate = view.findViewById(R.id.fab_group_mode_locate);
        mFabLocateModeSeparator = view.findViewById(R.id.fab_mode_locate_separator);
        mFabLocate = view.findViewById(R.id.fab_locate);
        mFabMode = view.findViewById(R.id.fab_mode);
        mFabBus = view.findViewById(R.id.fab_bus);

        mCategoriesScroll = view.findViewById(R.id.categories_scroll);
        mCategoriesContainer = view.findViewById(R.id.categories);

        // The bus button takes both a tap (zoom including own position) and a long press (POIs
        // only).
        ViewHelper.setClickListener(this, mFabLocate, mFabMode, mFabBus);
        ViewHelper.setLongClickListener(this, mFabBus);

        // Only builds the client and callback here; requests begin in onResumeLocationUpdates.
        onCreateLocationUpdates(activity);

        return view;
    }

    /**
     * Builds the default theme for the current dark setting and compares it with the previous one.
     * On the first call mUI is null, so colors are applied; later calls in the same mode skip
     * everything, including onOneTime, so the join-group link is consumed on the first resume or
     * after a light/dark switch.
     */
    private void setUI() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        UITheme ui = UITheme.buildDefault(context, ViewHelper.isDarkMode(context, false));
        boolean ui_refreshed = (mUI == null || mUI.isDark() != ui.isDark());
        mUI = ui;
        if (ui_refreshed) {
            ViewHelper.setBackgroundTintInt(mFabGroupModeLocate, mUI.getBackgroundColor());
            ViewHelper.setBackgroundTintInt(mFabBus, mUI.getBackgroundColor());
            ViewHelper.setTintInt(mFabMode, mUI.getBackgroundTextColor());
            ViewHelper.setTintInt(mFabLocate, mUI.getBackgroundTextColor());
            ViewHelper.setTintInt(mFabBus, mUI.getBackgroundTextColor());
            setPOICategoriesUI();
            mMenuWidget.setUI(mUI);
            onOneTime();
        }
    }

    /**
     * Takes the pending join-group id from the shared Temp holder and nulls it there, so the link
     * is acted on once even if the fragment resumes again.
     */
    private void onOneTime() {
        mJoinGroupId = IntentStarterActivity.Temp.getInstance().joinGroupId;
        IntentStarterActivity.Temp.getInstance().joinGroupId = null;
        joinGroup();
    }

    /**
     * Runs the deep-link zoom once both a location and a pending zoom type exist. It is called
     * from the location and POI handlers, so whichever arrives second triggers it. A non-null type
     * is consumed even when empty, and an empty type does nothing.
     */
    private void onPOIsOneTime() {
        if (mInitialLocation == null) {
            return;
        }
        String zoomType = IntentStarterActivity.Temp.getInstance().mapZoomType;
        if (zoomType == null) {
            return;
        }
        IntentStarterActivity.Temp.getInstance().mapZoomType = null;
        if (TextUtils.isEmpty(zoomType)) {
            return;
        }
        // addSelf includes the user's position in the bounds; afterLayout locks the initial camera
        // and waits for the map view's layout.
        zoomToPOIs(zoomType, null, true, true);
    }

    /**
     * Joins a shared map group in two steps. A first request with confirmation false probes the
     * link. On success, or on any parsed error other than the two known ones, the reuse handler
     * sends a second request with confirmation true. A confirmation_required error asks the user
     * first, and group_does_not_exist shows a not-found toast.
     */
    private void joinGroup() {
        if (TextUtils.isEmpty(mJoinGroupId) || !Session.instance().exists()) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Sends the confirmed join. It is used both directly and as the OK listener of the
        // confirmation dialog.
        SuccessHandler reuse = new SuccessHandler() {
            @Override
            public void onSuccess() {
                EventMapJoinGroupContract body = new EventMapJoinGroupContract();
                body.sharing_link_uuid = mJoinGroupId;
                body.confirmation = true;
                AppicClient service = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());
                Call<EventMapJoinGroupResponse> request = service.eventMapGroupJoin(body);
                request.enqueue(new Callback<EventMapJoinGroupResponse>() {
                    @Override
                    public void onResponse(@NonNull Call<EventMapJoinGroupResponse> call, @NonNull Response<EventMapJoinGroupResponse> response) {
                        if (response == null) {
                            return;
                        }
                        Context context = getContext();
                        if (context == null) {
                            return;
                        }
                        if (!response.isSuccessful()) {
                            APIFabricLoggingInterceptor.logAPIException(call.request(), response);
                            Toast.makeText(context, R.string.error_api_unknown, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(context, R.string.event_map_joined_group, Toast.LENGTH_SHORT).show();
                        // The id is cleared only after a confirmed join succeeds, so a failed
                        // attempt leaves it set.
                        mJoinGroupId = null;
                    }

                    @Override
                    public void onFailure(@NonNull Call<EventMapJoinGroupResponse> call, @NonNull Throwable throwable) {
                        Context context = getContext();
                        if (context == null) {
                            return;
                        }
                        Toast.makeText(context, R.string.error_api_unknown, Toast.LENGTH_SHORT).show();
                        APIFabricLoggingInterceptor.logAPIException(call.request(), throwable);
                    }
                });
            }
        };

        // Probe request: without confirmation the server can answer with a non-field error that
        // asks the user to confirm.
        EventMapJoinGroupContract body = new EventMapJoinGroupContract();
        body.sharing_link_uuid = mJoinGroupId;
        body.confirmation = false;
        AppicClient service = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());
        Call<EventMapJoinGroupResponse> request = service.eventMapGroupJoin(body);
        request.enqueue(new Callback<EventMapJoinGroupResponse>() {
            @Override
            public void onResponse(@NonNull Call<EventMapJoinGroupResponse> call, @NonNull Response<EventMapJoinGroupResponse> response) {
                if (response == null) {
                    return;
                }
                Context context = getContext();
                if (context == null) {
                    return;
                }
                if (response.isSuccessful()) {
                    reuse.onSuccess();
                    return;
                }
                // An empty error body is parsed as "{}", which gives an object with no errors, so
                // the flow falls through to the confirmed join.
                String data = APIFabricLoggingInterceptor.bodyToString(response);
                try {
                    EventMapJoinGroupResponse parsed = EventMapJoinGroupResponse.fromJson(TextUtils.isEmpty(data) ? "{}" : data, EventMapJoinGroupResponse.class);
                    if (parsed.hasNonFieldError("confirmation_required")) {
                        String title = activity.getString(R.string.event_map_join_group_confirm_title);
                        String description = activity.getString(R.string.event_map_join_group_confirm_description);
                        ConfirmDialog dialog = new ConfirmDialog(activity, title, description);
                        dialog.setCancelButton(R.string.event_map_join_group_confirm_cancel);
                        dialog.setOkButton(R.string.event_map_join_group_confirm_ok);
                        dialog.setListener(reuse);
                        dialog.show();
                        return;
                    }
                    if (parsed.hasNonFieldError("group_does_not_exist")) {
                        String message = context.getString(R.string.error_api_not_found) + " (group_does_not_exist)";
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Error responses that carry neither known code still trigger the confirmed
                    // join.
                    reuse.onSuccess();
                } catch (Throwable ignore) {
                    APIFabricLoggingInterceptor.logAPIException(call.request(), data);
                    Toast.makeText(context, R.string.error_api_unknown, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<EventMapJoinGroupResponse> call, @NonNull Throwable throwable) {
                Context context = getContext();
                if (context == null) {
                    return;
                }
                Toast.makeText(context, R.string.error_api_unknown, Toast.LENGTH_SHORT).show();
                APIFabricLoggingInterceptor.logAPIException(call.request(), throwable);
            }
        });
    }

    /**
     * The callback forwards only the newest fix of each result, wrapped as a TrackEntity carrying
     * the current ghost flag, to GatherBroadcastReceiver. It does not touch the map; the map is
     * moved in onLocationChanged when a TrackEntity is posted on the bus.
     */
    private void onCreateLocationUpdates(final Activity activity) {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Location first = locationResult.getLastLocation();
                if (first == null) {
                    return;
                }
                // Hand the report over to the broadcast receiver:
                TrackEntity report = TrackEntity.from(first, TrackerSettings.getGhostMode());
                if (report == null) {
                    return;
                }
                // The fragment may be detached while updates are still being delivered; then the
                // report is dropped.
                Context context = getContext();
                if (context == null) {
                    return;
                }
                GatherBroadcastReceiver.send(context, report);
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);
            }
        };
    }

    /**
     * Requests high-accuracy fixes with 3000 ms as both the desired and the minimum interval, so
     * batches arrive no more often than every three seconds. Without fine location permission no
     * request is made, and refreshErrorsAndMenu shows the permission notice instead.
     */
    public void onResumeLocationUpdates() {
        if (mFusedLocationClient == null) {
            return;
        }
        long interval = 3000L;
        mLocationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, interval).setMinUpdateIntervalMillis(interval).build();
        Context context = getContext();
        if (context != null) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // Delivering on the main looper runs onLocationResult on the UI thread.
                mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                        mLocationCallback,
                        Looper.getMainLooper());
            }
        }
    }

    /**
     * Stops delivery to the callback registered in onResumeLocationUpdates.
     */
    private void onPauseLocationUpdates() {
        if (mFusedLocationClient == null) {
            return;
        }
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    @Override
    public void onClick(View v) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        int viewId = v.getId();
        switch (viewId) {
            // Resolves the banner's cause in the same order refreshErrorsAndMenu uses to choose
            // the message: ghost mode opens the status dialog, no network opens system settings,
            // GPS off opens location settings, and a missing permission starts the permission
            // request.
            case R.id.notification: {
                if (TrackerManager.instance().isGhostMode()) {
                    // Reuses the status-button branch by calling onClick with that view.
                    onClick(mMenuWidget.mStatusButton);
                    return;
                }
                if (!Connectivity.hasAny(getContext())) {
                    startActivity(new Intent(Settings.ACTION_SETTINGS));
                    return;
                }
                if (!TrackerManager.isGPSEnabled()) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    return;
                }
                if (!Tools.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    EventMainFragment.MenuWidget.askForMapPermission(this, activity);
                    return;
                }
                break;
            }
            case R.id.action_close: {
                mMenuWidget.toggleMenuItemActive(R.id.action_close);
                EventMapActivity.finishActivity(activity);
                return;
            }
            // Tap zooms to the visible party-bus POIs plus the user's own position; the long press
            // in onLongClick leaves the user out.
            case R.id.fab_bus: {
                zoomToPOIs("partybus", null, true, false);
                return;
            }
            case R.id.fab_locate: {
                zoomToSelf();
                return;
            }
            // Theme and current map type are applied once the dialog is created; the normal type
            // is preselected while the map is not ready.
            case R.id.fab_mode: {
                MapTypeDialog dialogMapType = new MapTypeDialog(activity);
                dialogMapType.setOnCreatedListener(new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        if (dialogMapType == null) {
                            return;
                        }
                        dialogMapType.setUI(mUI);
                        dialogMapType.setSelection(mMap != null ? mMap.getMapType() : GoogleMap.MAP_TYPE_NORMAL);
                    }
                });
                dialogMapType.setListener(new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        if (dialogMapType == null) {
                            return;
                        }
                        setMapType(dialogMapType.getSelection());
                    }
                });
                dialogMapType.show();
                return;
            }
            // The status dialog works by index: 0 visible, 1 ghost mode, 2 stop all tracking and
            // close the map. It opens with 1 preselected in ghost mode and 0 otherwise.
            case R.id.action_status: {
                mMenuWidget.toggleMenuItemActive(R.id.action_status);
                boolean ghost_mode = TrackerManager.instance().isGhostMode();
                MapStatusDialog dialogStatus = new MapStatusDialog(activity);
                dialogStatus.setSelection(ghost_mode ? 1 : 0);
                dialogStatus.setOnCreatedListener(new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        if (dialogStatus == null) {
                            return;
                        }
                        dialogStatus.setUI(mUI);
                    }
                });
                dialogStatus.setListener(new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        if (mMenuWidget != null) {
                            // Immediately remove the selection in the menu button.
                            mMenuWidget.toggleMenuItemsInactive();
                        }
                        int value = dialogStatus.getSelection();
                        switch (value) {
                            case 0:
                                toggleGhostMode(false);
                                break;
                            case 1:
                                toggleGhostMode(true);
                                break;
                            case 2:
                                // Stop tracking and leave the map.
                                TrackerManager.instance().stopAll(activity);
                                EventMapActivity.finishActivity(activity);
                                break;
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (mMenuWidget != null) {
                            // Immediately remove the selection in the menu button.
                            mMenuWidget.toggleMenuItemsInactive();
                        }
                    }
                });
                dialogStatus.show();
                return;
            }
            // The chip's tag is its group name. Its membership in the hidden set is flipped, and
            // after the flip "selected" means hidden. Example: tapping a visible "Food" chip adds
            // Food to the set, the chip gets the blended color, and setPOIMarkers drops Food
            // markers. The areas chip also rebuilds the area markers.
            case R.id.category: {
                String tag = ViewHelper.getTagString(v, null);
                if (TextUtils.isEmpty(tag)) {
                    break;
                }
                boolean selected = mPOIGroupsUnselected.contains(tag);
                if (selected) {
                    mPOIGroupsUnselected.remove(tag);
                } else {
                    mPOIGroupsUnselected.add(tag);
                }
                // Flip:
                selected = !selected;
                setCategorySelection((TextView) v, selected);

                setPOIMarkers();
                if (TextUtils.equals(tag, activity.getString(R.string.event_map_categories_areas))) {
                    setAreaMarkers();
                }
                break;
            }
            // Closes the friends dialog through its cancel action, so its listener resets the menu
            // and nulls the field, then moves to the tapped friend.
            case R.id.item_friend: {
                if (dialogFriends != null) {
                    dialogFriends.onClick(R.id.cancel_button); // Trigger actions for the menu
                }
                handleRequestLocateFriend(v);
                break;
            }
            // Ghost mode disables the friends list. With no entries, the invite dialog opens
            // instead of an empty list.
            case R.id.action_friends: {
                if (TrackerManager.instance().isGhostMode()) {
                    return;
                }
                if (mFriendsAdapter == null || mFriendsAdapter.isEmpty()) {
                    showInviteWithAppic(activity);
                    return;
                }
                mMenuWidget.toggleMenuItemActive(R.id.action_friends);
                if (mFriendsAdapter != null) {
                    // Refreshes the rows' status from the latest socket data before the dialog
                    // opens.
                    mFriendsAdapter.updateStatus(allFriends);
                }
                dialogFriends = new MapFriendsDialog(activity);
                dialogFriends.setAdapter(mFriendsAdapter);
                dialogFriends.setUI(mUI);
                dialogFriends.setOnCreatedListener(new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        if (dialogFriends == null) {
                            return;
                        }
                        dialogFriends.setUI(mUI);
                    }
                });
                dialogFriends.setListener(new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        if (mMenuWidget != null) {
                            // Immediately remove the selection in the menu button.
                            mMenuWidget.toggleMenuItemsInactive();
                        }
                        // Cleared on both outcomes so that later item_friend taps do not act on a
                        // closed dialog.
                        dialogFriends = null;
                    }

                    @Override
                    public void onFailure() {
                        if (mMenuWidget != null) {
                            // Immediately remove the selection in the menu button.
                            mMenuWidget.toggleMenuItemsInactive();
                        }
                        dialogFriends = null;
                    }
                });
                dialogFriends.show();
                break;
            }
            case R.id.action_invite: {
                if (TrackerManager.instance().isGhostMode()) {
                    return;
                }
                mMenuWidget.toggleMenuItemActive(R.id.action_invite);
                showInviteWithAppic(activity);
                break;
            }
            // The refresh button inside a friend row asks the server to request that friend's
            // location.
            case R.id.action_update: {
                handleRequestLocationUpdate(v);
                break;
            }
        }
    }

    /**
     * Shares this event with "event_map" as the sharing context. Both dialog outcomes clear the
     * menu highlight.
     */
    private void showInviteWithAppic(Activity activity) {
        InviteDialog dialogInvite = new InviteDialog(activity);
        dialogInvite.setObjectId(mId);
        dialogInvite.setSharingContext("event_map");
        dialogInvite.setOnCreatedListener(new SuccessHandler() {
            @Override
            public void onSuccess() {
                if (dialogInvite == null) {
                    return;
                }
                dialogInvite.setUI(mUI);
            }
        });
        dialogInvite.setListener(new SuccessHandler() {
            @Override
            public void onSuccess() {
                if (mMenuWidget != null) {
                    // Immediately remove the selection in the menu button.
                    mMenuWidget.toggleMenuItemsInactive();
                }
            }

            @Override
            public void onFailure() {
                if (mMenuWidget != null) {
                    // Immediately remove the selection in the menu button.
                    mMenuWidget.toggleMenuItemsInactive();
                }
            }
        });
        dialogInvite.show();
    }

    /**
     * Finds the tapped row's person and animates to them at zoom 15, then toggles their info
     * window when the animation finishes. For the user's own row the device location is used,
     * whether or not allFriends holds an entry. Other people with no socket entry are ignored.
     */
    private void handleRequestLocateFriend(View v) {
        int position = mFriendsAdapter.getPosition(v);
        PersonBase friend = mFriendsAdapter.getItem(position);
        if (friend == null) {
            return;
        }
        Friend marker = allFriends.get(friend.getId());
        if (marker == null) {
            if (friend.getId() == mUserId && mInitialLocation != null) {
                setMapCamera(
                        new LatLng(
                                mInitialLocation.getLatitude(),
                                mInitialLocation.getLongitude()
                        ),
                        15,
                        new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {
                                toggleInfoWindow(mUserId);
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
            }
            return;
        }
        if (friend.getId() == mUserId) {
            if (mInitialLocation != null) {
                setMapCamera(
                        new LatLng(
                                mInitialLocation.getLatitude(),
                                mInitialLocation.getLongitude()
                        ),
                        15,
                        new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {
                                toggleInfoWindow(mUserId);
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
            }
            return;
        }
        // A friend at exactly 0.0 latitude or longitude is treated as having no position and is
        // not zoomed to.
        if (marker.latitude == 0.0 || marker.longitude == 0.0) {
            return;
        }
        setMapCamera(
                new LatLng(
                        marker.latitude,
                        marker.longitude
                ),
                15,
                new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        toggleInfoWindow(marker.getId());
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * The request is sent before is_updating is set, because requestLocationUpdate returns early
     * for a person already marked updating. A second tap on the same row is then ignored.
     */
    private void handleRequestLocationUpdate(View v) {
        int position = mFriendsAdapter.getPosition(v);
        PersonBase friend = mFriendsAdapter.getItem(position);
        if (friend == null) {
            return;
        }
        requestLocationUpdate(friend);
        friend.is_updating = true;
        mFriendsAdapter.notifyItemChanged(position);
    }

    private void requestLocationUpdate(PersonBase friend) {
        if (friend == null || friend.isUpdating()) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        // The success body is ignored; only a failure gives feedback, as a "request not sent"
        // toast.
        APIClient.requestFriendLocation(context, Session.instance().getToken(), friend.getId(), mId, new APIClientResponseHandler(new TextCachedHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                // Ignore
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                Context context = getContext();
                if (context == null) {
                    return;
                }
                Toast.makeText(context, R.string.request_not_sent, Toast.LENGTH_SHORT).show();
            }
        }));
    }

    /**
     * Friend markers are added asynchronously and only inside the visible region, so right after a
     * camera move the marker may not exist yet. In that case one retry runs after 500 ms, and if
     * the marker is still missing nothing happens.
     */
    private void toggleInfoWindow(final int userId) {
        if (visibleMarkers == null) {
            return;
        }
        final Marker marker = visibleMarkers.get(userId);
        // If null, retry a bit later via a handler
        if (marker == null) {
            final Handler handler = new Handler();
            final int delayMillis = 500;
            handler.postDelayed(() -> {
                if (visibleMarkers == null) {
                    return;
                }
                final Marker updated = visibleMarkers.get(userId);
                if (updated == null) {
                    return;
                }
                if (updated.isInfoWindowShown()) {
                    updated.hideInfoWindow();
                } else {
                    updated.showInfoWindow();
                }
            }, delayMillis);
        } else if (marker.isInfoWindowShown()) {
            marker.hideInfoWindow();
        } else {
            marker.showInfoWindow();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Shows the notification-permission prompt under the "event_map_activated" key when it is
        // needed.
        NotificationsPermissionManager.showIfNeeded(getActivity(), "event_map_activated");
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Runs whenever event data arrives. It needs an event with a map; an ongoing event first
     * triggers a check-in attempt. It then picks the map day, timetable day and areas, derives the
     * overlay bounds, builds the overlay target, sets up the map and requests the visitor list.
     */
    private void setEventData() {
        if (mEvent == null || !mEvent.hasMap()) {
            return;
        }
        if (mEvent.isOngoing()) {
            attemptCheckInIfCheckedOut();
        }
        mDay = mEvent.getRightEventMapByFull();
        if (mDay == null) {
            return;
        }

        mTimetableDay = mEvent.getRightTimetableDayByFull();
        mAreas = mEvent.getAreas(mTimetableDay == null ? null : mTimetableDay.areas);

        // These bounds place the overlay image and are the first choice of initial camera bounds.
        mMapOverlayBounds = new LatLngBounds(mDay.sw_bound.toLatLng(), mDay.ne_bound.toLatLng());

        // The loaded bitmap becomes a ground overlay stretched over the day's bounds. When the map
        // is not ready yet, the bitmap is dropped.
        mMapAware = new MapOverlayAware(mEvent.getId(), new DoneHandler<BitmapDescriptor>() {
            @Override
            public void onDone(BitmapDescriptor descriptor) {
                if (descriptor == null) {
                    return;
                }
                if (mMap == null) {
                    return;
                }
                GroundOverlayOptions options = new GroundOverlayOptions()
                        .image(descriptor)
                        .anchor(0, 0)
                        .transparency(0.0f)
                        .positionFromBounds(mMapOverlayBounds);
                mMapOverlay = mMap.addGroundOverlay(options);
            }

            @Override
            public void onFailure(Throwable throwable) {
                Timber.e(throwable);
            }
        });

        setMap();
        EventsRepository.instance().requestVisitors(mId, false);
    }

    /**
     * Skips events already marked attending. Otherwise it asks for login if needed, checks in
     * through the APIActivity host (passing 11 as given), and on success marks the event attended
     * for the current user.
     */
    public void attemptCheckInIfCheckedOut() {
        if (StatusManager.isEventAttending(mId)) {
            return;
        }
        LoginActivity.authorize(getActivity(), new SuccessHandler() {
            @Override
            public void onSuccess() {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                if (!(activity instanceof APIActivity)) {
                    return;
                }
                BaseActivity.attemptCheckIn((APIActivity) activity, mId, null, 11, new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        StatusManager.getInstance().toggleEventAttending(
                                getActivity(),
                                mId, Session.instance().getId(), true, false);
                    }
                });
            }
        });
    }

    /**
     * Clears the click latch 1000 ms later, so taps on markers in that window are swallowed.
     */
    private void setMarkerClicked() {
        // Add a slight delay to prevent very buggy behaviour:
        final Handler handler = new Handler();
        final int delayMillis = 1000;
        handler.postDelayed(() -> {
            markerClickedLatch = false;
        }, delayMillis);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Object tag = marker.getTag();
        if (markerClickedLatch) {
            return true;
        }
        markerClickedLatch = true;

        if (tag instanceof Performances.Area) {
            showArea((Performances.Area) tag);
            setMarkerClicked();
            return true;
        }
        if (markerReference.containsKey(marker)) {
            Friend friend = markerReference.get(marker);
            showFriend(friend);
            setMarkerClicked();
            return false;
        }
        if (tag instanceof EventPOI) {
            // A missing return will immediately show the (systems) infoWindow.
            showPOI((EventPOI) tag);
            setMarkerClicked();
            return true;
        }
        return false;
    }

    private void showFriend(Friend friend) {
    }

    /**
     * A sponsored POI opens the performances dialog with only its sponsor data and no selection
     * handler. Any other POI with a name shows the name as a toast.
     */
    private void showPOI(EventPOI poi) {
        if (poi == null) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (HasSponsor.HasSponsorLogic.hasSponsor(poi)) {
            MapPerformancesDialog dialog = new MapPerformancesDialog(activity, poi.name, null);
            dialog.setOnCreatedListener(new SuccessHandler() {
                @Override
                public void onSuccess() {
                    if (dialog == null) {
                        return;
                    }
                    dialog.setSponsor(poi);
                    dialog.setUI(mUI);
                }
            });
            dialog.show();
            return;
        }
        if (poi.hasName()) {
            Toast.makeText(activity, poi.getName(), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Lists the area's performances for the current day and its sponsor. With neither, only the
     * area name is toasted. The dialog's item handler stars or unstars a performance, and its
     * listener opens the chosen performance.
     */
    private void showArea(Performances.Area area) {
        if (area == null) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        ArrayList<Performances.Performance> selections = getPerformances(area);
        HasSponsor sponsor = getSponsor(area);

        // Filter area, ignore otherwise:
        if (selections.isEmpty() && sponsor == null) {
            if (!TextUtils.isEmpty(area.name)) {
                Toast.makeText(activity, area.name, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        MapPerformancesDialog dialog = new MapPerformancesDialog(activity, area.name, new DoneHandler<Performances.Performance>() {
            @Override
            public void onDone(Performances.Performance performance) {
                if (activity == null) {
                    return;
                }
                if (performance == null) {
                    return;
                }
                // toggleStarPerformance returns the new starred state. The notification prompt
                // appears only when a performance was starred.
                performance.isSelected = EventLineupActivity.toggleStarPerformance(activity, performance, mEvent, mUserId);
                if (!performance.isSelected) {
                    return;
                }
                NotificationsPermissionManager.showIfNeeded(activity, "personal_timetable");
            }

            @Override
            public void onFailure(Throwable throwable) {
                // ignore
            }
        });
        dialog.setOnCreatedListener(new SuccessHandler() {
            @Override
            public void onSuccess() {
                if (dialog == null) {
                    return;
                }
                dialog.setSponsor(sponsor);
                dialog.setSelections(selections);
                dialog.setUI(mUI);
            }
        });
        dialog.setListener(new SuccessHandler() {
            @Override
            public void onSuccess() {
                if (activity == null) {
                    return;
                }
                Performances.Performance selection = dialog.getSelection();
                if (selection == null) {
                    return;
                }
                EventLineupActivity.startPerformanceActivity(activity, selection, null);
            }
        });
        dialog.show();
    }

    /**
     * Returns the area itself as the sponsor when it has sponsor data, otherwise null.
     */
    private HasSponsor getSponsor(Performances.Area area) {
        if (area == null) {
            return null;
        }
        if (!HasSponsor.HasSponsorLogic.hasSponsor(area)) {
            return null;
        }
        return area;
    }

    /**
     * Keeps the area's performances that have dates and fall in the current timetable day, marking
     * each with the user's stored selection. Example: an area with three performances, one without
     * dates and one on another day, yields a list of one. Performances are selectable only when
     * the event also has timetable days.
     */
    public ArrayList<Performances.Performance> getPerformances(Performances.Area area) {
        ArrayList<Performances.Performance> selections = new ArrayList<>();
        if (area == null || mEvent == null || mTimetableDay == null) {
            return selections;
        }
        if (mEvent.hasPerformances()) {
            Performances.Area inner = mEvent.performances.getArea(area.id);
            if (inner != null) {
                boolean istimetable = mEvent.hasPerformances() && mEvent.hasTimetableDays();
                for (Performances.Performance performance : inner.performances) {
                    if (!performance.hasDates()) {
                        continue;
                    }
                    if (!mTimetableDay.contains(performance)) {
                        continue;
                    }
                    performance.isSelected = SelectionsHelper.isPerformanceSelected(performance.id, mUserId);
                    performance.isSelectable = istimetable;
                    selections.add(performance);
                }
            }
        }
        if (!selections.isEmpty()) {
            EventMapPerformancesRecyclerAdapter.sort(0, true, selections);
        }
        return selections;
    }

    /**
     * Gates the socket, the notification banner and the visibility of the status, friends and
     * invite buttons.
     */
    private boolean isTimeForSocket() {
        return mEvent != null && mEvent.isEventMapEnabledNow();
    }

    /**
     * Closes any existing socket first, so one connection is kept. Without a session or outside
     * the map's active time, nothing connects. The last stored report seeds the connection
     * position, or 0/0 when none is stored.
     */
    private void setSocket() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        if (!Session.instance().exists() || !isTimeForSocket()) {
            return; // No user or no map time, no report
        }
        TrackEntity last = ReportController.getLatest();
        WSClient.connect(
                getContext(),
                Session.instance().getToken(),
                last == null ? 0 : last.lon,
                last == null ? 0 : last.lat,
                TrackerSettings.getGhostMode(),
                mEvent.getId(),
                new WSClient.OnLocationSocketListener() {
                    @Override
                    public void onLocationChange(final Friend friend, final boolean refresh) {
                        Timber.d("onLocationChange %s", friend.toJson());
                        if (friend.getId() == mUserId) {
                            if (refresh) {
                                setMapCamera();
                            }
                            return;
                        }
                        if (mIsGhostMode) {
                            removeMarker(friend.getId());
                            if (refresh) {
                                setMapCamera();
                            }
                            return;
                        }

                        Friend marker = allFriends.get(friend.getId());
                        if (marker != null) {
                            if (friend.isGhostMode()) {
                                removeMarker(friend.getId());
                                return;
                            }
                            // Updating the stored instance in place keeps the object that
                            // markerReference and the info-window adapter point to current.
                            marker.latitude = friend.latitude;
                            marker.longitude = friend.longitude;
                            marker.first_name = friend.first_name;
                            marker.last_name = friend.last_name;
                            marker.setUpdatedAt(friend.updated_at);
                        } else {
                            if (friend.isGhostMode()) {
                                return;
                            }
                            // The timestamp is normalized before the friend enters allFriends.
                            friend.fixUpdatedAt();
                            allFriends.putIfAbsent(friend.getId(), friend);
                            marker = friend;
                        }
                        if (refresh) {
                            setMapCamera();
                        }
                        moveMarker(marker);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        handleReportToSaveOnError();
                        String message = throwable == null ? "" : throwable.getMessage();
                        if (!TextUtils.isEmpty(message)
                                && !message.contains("not connected")
                                && !message.contains("resolve host")
                                && !message.contains("timed out")
                                && !message.contains("IO Exception")
                                && !message.contains("IO Error")
                                && !message.contains("unknown status code")) {
                            FirebaseCrashlyticsHelper.recordException(throwable);
                            Timber.e(throwable, "onError");
                            return;
                        }
                        if (reconnectScheduled) {
                            return;
                        }
                        Timber.d("Reconnect");
                        reconnectScheduled = true;
                        // java.util.Timer runs on its own thread, so the reconnect is posted to
                        // the main looper before setSocket touches fields and the map.
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Context context = getContext();
                                if (context == null) {
                                    return;
                                }
                                new Handler(context.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        setSocket();
                                        reconnectScheduled = false;
                                    }
                                });
                            }
                        }, 5000);
                    }

                    @Override
                    public void onOpen(WebSocket socket) {
                        Timber.d("onConnected");
                        EventMapFragment.this.socket = socket;
                        setMapCamera();
                        setMapOverlay();
                    }

                    @Override
                    public void onClose() {
                        Timber.d("onClose");
                    }
                }, new DoneHandler<Boolean>() {
                    @Override
                    public void onDone(Boolean hasData) {
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                    }
                }
        );
    }

    /**
     * Does not consume the back press.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Transparency 1.0 hides the overlay on satellite imagery; any other type shows it opaque.
     */
    private void setMapType(int type) {
        if (mMap == null) {
            return;
        }
        mMap.setMapType(type);
        if (mMapOverlay == null) {
            return;
        }
        mMapOverlay.setTransparency(type == GoogleMap.MAP_TYPE_SATELLITE ? 1.0f : 0.0f);
    }

    /**
     * Loads the overlay image once per fragment through the mMapOverlaySet latch. It needs
     * mMapAware and mDay from setEventData and is called from setMap and from the socket's onOpen,
     * whichever first finds them ready.
     */
    private void setMapOverlay() {
        if (mMapAware == null) {
            return;
        }
        if (mDay == null) {
            return;
        }
        if (mMapOverlaySet) {
            return;
        }
        ViewHelper.set(mMapAware, mDay.url);
        mMapOverlaySet = true;
    }

    private Friend getMe() {
        return allFriends.get(mUserId);
    }

    private void setMap() {
        // The getMapAsync callback runs on the main thread. It configures gestures and listeners,
        // applies the day's style, sets mAfterLayout once the view has been laid out, then draws
        // areas, chips and POIs and updates the buttons.
        mMapView.getMapAsync(googleMap -> {
            mMap = googleMap;
            try {
                MapsInitializer.initialize(BaseApplication.getAppContext());
            } catch (Throwable ignore) {
                Timber.e(ignore);
            }

            setMapOverlay();

            // The location dot starts off; refreshMapPosition turns it on only with a location
            // permission, because enabling it without one raises a SecurityException.
            mMap.setMyLocationEnabled(false);
            mMap.getUiSettings().setRotateGesturesEnabled(false);
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setTiltGesturesEnabled(false);
            mMap.getUiSettings().setCompassEnabled(false);


            mMap.setOnCameraMoveStartedListener(this);
            mMap.setOnCameraIdleListener(this);
            mMap.setOnCameraMoveListener(this);
            // The adapter shares the friend and POI reference maps, so an info window can look up
            // what a tapped marker stands for.
            mMap.setInfoWindowAdapter(new EventMapInfoWindowAdapter(getContext(), markerReference, markerPOIReference));
            mMap.setOnInfoWindowClickListener(this);
            mMap.setOnMarkerClickListener(this);
            mMap.setOnMapLongClickListener(this);
            mMap.setPadding(0, 0, 0, 0);

            refreshMapPosition();
            setStyle(mMap);
            ViewHelper.afterLayout(mMapView, new DoneHandler<View>() {
                @Override
                public void onDone(View data) {
                    mAfterLayout = true;
                    setMapCamera();
                }

                @Override
                public void onFailure(Throwable throwable) {
                    // ignore
                }
            });

            setAreaMarkers();
            updatePOICategories();
            setPOIMarkers();
            updateFabs();
        });
    }

    /**
     * Fetches the day's JSON style from map_layout_url through the cached text client (flags
     * passed as given) and applies it. A style the map rejects is logged and passed to
     * setThrowable instead of crashing.
     */
    private void setStyle(GoogleMap googleMap) {
        if (googleMap == null) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (!mDay.hasStyle()) {
            return;
        }
        APIClient.getAbsolute(context, mDay.map_layout_url, true, true, false,
                new APIClientResponseHandler(new TextCachedHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String response) {
                        if (getContext() == null) {
                            return;
                        }
                        if (googleMap == null) {
                            return;
                        }
                        try {
                            googleMap.setMapStyle(new MapStyleOptions(response));
                        } catch (Throwable ignore) {
                            Timber.e(ignore);
                            setThrowable(ignore);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                        Timber.e(throwable);
                    }
                }));
    }

    /**
     * This sets the camera only once. The latch is set only when the map is ready and laid out and
     * non-empty bounds exist, so calls made before the map, event, areas or location are known
     * still leave room for a later attempt.
     */
    public void setMapCamera() {
        if (mMapCameraInitialSet) {
            return;
        }
        if (mMap == null || !mAfterLayout) {
            return;
        }
        LatLngBounds bounds = buildInitialMapBounds();
        if (MapHelper.isEmpty(bounds)) {
            return;
        }
        mMapCameraInitialSet = true;
        setMapCamera(bounds, 100);
    }

    /**
     * Picks bounds in priority order: overlay bounds, then the box around all located areas, then
     * the event location widened by 0.1 degrees each way. Example: an event at 52.37, 4.90 gives
     * 52.27 to 52.47 by 4.80 to 5.00. It returns null when none is available.
     */
    private LatLngBounds buildInitialMapBounds() {
        // Set the initial camera settings:
        LatLngBounds bounds = null;
        if (!MapHelper.isEmpty(mMapOverlayBounds)) {
            bounds = new LatLngBounds.Builder()
                    .include(mMapOverlayBounds.northeast)
                    .include(mMapOverlayBounds.southwest)
                    .build();
        }
        if (MapHelper.isEmpty(bounds)) {
            if (mAreas != null && !mAreas.isEmpty()) {
                // Else build the bounds of the areas.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                // LatLngBounds.Builder.build throws when nothing was included, so build runs only
                // after at least one area added a point.
                boolean any = false;
                for (Performances.Area area : mAreas) {
                    if (area == null || !area.hasLocation()) {
                        continue;
                    }
                    builder.include(area.toLatLng());
                    any = true;
                }
                if (any) {
                    bounds = builder.build();
                }
            }
        }
        if (MapHelper.isEmpty(bounds)) {
            if (mEvent != null) {
                LatLng location = mEvent.getLocation();
                if (location != null) {
                    bounds = LatLngBounds.builder().include(
                            location
                    ).include(
                            new LatLng(location.latitude - 0.1, location.longitude - 0.1)
                    ).include(
                            new LatLng(location.latitude + 0.1, location.longitude + 0.1)
                    ).build();
                }
            }
        }
        return bounds;
    }

    private void setMapCamera(final Object target, final int zoomLevel) {
        setMapCamera(target, zoomLevel, null);
    }

    /**
     * The int doubles as two things: a zoom level for a LatLng target and a pixel padding for a
     * LatLngBounds target. So setMapCamera(bounds, 100) keeps 100 px of margin, and a 0 fits the
     * bounds edge to edge. Other target types are ignored, and the callback may be null.
     */
    private void setMapCamera(final Object target, final int zoomLevel, final GoogleMap.CancelableCallback animateCallback) {
        if (target == null || mMap == null) {
            return;
        }
        if (!mAfterLayout) {
            return;
        }
        CameraUpdate update = null;
        if (target instanceof LatLng) {
            update = CameraUpdateFactory.newLatLngZoom((LatLng) target, zoomLevel);
        } else if (target instanceof LatLngBounds) {
            update = CameraUpdateFactory.newLatLngBounds((LatLngBounds) target, zoomLevel);
        }
        if (update == null) {
            return;
        }
        mMap.animateCamera(update, animateCallback);
    }

    @Subscribe
    public void onResponseLocation(Location response) {
        if (response == null) {
            return;
        }
        mInitialLocation = response;
        setMapCamera();
        onPOIsOneTime();
        updateFabs();
    }

    @Subscribe
    public void onData(EventsRepository.EventDataChangedRequest request) {
        if (request == null) {
            return;
        }
        if (request.id != mId) {
            return;
        }
        if (!request.isCaller(mCaller)) {
            return;
        }
        if (request.hasError()) {
            return;
        }
        Event result = request.result;
        if (result == null) {
            return;
        }
        mEvent = result;
        setEventData();
    }

    @Subscribe
    public void onData(EventsRepository.EventVisitorsChangedRequest request) {
        if (request == null) {
            return;
        }
        if (request.id != mId) {
            return;
        }
        if (request.hasError()) {
            return;
        }
        if (request.result == null) {
            return;
        }
        if (request.result.isEmpty()) {
            return;
        }
        mFriends = new ArrayList<>();
        for (Profile friend : request.result.results) {
            if (friend == null) {
                continue;
            }
            if (friend.getId() == mUserId) {
                continue;
            }
            if (!friend.isFriend()) {
                return;
            }
            mFriends.add(friend);
        }
    }

    @Subscribe
    public void onData(EventsRepository.EventPOIsChangedRequest request) {
        if (request == null) {
            return;
        }
        if (request.id != mId) {
            return;
        }
        if (request.hasError()) {
            return;
        }
        if (request.result == null) {
            return;
        }
        ArrayList<EventPOI> pois = request.result.getKnown();

        HasUpdatedAt.HasUpdatedAtComparator<EventPOI> comparator = new HasUpdatedAt.HasUpdatedAtComparator<>();
        EventPOI mine = Tools.getLatest(mPOIs);
        EventPOI other = Tools.getLatest(pois);
        int compare = comparator.compare(mine, other);

        if (compare > 0) {
            // mine is more recent
        } else if (compare < 0) {
            // other is more recent
            mPOIs = pois;
        } else {
            mPOIs = pois;
        }
        if (mPOIs == null) {
            mPOIs = new ArrayList<>();
        }

        setPOIMarkers();
        updatePOICategories();
        updateFabs();

        onPOIsOneTime();
    }

    /**
     * The areas label comes first when any area has a location. It is followed by the groups of
     * "poi"-type entries that are visible now and located, in first-seen order without repeats.
     * Example: groups Food, Bars, Food give [Areas, Food, Bars].
     */
    private ArrayList<String> getPOICategories(Context context) {
        ArrayList<String> categories = new ArrayList<>();
        if (context == null) {
            return categories;
        }

        Calendar now = Calendar.getInstance();
        if (mAreas != null && !mAreas.isEmpty()) {
            // Add fixed categories:
            for (Performances.Area area : mAreas) {
                if (area == null || !area.hasLocation()) {
                    continue;
                }
                String AREAS = context.getString(R.string.event_map_categories_areas);
                categories.add(AREAS);
                break;
            }
        }
        if (mPOIs != null && !mPOIs.isEmpty()) {
            for (EventPOI poi : mPOIs) {
                if (poi == null) {
                    continue;
                }
                if (!poi.isType("poi")) {
                    continue;
                }
                if (TextUtils.isEmpty(poi.group)) {
                    continue;
                }
                if (!poi.isVisibleByDate(now)) {
                    continue;
                }
                if (!poi.isVisibleByDay(mDay, now)) {
                    continue;
                }
                if (!poi.hasLocation()) {
                    continue;
                }
                if (!categories.contains(poi.group)) {
                    categories.add(poi.group);
                }
            }
        }
        return categories;
    }

    /**
     * Rebuilds every chip. Each chip is tagged with its group name for the click and long-click
     * handlers, and colored by whether the group is hidden.
     */
    private void updatePOICategories() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        ArrayList<String> categories = getPOICategories(context);

        LayoutInflater inflater = getLayoutInflater();
        mCategoriesContainer.removeAllViews();
        for (String category : categories) {
            TextView tv = (TextView) inflater.inflate(R.layout.list_view_row_event_map_category, mCategoriesContainer, false);
            ViewHelper.set(tv, category);
            ViewHelper.setTag(category, tv);
            ViewHelper.setClickListener(this, tv);
            ViewHelper.setLongClickListener(this, tv);
            setCategorySelection(tv, mPOIGroupsUnselected.contains(category));
            mCategoriesContainer.addView(tv);
        }
        // Hide the horizontal scroll view when there are no categories:
        ViewHelper.setVisible(mCategoriesScroll, mCategoriesContainer.getChildCount() > 0);
    }

    /**
     * Recolors the existing chips after a theme change without rebuilding them; setUI assigns mUI
     * before calling this.
     */
    private void setPOICategoriesUI() {
        int size = mCategoriesContainer.getChildCount();
        for (int i = 0; i < size; i++) {
            TextView tv = (TextView) mCategoriesContainer.getChildAt(i);
            String tag = ViewHelper.getTagString(tv, null);
            setCategorySelection(tv, !TextUtils.isEmpty(tag) && mPOIGroupsUnselected.contains(tag));
        }
    }

    /**
     * True means the group is hidden: the chip gets the blended background. Visible groups get the
     * primary color. mUI must be set.
     */
    private void setCategorySelection(TextView tv, boolean selected) {
        ViewHelper.setBackgroundTintInt(tv, selected ? mUI.getBackgroundColorBlended() : mUI.getPrimaryColor());
        ViewHelper.setTextColorInt(tv, mUI.getPrimaryTextColor());
    }

    @Override
    public void onResume() {
        // setUI runs first so mUI exists before any chip or dialog uses it. The bus is registered
        // before the repository requests so their replies reach the subscribers.
        setUI();
        refreshMapPosition();
        mMapView.onResume();
        super.onResume();
        BusProvider.instance().register(this);
        EventsRepository.instance().requestEvent(mId, false, mCaller);
        fetchPOIs();
        setSocket();
        onResumeLocationUpdates();
        startRefreshTimer();
        refreshGhostMode();
        refreshErrorsAndMenu();
        refreshMarkers();
    }

    @Override
    public void onPause() {
        // Undoes what onResume started. The socket field is kept, and setSocket closes it again on
        // the next resume.
        mMapView.onPause();
        super.onPause();
        onPauseLocationUpdates();
        stopRefreshTimer();
        WSClient.disconnect(socket);
        BusProvider.instance().unregister(this);
    }

    @Override
    public void onDestroy() {
        // mMapView is null when onCreateView finished the activity early.
        super.onDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public boolean onLongClick(View v) {
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        // Long press on the bus button zooms to party buses without the user. On the status button
        // it zooms to the user. On friends it fits every stored position. On invite or the areas
        // chip it returns to the initial bounds. On a category chip it fits that group's POIs.
        switch (v.getId()) {
            case R.id.fab_bus:
                return zoomToPOIs("partybus", null, false, false);
            case R.id.action_status:
                return zoomToSelf();
            case R.id.action_friends: {
                if (allFriends == null || allFriends.isEmpty()) {
                    return false;
                }
                // The bounds include the user's own entry when onLocationChanged has created it,
                // and return false when no position was added.
                LatLngBounds.Builder builder = LatLngBounds.builder();
                boolean hasAny = false;
                for (Map.Entry<Integer, Friend> entry : allFriends.entrySet()) {
                    Friend friend = entry.getValue();
                    if (friend == null) {
                        continue;
                    }
                    LatLng position = friend.toLatLng();
                    if (position == null) {
                        continue;
                    }
                    builder.include(position);
                    hasAny = true;
                }
                if (!hasAny) {
                    return false;
                }
                setMapCamera(builder.build(), 100);
                return true;
            }
            case R.id.action_invite: {
                // Padding 0 fits the initial bounds edge to edge.
                setMapCamera(buildInitialMapBounds(), 0);
                return true;
            }
            case R.id.category: {
                String tag = ViewHelper.getTagString(v, null);
                if (TextUtils.isEmpty(tag)) {
                    break;
                }
                if (TextUtils.equals(tag, activity.getString(R.string.event_map_categories_areas))) {
                    setMapCamera(buildInitialMapBounds(), 0);
                    return true;
                }
                zoomToPOIs("poi", tag, false, false);
                return true;
            }
        }
        return false;
    }

    /**
     * Collects POIs of the type that are visible today, located and, if a group is given, in that
     * group. With none it toasts the first POI's name, the type's default name or "-", and returns
     * false. Example: type "partybus" with two visible buses gives bounds around both, plus the
     * user when addSelf is set.
     */
    private boolean zoomToPOIs(String type, String group, boolean addSelf, boolean afterLayout) {
        if (TextUtils.isEmpty(type)) {
            return false;
        }
        Calendar now = Calendar.getInstance();

        boolean any = false;
        LatLngBounds.Builder builder = LatLngBounds.builder();
        if (mPOIs != null) {
            for (EventPOI poi : mPOIs) {
                if (poi == null || !poi.isType(type)) {
                    continue;
                }
                if (!poi.isVisibleByDate(now)) {
                    continue;
                }
                if (!poi.isVisibleByDay(mDay, now)) {
                    continue;
                }
                if (!TextUtils.isEmpty(group) && !poi.isGroup(group)) {
                    continue;
                }
                if (!poi.hasLocation()) {
                    continue;
                }
                builder.include(poi.toLatLng());
                any = true;
            }
        }
        if (!any) {
            Context context = getContext();
            String fallback = EventPOI.getDefaultName(context, type);
            EventPOI firstOfType = EventPOIsResponse.getFirstOfType(mPOIs, type, now, mDay);
            if (firstOfType != null) {
                fallback = firstOfType.getNameOrDefault(fallback);
            }
            if (TextUtils.isEmpty(fallback)) {
                fallback = "-";
            }
            if (context != null) {
                Toast.makeText(context, context.getString(R.string.event_map_poi_no_location, fallback), Toast.LENGTH_LONG).show();
            }
            return false;
        }

        if (addSelf && mInitialLocation != null) {
            builder.include(new LatLng(
                    mInitialLocation.getLatitude(),
                    mInitialLocation.getLongitude()
            ));
        }

        LatLngBounds bounds = builder.build();
        // The deferred path locks the initial camera so the default bounds do not replace this
        // zoom, then moves once the map view has been laid out.
        if (afterLayout) {
            mMapCameraInitialSet = true;
            ViewHelper.afterLayout(mMapView, new DoneHandler<View>() {
                @Override
                public void onDone(View data) {
                    setMapCamera(bounds, 100);
                }

                @Override
                public void onFailure(Throwable throwable) {
                }
            });
        } else {
            setMapCamera(bounds, 100);
        }
        return true;
    }

    /**
     * A bounds of one point centers the map on the user; it returns false when no location is
     * known.
     */
    private boolean zoomToSelf() {
        if (mInitialLocation == null) {
            return false;
        }
        LatLngBounds bounds = LatLngBounds.builder()
                .include(new LatLng(
                        mInitialLocation.getLatitude(),
                        mInitialLocation.getLongitude()
                ))
                .build();
        setMapCamera(bounds, 100);
        return true;
    }

    /**
     * Applies the choice locally, updates the banner and menu, then queues a background job with
     * the session token and a Unix timestamp in seconds (milliseconds divided by 1000). Turning it
     * on also clears every friend marker.
     */
    private void toggleGhostMode(boolean on) {
        mIsGhostMode = on;
        TrackerManager.instance().setGhostMode(on);
        refreshErrorsAndMenu();

        PutGhostModeRequest body = new PutGhostModeRequest();
        body.token = Session.instance().getToken();
        body.timestamp = Calendar.getInstance().getTimeInMillis() / 1000L;
        body.on = mIsGhostMode;
        JobManagerProvider.getInstance().provide().addJobInBackground(new PutGhostModeJob(body));

        if (on) {
            removeAllMarkers();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the map permission request code is handled. The menu refresh is delayed 300 ms before it runs.
        if (requestCode != EventMainFragment.MenuWidget.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
            return;
        }
        if (!Tools.isPermissionGranted(requestCode, permissions, grantResults, EventMainFragment.MenuWidget.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION)) {
            return;
        }
        new Handler().postDelayed(() -> refreshErrorsAndMenu(), 300);
    }

    /**
     * Runs on the UI thread because Marker calls must be made on the main thread. It clears
     * allFriends, the user's own entry included.
     */
    private void removeAllMarkers() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            allFriends.clear();
            for (Marker marker : visibleMarkers.values()) {
                marker.remove();
            }
            visibleMarkers.clear();
        });
    }

    /**
     * Drops one person's position, marker and reverse-lookup entry on the UI thread.
     */
    private void removeMarker(int id) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            allFriends.remove(id);
            Marker marker = visibleMarkers.get(id);
            if (marker != null) {
                markerReference.remove(marker);
                marker.remove();
            }
            visibleMarkers.remove(id);
        });
    }

    /**
     * Returns null while the map, its projection or its visible region is not available; callers
     * skip their work then.
     */
    private LatLngBounds getVisibleRegionBounds() {
        if (mMap == null) {
            return null;
        }
        Projection projection = mMap.getProjection();
        if (projection == null) {
            return null;
        }
        VisibleRegion region = projection.getVisibleRegion();
        if (region == null) {
            return null;
        }
        return region.latLngBounds;
    }

    /**
     * On the UI thread: a shown marker that leaves the visible region is removed, one that stays
     * is moved, and an unshown friend inside the region gets a new marker. onDone checks
     * visibleMarkers again because the icon is built asynchronously and another path may have
     * added the marker meanwhile.
     */
    private void moveMarker(final Friend friend) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            LatLngBounds bounds = getVisibleRegionBounds();
            if (bounds == null) {
                return;
            }
            // Add or remove a marker if it is contained in the visible bounds:
            if (visibleMarkers.containsKey(friend.getId())) {
                if (!bounds.contains(friend.toLatLng())) {
                    Marker marker = visibleMarkers.get(friend.getId());
                    if (marker != null) {
                        markerReference.remove(marker);
                        marker.remove();
                    }
                    visibleMarkers.remove(friend.getId());
                    return;
                }
                Marker marker = visibleMarkers.get(friend.getId());
                if (marker != null) {
                    marker.setPosition(friend.toLatLng());
                }
            } else if (bounds.contains(friend.toLatLng())) {
                MapHelper.getMarker(activity, friend, false, null, new DoneHandler<AdvancedMarkerOptions>() {
                    @Override
                    public void onDone(AdvancedMarkerOptions options) {
                        if (mMap == null || visibleMarkers.containsKey(friend.getId())) {
                            return;
                        }
                        Marker marker = mMap.addMarker(options);
                        if (marker != null) {
                            visibleMarkers.putIfAbsent(friend.getId(), marker);
                            markerReference.putIfAbsent(marker, friend);
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        Timber.e(throwable);
                    }
                });
            }
        });
    }

    private void stopRefreshTimer() {
        if (mTimer == null) {
            return;
        }
        mTimer.cancel();
    }

    /**
     * The first run comes after 10 s, then every 10 s. The task runs on the Timer thread and hops
     * to the UI thread for all work. Scheduling on a cancelled Timer throws IllegalStateException,
     * which is logged.
     */
    private void startRefreshTimer() {
        try {
            mTimer = new Timer();
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(() -> {
                        // Refresh for map permissions:
                        refreshMapPosition();
                        // Update markers:
                        refreshMarkers();
                        // Fetch POIs
                        fetchPOIs();
                        // Fix warnings and flags at the menu
                        refreshErrorsAndMenu();
                        // Refresh for Ghost modus:
                        refreshGhostMode();
                        // Update status indicator at friends
                        if (mFriendsAdapter != null) {
                            mFriendsAdapter.updateStatus(allFriends);
                        }
                    });
                }
            };
            mTimer.schedule(mTimerTask, REFRESH_INTERVAL, REFRESH_INTERVAL);
        } catch (IllegalStateException e) {
            Timber.e(e);
        }
    }

    /**
     * Turns the map's location dot on when fine or coarse location permission is held.
     */
    private void refreshMapPosition() {
        if (mMap == null) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (!Tools.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && !Tools.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return;
        }
        mMap.setMyLocationEnabled(true);
    }

    private void refreshGhostMode() {
        mIsGhostMode = TrackerManager.instance().isGhostMode();
    }

    /**
     * Outside the map's active time the banner gets empty strings and all three buttons are
     * hidden. Inside it, the first match wins: ghost, no internet, GPS off, missing permission.
     * Any shown notice also hides friends and invite. Example: online, GPS off, not ghost gives
     * the GPS notice and only the status button.
     */
    private void refreshErrorsAndMenu() {
        boolean isGhostMode = TrackerManager.instance().isGhostMode();
        boolean isTimeForSocket = isTimeForSocket();
        int title = R.string.empty;
        int text = R.string.empty;

        if (isTimeForSocket) {
            if (isGhostMode) {
                title = R.string.event_map_error_title_ghost;
                text = R.string.event_map_error_desc_ghost_mode;
            } else if (!Connectivity.hasAny(getContext())) {
                title = R.string.event_map_error_title;
                text = R.string.event_map_error_no_internet;
            } else if (!TrackerManager.isGPSEnabled()) {
                title = R.string.event_map_error_title_gps_off;
                text = R.string.event_map_error_desc_gps_off;
            } else if (!Tools.hasPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                title = R.string.event_map_error_title_location_permission;
                text = R.string.event_map_error_desc_location_permission;
            }
        }
        isGhostMode = (text != R.string.empty);
        // Update the notification widget
        mNotificationWidget.show(title, text);

        if (mMenuWidget != null) {
            // Update the menu widget
            mMenuWidget.toggleMenuItemVisible(mMenuWidget.mStatusButton, isTimeForSocket);
            mMenuWidget.toggleMenuItemVisible(mMenuWidget.mFriendsButton, !isGhostMode && isTimeForSocket);
            mMenuWidget.toggleMenuItemVisible(mMenuWidget.mInviteButton, !isGhostMode && isTimeForSocket);
        }
    }

    /**
     * Redraws each friend marker's icon with the flag set to true. Because the bitmap arrives
     * later, the marker is checked to still be in markerReference, and ghost mode is checked
     * again, before the icon is set.
     */
    private void refreshMarkers() {
        if (mIsGhostMode) {
            return;
        }
        for (final Map.Entry<Marker, Friend> entry : markerReference.entrySet()) {
            EventMapInfoWindowAdapter.getMarkerBitmap(BaseApplication.getAppContext(), entry.getValue(), true, new DoneHandler<Bitmap>() {
                @Override
                public void onDone(Bitmap bitmap) {
                    if (mIsGhostMode) {
                        return;
                    }
                    if (bitmap == null) {
                        return;
                    }
                    Marker marker = entry.getKey();
                    if (!markerReference.containsKey(marker)) {
                        return;
                    }
                    try {
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    } catch (Throwable ignore) {
                        // Catch image errors:
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Timber.e(throwable);
                }
            });
        }
    }

    /**
     * Called on resume and on every timer tick (second argument passed as given); the result
     * arrives in the POI onData handler.
     */
    private void fetchPOIs() {
        EventsRepository.instance().requestEventPOIs(mId, true, mCaller);
    }

    /**
     * Removes every area marker and adds them again unless the areas chip is switched off. Each
     * new marker is tagged with its area, which onMarkerClick uses to open the performances
     * dialog.
     */
    public void setAreaMarkers() {
        if (mAreas == null || mAreas.isEmpty()) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Clear all markers
        for (Map.Entry<Marker, Performances.Area> entry : markerAreaReference.entrySet()) {
            Marker marker = entry.getKey();
            if (marker == null) {
                continue;
            }
            marker.remove();
        }
        markerAreaReference.clear();
        // Negative filtering, to show items that are not selected:
        String AREAS = context.getString(R.string.event_map_categories_areas);
        if (mPOIGroupsUnselected.contains(AREAS)) {
            return;
        }
        for (final Performances.Area area : mAreas) {
            if (area == null || !area.hasLocation()) {
                continue;
            }
            MapHelper.getMarker(context, area, new DoneHandler<AdvancedMarkerOptions>() {
                @Override
                public void onDone(AdvancedMarkerOptions options) {
                    if (mMap == null) {
                        return;
                    }
                    Marker marker = mMap.addMarker(options);
                    marker.setTag(area);
                    markerAreaReference.putIfAbsent(marker, area);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Timber.e(throwable);
                }
            });
        }
    }

    /**
     * Finds the entry in mPOIs with this uuid that is located, visible today and not in a hidden
     * group. A null result tells updateMarker to hide the marker.
     */
    private EventPOI getVisiblePOIByUuid(String uuid, Calendar now) {
        if (TextUtils.isEmpty(uuid)) {
            return null;
        }
        if (mPOIs == null || mPOIs.isEmpty()) {
            return null;
        }
        for (EventPOI poi : mPOIs) {
            if (poi == null) {
                continue;
            }
            if (!poi.hasLocation()) {
                continue;
            }
            if (!poi.isVisibleByDate(now)) {
                continue;
            }
            if (!poi.isVisibleByDay(mDay, now)) {
                continue;
            }
            if (!TextUtils.isEmpty(poi.group) && mPOIGroupsUnselected.contains(poi.group)) {
                continue;
            }
            if (!poi.isUuid(uuid)) {
                continue;
            }
            return poi;
        }
        return null;
    }

    /**
     * Runs three passes. Existing markers are updated in place from the current list. Markers are
     * requested for uuids not yet matched. Then every marker in markerPOIReference is removed, the
     * map is cleared, and markers are requested for all located POIs that are visible today and
     * not in a hidden group.
     */
    private void setPOIMarkers() {
        if (mPOIs == null || mPOIs.isEmpty()) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        Calendar now = Calendar.getInstance();

        // Update the existing markers, then add markers for new POIs.
        HashSet<String> matchedUuids = new HashSet<>();
        for (Map.Entry<Marker, EventPOI> entry : markerPOIReference.entrySet()) {
            Marker marker = entry.getKey();
            EventPOI poi = entry.getValue();
            String uuid = poi == null ? null : poi.getUuid();
            if (TextUtils.isEmpty(uuid)) {
                // A marker whose POI has no uuid cannot be matched against the new list, so it is
                // hidden.
                marker.setVisible(false);
                continue;
            }
            matchedUuids.add(uuid);
            EventPOI from = poi;
            EventPOI to = getVisiblePOIByUuid(poi.getUuid(), now);
            MapHelper.updateMarker(context, from, to, marker);
        }
        for (EventPOI poi : mPOIs) {
            if (poi == null) {
                continue;
            }
            // Check on UUID:
            String uuid = poi == null ? null : poi.getUuid();
            if (TextUtils.isEmpty(uuid)) {
                continue;
            }
            if (matchedUuids.contains(uuid)) {
                continue;
            }
            if (!poi.hasLocation()) {
                continue;
            }
            if (!poi.isVisibleByDate(now)) {
                continue;
            }
            if (!poi.isVisibleByDay(mDay, now)) {
                continue;
            }
            if (!TextUtils.isEmpty(poi.group) && mPOIGroupsUnselected.contains(poi.group)) {
                continue;
            }
            MapHelper.getMarker(context, poi, new DoneHandler<AdvancedMarkerOptions>() {
                @Override
                public void onDone(AdvancedMarkerOptions options) {
                    if (mMap == null) {
                        return;
                    }
                    Marker marker = mMap.addMarker(options);
                    marker.setTag(poi);
                    markerPOIReference.putIfAbsent(marker, poi);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Timber.e(throwable);
                }
            });
        }

        // Clear all markers
        for (Map.Entry<Marker, EventPOI> entry : markerPOIReference.entrySet()) {
            Marker marker = entry.getKey();
            if (marker == null) {
                continue;
            }
            marker.remove();
        }
        markerPOIReference.clear();

        for (EventPOI poi : mPOIs) {
            if (poi == null) {
                continue;
            }
            if (!poi.hasLocation()) {
                continue;
            }

            if (!poi.isVisibleByDate(now)) {
                continue;
            }
            if (!poi.isVisibleByDay(mDay, now)) {
                continue;
            }
            if (!TextUtils.isEmpty(poi.group) && mPOIGroupsUnselected.contains(poi.group)) {
                continue;
            }
            MapHelper.getMarker(context, poi, new DoneHandler<AdvancedMarkerOptions>() {
                @Override
                public void onDone(AdvancedMarkerOptions options) {
                    if (mMap == null) {
                        return;
                    }
                    Marker marker = mMap.addMarker(options);
                    marker.setTag(poi);
                    markerPOIReference.putIfAbsent(marker, poi);
                }

                @Override
                public void onFailure(Throwable throwable) {
                    Timber.e(throwable);
                }
            });
        }
    }

    /**
     * The bus check uses the same day and time filters as the POI markers, so the button appears
     * only when a party bus would be drawn.
     */
    private void updateFabs() {
        ViewHelper.setVisible(mFabLocate, mInitialLocation != null);
        ViewHelper.setVisible(mFabMode, mMap != null);

        ViewHelper.setVisible(mFabLocateModeSeparator, ViewHelper.allVisible(mFabLocate, mFabMode));

        EventPOI bus = EventPOIsResponse.getFirstOfType(mPOIs, "partybus", Calendar.getInstance(), mDay);
        ViewHelper.setVisible(mFabBus, bus != null);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
    }

    @Override
    public void onMapLongClick(LatLng lng) {
    }

    @Override
    public void onCameraMoveStarted(final int reason) {
        // All three camera callbacks recompute the friend markers for the visible region.
        onCameraChange();
    }

    @Override
    public void onCameraIdle() {
        onCameraChange();
    }

    @Override
    public void onCameraMove() {
        onCameraChange();
    }

    /**
     * On the UI thread, friends outside the visible region lose their markers and friends inside
     * get one. count grows only for friends inside the region, and the loop stops once it passes
     * 25. Example: after the 26th in-view friend the loop breaks, so at most 26 in-view friends
     * are handled per pass, in the map's unspecified order.
     */
    public void onCameraChange() {
        // Show only nearest friends on map:
        if (mMap == null) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            // Reads the visible region directly, with no null checks, unlike
            // getVisibleRegionBounds.
            LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
            int count = 0;
            for (Map.Entry<Integer, Friend> entry : allFriends.entrySet()) {
                final Friend friend = entry.getValue();
                if (friend == null) {
                    continue;
                }
                if (!bounds.contains(friend.toLatLng())) {
                    if (visibleMarkers.containsKey(friend.getId())) {
                        Marker marker = visibleMarkers.get(friend.getId());
                        if (marker != null) {
                            markerReference.remove(marker);
                            marker.remove();
                        }
                        visibleMarkers.remove(friend.getId());
                    }
                    continue;
                } else {
                    if (!visibleMarkers.containsKey(friend.getId())) {
                        MapHelper.getMarker(activity, friend, false, null, new DoneHandler<AdvancedMarkerOptions>() {
                            @Override
                            public void onDone(AdvancedMarkerOptions options) {
                                if (mMap == null || visibleMarkers.containsKey(friend.getId())) {
                                    return;
                                }
                                Marker marker = mMap.addMarker(options);
                                visibleMarkers.putIfAbsent(friend.getId(), marker);
                                markerReference.putIfAbsent(marker, friend);
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                Timber.e(throwable);
                            }
                        });
                    }
                    count++;
                }

                // Limit the number of handled markers:
                if (count > 25) {
                    break;
                }
            }
        });
    }

    @Subscribe
    public void onLocationChanged(TrackEntity changed) {
        if (changed == null) {
            return;
        }
        boolean sent = WSClient.reportLocation(socket, changed.lon, changed.lat, TrackerSettings.getGhostMode());
        // Kept even after a successful send, so that a later socket error can still persist it.
        reportToSaveIfError = changed;
        if (!sent) {
            handleReportToSaveOnError();
        }
        Friend marker = allFriends.get(mUserId);
        if (marker == null) {
            marker = new Friend();
            marker.profile_id = mUserId;
            marker.profile_photo = Session.instance().getProfilePhoto();
            marker.first_name = Session.instance().getFirstName();
            marker.last_name = Session.instance().getLastName();
            allFriends.putIfAbsent(mUserId, marker);
        }
        marker.latitude = changed.lat;
        marker.longitude = changed.lon;
        marker.setUpdatedAt(Calendar.getInstance().getTimeInMillis() / 1000L);
        moveMarker(marker);

        // setMapCamera is called within the onResponseLocation method for the initial location:
        mInitialLocation = changed.toLocation();
        setMapCamera();
        onPOIsOneTime();
        updateFabs();
    }

    private Friend buildMe() {
        Friend friend = new Friend();
        friend.profile_id = mUserId;
        friend.profile_photo = Session.instance().getProfilePhoto();
        friend.ghost_mode = mIsGhostMode;
        return friend;
    }

    /**
     * Saves the pending report through TrackerSaver, asks the tracker to report, and clears it so
     * it is saved once.
     */
    private void handleReportToSaveOnError() {
        if (reportToSaveIfError == null) {
            return;
        }
        TrackerSaver.save(reportToSaveIfError);
        TrackerManager.instance().report();
        reportToSaveIfError = null;
    }

    @Override
    public StatViewEvent getStatEvent() {
        StatViewEvent event = super.getStatEvent();
        if (event == null) {
            return null;
        }
        // Uses 0 as the id while no event is loaded.
        event.setId(mEvent == null ? 0 : mEvent.getId());
        return event;
    }

    @Override
    public String getStatEventName() {
        return "Event Map";
    }

    @Override
    public boolean isSendingStatsOnPause() {
        return true;
    }

    // Receives the loaded overlay bitmap and hands it to the handler as a map descriptor.
    private static class MapOverlayAware implements ImageAware {
        /**
         * getId returns the event id, and the fields stay fixed for the target's lifetime.
         */
        private final int id;
        private final DoneHandler<BitmapDescriptor> handler;

        public MapOverlayAware(int id, DoneHandler<BitmapDescriptor> handler) {
            this.id = id;
            this.handler = handler;
        }


        @Override
        public int getWidth() {
            // Reports a 4096 by 4096 target (4 * 1024), which with FIT_INSIDE lets the image
            // loader decode the overlay up to that size.
            return 4 * 1024;
        }

        @Override
        public int getHeight() {
            return 4 * 1024;
        }

        @Override
        public ViewScaleType getScaleType() {
            return ViewScaleType.FIT_INSIDE;
        }

        @Override
        public View getWrappedView() {
            // No view is wrapped, and isCollected returns false, so the loader keeps delivering to
            // this target.
            return null;
        }

        @Override
        public boolean isCollected() {
            return false;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public boolean setImageDrawable(Drawable drawable) {
            // Drawables are refused; only bitmaps can become ground-overlay descriptors.
            return false;
        }

        @Override
        public boolean setImageBitmap(Bitmap bitmap) {
            // Converts the loaded bitmap to a descriptor for the handler and reports the bitmap as
            // accepted.
            if (bitmap == null) {
                return false;
            }
            if (handler != null) {
                handler.onDone(BitmapDescriptorFactory.fromBitmap(bitmap));
            }
            return true;
        }
    }

    /**
     * Holds the four menu buttons and their icons and texts. Clicks and long presses go to the
     * fragment, which calls back here to highlight one item, reset all items, show or hide a
     * button, or recolor.
     */
    private static class MenuWidget {
        // Status button (on/off)
        private View mStatusButton;
        private ImageView mStatusButtonIcon;
        private TextView mStatusButtonText;
        // Friends button
        private View mFriendsButton;
        private ImageView mFriendsButtonIcon;
        private TextView mFriendsButtonText;
        // Invite button
        private View mInviteButton;
        private ImageView mInviteButtonIcon;
        private TextView mInviteButtonText;
        // Close button
        private View mCloseButton;
        private ImageView mCloseButtonIcon;
        private TextView mCloseButtonText;
        // Container
        private View mContainer;
        private UITheme mUI;

        public MenuWidget(View parent, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
            mContainer = parent.findViewById(R.id.menu_container);
            // Status button (on/off)
            mStatusButton = parent.findViewById(R.id.action_status);
            mStatusButtonIcon = parent.findViewById(R.id.action_status_icon);
            mStatusButtonText = parent.findViewById(R.id.action_status_text);
            // Friends button
            mFriendsButton = parent.findViewById(R.id.action_friends);
            mFriendsButtonIcon = parent.findViewById(R.id.action_friends_icon);
            mFriendsButtonText = parent.findViewById(R.id.action_friends_text);
            // Invite button
            mInviteButton = parent.findViewById(R.id.action_invite);
            mInviteButtonIcon = parent.findViewById(R.id.action_invite_icon);
            mInviteButtonText = parent.findViewById(R.id.action_invite_text);
            // Close button
            mCloseButton = parent.findViewById(R.id.action_close);
            mCloseButtonIcon = parent.findViewById(R.id.action_close_icon);
            mCloseButtonText = parent.findViewById(R.id.action_close_text);
            // Events
            ViewHelper.setClickListener(onClickListener, mStatusButton, mFriendsButton, mInviteButton, mCloseButton);
            ViewHelper.setLongClickListener(onLongClickListener, mStatusButton, mFriendsButton, mInviteButton, mCloseButton);
        }

        private void toggleMenuItemActiveInternal(TextView text, ImageView icon, boolean active) {
        }

        /**
         * Resets all four items to inactive.
         */
        public void toggleMenuItemsInactive() {
            toggleMenuItemActiveInternal(mStatusButtonText, mStatusButtonIcon, false);
            toggleMenuItemActiveInternal(mFriendsButtonText, mFriendsButtonIcon, false);
            toggleMenuItemActiveInternal(mInviteButtonText, mInviteButtonIcon, false);
            toggleMenuItemActiveInternal(mCloseButtonText, mCloseButtonIcon, false);
        }

        /**
         * Resets every item before activating one, so at most one is active.
         */
        private void toggleMenuItemActive(TextView text, ImageView icon) {
            toggleMenuItemsInactive();
            toggleMenuItemActiveInternal(text, icon, true);
        }

        public void toggleMenuItemVisible(View menuItem, boolean visible) {
            ViewHelper.setVisible(menuItem, visible);
        }

        /**
         * Ids other than the four menu buttons are ignored.
         */
        public void toggleMenuItemActive(int itemId) {
            switch (itemId) {
                case R.id.action_status:
                    toggleMenuItemActive(mStatusButtonText, mStatusButtonIcon);
                    return;
                case R.id.action_friends:
                    toggleMenuItemActive(mFriendsButtonText, mFriendsButtonIcon);
                    return;
                case R.id.action_invite:
                    toggleMenuItemActive(mInviteButtonText, mInviteButtonIcon);
                    return;
                case R.id.action_close:
                    toggleMenuItemActive(mCloseButtonText, mCloseButtonIcon);
                    return;
            }
        }

        /**
         * Recolors the container, icons and texts from the theme; the theme must not be null.
         */
        public void setUI(UITheme ui) {
            mUI = ui;
            ViewHelper.setBackgroundTintInt(mContainer, mUI.getBackgroundColor());
            ViewHelper.setTintInt(mStatusButtonIcon, mUI.getBackgroundTextColor());
            ViewHelper.setTintInt(mFriendsButtonIcon, mUI.getBackgroundTextColor());
            ViewHelper.setTintInt(mInviteButtonIcon, mUI.getBackgroundTextColor());
            ViewHelper.setTintInt(mCloseButtonIcon, mUI.getBackgroundTextColor());
            ViewHelper.setTextColorInt(mStatusButtonText, mUI.getBackgroundTextColor());
            ViewHelper.setTextColorInt(mFriendsButtonText, mUI.getBackgroundTextColor());
            ViewHelper.setTextColorInt(mInviteButtonText, mUI.getBackgroundTextColor());
            ViewHelper.setTextColorInt(mCloseButtonText, mUI.getBackgroundTextColor());
        }
    }

    /**
     * Banner with a title and a text, plus a close control that starts hidden. Taps on the banner
     * go to the fragment's onClick under the notification id.
     */
    private static class NotificationWidget implements View.OnClickListener {
        private final View mNotification;
        private final TextView mNotificationTitle;
        private final TextView mNotificationText;
        private final View mNotificationClose;


        public NotificationWidget(View parent, View.OnClickListener onClickListener) {
            mNotification = parent.findViewById(R.id.notification);
            mNotificationTitle = parent.findViewById(R.id.notification_title);
            mNotificationText = parent.findViewById(R.id.notification_text);
            mNotificationClose = parent.findViewById(R.id.notification_close);
            // The close widget is hidden:
            ViewHelper.setVisible(mNotificationClose, false);
            // Events
            ViewHelper.setClickListener(onClickListener, mNotification, mNotificationClose);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.notification_close:
                    hide();
                    return;
            }
        }

        public void hide() {
            ViewHelper.setVisible(mNotification, false);
        }

        /**
         * Sets or hides each string. The banner is visible when either the title or the text is
         * still visible, so two empty strings hide it.
         */
        public void show(@StringRes int title, @StringRes int text) {
            ViewHelper.setOrHide(mNotificationTitle, title);
            ViewHelper.setOrHide(mNotificationText, text);
            ViewHelper.setVisibleOrInvisible(mNotification, ViewHelper.anyVisible(
                    mNotificationTitle,
                    mNotificationText
            ));
        }
    }

    /**
     * Static helpers that build AdvancedMarkerOptions from icon bitmaps drawn asynchronously by
     * EventMapInfoWindowAdapter, and that update POI markers in place. Null context or data
     * returns without calling the handler.
     */
    public static class MapHelper {

        /**
         * Friend markers get z-index 2.0. Title and snippet are set only when withTitle is true,
         * and the callers in this class pass false.
         */
        public static void getMarker(Context context, final Friend friend, boolean withTitle, String description, final DoneHandler<AdvancedMarkerOptions> handler) {
            if (context == null || friend == null) {
                return;
            }
            EventMapInfoWindowAdapter.getMarkerBitmap(context, friend, false, new DoneHandler<Bitmap>() {
                @Override
                public void onDone(Bitmap bitmap) {
                    AdvancedMarkerOptions options = new AdvancedMarkerOptions()
                            .position(friend.toLatLng())
                            .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                            .visible(true)
                            .zIndex(2.0f)
                            .collisionBehavior(1);
                    if (withTitle) {
                        options = options
                                .title(friend.getFullName())
                                .snippet(description);
                    }
                    if (handler != null) {
                        handler.onDone(options);
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    if (handler != null) {
                        handler.onFailure(throwable);
                    }
                }
            });
        }

        /**
         * Area markers use the area's own anchor for the icon.
         */
        public static void getMarker(Context context, final Performances.Area area, final DoneHandler<AdvancedMarkerOptions> handler) {
            if (context == null || area == null) {
                return;
            }
            EventMapInfoWindowAdapter.getMarkerBitmap(context, area, new DoneHandler<Bitmap>() {
                @Override
                public void onDone(Bitmap bitmap) {
                    AdvancedMarkerOptions options = new AdvancedMarkerOptions()
                            .position(area.toLatLng())
                            .anchor(area.getMarkerAnchorU(), area.getMarkerAnchorV())
                            .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                            .visible(true)
                            .collisionBehavior(1);
                    if (handler != null) {
                        handler.onDone(options);
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    if (handler != null) {
                        handler.onFailure(throwable);
                    }
                }
            });
        }

        /**
         * POI markers use the POI's own anchor and z-index, so ordering between overlapping POIs
         * comes from the data.
         */
        public static void getMarker(Context context, final EventPOI poi, final DoneHandler<AdvancedMarkerOptions> handler) {
            if (context == null || poi == null) {
                return;
            }
            EventMapInfoWindowAdapter.getMarkerBitmap(context, poi, new DoneHandler<Bitmap>() {
                @Override
                public void onDone(Bitmap bitmap) {
                    AdvancedMarkerOptions options = new AdvancedMarkerOptions()
                            .position(poi.toLatLng())
                            .anchor(poi.getMarkerAnchorU(), poi.getMarkerAnchorV())
                            .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                            .zIndex(poi.getZIndex())
                            .collisionBehavior(1);
                    if (handler != null) {
                        handler.onDone(options);
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    if (handler != null) {
                        handler.onFailure(throwable);
                    }
                }
            });
        }

        /**
         * Shows the marker only when a current POI exists and retags it with that POI, so clicks
         * see current data. Position, anchor and z-index change only when they differ; floats are
         * compared by bit pattern. The icon is redrawn only when the pin layout or photo changed,
         * for example a new photo url.
         */
        public static void updateMarker(Context context, final EventPOI from, final EventPOI to, final Marker marker) {
            if (context == null) {
                return;
            }
            if (marker == null) {
                return;
            }
            marker.setVisible(to != null);
            marker.setTag(to);
            if (to == null) {
                return;
            }
            if (from == null || !from.toLatLng().equals(to.toLatLng())) {
                marker.setPosition(to.toLatLng());
            }
            if (from == null ||
                    (Float.floatToIntBits(from.getMarkerAnchorU()) != Float.floatToIntBits(to.getMarkerAnchorU())) ||
                    (Float.floatToIntBits(from.getMarkerAnchorV()) != Float.floatToIntBits(to.getMarkerAnchorV()))) {
                marker.setAnchor(to.getMarkerAnchorU(), to.getMarkerAnchorV());
            }
            if (from == null ||
                    Float.floatToIntBits(from.getZIndex()) != Float.floatToIntBits(to.getZIndex())) {
                marker.setZIndex(to.getZIndex());
            }
            if (from == null ||
                    (from.getMarkerPinLayout() != to.getMarkerPinLayout()) ||
                    !TextUtils.equals(from.photo, to.photo)) {
                EventMapInfoWindowAdapter.getMarkerBitmap(context, to, new DoneHandler<Bitmap>() {
                    @Override
                    public void onDone(Bitmap bitmap) {
                        if (bitmap == null) {
                            return;
                        }
                        if (marker != null) {
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        Timber.e(throwable);
                    }
                });
            }
        }

        /**
         * Null bounds, a missing corner, or all four corner coordinates exactly 0 count as empty.
         * Bounds from 0,0 to 1,1 are not empty.
         */
        public static boolean isEmpty(LatLngBounds bounds) {
            return (bounds == null || bounds.northeast == null || bounds.southwest == null || (
                    bounds.northeast.latitude == 0 &&
                            bounds.northeast.longitude == 0 &&
                            bounds.southwest.latitude == 0 &&
                            bounds.southwest.longitude == 0));
        }
    }


}
