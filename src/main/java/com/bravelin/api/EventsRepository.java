/*
 * Fetches event data through two Retrofit clients and publishes each outcome as a typed result
 * object on the shared Otto main-thread bus. A request reaches an `onRequestData` overload either
 * as a bus post (after `register()`) or through one of the `requestX` helpers, which call the
 * overload directly. Each overload builds one `Callback` and enqueues it on `mClientOffline`,
 * `mClientOnline` or both, so one request can produce up to two posted results. Responses for
 * which `isOnlineCacheMiss` is true are dropped without a post, while failures are always posted.
 * The auth token, both clients and the last fetched `Event` are shared state: `onSessionChanged`
 * replaces the token and clients and clears the event. Nested types carry request parameters and
 * results, and two singletons keep persisted photo badge counts and per-game colors in memory.
 */
package com.bravelin.api;

import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.api.contracts.EventPOIsResponse;
import com.bravelin.api.contracts.EventRelatedResponse;
import com.bravelin.api.contracts.EventSponsorsResponse;
import com.bravelin.api.contracts.EventVisitorsResponse;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.PhotosResponse;
import com.bravelin.api.contracts.ProfilesResponse;
import com.bravelin.api.contracts.ReviewsPreviousResponse;
import com.bravelin.api.contracts.ReviewsResponse;
import com.bravelin.api.contracts.VideosResponse;
import com.bravelin.api.contracts.WinGameEventResponse;
import com.bravelin.api.contracts.WinGamePrizesResponse;
import com.bravelin.api.contracts.community.RelatedPagesResponse;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.shop.v2.ShopV2;
import com.bravelin.api.data.win.v2.WinGameV2;
import com.bravelin.api.data.win.v2.WinGameV2Colors;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.api.retrofit.interceptors.APIRewriteResponseCacheInterceptor;
import com.bravelin.api.retrofit.interceptors.APIServerTimeInterceptor;
import com.bravelin.bus.BusProvider;
import com.bravelin.bus.MainThreadBus;
import com.bravelin.session.Session;
import com.bravelin.shop.products.TransactionManager;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.preferences.PreferenceCustom;
import com.squareup.otto.Subscribe;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Lazily created singleton whose handlers answer requests only by posting to the bus, never by
 * return value, so callers must subscribe to the matching ChangedRequest type to see results.
 */
public class EventsRepository {

    /**
     * Set by the first call to `instance()`; the constructor is private, so this is the only
     * instance and equals `this` inside any instance method.
     */
    private static EventsRepository THIS = null;

    /**
     * Creates the repository on first use, which also reads the session token and builds both
     * clients; later calls return the same object.
     */
    public static EventsRepository instance() {
        if (THIS == null) THIS = new EventsRepository();
        return THIS;
    }

    /**
     * Token both clients were last built with; `onSessionChanged` compares the incoming token
     * against it to decide whether a rebuild is needed.
     */
    private String mToken;
    /**
     * Every handler enqueues on one or both of these, and every handler calls the same client
     * method on both when it uses two, with identical arguments.
     */
    private AppicClient mClientOffline, mClientOnline;

    /**
     * Runs once, taking whatever token the session holds at that moment; later token changes
     * arrive only through `onSessionChanged`, and only while registered on the bus.
     */
    private EventsRepository() {
        mToken = Session.instance().getToken();
        // Built with the four extra boolean flags of `createService`, unlike the online client on
        // the next line, which uses the shorter overload with only the token.
        mClientOffline = AppicServiceGenerator.createService(AppicClient.class, mToken, false, true, false, false);
        mClientOnline = AppicServiceGenerator.createService(AppicClient.class, mToken);
    }

    /**
     * All results and change notifications go through this one bus; the helpers are posted from
     * Retrofit callbacks as well as synchronously from the cache-hit path.
     */
    public MainThreadBus getBus() {
        return BusProvider.instance();
    }

    /**
     * Needed for bus-posted requests and for `onSessionChanged` to reach this object; the
     * `requestX` helpers call the handlers directly and work without registration, but their
     * results still need subscribers.
     */
    public void register() {
        getBus().register(THIS);
    }

    /**
     * The null guard covers calls made before any instance exists.
     */
    public void unregister() {
        if (THIS != null) getBus().unregister(THIS);
    }

    /**
     * Last non-null `Event` body returned by either client; reused by the `EventDataRequest`
     * handler when refresh is false and the id matches, and cleared whenever the token changes.
     */
    private Event mEventResponse;

    /**
     * A null response is treated as a null token. `TextUtils.equals` treats two nulls as equal, so
     * a repeated logout, or the same token arriving again, returns early and keeps the clients and
     * cached event.
     */
    @Subscribe
    public void onSessionChanged(LoginResponse response) {
        final String token = response == null ? null : response.auth_token;
        if (TextUtils.equals(mToken, token)) return;

        // Dropped so an event fetched with the old token is not served from memory after the
        // switch.
        mEventResponse = null;
        mToken = token;

        // Both clients are rebuilt with the new token, in the same configurations as in the
        // constructor. `token` and `mToken` hold the same value here because of the assignment
        // above.
        mClientOffline = AppicServiceGenerator.createService(AppicClient.class, token, false, true, false, false);
        mClientOnline = AppicServiceGenerator.createService(AppicClient.class, mToken);
    }

