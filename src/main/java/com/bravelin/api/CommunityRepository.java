/*
 * Fetches community data from the REST client and delivers every result as an event on the shared
 * main-thread bus. Each fetch kind has a request class, a requestX helper that fills one, and an
 * @Subscribe onRequestData handler, so callers either call the helper or post the request on the
 * bus after register(). Responses and failures become BaseEvent subclasses that copy the request's
 * identity, and the last HTTP response of each kind is kept in a cached field. Nested singletons
 * keep recent pages in Realm and keep category choices and blocked pages in preferences. The
 * blocked list is synced with the server after session changes.
 */
package com.bravelin.api;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bravelin.BaseApplication;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.NewEventsResponse;
import com.bravelin.api.contracts.PagesBlockedResponse;
import com.bravelin.api.contracts.PhotosResponse;
import com.bravelin.api.contracts.SearchEventVenueContract;
import com.bravelin.api.contracts.community.ActivePages;
import com.bravelin.api.contracts.community.CommentsResponse;
import com.bravelin.api.contracts.community.Feed;
import com.bravelin.api.contracts.community.FeedMain;
import com.bravelin.api.contracts.community.FollowedResponse;
import com.bravelin.api.contracts.community.FollowersResponse;
import com.bravelin.api.contracts.community.FollowingResponse;
import com.bravelin.api.contracts.community.LiveStreamsResponse;
import com.bravelin.api.contracts.community.PostsMap;
import com.bravelin.api.contracts.community.RelatedEventsResponse;
import com.bravelin.api.data.HasUuid;
import com.bravelin.api.data.community.Page;
import com.bravelin.api.data.community.Post;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.bus.BusProvider;
import com.bravelin.bus.MainThreadBus;
import com.bravelin.db.realm.RealmHelper;
import com.bravelin.db.realm.community.PageRealm;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.PageBlockJob;
import com.bravelin.session.Session;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.bravelin.tools.preferences.PreferenceCustom;
import com.bravelin.tools.sharing.SharingShortcutsManager;
import com.squareup.otto.Subscribe;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * One instance for the process. The client and token are replaced together when the session
 * changes, so any request built afterwards uses the new token.
 */
@SuppressLint("CheckResult")
@SuppressWarnings({"WeakerAccess", "unused"})
public class CommunityRepository {
    // Main-looper handler that moves active-page responses and read marks onto the main thread,
    // where the PagesManager Realm work runs.
    @NonNull
    private final Handler handler = new Handler(Looper.getMainLooper());
    @Nullable
    private static CommunityRepository instance;
    @NonNull
    public static CommunityRepository instance() {
        if (instance == null) {
            instance = new CommunityRepository();
        }
        return instance;
    }

    // Token that was last used to build client. onSessionChanged compares against it so an
    // unchanged token does not rebuild the client, and the blocked-sync steps do nothing while it
    // is empty.
    @Nullable
    private String token;
    @NonNull
    private AppicClient client;
    @NonNull
    private final PagesManager active;
    // Handler for the debounced blocked-list sync. scheduleSyncBlocked clears its queue before
    // posting, so only the latest scheduled sync runs.
    @NonNull
    private final Handler blockedHandler;
    // Last event built from an HTTP response for each kind. These fields are written only in
    // onResponse, error statuses included, and keep their old value when a call fails before any
    // response arrives.
    @Nullable
    private PageEvent pageCached;
    @Nullable
    private FeedEvent feedCached;
    @Nullable
    private FollowersEvent followersCached;
    @Nullable
    private FollowingEvent followingCached;
    // Related lists are cached per kind. An event whose kind is neither upcoming nor past is
    // posted but not cached.
    @Nullable
    private RelatedEvent relatedUpcomingCached;
    @Nullable
    private RelatedEvent relatedPastCached;
    @Nullable
    private PhotosEvent photosCached;
    @Nullable
    private ActiveEvent activeCached;
    @Nullable
    private LiveStreamsEvent liveStreamsCached;
    @Nullable
    private PostEvent postCached;
    @Nullable
    private CommentsEvent commentsCached;
    @Nullable
    private FollowedEvent followedCached;
    @Nullable
    private FeedMainEvent feedMainCached;

    // <editor-fold defaultstate="collapsed" desc="Requests">

    public static class BaseRequest implements HasUuid {
        /**
         * Default page size. Offset and limit derive from it unless a subclass replaces pageSize.
         */
        private static final int PAGE_SIZE = 20;
        @Nullable
        public String uuid;
        @Nullable
        public String id;
        @Nullable
        public String type;
        /**
         * Free-form tag that is copied into the event, so a caller can recognise its own replies
         * among all the events posted for the same kind.
         */
        @Nullable
        public String correlation;
        /**
         * Public so that subclasses such as RelatedRequest can widen the page. getOffset and
         * getLimit read it at call time.
         */
        public int pageSize = PAGE_SIZE;
        public int page;
        /**
         * Never sent to the API; it is only carried into the event for subscribers.
         */
        public boolean refresh;
        @Nullable
        @Override
        public String getUuid() {
            return uuid;
        }
        @Nullable
        public String getId() {
            return id;
        }

        /**
         * Matches when identity matches under the three-argument is() and the page numbers are
         * equal. Example: two requests with uuid "a" but pages 0 and 1 do not match. Correlation
         * and refresh are ignored.
         */
        public boolean is(@Nullable final BaseRequest request) {
            if (request == null) {
                return false;
            }
            if (!is(request.uuid, request.id, request.type)) {
                return false;
            }
            if (this.page != request.page) {
                return false;
            }
            return true;
        }
        public boolean isCorrelation(@Nullable final String correlation) {
            return TextUtils.equals(correlation, this.correlation);
        }

        public BaseRequest() {
        }
        /**
         * An empty or null uuid never matches, even when this request's uuid is empty too.
         */
        public boolean isUuid(@Nullable final String uuid) {
            return !TextUtils.isEmpty(uuid) && TextUtils.equals(uuid, this.uuid);
        }
        /**
         * A non-empty, equal uuid is enough. Otherwise id and type must both be non-empty and
         * equal, so a request with id "x" and a different or null type does not match.
         */
        public boolean is(@Nullable final String uuid, @Nullable final String id, @Nullable final String type) {
            if (!TextUtils.isEmpty(uuid) && TextUtils.equals(this.uuid, uuid)) {
                return true;
            }
            return !TextUtils.isEmpty(id) && TextUtils.equals(this.id, id) && !TextUtils.isEmpty(type) && TextUtils.equals(this.type, type);
        }

        /**
         * Zero-based page times page size. Page 2 with the default size of 20 gives offset 40, and
         * a RelatedRequest with size 200 at page 1 gives 200.
         */
        public int getOffset() {
            return page * pageSize;
        }
        public int getLimit() {
            return pageSize;
        }
    }
    public static class PageRequest extends BaseRequest {
        public PageRequest() {
        }
    }

    // The categories are passed to the client as a list, and an empty list is passed as well.
    public static class FeedRequest extends BaseRequest {
        @NonNull
        public ArrayList<String> categories = new ArrayList<>();
        public FeedRequest() {
        }
    }
    public static class FeedMainRequest extends BaseRequest {
        @NonNull
        public ArrayList<String> categories = new ArrayList<>();
        public FeedMainRequest() {
        }
    }