    /**
     * Example: if `mEventResponse` has id 7, a request for id 7 with refresh false is answered at
     * once with status 200 and no network call. The same id with refresh true, or id 8, goes to
     * both clients.
     */
    @Subscribe
    public void onRequestData(final EventDataRequest request) {

        if (!request.refresh && mEventResponse != null && mEventResponse.getId() == request.id) {
            Event result = mEventResponse;
            // This post happens synchronously on the calling thread, and the result's `cached`
            // flag keeps its default false.
            post(result, 200, request);
            return;
        }

        // One callback instance serves both enqueued calls, so each response or failure
        // independently builds and posts its own `EventDataChangedRequest`.
        final Callback<Event> callback = new Callback<Event>() {
            @Override
            public void onResponse(Call<Event> call, Response<Event> response) {

                // When this returns true the response produces no post at all, so a subscriber may
                // see only the other client's result. The same check appears in every handler
                // below.
                if (!APIRewriteResponseCacheInterceptor.isOnlineCacheMiss(response)) {
                    EventDataChangedRequest requestChanged = new EventDataChangedRequest();

                    requestChanged.id = request.id;
                    requestChanged.caller = request.caller;
                    requestChanged.refresh = request.refresh;
                    requestChanged.status = response.code();
                    // Lets subscribers tell a response served from cache from one read from the
                    // network, since both clients post through this same path.
                    requestChanged.cached = APIRewriteResponseCacheInterceptor.isFromCache(response);

                    // Non-2xx codes take the else branch. A 2xx code with a null body posts a
                    // result with a null `result` and no error.
                    if (response.isSuccessful()) {
                        Event result = response.body();

                        if (result != null) {

                            // Runs before the event is stored or posted, so both the in-memory
                            // copy and the posted copy reflect it.
                            result.ensurePerformanceLiveStreams();

                            requestChanged.result = result;

                            // Each non-null body overwrites the shared copy, so whichever of the
                            // two responses completes last is what later cache hits return.
                            mEventResponse = result;
                        }

                    } else {
                        // The error body is read into a string and logged together with the
                        // original request. `status` still holds the code, so `hasError()` is true
                        // for codes of 400 and above even if this string is empty.
                        String error = APIFabricLoggingInterceptor.bodyToString(response);
                        APIFabricLoggingInterceptor.logAPIException(call.request(), error);
                        try {
                            requestChanged.error = error;
                        } catch (Throwable t) {
                            Timber.e(t);
                        }
                    }

                    // Posted for success, for an empty body and for an HTTP error alike;
                    // subscribers distinguish them with `hasError()` and `result`.
                    getBus().post(requestChanged);
                }
            }

            @Override
            public void onFailure(Call<Event> call, Throwable t) {
                // Failures skip the cache-miss check, so every failed call is logged and posted.
                // `status` stays 0 here, and the throwable is what makes `hasError()` true.
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                EventDataChangedRequest requestChanged = new EventDataChangedRequest();

                requestChanged.id = request.id;
                requestChanged.caller = request.caller;
                requestChanged.refresh = request.refresh;
                requestChanged.throwable = t;

                getBus().post(requestChanged);
            }
        };

        // Both calls send the app's two-letter language code. Offline is enqueued first, but
        // callbacks run as each call completes, so the order of the two posts is not fixed.
        mClientOffline.getEvent(request.id, AppLanguage.getTwoLetter()).enqueue(callback);
        mClientOnline.getEvent(request.id, AppLanguage.getTwoLetter()).enqueue(callback);
    }

    /**
     * Has no cache-hit shortcut: each request hits both clients, and each non-dropped response is
     * posted with the id and refresh flag echoed back.
     */
    @Subscribe
    public void onRequestData(final EventPOIsRequest request) {

        final Callback<EventPOIsResponse> callback = new Callback<EventPOIsResponse>() {
            @Override
            public void onResponse(Call<EventPOIsResponse> call, Response<EventPOIsResponse> response) {

                if (!APIRewriteResponseCacheInterceptor.isOnlineCacheMiss(response)) {
                    EventPOIsChangedRequest requestChanged = new EventPOIsChangedRequest();

                    requestChanged.id = request.id;
                    requestChanged.refresh = request.refresh;
                    requestChanged.status = response.code();

                    if (response.isSuccessful()) {
                        EventPOIsResponse result = response.body();

                        if (result != null) {
                            requestChanged.result = result;
                        }

                    } else {
                        String error = APIFabricLoggingInterceptor.bodyToString(response);
                        APIFabricLoggingInterceptor.logAPIException(call.request(), error);
                        try {
                            requestChanged.error = error;
                        } catch (Throwable t) {
                            Timber.e(t);
                        }
                    }

                    getBus().post(requestChanged);
                }
            }

            @Override
            public void onFailure(Call<EventPOIsResponse> call, Throwable t) {
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                EventPOIsChangedRequest requestChanged = new EventPOIsChangedRequest();

                requestChanged.id = request.id;
                requestChanged.refresh = request.refresh;
                requestChanged.throwable = t;

                getBus().post(requestChanged);
            }
        };

        // Same id on both clients, each response handled by the shared callback above.
        mClientOffline.getEventPOIs(request.id).enqueue(callback);
        mClientOnline.getEventPOIs(request.id).enqueue(callback);
    }

    /**
     * Like the POI handler, with no memory cache; both responses are posted.
     */
    @Subscribe
    public void onRequestData(final EventVisitorsRequest request) {

        final Callback<EventVisitorsResponse> callback = new Callback<EventVisitorsResponse>() {
            @Override
            public void onResponse(Call<EventVisitorsResponse> call, Response<EventVisitorsResponse> response) {

                if (!APIRewriteResponseCacheInterceptor.isOnlineCacheMiss(response)) {
                    EventVisitorsChangedRequest requestChanged = new EventVisitorsChangedRequest();

                    requestChanged.id = request.id;
                    requestChanged.refresh = request.refresh;
                    requestChanged.status = response.code();

                    if (response.isSuccessful()) {
                        EventVisitorsResponse result = response.body();

                        if (result != null) {
                            requestChanged.result = result;
                        }

                    } else {
                        String error = APIFabricLoggingInterceptor.bodyToString(response);
                        APIFabricLoggingInterceptor.logAPIException(call.request(), error);
                        try {
                            requestChanged.error = error;
                        } catch (Throwable t) {
                            Timber.e(t);
                        }
                    }

                    getBus().post(requestChanged);
                }
            }

            @Override
            public void onFailure(Call<EventVisitorsResponse> call, Throwable t) {
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                EventVisitorsChangedRequest requestChanged = new EventVisitorsChangedRequest();

                requestChanged.id = request.id;
                requestChanged.refresh = request.refresh;
                requestChanged.throwable = t;

                getBus().post(requestChanged);
            }
        };

        // Both clients receive the same fixed arguments after the id, so a change to one of them
        // must be made in both calls to keep the two results comparable.
        mClientOffline.getEventVisitors(request.id, 100, false, "both", "both", 18, 200).enqueue(callback);
        mClientOnline.getEventVisitors(request.id, 100, false, "both", "both", 18, 200).enqueue(callback);
    }

    /**
     * Paged; `page` is copied into every outcome so a subscriber can place the result in the right
     * page of its list.
     */
    @Subscribe
    public void onRequestData(final EventPhotosRequest request) {

        final Callback<PhotosResponse> callback = new Callback<PhotosResponse>() {
            @Override
            public void onResponse(Call<PhotosResponse> call, Response<PhotosResponse> response) {

                if (!APIRewriteResponseCacheInterceptor.isOnlineCacheMiss(response)) {
                    EventPhotosChangedRequest requestChanged = new EventPhotosChangedRequest();

                    requestChanged.id = request.id;
                    requestChanged.page = request.page;
                    requestChanged.refresh = request.refresh;
                    requestChanged.status = response.code();

                    if (response.isSuccessful()) {
                        PhotosResponse result = response.body();

                        if (result != null) {
                            requestChanged.result = result;
                        }

                    } else {
                        String error = APIFabricLoggingInterceptor.bodyToString(response);
                        APIFabricLoggingInterceptor.logAPIException(call.request(), error);
                        try {
                            requestChanged.error = error;
                        } catch (Throwable t) {
                            Timber.e(t);
                        }
                    }

                    getBus().post(requestChanged);
                }
            }

            @Override
            public void onFailure(Call<PhotosResponse> call, Throwable t) {
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                EventPhotosChangedRequest requestChanged = new EventPhotosChangedRequest();

                requestChanged.id = request.id;
                requestChanged.page = request.page;
                requestChanged.refresh = request.refresh;
                requestChanged.throwable = t;

                getBus().post(requestChanged);
            }
        };

        // Only the online client is used here, so each photos request yields at most one post.
        mClientOnline.getEventPhotos(request.id, request.page).enqueue(callback);
    }

    /**
     * Paged like photos, but both clients are queried, so a page can arrive twice.
     */
    @Subscribe
    public void onRequestData(final EventVideosRequest request) {

        final Callback<VideosResponse> callback = new Callback<VideosResponse>() {
            @Override
            public void onResponse(Call<VideosResponse> call, Response<VideosResponse> response) {

                if (!APIRewriteResponseCacheInterceptor.isOnlineCacheMiss(response)) {
                    EventVideosChangedRequest requestChanged = new EventVideosChangedRequest();

                    requestChanged.id = request.id;
                    requestChanged.page = request.page;
                    requestChanged.refresh = request.refresh;
                    requestChanged.status = response.code();

                    if (response.isSuccessful()) {
                        VideosResponse result = response.body();

                        if (result != null) {
                            requestChanged.result = result;
                        }

                    } else {
                        String error = APIFabricLoggingInterceptor.bodyToString(response);
                        APIFabricLoggingInterceptor.logAPIException(call.request(), error);
                        try {
                            requestChanged.error = error;
                        } catch (Throwable t) {
                            Timber.e(t);
                        }
                    }

                    getBus().post(requestChanged);
                }
            }

            @Override
            public void onFailure(Call<VideosResponse> call, Throwable t) {
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                EventVideosChangedRequest requestChanged = new EventVideosChangedRequest();

                requestChanged.id = request.id;
                requestChanged.page = request.page;
                requestChanged.refresh = request.refresh;
                requestChanged.throwable = t;

                getBus().post(requestChanged);
            }
        };

        // The client method is `getEventMovies`; its body is delivered to subscribers as
        // `VideosResponse`.
        mClientOffline.getEventMovies(request.id, request.page).enqueue(callback);
        mClientOnline.getEventMovies(request.id, request.page).enqueue(callback);
    }

    /**
     * Same shape as the POI handler, with `EventRelatedResponse` results.
     */
    @Subscribe
    public void onRequestData(final EventRelatedRequest request) {

        final Callback<EventRelatedResponse> callback = new Callback<EventRelatedResponse>() {
            @Override
            public void onResponse(Call<EventRelatedResponse> call, Response<EventRelatedResponse> response) {

                if (!APIRewriteResponseCacheInterceptor.isOnlineCacheMiss(response)) {
                    EventRelatedChangedRequest requestChanged = new EventRelatedChangedRequest();

                    requestChanged.id = request.id;
                    requestChanged.refresh = request.refresh;
                    requestChanged.status = response.code();

                    if (response.isSuccessful()) {
                        EventRelatedResponse result = response.body();

                        if (result != null) {
                            requestChanged.result = result;
                        }

                    } else {
                        String error = APIFabricLoggingInterceptor.bodyToString(response);
                        APIFabricLoggingInterceptor.logAPIException(call.request(), error);
                        try {
                            requestChanged.error = error;
                        } catch (Throwable t) {
                            Timber.e(t);
                        }
                    }

                    getBus().post(requestChanged);
                }
            }

            @Override
            public void onFailure(Call<EventRelatedResponse> call, Throwable t) {
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                EventRelatedChangedRequest requestChanged = new EventRelatedChangedRequest();

                requestChanged.id = request.id;
                requestChanged.refresh = request.refresh;
                requestChanged.throwable = t;

                getBus().post(requestChanged);
            }
        };

        mClientOffline.getEventRelated(request.id).enqueue(callback);
        mClientOnline.getEventRelated(request.id).enqueue(callback);
    }

    /**
     * Online only. `page` and `ordering` are both sent, but only `page` is echoed back in the
     * result.
     */
    @Subscribe
    public void onRequestData(final EventReviewsRequest request) {

        final Callback<ReviewsResponse> callback = new Callback<ReviewsResponse>() {
            @Override
            public void onResponse(Call<ReviewsResponse> call, Response<ReviewsResponse> response) {

                if (!APIRewriteResponseCacheInterceptor.isOnlineCacheMiss(response)) {
                    EventReviewsChangedRequest requestChanged = new EventReviewsChangedRequest();

                    requestChanged.id = request.id;
                    requestChanged.page = request.page;
                    requestChanged.refresh = request.refresh;
                    requestChanged.status = response.code();

                    if (response.isSuccessful()) {
                        ReviewsResponse result = response.body();

                        if (result != null) {
                            requestChanged.result = result;
                        }

                    } else {
                        String error = APIFabricLoggingInterceptor.bodyToString(response);
                        APIFabricLoggingInterceptor.logAPIException(call.request(), error);
                        try {
                            requestChanged.error = error;
                        } catch (Throwable t) {
                            Timber.e(t);
                        }
                    }

                    getBus().post(requestChanged);
                }
            }

            @Override
            public void onFailure(Call<ReviewsResponse> call, Throwable t) {
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                EventReviewsChangedRequest requestChanged = new EventReviewsChangedRequest();

                requestChanged.id = request.id;
                requestChanged.page = request.page;
                requestChanged.refresh = request.refresh;
                requestChanged.throwable = t;

                getBus().post(requestChanged);
            }
        };

        // Passes page and ordering straight through as given by `requestReviews`.
        mClientOnline.reviewGet(request.id, request.page, request.ordering).enqueue(callback);
    }