    public static class FollowersRequest extends BaseRequest {
        public FollowersRequest() {
        }
    }
    public static class FollowingRequest extends BaseRequest {
        public FollowingRequest() {
        }
    }
    // Kind selects upcoming or past events and is sent to the API. Requests of different kinds
    // never match in is(RelatedRequest).
    public static class RelatedRequest extends BaseRequest {
        public static class Kind {
            public static final String Upcoming = "upcoming_events";
            public static final String Past = "past_events";
        }
        @Nullable
        public String kind;

        public RelatedRequest() {
            super();
            // Related lists are fetched 200 per page, so page 1 starts at offset 200.
            this.pageSize = 200;
        }
        public boolean isUpcoming() {
            return TextUtils.equals(Kind.Upcoming, this.kind);
        }
        public boolean isPast() {
            return TextUtils.equals(Kind.Past, this.kind);
        }

        /**
         * This overloads the base is() rather than overriding it. It is chosen only when the
         * argument's static type is RelatedRequest, and a null request fails the base check first.
         */
        public boolean is(@Nullable final RelatedRequest request) {
            if (!super.is(request)) {
                return false;
            }
            return request != null && TextUtils.equals(request.kind, this.kind);
        }
    }
    public static class PhotosRequest extends BaseRequest {
        public PhotosRequest() {
        }
    }
    public static class ActiveRequest extends BaseRequest {
        public ActiveRequest() {
        }
    }
    public static class LiveStreamsRequest extends BaseRequest {
        public LiveStreamsRequest() {
        }
    }
    public static class PostRequest extends BaseRequest {
        public PostRequest() {
        }
    }
    public static class CommentsRequest extends BaseRequest {
        public CommentsRequest() {
        }
    }

    // types is the only filter the followed-pages call sends. Here uuid holds the caller's kind
    // value and is used only for matching.
    public static class FollowedRequest extends BaseRequest {
        public FollowedRequest() {
        }
        @Nullable
        public String types;
    }

    // </editor-fold>

    @NonNull
    public MainThreadBus getBus() {
        return BusProvider.instance();
    }

    @NonNull
    public AppicClient getClient() {
        return client;
    }

    // Must run before request objects posted on the bus reach the onRequestData handlers and
    // before login responses reach onSessionChanged. The requestX helpers call the handlers
    // directly and work without it.
    public void register() {
        this.getBus().register(this);
    }
    public void unregister() {
        if (this.instance != null) {
            this.getBus().unregister(this);
        }
    }

    // Builds the client with the current session token and links the shared PagesManager. The
    // blocked handler is bound to the looper of the constructing thread.
    private CommunityRepository() {
        token = Session.instance().getToken();
        client = AppicServiceGenerator.createService(AppicClient.class, token);
        active = PagesManager.instance();
        blockedHandler = new Handler();
    }

    // A null response gives a null token. The client is rebuilt only when the token actually
    // changes, but every login event schedules a blocked sync, and with no token that sync does
    // nothing.
    @Subscribe
    public void onSessionChanged(@Nullable final LoginResponse response) {
        final String newToken = response == null ? null : response.auth_token;
        if (!TextUtils.equals(token, newToken)) {
            token = newToken;
            client = AppicServiceGenerator.createService(AppicClient.class, newToken);
        }
        scheduleSyncBlocked();
    }

    // The page is looked up by uuid when one is given, and otherwise by type plus username.
    public void requestPage(@Nullable final String uuid, @Nullable final String username, @Nullable final String type, @Nullable final String correlation, final boolean refresh) {
        final PageRequest request = new PageRequest();
        request.uuid = uuid;
        request.id = username;
        request.type = type;
        request.correlation = correlation;
        request.refresh = refresh;
        onRequestData(request);
    }

    @Subscribe
    public void onRequestData(@NonNull final PageRequest request) {
        // A non-empty uuid takes precedence. Otherwise type and id are sent, and a null id becomes
        // the text "null" through String.valueOf.
        final Call<Page> call = TextUtils.isEmpty(request.uuid) ? client.pageGet(request.type, String.valueOf(request.id)) : client.pageGet(request.uuid);
        call.enqueue(new Callback<Page>() {
            @Override
            public void onResponse(final Call<Page> call, final Response<Page> response) {
                final PageEvent event = new PageEvent(request, call, response);
                pageCached = event;
                getBus().post(event);
            }

            // A failure posts an event with status 0 and the throwable set, so hasError is true,
            // and leaves pageCached unchanged.
            @Override
            public void onFailure(final Call<Page> call, final Throwable t) {
                final PageEvent event = new PageEvent(request, call, t);
                getBus().post(event);
            }
        });
    }

    // A null category list leaves categories empty. The items are copied, so later changes to the
    // caller's list do not affect this request.
    public void requestFeed(@Nullable final String uuid, @Nullable final String username, @Nullable final String type, final int page, @Nullable final List<String> category, @Nullable final String correlation, final boolean refresh) {
        final FeedRequest request = new FeedRequest();
        request.uuid = uuid;
        request.id = username;
        request.type = type;
        request.page = page;
        if (category != null) {
            request.categories.addAll(category);
        }
        request.correlation = correlation;
        request.refresh = refresh;
        onRequestData(request);
    }

    @Subscribe
    public void onRequestData(@NonNull final FeedRequest request) {
        // Uses the same uuid-or-type/id choice as pages, with the categories, offset and limit
        // appended.
        final Call<Feed> call = TextUtils.isEmpty(request.uuid) ? client.pageFeedGet(request.type, String.valueOf(request.id), request.categories, request.getOffset(), request.getLimit()) : client.pageFeedGet(request.uuid, request.categories, request.getOffset(), request.getLimit());
        call.enqueue(new Callback<Feed>() {
            @Override
            public void onResponse(final Call<Feed> call, final Response<Feed> response) {
                final FeedEvent event = new FeedEvent(request, call, response);
                feedCached = event;
                getBus().post(event);
            }

            @Override
            public void onFailure(final Call<Feed> call, final Throwable t) {
                final FeedEvent event = new FeedEvent(request, call, t);
                getBus().post(event);
            }
        });
    }

    // The main feed has no owner, so uuid carries nextUrl, which is passed straight to mainFeedGet
    // together with offset and limit. Matching with is() then compares that value.
    public void requestMainFeed(final int page, @Nullable final String nextUrl, @Nullable final List<String> category, @Nullable final String correlation, final boolean refresh) {
        final FeedMainRequest request = new FeedMainRequest();
        request.page = page;
        request.uuid = nextUrl;
        if (category != null) {
            request.categories.addAll(category);
        }
        request.correlation = correlation;
        request.refresh = refresh;
        onRequestData(request);
    }