    /**
     * The `overview` flag selects between two online endpoints, and it is echoed in both outcomes
     * so a subscriber can tell which list a result belongs to.
     */
    @Subscribe
    public void onRequestData(final EventReviewsPreviousRequest request) {

        final Callback<ReviewsPreviousResponse> callback = new Callback<ReviewsPreviousResponse>() {
            @Override
            public void onResponse(Call<ReviewsPreviousResponse> call, Response<ReviewsPreviousResponse> response) {

                if (!APIRewriteResponseCacheInterceptor.isOnlineCacheMiss(response)) {
                    EventReviewsPreviousChangedRequest requestChanged = new EventReviewsPreviousChangedRequest();

                    requestChanged.id = request.id;
                    requestChanged.refresh = request.refresh;
                    requestChanged.status = response.code();
                    requestChanged.overview = request.overview;

                    if (response.isSuccessful()) {
                        ReviewsPreviousResponse result = response.body();

                        if (result != null) {
                            requestChanged.result = result;
                        }

                    } else {
                        String error = APIFabricLoggingInterceptor.bodyToString(response);
                        APIFabricLoggingInterceptor.logAPIException(call.request(), error);
                        try {
                            requestChanged.error = error;
                        } catch (Throwable t) {
                            Timber.e(t);
                        }
                    }

                    // Blocked entries are removed after the success or error branch and before
                    // posting, so subscribers only ever see the filtered list; an error leaves
                    // `result` null and skips this step.
                    if (requestChanged.result != null) {
                        requestChanged.result.removeBlocked();
                    }

                    getBus().post(requestChanged);
                }
            }

            @Override
            public void onFailure(Call<ReviewsPreviousResponse> call, Throwable t) {
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                EventReviewsPreviousChangedRequest requestChanged = new EventReviewsPreviousChangedRequest();

                requestChanged.id = request.id;
                requestChanged.refresh = request.refresh;
                requestChanged.throwable = t;
                // Copied on failure too, so a failed overview request can still be matched to the
                // overview view.
                requestChanged.overview = request.overview;

                getBus().post(requestChanged);
            }
        };

        (request.overview ? mClientOnline.reviewGetPreviousEventsOverview(request.id) : mClientOnline.reviewGetPreviousEvents(request.id)).enqueue(callback);
    }

    /**
     * Result type is `WinGamePrizesResponse`; both clients are queried and each response is
     * posted.
     */
    @Subscribe
    public void onRequestData(final EventUserTicketsRequest request) {

        final Callback<WinGamePrizesResponse> callback = new Callback<WinGamePrizesResponse>() {
            @Override
            public void onResponse(Call<WinGamePrizesResponse> call, Response<WinGamePrizesResponse> response) {

                if (!APIRewriteResponseCacheInterceptor.isOnlineCacheMiss(response)) {
                    EventUserTicketsChangedRequest requestChanged = new EventUserTicketsChangedRequest();

                    requestChanged.id = request.id;
                    requestChanged.refresh = request.refresh;
                    requestChanged.status = response.code();

                    if (response.isSuccessful()) {
                        WinGamePrizesResponse result = response.body();

                        if (result != null) {
                            requestChanged.result = result;
                        }

                    } else {
                        String error = APIFabricLoggingInterceptor.bodyToString(response);
                        APIFabricLoggingInterceptor.logAPIException(call.request(), error);
                        try {
                            requestChanged.error = error;
                        } catch (Throwable t) {
                            Timber.e(t);
                        }
                    }

                    getBus().post(requestChanged);
                }
            }

            @Override
            public void onFailure(Call<WinGamePrizesResponse> call, Throwable t) {
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                EventUserTicketsChangedRequest requestChanged = new EventUserTicketsChangedRequest();

                requestChanged.id = request.id;
                requestChanged.refresh = request.refresh;
                requestChanged.throwable = t;

                getBus().post(requestChanged);
            }
        };

        mClientOffline.getEventUserTickets(request.id).enqueue(callback);
        mClientOnline.getEventUserTickets(request.id).enqueue(callback);
    }

    /**
     * Each non-null shop body also updates `TransactionManager`, so with two clients that update
     * can run twice per request, the later response setting the final value.
     */
    @Subscribe
    public void onRequestData(final EventTicketsRequest request) {

        final Callback<ShopV2> callback = new Callback<ShopV2>() {
            @Override
            public void onResponse(Call<ShopV2> call, Response<ShopV2> response) {

                if (!APIRewriteResponseCacheInterceptor.isOnlineCacheMiss(response)) {
                    EventTicketsChangedRequest requestChanged = new EventTicketsChangedRequest();

                    requestChanged.id = request.id;
                    requestChanged.refresh = request.refresh;
                    requestChanged.status = response.code();

                    if (response.isSuccessful()) {
                        ShopV2 result = response.body();

                        if (result != null) {
                            // Called before the result is posted, so subscribers reacting to the
                            // event find the shop uuid and description already set.
                            TransactionManager.instance().setShop(result.getUuid(), result.description);
                            requestChanged.result = result;
                        }

                    } else {
                        String error = APIFabricLoggingInterceptor.bodyToString(response);
                        APIFabricLoggingInterceptor.logAPIException(call.request(), error);
                        try {
                            requestChanged.error = error;
                        } catch (Throwable t) {
                            Timber.e(t);
                        }
                    }

                    getBus().post(requestChanged);
                }
            }

            @Override
            public void onFailure(Call<ShopV2> call, Throwable t) {
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                EventTicketsChangedRequest requestChanged = new EventTicketsChangedRequest();

                requestChanged.id = request.id;
                requestChanged.refresh = request.refresh;
                requestChanged.throwable = t;

                getBus().post(requestChanged);
            }
        };

        // The second argument is passed as null on both clients.
        mClientOffline.getEventTickets(request.id, null).enqueue(callback);
        mClientOnline.getEventTickets(request.id, null).enqueue(callback);
    }

    /**
     * Both clients are queried with the event id.
     */
    @Subscribe
    public void onRequestData(final EventSponsorsRequest request) {

        final Callback<EventSponsorsResponse> callback = new Callback<EventSponsorsResponse>() {
            @Override
            public void onResponse(Call<EventSponsorsResponse> call, Response<EventSponsorsResponse> response) {

                if (!APIRewriteResponseCacheInterceptor.isOnlineCacheMiss(response)) {
                    EventSponsorsChangedRequest requestChanged = new EventSponsorsChangedRequest();

                    requestChanged.id = request.id;
                    requestChanged.refresh = request.refresh;
                    requestChanged.status = response.code();

                    if (response.isSuccessful()) {
                        EventSponsorsResponse result = response.body();

                        if (result != null) {
                            requestChanged.result = result;
                        }

                    } else {
                        String error = APIFabricLoggingInterceptor.bodyToString(response);
                        APIFabricLoggingInterceptor.logAPIException(call.request(), error);
                        try {
                            requestChanged.error = error;
                        } catch (Throwable t) {
                            Timber.e(t);
                        }
                    }

                    getBus().post(requestChanged);
                }
            }

            @Override
            public void onFailure(Call<EventSponsorsResponse> call, Throwable t) {
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                EventSponsorsChangedRequest requestChanged = new EventSponsorsChangedRequest();

                requestChanged.id = request.id;
                requestChanged.refresh = request.refresh;
                requestChanged.throwable = t;

                getBus().post(requestChanged);
            }
        };

        mClientOffline.getEventSponsors(request.id).enqueue(callback);
        mClientOnline.getEventSponsors(request.id).enqueue(callback);
    }

    /**
     * Searches profiles online by `name`. `id` and `caller` are not sent; they are only copied
     * back so the subscriber can match the result to its request.
     */
    @Subscribe
    public void onRequestData(final EventMapInviteProfilesRequest request) {

        final Callback<ProfilesResponse> callback = new Callback<ProfilesResponse>() {
            @Override
            public void onResponse(Call<ProfilesResponse> call, Response<ProfilesResponse> response) {

                if (!APIRewriteResponseCacheInterceptor.isOnlineCacheMiss(response)) {
                    EventMapInviteProfilesChangedRequest requestChanged = new EventMapInviteProfilesChangedRequest();

                    requestChanged.id = request.id;
                    requestChanged.caller = request.caller;
                    requestChanged.refresh = request.refresh;
                    requestChanged.status = response.code();

                    if (response.isSuccessful()) {
                        ProfilesResponse result = response.body();

                        if (result != null) {
                            requestChanged.result = result;
                        }

                    } else {
                        String error = APIFabricLoggingInterceptor.bodyToString(response);
                        APIFabricLoggingInterceptor.logAPIException(call.request(), error);
                        try {
                            requestChanged.error = error;
                        } catch (Throwable t) {
                            Timber.e(t);
                        }
                    }

                    getBus().post(requestChanged);
                }
            }

            @Override
            public void onFailure(Call<ProfilesResponse> call, Throwable t) {
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                EventMapInviteProfilesChangedRequest requestChanged = new EventMapInviteProfilesChangedRequest();

                requestChanged.id = request.id;
                requestChanged.caller = request.caller;
                requestChanged.refresh = request.refresh;
                requestChanged.throwable = t;

                getBus().post(requestChanged);
            }
        };

        // One online call, so one post at most; a null `name` is passed through to the client as
        // given.
        mClientOnline.searchProfiles(request.name).enqueue(callback);
    }

    /**
     * Related pages for the event from both clients; `caller` is echoed so several screens can
     * share this result type.
     */
    @Subscribe
    public void onRequestData(final EventPagesRequest request) {

        final Callback<RelatedPagesResponse> callback = new Callback<RelatedPagesResponse>() {
            @Override
            public void onResponse(Call<RelatedPagesResponse> call, Response<RelatedPagesResponse> response) {

                if (!APIRewriteResponseCacheInterceptor.isOnlineCacheMiss(response)) {
                    EventPagesChangedRequest requestChanged = new EventPagesChangedRequest();

                    requestChanged.id = request.id;
                    requestChanged.caller = request.caller;
                    requestChanged.refresh = request.refresh;
                    requestChanged.status = response.code();

                    if (response.isSuccessful()) {
                        RelatedPagesResponse result = response.body();

                        if (result != null) {
                            requestChanged.result = result;
                        }

                    } else {
                        String error = APIFabricLoggingInterceptor.bodyToString(response);
                        APIFabricLoggingInterceptor.logAPIException(call.request(), error);
                        try {
                            requestChanged.error = error;
                        } catch (Throwable t) {
                            Timber.e(t);
                        }
                    }

                    getBus().post(requestChanged);
                }
            }

            @Override
            public void onFailure(Call<RelatedPagesResponse> call, Throwable t) {
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                EventPagesChangedRequest requestChanged = new EventPagesChangedRequest();

                requestChanged.id = request.id;
                requestChanged.caller = request.caller;
                requestChanged.refresh = request.refresh;
                requestChanged.throwable = t;

                getBus().post(requestChanged);
            }
        };

        mClientOffline.eventRelatedPages(request.id).enqueue(callback);
        mClientOnline.eventRelatedPages(request.id).enqueue(callback);
    }