    @Subscribe
    public void onRequestData(@NonNull final FeedMainRequest request) {
        // Always the same endpoint, whatever the request's id and type hold.
        final Call<FeedMain> call =  client.mainFeedGet(request.categories, request.uuid, request.getOffset(), request.getLimit());
        call.enqueue(new Callback<FeedMain>() {
            @Override
            public void onResponse(final Call<FeedMain> call, final Response<FeedMain> response) {
                final FeedMainEvent event = new FeedMainEvent(request, call, response);
                feedMainCached = event;
                getBus().post(event);
            }

            @Override
            public void onFailure(final Call<FeedMain> call, final Throwable t) {
                final FeedMainEvent event = new FeedMainEvent(request, call, t);
                getBus().post(event);
            }
        });
    }

    public void requestFollowers(@Nullable final String uuid, @Nullable final String username, @Nullable final String type, final int page, @Nullable final String correlation, final boolean refresh) {
        final FollowersRequest request = new FollowersRequest();
        request.uuid = uuid;
        request.id = username;
        request.type = type;
        request.page = page;
        request.correlation = correlation;
        request.refresh = refresh;
        onRequestData(request);
    }

    @Subscribe
    public void onRequestData(@NonNull final FollowersRequest request) {
        // Offset and limit come from page and the default size. Example: page 3 asks for 20 items
        // starting at offset 60.
        final Call<FollowersResponse> call = TextUtils.isEmpty(request.uuid) ? client.pageFollowers(request.type, String.valueOf(request.id), request.getOffset(), request.getLimit()) : client.pageFollowers(request.uuid, request.getOffset(), request.getLimit());
        call.enqueue(new Callback<FollowersResponse>() {
            @Override
            public void onResponse(final Call<FollowersResponse> call, final Response<FollowersResponse> response) {
                final FollowersEvent event = new FollowersEvent(request, call, response);
                followersCached = event;
                getBus().post(event);
            }

            @Override
            public void onFailure(final Call<FollowersResponse> call, final Throwable t) {
                final FollowersEvent event = new FollowersEvent(request, call, t);
                getBus().post(event);
            }
        });
    }

    public void requestFollowing(@Nullable final String uuid, @Nullable final String username, @Nullable final String type, final int page, @Nullable final String correlation, final boolean refresh) {
        final FollowingRequest request = new FollowingRequest();
        request.uuid = uuid;
        request.id = username;
        request.type = type;
        request.page = page;
        request.correlation = correlation;
        request.refresh = refresh;
        onRequestData(request);
    }

    @Subscribe
    public void onRequestData(@NonNull final FollowingRequest request) {
        final Call<FollowingResponse> call = TextUtils.isEmpty(request.uuid) ? client.pageFollowing(request.type, String.valueOf(request.id), request.getOffset(), request.getLimit()) : client.pageFollowing(request.uuid, request.getOffset(), request.getLimit());
        call.enqueue(new Callback<FollowingResponse>() {
            @Override
            public void onResponse(final Call<FollowingResponse> call, final Response<FollowingResponse> response) {
                final FollowingEvent event = new FollowingEvent(request, call, response);
                followingCached = event;
                getBus().post(event);
            }

            @Override
            public void onFailure(final Call<FollowingResponse> call, final Throwable t) {
                final FollowingEvent event = new FollowingEvent(request, call, t);
                getBus().post(event);
            }
        });
    }

    // kind goes into uuid and type goes into types. Only types and paging reach the server.
    public void requestFollowedByMe(@Nullable final String kind, @Nullable final String type, final int page, @Nullable final String correlation, final boolean refresh) {
        final FollowedRequest request = new FollowedRequest();
        request.uuid = kind;
        request.page = page;
        request.correlation = correlation;
        request.refresh = refresh;
        request.types = type;
        onRequestData(request);
    }

    @Subscribe
    public void onRequestData(@NonNull final FollowedRequest request) {
        final Call<FollowedResponse> call = client.pagesFollowedByMe(request.types, request.getOffset(), request.getLimit());
        call.enqueue(new Callback<FollowedResponse>() {
            @Override
            public void onResponse(final Call<FollowedResponse> call, final Response<FollowedResponse> response) {
                final FollowedEvent event = new FollowedEvent(request, call, response);
                followedCached = event;
                getBus().post(event);
            }

            @Override
            public void onFailure(final Call<FollowedResponse> call, final Throwable t) {
                final FollowedEvent event = new FollowedEvent(request, call, t);
                getBus().post(event);
            }
        });
    }

    // onResponse caches only the Kind.Upcoming and Kind.Past values. Any other kind is still sent
    // and its event is still posted.
    public void requestRelated(@Nullable final String uuid, @Nullable final String username, @Nullable final String type, @Nullable final String kind, final int page, @Nullable final String correlation, final boolean refresh) {
        final RelatedRequest request = new RelatedRequest();
        request.uuid = uuid;
        request.id = username;
        request.type = type;
        request.page = page;
        request.correlation = correlation;
        request.refresh = refresh;
        request.kind = kind;
        onRequestData(request);
    }

    @Subscribe
    public void onRequestData(@NonNull final RelatedRequest request) {
        final Call<RelatedEventsResponse> call = TextUtils.isEmpty(request.uuid) ? client.pageRelatedEvents(request.type, String.valueOf(request.id), request.kind, request.getOffset(), request.getLimit()) : client.pageRelatedEvents(request.uuid, request.kind, request.getOffset(), request.getLimit());
        call.enqueue(new Callback<RelatedEventsResponse>() {
            @Override
            public void onResponse(final Call<RelatedEventsResponse> call, final Response<RelatedEventsResponse> response) {
                final RelatedEvent event = new RelatedEvent(request, call, response);
                // Chooses the cache field by kind. The event also carries kind, so subscribers can
                // route it with isUpcoming and isPast.
                if (request.isUpcoming()) {
                    relatedUpcomingCached = event;
                } else if (request.isPast()) {
                    relatedPastCached = event;
                }
                getBus().post(event);
            }

            @Override
            public void onFailure(final Call<RelatedEventsResponse> call, final Throwable t) {
                final RelatedEvent event = new RelatedEvent(request, call, t);
                getBus().post(event);
            }
        });
    }

    // Photos are fetched by uuid only. Username and type are copied into the request and the event
    // for matching but are not sent in the call.
    public  void requestPhotos(@Nullable final String uuid, @Nullable final String username, @Nullable final String type, final int page, @Nullable final String correlation, final boolean refresh) {
        final PhotosRequest request = new PhotosRequest();
        request.uuid = uuid;
        request.id = username;
        request.type = type;
        request.page = page;
        request.correlation = correlation;
        request.refresh = refresh;
        onRequestData(request);
    }

    @Subscribe
    public void onRequestData(@NonNull final PhotosRequest request) {
        final Call<PhotosResponse> call = client.pagePhotos(request.uuid, request.getOffset(), request.getLimit());
        call.enqueue(new Callback<PhotosResponse>() {
            @Override
            public void onResponse(final Call<PhotosResponse> call, final Response<PhotosResponse> response) {
                final PhotosEvent event = new PhotosEvent(request, call, response);
                photosCached = event;
                getBus().post(event);
            }

            @Override
            public void onFailure(final Call<PhotosResponse> call, final Throwable t) {
                final PhotosEvent event = new PhotosEvent(request, call, t);
                getBus().post(event);
            }
        });
    }