    /**
     * Online only. A successful body is stamped with server time and its colors are recorded
     * before posting.
     */
    @Subscribe
    public void onRequestData(final GameRequest request) {

        final Callback<WinGameEventResponse> callback = new Callback<WinGameEventResponse>() {
            @Override
            public void onResponse(Call<WinGameEventResponse> call, Response<WinGameEventResponse> response) {

                if (!APIRewriteResponseCacheInterceptor.isOnlineCacheMiss(response)) {
                    GameChangedRequest requestChanged = new GameChangedRequest();

                    requestChanged.id = request.id;
                    requestChanged.caller = request.caller;
                    requestChanged.refresh = request.refresh;
                    requestChanged.status = response.code();

                    if (response.isSuccessful()) {
                        WinGameEventResponse result = response.body();

                        if (result != null) {

                            // The server time is read from the response by
                            // `APIServerTimeInterceptor` and stored on the result before any
                            // subscriber sees it.
                            result.setServerTime(APIServerTimeInterceptor.getServerTime(response));

                            requestChanged.result = result;

                            // `GameColorsManager.add` returns false for a null `v2` without
                            // touching the map, so bodies without it are still posted normally.
                            GameColorsManager.instance().add(result.v2);
                        }

                    } else {
                        String error = APIFabricLoggingInterceptor.bodyToString(response);
                        // A 404 is posted as an error but not logged. It still counts in
                        // `hasError()` because the status is 400 or above.
                        if (requestChanged.status != 404)
                            APIFabricLoggingInterceptor.logAPIException(call.request(), error);
                        try {
                            requestChanged.error = error;
                        } catch (Throwable t) {
                            Timber.e(t);
                        }
                    }

                    getBus().post(requestChanged);
                }
            }

            @Override
            public void onFailure(Call<WinGameEventResponse> call, Throwable t) {
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                GameChangedRequest requestChanged = new GameChangedRequest();

                requestChanged.id = request.id;
                requestChanged.caller = request.caller;
                requestChanged.refresh = request.refresh;
                requestChanged.throwable = t;

                getBus().post(requestChanged);
            }
        };

        mClientOnline.gameGetByEventId(request.id).enqueue(callback);
    }

    /**
     * Builds a result with the given status and no error or throwable, then posts it
     * synchronously; a null result posts nothing. `page` is not copied by this helper.
     */
    private void post(WinGamePrizesResponse result, int status, EventUserTicketsRequest request) {
        if (result == null) return;
        EventUserTicketsChangedRequest requestChanged = new EventUserTicketsChangedRequest();
        requestChanged.id = request.id;
        requestChanged.caller = request.caller;
        requestChanged.refresh = request.refresh;
        requestChanged.status = status;
        requestChanged.result = result;
        getBus().post(requestChanged);
    }

    /**
     * Same pattern for shop results; `TransactionManager` is not updated on this path.
     */
    private void post(ShopV2 result, int status, EventTicketsRequest request) {
        if (result == null) return;
        EventTicketsChangedRequest requestChanged = new EventTicketsChangedRequest();
        requestChanged.id = request.id;
        requestChanged.caller = request.caller;
        requestChanged.refresh = request.refresh;
        requestChanged.status = status;
        requestChanged.result = result;
        getBus().post(requestChanged);
    }

    /**
     * Same pattern for related-events results.
     */
    private void post(EventRelatedResponse result, int status, EventRelatedRequest request) {
        if (result == null) return;
        EventRelatedChangedRequest requestChanged = new EventRelatedChangedRequest();
        requestChanged.id = request.id;
        requestChanged.caller = request.caller;
        requestChanged.refresh = request.refresh;
        requestChanged.status = status;
        requestChanged.result = result;
        getBus().post(requestChanged);
    }

    /**
     * Same pattern for videos; unlike the network path, `page` is left at 0.
     */
    private void post(VideosResponse result, int status, EventVideosRequest request) {
        if (result == null) return;
        EventVideosChangedRequest requestChanged = new EventVideosChangedRequest();
        requestChanged.id = request.id;
        requestChanged.caller = request.caller;
        requestChanged.refresh = request.refresh;
        requestChanged.status = status;
        requestChanged.result = result;
        getBus().post(requestChanged);
    }

    /**
     * Same pattern for photos; `page` is left at 0 here too.
     */
    private void post(PhotosResponse result, int status, EventPhotosRequest request) {
        if (result == null) return;
        EventPhotosChangedRequest requestChanged = new EventPhotosChangedRequest();
        requestChanged.id = request.id;
        requestChanged.caller = request.caller;
        requestChanged.refresh = request.refresh;
        requestChanged.status = status;
        requestChanged.result = result;
        getBus().post(requestChanged);
    }

    /**
     * Same pattern for visitors results.
     */
    private void post(EventVisitorsResponse result, int status, EventVisitorsRequest request) {
        if (result == null) return;
        EventVisitorsChangedRequest requestChanged = new EventVisitorsChangedRequest();
        requestChanged.id = request.id;
        requestChanged.caller = request.caller;
        requestChanged.refresh = request.refresh;
        requestChanged.status = status;
        requestChanged.result = result;
        getBus().post(requestChanged);
    }

    /**
     * Used by the `EventDataRequest` cache-hit path with status 200. `cached` keeps its default
     * false, so subscribers cannot tell a memory hit from a fresh network result.
     */
    private void post(Event result, int status, EventDataRequest request) {
        if (result == null) return;
        EventDataChangedRequest requestChanged = new EventDataChangedRequest();
        requestChanged.id = request.id;
        requestChanged.caller = request.caller;
        requestChanged.refresh = request.refresh;
        requestChanged.status = status;
        requestChanged.result = result;
        getBus().post(requestChanged);
    }

    /**
     * Convenience form with a null caller; results then match only `isCaller(null)`.
     */
    public void requestEvent(int id, boolean refresh) {
        requestEvent(id, refresh, null);
    }

    /**
     * Calls the handler directly rather than posting the request to the bus, so a cache hit is
     * posted before this method returns.
     */
    public void requestEvent(int id, boolean refresh, String caller) {
        EventDataRequest request = new EventDataRequest();
        request.id = id;
        request.refresh = refresh;
        request.caller = caller;
        onRequestData(request);
    }

    /**
     * Builds a POI request with caller and refresh and calls the handler directly.
     */
    public void requestEventPOIs(int id, boolean refresh, String caller) {
        EventPOIsRequest request = new EventPOIsRequest();
        request.id = id;
        request.refresh = refresh;
        request.caller = caller;
        onRequestData(request);
    }

    /**
     * No caller is set, so the visitors result's caller is null.
     */
    public void requestVisitors(int id, boolean refresh) {
        EventVisitorsRequest request = new EventVisitorsRequest();
        request.id = id;
        request.refresh = refresh;
        onRequestData(request);
    }

    /**
     * Page is sent to both clients and echoed in their results.
     */
    public void requestVideos(int id, int page, boolean refresh) {
        EventVideosRequest request = new EventVideosRequest();
        request.id = id;
        request.page = page;
        request.refresh = refresh;
        onRequestData(request);
    }

    /**
     * Page is sent to the online client only.
     */
    public void requestPhotos(int id, int page, boolean refresh) {
        EventPhotosRequest request = new EventPhotosRequest();
        request.id = id;
        request.page = page;
        request.refresh = refresh;
        onRequestData(request);
    }

    /**
     * Related events for the id; refresh is echoed in the result.
     */
    public void requestRelated(int id, boolean refresh) {
        EventRelatedRequest request = new EventRelatedRequest();
        request.id = id;
        request.refresh = refresh;
        onRequestData(request);
    }

    /**
     * Ordering is passed through as given to the online review call.
     */
    public void requestReviews(int id, int page, String ordering, boolean refresh) {
        EventReviewsRequest request = new EventReviewsRequest();
        request.id = id;
        request.page = page;
        request.ordering = ordering;
        request.refresh = refresh;
        onRequestData(request);
    }

    /**
     * `overview` chooses the endpoint in the handler and is echoed back.
     */
    public void requestPreviousReviews(int id, boolean overview, boolean refresh) {
        EventReviewsPreviousRequest request = new EventReviewsPreviousRequest();
        request.id = id;
        request.refresh = refresh;
        request.overview = overview;
        onRequestData(request);
    }

    /**
     * No page is set, so the request's `page` stays 0.
     */
    public void requestUserTickets(int id, boolean refresh) {
        EventUserTicketsRequest request = new EventUserTicketsRequest();
        request.id = id;
        request.refresh = refresh;
        onRequestData(request);
    }

    /**
     * Ticket shop lookup; a non-null result also updates `TransactionManager`.
     */
    public void requestTickets(int id, boolean refresh) {
        EventTicketsRequest request = new EventTicketsRequest();
        request.id = id;
        request.refresh = refresh;
        onRequestData(request);
    }

    /**
     * Builds a sponsors request and calls the handler directly.
     */
    public void requestSponsors(int id, int page, boolean refresh) {
        EventSponsorsRequest request = new EventSponsorsRequest();
        request.id = id;
        request.page = page;
        request.refresh = refresh;
        onRequestData(request);
    }

    /**
     * Name is the search text; id and caller only tag the result.
     */
    public void requestMapInviteProfiles(int id, String name, boolean refresh, String caller) {
        EventMapInviteProfilesRequest request = new EventMapInviteProfilesRequest();
        request.id = id;
        request.name = name;
        request.caller = caller;
        request.refresh = refresh;
        onRequestData(request);
    }

    /**
     * Caller lets several screens share the pages result type.
     */
    public void requestPages(int id, boolean refresh, String caller) {
        EventPagesRequest request = new EventPagesRequest();
        request.id = id;
        request.caller = caller;
        request.refresh = refresh;
        onRequestData(request);
    }

    /**
     * Game lookup by event id, online only.
     */
    public void requestGame(int id, boolean refresh, String caller) {
        GameRequest request = new GameRequest();
        request.id = id;
        request.caller = caller;
        request.refresh = refresh;
        onRequestData(request);
    }

    /**
     * Shared base for both request and result types, so requests carry the same fields; `error`,
     * `status` and `throwable` are only filled on results.
     */
    @SuppressWarnings("WeakerAccess")
    public static class BaseChangedRequest {

        public int id;
        public boolean refresh;
        public String error;
        public int status;
        public Throwable throwable;
        public String caller;

        /**
         * Example: status 404 with empty error gives true; status 200 with a null result gives
         * false; a failure has status 0 but a throwable, giving true; a cache hit has status 200
         * and gives false.
         */
        public boolean hasError() {
            return !TextUtils.isEmpty(error) || throwable != null || status >= 400;
        }

        /**
         * Null-tolerant: a result with a null caller matches `isCaller(null)` and no other value.
         */
        public boolean isCaller(String caller) {
            return TextUtils.equals(this.caller, caller);
        }
    }

    // Game
    public static class GameRequest extends BaseChangedRequest {
    }

    /**
     * `result` is null for errors, failures and empty bodies.
     */
    public static class GameChangedRequest extends BaseChangedRequest {
        public WinGameEventResponse result;
    }

    // Pages
    public static class EventPagesRequest extends BaseChangedRequest {
    }

    /**
     * Result holder for related pages; `caller` is echoed from the request.
     */
    public static class EventPagesChangedRequest extends BaseChangedRequest {
        public RelatedPagesResponse result;
    }

    // Map
    public static class EventMapInviteProfilesRequest extends BaseChangedRequest {
        /**
         * Search text sent to the profile search; it is not echoed in the result.
         */
        public String name;
    }

    public static class EventMapInviteProfilesChangedRequest extends BaseChangedRequest {
        /**
         * Profiles returned by the search, or null on error.
         */
        public ProfilesResponse result;
    }

    // Previous Reviews
    public static class EventReviewsPreviousRequest extends BaseChangedRequest {
        /**
         * Chooses the overview endpoint when true.
         */
        public boolean overview;
    }

    public static class EventReviewsPreviousChangedRequest extends BaseChangedRequest {
        /**
         * Already filtered by `removeBlocked` when non-null.
         */
        public ReviewsPreviousResponse result;
        public boolean overview;
    }

    // Reviews
    public static class EventReviewsRequest extends BaseChangedRequest {
        /**
         * Page index sent to the online review call.
         */
        public int page;
        public String ordering;
    }

    public static class EventReviewsChangedRequest extends BaseChangedRequest {
        /**
         * Echoed from the request on both success and failure.
         */
        public int page;
        public ReviewsResponse result;
    }

    // Sponsors
    public static class EventSponsorsRequest extends BaseChangedRequest {
        public int page;
    }

    public static class EventSponsorsChangedRequest extends BaseChangedRequest {
        /**
         * Result holder for sponsors; `page` is a plain field here.
         */
        public int page;
        public EventSponsorsResponse result;
    }

    // Tickets
    public static class EventTicketsRequest extends BaseChangedRequest {
    }

    public static class EventTicketsChangedRequest extends BaseChangedRequest {
        /**
         * Null on error; when non-null it was also passed to `TransactionManager`.
         */
        public ShopV2 result;
    }