    // Fetches the pages changed since the stored last-update time in seconds. That time is 0
    // before the first successful fetch and after clear().
    public void requestActive(@Nullable final String correlation, final boolean refresh) {
        final ActiveRequest request = new ActiveRequest();
        request.correlation = correlation;
        request.refresh = refresh;
        onRequestData(request);
    }

    @Subscribe
    public void onRequestData(@NonNull final ActiveRequest request) {
        // getLastUpdate is read when the call is built, so two overlapping calls send the same
        // value.
        final Call<ActivePages> call = client.pageActive(active.getLastUpdate());
        call.enqueue(new Callback<ActivePages>() {
            // Runs only on the main thread, which makes active.addAll store the rows synchronously
            // before getUnreadUnsafe reads them. On success the server's list is replaced with up
            // to 20 stored pages: unread first, then newest, then by name. Subscribers therefore
            // see the merged local view and not only the changes.
            public void onResponseUnsafe(final Call<ActivePages> call, final Response<ActivePages> response) {
                final ActiveEvent event = new ActiveEvent(request, call, response);
                if (!event.hasError()) {
                    active.addAll(event.result.results);
                    event.result.results = active.getUnreadUnsafe(20);
                }
                // Cached even when the status is an error, like the other kinds.
                activeCached = event;
                // This runs only when the response has no error. An error status or a transport
                // failure in onFailure leaves the stored timestamp unchanged, so the next
                // pageActive call sends the older value again.
                if (!event.hasError()) {
                    active.setLastUpdate();
                }
                getBus().post(event);
            }
            @Override
            public void onResponse(final Call<ActivePages> call, final Response<ActivePages> response) {
                // Compares thread ids so that it runs directly when already on the main thread and
                // posts otherwise. This keeps the Realm access in PagesManager on one thread,
                // whichever thread the client calls back on.
                if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
                    onResponseUnsafe(call, response);
                } else {
                    handler.post(() -> onResponseUnsafe(call, response));
                }
            }

            // A transport failure touches neither Realm, nor the cache, nor the stored timestamp.
            @Override
            public void onFailure(final Call<ActivePages> call, final Throwable t) {
                final ActiveEvent event = new ActiveEvent(request, call, t);
                getBus().post(event);
            }
        });
    }

    public void requestLiveStreams(@Nullable final String uuid, @Nullable final String username, @Nullable final String type, final int page, @Nullable final String correlation, final boolean refresh) {
        final LiveStreamsRequest request = new LiveStreamsRequest();
        request.uuid = uuid;
        request.id = username;
        request.type = type;
        request.page = page;
        request.correlation = correlation;
        request.refresh = refresh;
        onRequestData(request);
    }

    @Subscribe
    public void onRequestData(@NonNull final LiveStreamsRequest request) {
        // Uses the same uuid-or-type/id selection as followers and following.
        final Call<LiveStreamsResponse> call = TextUtils.isEmpty(request.uuid) ? client.pageLiveStreams(request.type, String.valueOf(request.id), request.getOffset(), request.getLimit()) : client.pageLiveStreams(request.uuid, request.getOffset(), request.getLimit());
        call.enqueue(new Callback<LiveStreamsResponse>() {
            @Override
            public void onResponse(final Call<LiveStreamsResponse> call, final Response<LiveStreamsResponse> response) {
                final LiveStreamsEvent event = new LiveStreamsEvent(request, call, response);
                liveStreamsCached = event;
                getBus().post(event);
            }

            @Override
            public void onFailure(final Call<LiveStreamsResponse> call, final Throwable t) {
                final LiveStreamsEvent event = new LiveStreamsEvent(request, call, t);
                getBus().post(event);
            }
        });
    }

    // Fetches a single post by uuid. page stays 0, so the offset is 0.
    public void requestPost(@Nullable final String uuid, @Nullable final String correlation, final boolean refresh) {
        final PostRequest request = new PostRequest();
        request.uuid = uuid;
        request.correlation = correlation;
        request.refresh = refresh;
        onRequestData(request);
    }

    @Subscribe
    public void onRequestData(@NonNull final PostRequest request) {
        final Call<Post> call = client.postGet(request.uuid);
        call.enqueue(new Callback<Post>() {
            @Override
            public void onResponse(final Call<Post> call, final Response<Post> response) {
                final PostEvent event = new PostEvent(request, call, response);
                postCached = event;
                getBus().post(event);
            }

            @Override
            public void onFailure(final Call<Post> call, final Throwable t) {
                final PostEvent event = new PostEvent(request, call, t);
                getBus().post(event);
            }
        });
    }

    public void requestComments(@Nullable final String uuid, final int page, @Nullable final String correlation, final boolean refresh) {
        final CommentsRequest request = new CommentsRequest();
        request.uuid = uuid;
        request.page = page;
        request.correlation = correlation;
        request.refresh = refresh;
        onRequestData(request);
    }

    @Subscribe
    public void onRequestData(@NonNull final CommentsRequest request) {
        // Comments of one post, fetched 20 at a time by offset.
        final Call<CommentsResponse> call = client.comments(request.uuid, request.getOffset(), request.getLimit());
        call.enqueue(new Callback<CommentsResponse>() {
            @Override
            public void onResponse(final Call<CommentsResponse> call, final Response<CommentsResponse> response) {
                final CommentsEvent event = new CommentsEvent(request, call, response);
                commentsCached = event;
                getBus().post(event);
            }

            @Override
            public void onFailure(final Call<CommentsResponse> call, final Throwable t) {
                final CommentsEvent event = new CommentsEvent(request, call, t);
                getBus().post(event);
            }
        });
    }

    // Turns the contract into nullable query strings and hands the caller's callback to the call.
    // No bus event is posted and nothing is cached. Each filter is sent only when the contract has
    // a value and the active mode uses that filter.
    public void searchEvents(@NonNull final SearchEventVenueContract contract, @Nullable final Integer page, @Nullable final Integer limit, @NonNull final Callback<NewEventsResponse> callback) {
        final @Nullable String pSession = contract.hasSession() ? contract.getSession() : null;
        // The value is inverted: a search without user interaction sends "false", and every other
        // search sends "true".
        final String pInteraction = contract.isWithoutUserInteraction() ? "false" : "true";
        final String pDate = !contract.hasDate() || !contract.isModeWithDate() ? null : contract.getDate();
        final String pDistance;
        // Distance needs location mode, and an explicit distance takes precedence. Example:
        // location mode with a location but no distance gives "10.0", and with neither a location
        // nor a distance it gives null.
        if (!contract.isModeWithLocation()) {
            pDistance = null;
        } else if (contract.hasDistance()) {
            pDistance = String.valueOf(contract.getDistance());
        } else if (contract.hasLocation()) {
            pDistance = String.valueOf(10.0);
        } else {
            pDistance = null;
        }
        final String pLat = !contract.hasLocation() || !contract.isModeWithLocation() ? null : String.valueOf(contract.getLat());
        final String pLon = !contract.hasLocation() || !contract.isModeWithLocation() ? null : String.valueOf(contract.getLon());
        // City is sent only together with coordinates, because it needs a location, a city and
        // location mode.
        final String pLocation = !contract.hasLocation() || !contract.hasCity() || !contract.isModeWithLocation() ? null : contract.getCity();
        // The name filter is dropped in cities mode, even when a name is set.
        final String pName = !contract.hasName() || contract.isModeCities() ? null : contract.getName();
        final String pCategory = !contract.hasCategory() ? null : contract.getCategory();
        final String pMusicStyles = !contract.hasMusicStyles()|| !contract.isModeWithMusicStyles() ? null : contract.getMusicStyles();
        final String pDuration = !contract.hasDuration() || !contract.isModeWithDuration() ? null : contract.getDuration();
        // Has three states: null when the live-stream filter is empty, and otherwise "true" or
        // "false" depending on hasLiveStreams.
        final String pLiveStreams = contract.isLiveStreamsEmpty() ? null : (contract.hasLiveStreams() ? "true" : "false");

        client.searchEvents(pSession, pInteraction, pDate, pDistance, pLat, pLon, pLocation, pName, pCategory, pMusicStyles, pDuration, pLiveStreams, limit, page).enqueue(callback);
    }

    // A 304 counts as cached. Otherwise, an OkHttp raw response with no network part was served
    // entirely from the HTTP cache. A null response or a missing raw response gives false.
    private static boolean isFromCache(@Nullable final Response<?> response) {
        if (response == null) {
            return false;
        }
        if (response.code() == 304) {
            return true;
        }
        final @Nullable okhttp3.Response res = response.raw();
        if (res != null) {
            return res.networkResponse() == null;
        }
        return false;
    }

    // <editor-fold defaultstate="collapsed" desc="Active">

    private void markActiveReadUnsafe(@Nullable final String uuid) {
        active.setRead(uuid);
    }
    // Called from a background thread, it only posts the update, so the read flag may not be set
    // yet when it returns.
    public void markActiveRead(@Nullable final String uuid) {
        if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
            markActiveReadUnsafe(uuid);
        } else {
            handler.post(() -> markActiveReadUnsafe(uuid));
        }
    }
    public void markActiveUnread(@Nullable final String uuid) {
        active.setUnread(uuid);
    }
    // Runs on the calling thread. A uuid that is not stored locally reports false.
    public boolean isActiveUnread(@Nullable final String uuid) {
        return active.isUnread(uuid);
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Events">

    public static class BaseEvent<E> extends BaseRequest {
        /**
         * HTTP status. It stays 0 for transport failures.
         */
        public int status;
        public boolean fromCache;
        @Nullable
        public E result;
        @Nullable
        public Throwable throwable;
        @Nullable
        public String error;

        public boolean hasResult() {
            return result != null;
        }
        /**
         * True for non-empty error text, a throwable, or a status of 400 or above. Example: a 404
         * with body text is an error and also isErrorNotFound, and a failure with status 0 is an
         * error through its throwable.
         */
        public boolean hasError() {
            return !TextUtils.isEmpty(error) || throwable != null || status >= 400;
        }
        public boolean isErrorNotFound() {
            return status == 404;
        }

        public BaseEvent() {
        }

        /**
         * Copies identity and paging fields but not categories, kind or types. Subclasses copy
         * their extra fields themselves, as RelatedEvent does with kind.
         */
        private void set(@NonNull final BaseRequest request) {
            this.uuid = request.uuid;
            this.id = request.id;
            this.type = request.type;
            this.page = request.page;
            this.correlation = request.correlation;
            this.refresh = request.refresh;
        }

        /**
         * Wraps local data as a status-200 result marked fromCache, so it reaches the same
         * subscribers as network results.
         */
        public BaseEvent(@NonNull final BaseRequest request, @Nullable final E data) {
            set(request);
            this.fromCache = true;
            this.status = 200;
            this.result = data;
        }
        /**
         * A successful response keeps the parsed body, which may be null. Any other response
         * stores the error body as text, and when a call is given it is logged together with the
         * request.
         */
        public BaseEvent(@NonNull final BaseRequest request, @Nullable final Call<E> call, @Nullable final Response<E> response) {
            set(request);
            this.status = response.code();
            this.fromCache = isFromCache(response);
            if (response.isSuccessful()) {
                this.result = response.body();
            } else {
                final String err = APIFabricLoggingInterceptor.bodyToString(response);
                if (call != null) {
                    APIFabricLoggingInterceptor.logAPIException(call.request(), err);
                }
                this.error = err;
            }
        }
        /**
         * Status stays 0 and result stays null. The failure is logged twice, once with the request
         * and once through Timber.
         */
        public BaseEvent(@NonNull final BaseRequest request, @Nullable final Call<E> call, @Nullable final Throwable throwable) {
            set(request);
            if (call != null) {
                APIFabricLoggingInterceptor.logAPIException(call.request(), throwable);
            }
            Timber.e(throwable);
            this.throwable = throwable;
        }
    }

    public static class PageEvent extends BaseEvent<Page> {
        public PageEvent() {
        }
        public PageEvent(@NonNull final PageRequest request, @Nullable final Page data) {
            super(request, data);
        }
        public PageEvent(@NonNull final PageRequest request, @Nullable final Call<Page> call, @Nullable final Response<Page> response) {
            super(request, call, response);
        }
        public PageEvent(@NonNull final PageRequest request, @Nullable final Call<Page> call, @Nullable final Throwable throwable) {
            super(request, call, throwable);
        }
    }

    public static class FeedEvent extends BaseEvent<Feed> {
        public FeedEvent() {
        }
        public FeedEvent(@NonNull final BaseRequest request, @Nullable final Feed data) {
            super(request, data);
        }
        public FeedEvent(@NonNull final BaseRequest request, @Nullable final Call<Feed> call, @Nullable final Response<Feed> response) {
            super(request, call, response);
        }
        public FeedEvent(@NonNull final BaseRequest request, @Nullable final Call<Feed> call, @Nullable final Throwable throwable) {
            super(request, call, throwable);
        }
    }
    public static class FeedMainEvent extends BaseEvent<FeedMain> {
        public FeedMainEvent() {
        }
        public FeedMainEvent(@NonNull final BaseRequest request, @Nullable final FeedMain data) {
            super(request, data);
        }
        public FeedMainEvent(@NonNull final BaseRequest request, @Nullable final Call<FeedMain> call, @Nullable final Response<FeedMain> response) {
            super(request, call, response);
        }
        public FeedMainEvent(@NonNull final BaseRequest request, @Nullable final Call<FeedMain> call, @Nullable final Throwable throwable) {
            super(request, call, throwable);
        }
    }

    public static class FollowersEvent extends BaseEvent<FollowersResponse> {
        public FollowersEvent() {
        }
        public FollowersEvent(@NonNull final BaseRequest request, @Nullable final FollowersResponse data) {
            super(request, data);
        }
        public FollowersEvent(@NonNull final BaseRequest request, @Nullable final Call<FollowersResponse> call, @Nullable final Response<FollowersResponse> response) {
            super(request, call, response);
        }
        public FollowersEvent(@NonNull final BaseRequest request, @Nullable final Call<FollowersResponse> call, @Nullable final Throwable throwable) {
            super(request, call, throwable);
        }
    }
    public static class FollowingEvent extends BaseEvent<FollowingResponse> {
        public FollowingEvent() {
        }
        public FollowingEvent(@NonNull final BaseRequest request, @Nullable final FollowingResponse data) {
            super(request, data);
        }
        public FollowingEvent(@NonNull final BaseRequest request, @Nullable final Call<FollowingResponse> call, @Nullable final Response<FollowingResponse> response) {
            super(request, call, response);
        }
        public FollowingEvent(@NonNull final BaseRequest request, @Nullable final Call<FollowingResponse> call, @Nullable final Throwable throwable) {
            super(request, call, throwable);
        }
    }

    public static class FollowedEvent extends BaseEvent<FollowedResponse> {
        public FollowedEvent() {
        }
        public FollowedEvent(@NonNull final BaseRequest request, @Nullable final FollowedResponse data) {
            super(request, data);
        }
        public FollowedEvent(@NonNull final BaseRequest request, @Nullable final Call<FollowedResponse> call, @Nullable final Response<FollowedResponse> response) {
            super(request, call, response);
        }
        public FollowedEvent(@NonNull final BaseRequest request, @Nullable final Call<FollowedResponse> call, @Nullable final Throwable throwable) {
            super(request, call, throwable);
        }
    }

    // Carries kind from the request, so subscribers can tell upcoming and past lists apart.
    public static class RelatedEvent extends BaseEvent<RelatedEventsResponse> {
        @Nullable
        public String kind;

        public RelatedEvent() {
        }
        public RelatedEvent(@NonNull final RelatedRequest request, @Nullable final RelatedEventsResponse data) {
            super(request, data);
            this.kind = request.kind;
        }
        public RelatedEvent(@NonNull final RelatedRequest request, @Nullable final Call<RelatedEventsResponse> call, @Nullable final Response<RelatedEventsResponse> response) {
            super(request, call, response);
            this.kind = request.kind;
        }
        public RelatedEvent(@NonNull final RelatedRequest request, @Nullable final Call<RelatedEventsResponse> call, @Nullable final Throwable throwable) {
            super(request, call, throwable);
            this.kind = request.kind;
        }
        public boolean isUpcoming() {
            return TextUtils.equals(RelatedRequest.Kind.Upcoming, this.kind);
        }
        public boolean isPast() {
            return TextUtils.equals(RelatedRequest.Kind.Past, this.kind);
        }
    }

    public static class PhotosEvent extends BaseEvent<PhotosResponse> {
        public PhotosEvent() {
        }
        public PhotosEvent(@NonNull final BaseRequest request, @Nullable final PhotosResponse data) {
            super(request, data);
        }
        public PhotosEvent(@NonNull final BaseRequest request, @Nullable final Call<PhotosResponse> call, @Nullable final Response<PhotosResponse> response) {
            super(request, call, response);
        }
        public PhotosEvent(@NonNull final BaseRequest request, @Nullable final Call<PhotosResponse> call, @Nullable final Throwable throwable) {
            super(request, call, throwable);
        }
    }

    public static class ActiveEvent extends BaseEvent<ActivePages> {
        @Nullable
        public String kind;

        public ActiveEvent() {
        }
        public ActiveEvent(@NonNull final ActiveRequest request, @Nullable final ActivePages data) {
            super(request, data);
        }
        public ActiveEvent(@NonNull final ActiveRequest request, @Nullable final Call<ActivePages> call, @Nullable final Response<ActivePages> response) {
            super(request, call, response);
        }
        public ActiveEvent(@NonNull final ActiveRequest request, @Nullable final Call<ActivePages> call, @Nullable final Throwable throwable) {
            super(request, call, throwable);
        }
    }

    public static class LiveStreamsEvent extends BaseEvent<LiveStreamsResponse> {
        public LiveStreamsEvent() {
        }
        public LiveStreamsEvent(@NonNull final LiveStreamsRequest request, @Nullable final LiveStreamsResponse data) {
            super(request, data);
        }
        public LiveStreamsEvent(@NonNull final LiveStreamsRequest request, @Nullable final Call<LiveStreamsResponse> call, @Nullable final Response<LiveStreamsResponse> response) {
            super(request, call, response);
        }
        public LiveStreamsEvent(@NonNull final LiveStreamsRequest request, @Nullable final Call<LiveStreamsResponse> call, @Nullable final Throwable throwable) {
            super(request, call, throwable);
        }
    }

    public static class PostEvent extends BaseEvent<Post> {
        public PostEvent() {
        }
        public PostEvent(@NonNull final PostRequest request, @Nullable final Post data) {
            super(request, data);
        }
        public PostEvent(@NonNull final PostRequest request, @Nullable final Call<Post> call, @Nullable final Response<Post> response) {
            super(request, call, response);
        }
        public PostEvent(@NonNull final PostRequest request, @Nullable final Call<Post> call, @Nullable final Throwable throwable) {
            super(request, call, throwable);
        }
    }

    public static class CommentsEvent extends BaseEvent<CommentsResponse> {
        public CommentsEvent() {
        }
        public CommentsEvent(@NonNull final BaseRequest request, @Nullable final CommentsResponse data) {
            super(request, data);
        }
        public CommentsEvent(@NonNull final BaseRequest request, @Nullable final Call<CommentsResponse> call, @Nullable final Response<CommentsResponse> response) {
            super(request, call, response);
        }
        public CommentsEvent(@NonNull final BaseRequest request, @Nullable final Call<CommentsResponse> call, @Nullable final Throwable throwable) {
            super(request, call, throwable);
        }
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="PagesManager">

    public static class PagesManager {
        @Nullable
        private static PagesManager instance;
        @NonNull
        public static PagesManager instance() {
            if (instance == null) {
                instance = new PagesManager();
            }
            return instance;
        }

        /**
         * Preference key for the value passed to pageActive.
         */
        private static final String KEY_TIMESTAMP = "com.bravelin.community.recent.timestamp.v2";

        @NonNull
        private final PreferenceCustom<Long> timestamp;
        @NonNull
        private final Handler handler;

        private PagesManager() {
            handler = new Handler(Looper.getMainLooper());
            timestamp = new PreferenceCustom<>(BaseApplication.getAppContext(), KEY_TIMESTAMP, Long.class);
        }

        @NonNull
        private Realm getRealm() {
            return RealmHelper.instanceCommunity();
        }

        /**
         * Called from a background thread, the write is only queued, so a read right after it may
         * not see the rows yet.
         */
        public void addAll(@Nullable final ArrayList<PageRealm> list) {
            if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
                addAllUnsafe(list);
            } else {
                handler.post(() -> addAllUnsafe(list));
            }
        }
        /**
         * A null list is ignored. Null items are skipped without using up a timestamp. Example:
         * with a clock of 1000, three items get 999, 998 and 997. After the transaction the
         * direct-share targets are refreshed.
         */
        private void addAllUnsafe(@Nullable final ArrayList<PageRealm> list) {
            if (list == null) {
                return;
            }
            long updated = System.currentTimeMillis();
            for (@Nullable PageRealm item : list) {
                if (item == null) {
                    continue;
                }
                // each following item gets an older timestamp so the received order is kept
                item.realmSet$updated(--updated);
                // Stores the computed photo URL and the placeholder flag in their fields before
                // the write.
                item.realmSet$photo(item.getPhotoUrl());
                item.realmSet$is_placeholder(item.isPlaceholder());
            }
            // copyToRealmOrUpdate replaces rows that have the same primary key, so refetched pages
            // update existing rows instead of duplicating them.
            getRealm().executeTransaction(rel -> rel.copyToRealmOrUpdate(list));
            SharingShortcutsManager.instance().pushDirectShareTargets(BaseApplication.getAppContext());
        }

        public void add(@Nullable final PageRealm item) {
            if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
                addUnsafe(item);
            } else {
                handler.post(() -> addUnsafe(item));
            }
        }
        /**
         * Public despite the name, so callers must already be on the main thread. The current time
         * is stamped, so the page sorts as newest.
         */
        public void addUnsafe(@Nullable final PageRealm item) {
            if (item == null) {
                return;
            }
            final long updated = System.currentTimeMillis();
            item.realmSet$updated(updated);
            getRealm().executeTransaction(rel -> rel.copyToRealmOrUpdate(item));
        }

        /**
         * Unread rows (read 0) come first, then the most recently updated, then names in ascending
         * order. The result is a plain list holding the managed objects, and it must be read on
         * the Realm's thread.
         */
        public ArrayList<PageRealm> getUnreadUnsafe(final int limit) {
            return new ArrayList<>(
                    getRealm()
                            .where(PageRealm.class)
                            .sort(new String[]{"read", "updated", "name"}, new Sort[]{Sort.ASCENDING, Sort.DESCENDING, Sort.ASCENDING})
                            .limit(limit)
                            .findAll()
            );
        }

        /**
         * Moves to the main thread in the same way as addAll.
         */
        public void remove(@Nullable final String uuid) {
            if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
                removeUnsafe(uuid);
            } else {
                handler.post(() -> removeUnsafe(uuid));
            }
        }

        /**
         * Deletes every row with that uuid in one transaction. An empty uuid does nothing.
         */
        private void removeUnsafe(@Nullable final String uuid) {
            if (TextUtils.isEmpty(uuid)) {
                return;
            }
            final RealmResults<PageRealm> res = getRealm().where(PageRealm.class)
                    .equalTo("uuid", uuid)
                    .findAll();
            getRealm().executeTransaction(rel -> res.deleteAllFromRealm());
        }

        public void remove(@Nullable final PageRealm item) {
            if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
                removeUnsafe(item);
            } else {
                handler.post(() -> removeUnsafe(item));
            }
        }
        /**
         * Delegates through remove(String), which runs at once because this method already runs on
         * the main thread.
         */
        private void removeUnsafe(@Nullable final PageRealm item) {
            if (item == null) {
                return;
            }
            remove(item.getUuid());
        }

        /**
         * Called from a background thread, the clear is queued, and the timestamp is reset only
         * when it runs.
         */
        public void clear() {
            if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
                clearUnsafe();
            } else {
                handler.post(this::clearUnsafe);
            }
        }
        /**
         * Resets the timestamp to 0 together with the Realm data, so the next pageActive call
         * sends 0, as on first start.
         */
        private void clearUnsafe() {
            RealmHelper.clearCommunity();
            timestamp.set((long) 0);
        }

        /**
         * Returns 0 when nothing has been stored.
         */
        public long getLastUpdate() {
            final Long time = this.timestamp.get();
            return time == null ? 0 : time;
        }
        /**
         * Stores wall-clock seconds, not milliseconds. Example: 1,700,000,000,123 ms is stored as
         * 1,700,000,000.
         */
        public void setLastUpdate() {
            this.timestamp.set(Calendar.getInstance().getTimeInMillis() / 1000);
        }

        /**
         * A uuid that is not stored locally is ignored. 1 marks the page read, and isUnread treats
         * only 0 as unread. Errors from the write are logged and swallowed.
         */
        private void setReadUnsafe(@Nullable final String uuid) {
            final PageRealm item = get(uuid);
            if (item == null) {
                return;
            }
            try {
                getRealm().executeTransaction(rel -> item.realmSet$read(1));
            } catch (Throwable throwable) {
                Timber.e(throwable);
            }
        }
        public void setRead(@Nullable final String uuid) {
            if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
                setReadUnsafe(uuid);
            } else {
                handler.post(() -> setReadUnsafe(uuid));
            }
        }
        /**
         * Unlike setReadUnsafe, it lets exceptions from the transaction propagate to the caller.
         */
        private void setUnreadUnsafe(@Nullable final String uuid) {
            final PageRealm item = get(uuid);
            if (item == null) {
                return;
            }
            getRealm().executeTransaction(rel -> item.realmSet$read(0));
        }
        public void setUnread(@Nullable final String uuid) {
            if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
                setUnreadUnsafe(uuid);
            } else {
                handler.post(() -> setUnreadUnsafe(uuid));
            }
        }

        /**
         * Runs on the calling thread. Unknown or empty uuids give false.
         */
        public boolean isUnread(@Nullable final String uuid) {
            final PageRealm item = get(uuid);
            return item != null && item.realmGet$read() == 0;
        }

        @Nullable
        private PageRealm get(@Nullable final String uuid) {
            if (TextUtils.isEmpty(uuid)) {
                return null;
            }
            return getRealm().where(PageRealm.class)
                    .equalTo("uuid", uuid)
                    .findFirst();
        }

        /**
         * Uses the Realm it is given instead of the shared one. A limit below 1 returns a new
         * empty list. Otherwise it returns the live results, newest updated first.
         */
        @NonNull
        public static List<PageRealm> getLatest(@NonNull final Realm realm, final int limit) {
            if (limit < 1) {
                return new ArrayList<>();
            }
            return realm.where(PageRealm.class)
                    .sort("updated", Sort.DESCENDING)
                    .limit(limit)
                    .findAll();
        }
    }

    // Does nothing without a token. Until the local blocks have been pushed once, they are pushed;
    // after that, the server list replaces the local one.
    private void syncBlocked() {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        if (!BlockedManager.instance().wasSyncedThere()) {
            syncBlockedThere(true);
            return;
        }
        syncBlockedHere();
    }
    // Debounced: each call clears any pending sync and waits 500 ms. Example: three calls 100 ms
    // apart lead to one sync, 500 ms after the last call.
    public void scheduleSyncBlocked() {
        blockedHandler.removeCallbacksAndMessages(null);
        blockedHandler.postDelayed(this::syncBlocked, 500);
    }

    // A non-successful response or an empty body leaves the local set unchanged. Failures are only
    // logged.
    private void syncBlockedHere() {
        if (client == null || TextUtils.isEmpty(token)) {
            return;
        }
        client.pagesBlockedGet().enqueue(new Callback<PagesBlockedResponse>() {
            @Override
            public void onResponse(final Call<PagesBlockedResponse> call, final Response<PagesBlockedResponse> response) {
                if (!response.isSuccessful()) {
                    return;
                }
                final PagesBlockedResponse res = response.body();
                if (res == null) {
                    return;
                }
                // update replaces the whole local set, so pages blocked locally but missing from
                // the server list are removed from it. A null list keeps the current set.
                BlockedManager.instance().update(res.blocked_users);
            }
            @Override
            public void onFailure(final Call<PagesBlockedResponse> call, final Throwable t) {
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
            }
        });
    }

    // force skips the already-pushed check. The flag is set before the work, so an error later in
    // the method does not lead to a second push.
    private void syncBlockedThere(final boolean force) {
        if (TextUtils.isEmpty(token) || !force && BlockedManager.instance().wasSyncedThere()) {
            return;
        }
        BlockedManager.instance().setSyncedThere(true);
        try {
            final String[] pages = BlockedManager.instance().getArray();
            // With nothing to push, it pulls the server list instead. Otherwise it queues one
            // background block job per local uuid, using the current token.
            if (pages.length <= 0) {
                syncBlockedHere();
            } else {
                for (final String item :
                        pages) {
                    JobManagerProvider.getInstance().provide().addJobInBackground(new PageBlockJob(token, item, true));
                }
            }
        } catch (Throwable throwable) {
            Timber.e(throwable);
            FirebaseCrashlyticsHelper.recordException(throwable);
        }
    }

    // Feed category switches, loaded once from preferences. When none are stored it falls back to
    // defaults, which are not saved until the first change. Every setter writes the whole map
    // back.
    public static class CategorySelections {
        public static class CategoriesSelectionMap extends PostsMap<Boolean> {
        }
        private static final String KEY = "com.bravelin.community.categories.v2";
        @Nullable
        private static CategorySelections instance;
        @NonNull
        public static CategorySelections instance() {
            if (instance == null) {
                instance = new CategorySelections();
            }
            return instance;
        }
        @NonNull
        private final PreferenceCustom<CategoriesSelectionMap> pref;
        @NonNull
        private CategoriesSelectionMap list;
        private CategorySelections() {
            pref = new PreferenceCustom<>(BaseApplication.getAppContext(), KEY, CategoriesSelectionMap.class);
            list = pref.get();
            if (list == null) {
                list = getDefaultSelections();
            }
        }

        /**
         * All categories are on except tickets.
         */
        @NonNull
        public static CategoriesSelectionMap getDefaultSelections() {
            final CategoriesSelectionMap selections = new CategoriesSelectionMap();
            selections.setAll(true);
            selections.tickets = false;
            return selections;
        }

        public void setMedia(final Boolean value) {
            list.media = value;
            pref.set(list);
        }
        public void setMusic(final Boolean value) {
            list.music = value;
            pref.set(list);
        }
        public void setEvents(final Boolean value) {
            list.events = value;
            pref.set(list);
        }
        public void setTickets(final Boolean value) {
            list.tickets = value;
            pref.set(list);
        }
        public void setTravel(final Boolean value) {
            list.travel = value;
            pref.set(list);
        }
        public void setCommunity(final Boolean value) {
            list.community = value;
            pref.set(list);
        }
        public void setNews(final Boolean value) {
            list.news = value;
            pref.set(list);
        }
        /**
         * The function changes the held map in place. Its return value is ignored, so returning a
         * new map has no effect.
         */
        public void set(@NonNull final PostsMap.Func<CategoriesSelectionMap, CategoriesSelectionMap> map) {
            map.invoke(list);
            pref.set(list);
        }
        /**
         * Replaces the held map with the caller's object, which is then shared. Later changes made
         * through that object are not saved until the next setter runs.
         */
        public void set(@NonNull final CategoriesSelectionMap map) {
            list = map;
            pref.set(list);
        }
        /**
         * Reads one flag through the invoker without touching preferences.
         */
        public boolean get(@NonNull final PostsMap.Func<CategoriesSelectionMap, Boolean> invoker) {
            return invoker.invoke(list);
        }
        @NonNull
        public CategoriesSelectionMap get() {
            return list;
        }
    }

    // Set of blocked page uuids kept in preferences, plus a flag that tells whether the local set
    // has been pushed to the server. Changes to a single page queue a server job and update the
    // set, while the bulk methods change only local state.
    public static class BlockedManager {
        public static class BlockedSet extends HashSet<String> {
        }
        private static final String KEY = "com.bravelin.community.blocked.v1";
        private static final String KEY_SYNCED = "com.bravelin.community.blocked.synced.v2";
        @Nullable
        private static BlockedManager instance;
        @NonNull
        public static BlockedManager instance() {
            if (instance == null) {
                instance = new BlockedManager();
            }
            return instance;
        }
        @NonNull
        private final PreferenceCustom<BlockedSet> pref;
        @NonNull
        private final PreferenceCustom<Boolean> prefSynced;
        @NonNull
        private BlockedSet list;
        private BlockedManager() {
            pref = new PreferenceCustom<>(BaseApplication.getAppContext(), KEY, BlockedSet.class);
            list = pref.get();
            if (list == null) {
                list = new BlockedSet();
            }
            prefSynced = new PreferenceCustom<>(BaseApplication.getAppContext(), KEY_SYNCED, Boolean.class);
        }

        /**
         * The block job is queued even when the uuid is already in the set, but the preference is
         * written only when the set changed.
         */
        public void add(@Nullable final String uuid) {
            if (TextUtils.isEmpty(uuid)) {
                return;
            }
            JobManagerProvider.getInstance().provide().addJobInBackground(new PageBlockJob(Session.instance().getToken(), uuid, true));
            if (list.add(uuid)) {
                pref.set(list);
            }
        }
        /**
         * A null list keeps the current set, and an empty list clears it.
         */
        public void update(@Nullable final ArrayList<String> items) {
            if (items == null) {
                return;
            }
            list = new BlockedSet();
            if (!items.isEmpty()) {
                list.addAll(items);
            }
            pref.set(list);
        }
        public boolean exists(@Nullable final String uuid) {
            if (TextUtils.isEmpty(uuid)) {
                return false;
            }
            return list.contains(uuid);
        }
        /**
         * An IllegalStateException thrown by getUuid counts as not blocked.
         */
        public boolean exists(@Nullable final HasUuid item) {
            if (item == null) {
                return false;
            }
            try {
                return exists(item.getUuid());
            } catch (IllegalStateException ignored) {

            }
            return false;
        }

        /**
         * Queues an unblock job with the session token even when the uuid is not in the set.
         */
        public void clear(@Nullable final String uuid) {
            if (TextUtils.isEmpty(uuid)) {
                return;
            }
            JobManagerProvider.getInstance().provide().addJobInBackground(new PageBlockJob(Session.instance().getToken(), uuid, false));
            if (list.remove(uuid)) {
                pref.set(list);
            }
        }
        /**
         * Changes local state only; no server job is queued.
         */
        public void clear() {
            list = new BlockedSet();
            pref.set(list);
        }
        /**
         * Returns a copy, so later changes to the set do not affect the array.
         */
        @NonNull
        public String[] getArray() {
            return list.toArray(new String[0]);
        }
        /**
         * False when the flag has never been stored.
         */
        public boolean wasSyncedThere() {
            final Boolean synced = this.prefSynced.get();
            return synced != null && synced;
        }
        public void setSyncedThere(final boolean synced) {
            prefSynced.set(synced);
        }
    }
    // </editor-fold>
}