    // User Tickets
    public static class EventUserTicketsRequest extends BaseChangedRequest {
        public int page;
    }

    public static class EventUserTicketsChangedRequest extends BaseChangedRequest {
        /**
         * Result holder for user tickets, typed as prize results.
         */
        public int page;
        public WinGamePrizesResponse result;
    }

    // Related
    public static class EventRelatedRequest extends BaseChangedRequest {
    }

    public static class EventRelatedChangedRequest extends BaseChangedRequest {
        /**
         * Result holder for related events, or null.
         */
        public EventRelatedResponse result;
    }

    // Videos
    public static class EventVideosRequest extends BaseChangedRequest {
        public int page;
    }

    public static class EventVideosChangedRequest extends BaseChangedRequest {
        /**
         * Echoed page on the network path; 0 on the `post` helper path.
         */
        public int page;
        public VideosResponse result;
    }

    // Photos
    public static class EventPhotosRequest extends BaseChangedRequest {
        public int page;
    }

    /**
     * Keeps a persisted map from event id to a photo badge count. The map is loaded once, and
     * every change writes the whole map back to preferences.
     */
    public static class PhotosBadgeManager {
        /**
         * Concrete subclass so `PreferenceCustom` can be given a single class, `BadgesMap.class`,
         * with fixed key and value types.
         */
        @SuppressWarnings("serial")
        public static class BadgesMap extends HashMap<Integer, Integer> {
        }

        /**
         * Counts are stored under this key, so they are read back only while the same key is used.
         */
        private final static String KEY = "com.bravelin.event.badge.photos.v1";

        /**
         * Separate lazy singleton, independent of the repository's own `THIS`.
         */
        private static PhotosBadgeManager THIS = null;

        public static PhotosBadgeManager instance() {
            if (THIS == null) THIS = new PhotosBadgeManager();
            return THIS;
        }

        /**
         * Storage for the map, created once with the application context.
         */
        private final PreferenceCustom<BadgesMap> pref;

        /**
         * In-memory copy that `get` reads; kept in step with storage by `set` and `clear`.
         */
        private BadgesMap list;

        private PhotosBadgeManager() {
            // Loads the stored map once; a null result from storage is replaced by an empty map so
            // `get` never dereferences null.
            pref = new PreferenceCustom<>(BaseApplication.getAppContext(), KEY, BadgesMap.class);
            list = pref.get();
            if (list == null) list = new BadgesMap();
        }

        /**
         * An id never set returns 0. Example: after `set(5, 3)`, `get(5)` is 3 and `get(6)` is 0.
         */
        public int get(int id) {
            Integer result = list.get(id);
            return (result == null ? 0 : result);
        }

        /**
         * Overwrites any earlier count for the id, then persists the full map, so each call costs
         * a write of every entry.
         */
        public void set(int id, int count) {
            list.put(id, count);
            pref.set(list);
        }

        /**
         * Replaces the map rather than emptying it, then persists the empty map.
         */
        public void clear() {
            list = new BadgesMap();
            pref.set(list);
        }
    }

    /**
     * Echoed page plus the photos result, or null.
     */
    public static class EventPhotosChangedRequest extends BaseChangedRequest {
        public int page;
        public PhotosResponse result;
    }

    // Visitors
    public static class EventVisitorsRequest extends BaseChangedRequest {
    }

    public static class EventVisitorsChangedRequest extends BaseChangedRequest {
        /**
         * Result holder for visitors, or null on error.
         */
        public EventVisitorsResponse result;
    }

    // Event
    public static class EventDataRequest extends BaseChangedRequest {
    }

    public static class EventDataChangedRequest extends BaseChangedRequest {
        /**
         * Body returned by either client or the in-memory copy; `ensurePerformanceLiveStreams` has
         * already run on it.
         */
        public Event result;
        /**
         * Set from `isFromCache` on network responses only; it stays false on the memory cache-hit
         * path.
         */
        public boolean cached;
    }

    public static class EventPOIsRequest extends BaseChangedRequest {
    }

    public static class EventPOIsChangedRequest extends BaseChangedRequest {
        /**
         * Result holder for POIs, or null.
         */
        public EventPOIsResponse result;
        /**
         * The POI handler does not write this flag.
         */
        public boolean cached;
    }

    // Game
    public static class GameColorsManager {

        /**
         * Lazily created singleton; the map lives only in memory for the process lifetime.
         */
        private static GameColorsManager THIS = null;

        public static GameColorsManager instance() {
            if (THIS == null) THIS = new GameColorsManager();
            return THIS;
        }

        /**
         * Maps a game uuid to its colors. After each `add`, a key is present only with non-null,
         * non-default colors, because default or null colors remove the key instead of storing it.
         */
        private HashMap<String, WinGameV2Colors> _map = new HashMap<>();

        private GameColorsManager() {
        }

        /**
         * A null `v2` gives false with no change; otherwise the game's uuid and colors go through
         * the keyed overload.
         */
        public boolean add(WinGameV2 v2) {
            if (v2 == null) return false;
            String key = v2.getUuid();
            return add(key, v2.colors);
        }

        /**
         * Returns true only when the stored colors for the key changed. An empty or null key gives
         * false and leaves the map untouched.
         */
        public boolean add(String key, WinGameV2Colors colors) {
            if (TextUtils.isEmpty(key)) return false;

            WinGameV2Colors old = _map.get(key);

            // Nothing worth storing on either side: any stale default entry is removed, and the
            // call reports no change.
            if ((old == null || old.isDefault()) && (colors == null || colors.isDefault())) {
                if (old != null) _map.remove(key);
                return false;
            }

            // Reaching here means the old value was real colors, so clearing them is a change.
            // Example: old custom, new default gives removal and true.
            if (colors == null || colors.isDefault()) {
                _map.remove(key);
                return true;
            }

            // Identical colors give false, so callers can skip redrawing.
            if (old != null && old.equals(colors)) return false;

            // New or different non-default colors are stored, replacing any old value.
            _map.put(key, colors);

            return true;
        }

        /**
         * Null when the uuid was never added or its colors were default or null.
         */
        public WinGameV2Colors get(String key) {
            return _map.get(key);
        }
    }
}
