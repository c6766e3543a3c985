/*
 * Fetches chat data from the chat API and posts each result as an event on the shared main-thread
 * bus. Each public request method fills a request object and calls the matching @Subscribe
 * onRequestData overload, so the same fetch also runs when a request object is posted to the bus
 * after register(). Each callback wraps the request with the Retrofit response or failure in a
 * BaseEvent subclass, which copies the request's uuid, page and correlation so subscribers can
 * match replies to what they asked for. All calls share one client and token, which are replaced
 * when the session token changes; history and event replies are also written to ChatDatabase.
 */
package com.bravelin.api;

import android.text.TextUtils;

import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.data.HasUuid;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.apichat.contracts.ChatEventsResponse;
import com.bravelin.apichat.contracts.ChatHistoryResponse;
import com.bravelin.apichat.contracts.ChatOverviewResponse;
import com.bravelin.apichat.contracts.ChatUsersResponse;
import com.bravelin.apichat.data.Chat;
import com.bravelin.apichat.data.ChatUser;
import com.bravelin.apichat.retrofit.AppicChatClient;
import com.bravelin.apichat.retrofit.AppicChatServiceGenerator;
import com.bravelin.bus.BusProvider;
import com.bravelin.bus.MainThreadBus;
import com.bravelin.db.realm.chat.ChatDatabase;
import com.bravelin.session.Session;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class ChatRepository {

    /**
     * Last successful ChatEvent and OverviewEvent, set only in onResponse, so a failure keeps the
     * previous value; both are cleared when the token changes.
     */
    private ChatEvent chatCached;
    private OverviewEvent overviewCached;
    /**
     * Created on the first instance() call; register and unregister act on this instance.
     */
    private static ChatRepository THIS;
    private AppicChatClient client;
    private String token;
    private final ChatDatabase db;

    public static ChatRepository instance() {
        return (THIS != null) ? THIS : (THIS = new ChatRepository());
    }

    public MainThreadBus getBus() {
        return BusProvider.instance();
    }

    public AppicChatClient getClient() {
        return client;
    }

    public void register() {
        getBus().register(THIS);
    }

    /**
     * Does nothing if the instance was never created.
     */
    public void unregister() {
        if (THIS != null) {
            getBus().unregister(THIS);
        }
    }

    /**
     * The client is built with the session token at creation time; later token changes arrive
     * through onSessionChanged.
     */
    private ChatRepository() {
        token = Session.instance().getToken();
        client = AppicChatServiceGenerator.createService(token);
        db = ChatDatabase.instance();
    }

    @Subscribe
    public void onSessionChanged(LoginResponse session) {
        // The posted LoginResponse is not read; the token comes from Session, and an unchanged
        // token (null to null included) leaves the client and caches as they are.
        final String _token = Session.instance().getToken();
        if (TextUtils.equals(token, _token)) {
            return;
        }
        token = _token;
        // A new client is built for the new token, and both cached events are cleared so no result
        // from the previous session is kept.
        client = AppicChatServiceGenerator.createService(token);
        overviewCached = null;
        chatCached = null;
    }

    public void requestOverview(
            int page,
            String correlation,
            boolean refresh
    ) {
        final OverviewRequest request = new OverviewRequest();
        request.page = page;
        request.correlation = correlation;
        request.refresh = refresh;
        // TypesUser is null, so a user overview sets no type filter.
        request.types = OverviewRequest.TypesUser;

        onRequestData(request);
    }

    public void requestOverviewOfEvent(
            int page,
            String correlation,
            boolean refresh,
            int eventId
    ) {
        final OverviewRequest request = new OverviewRequest();
        request.page = page;
        request.correlation = correlation;
        request.refresh = refresh;
        // Public event channels are looked up by external type "event" plus the event id as text,
        // e.g. eventId 42 gives external_id "42".
        request.isPublic = true;
        request.external_id = String.valueOf(eventId);
        request.external_type = OverviewRequest.ExternalTypeEvent;
        request.types = OverviewRequest.TypesPublic;

        onRequestData(request);
    }

    @Subscribe
    public void onRequestData(final OverviewRequest request) {
        // Limit and offset come from BaseRequest paging, so page 2 asks for 20 items from offset
        // 40. The uuid argument is null, so this lists channels rather than one chat.
        client.overview(
                request.getLimit(),
                request.getOffset(),
                request.getExternalType(),
                request.getExternalId(),
                request.getTypes(),
                null,
                request.isPublic()
        ).enqueue(new Callback<ChatOverviewResponse>() {
            @Override
            public void onResponse(Call<ChatOverviewResponse> call, Response<ChatOverviewResponse> response) {
                final OverviewEvent e = new OverviewEvent(request, call, response);
                // Cached before posting, for error statuses too, because OverviewEvent records a
                // non-2xx reply as an error instead of throwing.
                overviewCached = e;
                getBus().post(e);
            }

            @Override
            public void onFailure(Call<ChatOverviewResponse> call, Throwable t) {
                final OverviewEvent e = new OverviewEvent(request, call, t);
                // Failures are posted but not cached, so overviewCached keeps the last response.
                getBus().post(e);
            }
        });

    }

    public void requestChat(
            String uuid,
            String correlation,
            boolean refresh
    ) {
        final ChatRequest request = new ChatRequest();
        request.uuid = uuid;
        request.correlation = correlation;
        request.refresh = refresh;

        onRequestData(request);
    }

    @Subscribe
    public void onRequestData(final ChatRequest request) {
        // Reuses the overview endpoint with limit 1, offset 0 and the chat uuid, so the reply
        // holds the single matching chat that ChatEvent.getResult reads.
        client.overview(
                1,
                0,
                null,
                null,
                null,
                request.getUuid(),
                null
        ).enqueue(new Callback<ChatOverviewResponse>() {
            @Override
            public void onResponse(Call<ChatOverviewResponse> call, Response<ChatOverviewResponse> response) {
                final ChatEvent e = new ChatEvent(request, call, response);
                chatCached = e;
                getBus().post(e);
            }

            @Override
            public void onFailure(Call<ChatOverviewResponse> call, Throwable t) {
                final ChatEvent e = new ChatEvent(request, call, t);
                getBus().post(e);
            }
        });

    }

    public void requestChatUsers(
            String uuid,
            String correlation,
            boolean refresh
    ) {
        final ChatUsersRequest request = new ChatUsersRequest();
        request.uuid = uuid;
        request.correlation = correlation;
        request.refresh = refresh;

        onRequestData(request);
    }

    @Subscribe
    public void onRequestData(final ChatUsersRequest request) {
        // Replies are posted without caching; ChatUsersEvent.getResult exposes the user list.
        client.chatGetUsers(
                request.getUuid()
        ).enqueue(new Callback<ChatUsersResponse>() {
            @Override
            public void onResponse(Call<ChatUsersResponse> call, Response<ChatUsersResponse> response) {
                final ChatUsersEvent e = new ChatUsersEvent(request, call, response);
                getBus().post(e);
            }

            @Override
            public void onFailure(Call<ChatUsersResponse> call, Throwable t) {
                final ChatUsersEvent e = new ChatUsersEvent(request, call, t);
                getBus().post(e);
            }
        });

    }

    /**
     * Leaves limit at 0, so HistoryRequest falls back to 20 items per page: page 3 reads from
     * offset 60.
     */
    public void requestHistory(
            String uuid,
            int page,
            String correlation,
            boolean refresh
    ) {
        final HistoryRequest request = new HistoryRequest();
        request.uuid = uuid;
        request.page = page;
        request.correlation = correlation;
        request.refresh = refresh;

        onRequestData(request);
    }

    public void requestHistory(
            String uuid,
            int page,
            int limit,
            String correlation,
            boolean refresh
    ) {
        final HistoryRequest request = new HistoryRequest();
        request.uuid = uuid;
        request.page = page;
        request.limit = limit;
        request.correlation = correlation;
        request.refresh = refresh;

        onRequestData(request);
    }

    @Subscribe
    public void onRequestData(final HistoryRequest request) {
        client.chatHistory(
                request.getUuid(),
                request.getLimit(),
                request.getOffset()
        ).enqueue(new Callback<ChatHistoryResponse>() {
            @Override
            public void onResponse(Call<ChatHistoryResponse> call, Response<ChatHistoryResponse> response) {
                final ChatHistoryResponse r = response.body();

                if (r == null) return;

                // Messages are stored before the event is posted, so subscribers that read
                // ChatDatabase on HistoryEvent already see this page.
                ChatDatabase.instance().addAll(ChatDatabase.convertMessages(r.data));

                final HistoryEvent e = new HistoryEvent(request, call, response);
                getBus().post(e);
            }

            @Override
            public void onFailure(Call<ChatHistoryResponse> call, Throwable t) {
                final HistoryEvent e = new HistoryEvent(request, call, t);
                getBus().post(e);
            }
        });

    }

    public void requestEvents(
            String uuid,
            int page,
            String correlation,
            boolean refresh
    ) {
        final EventsRequest request = new EventsRequest();
        request.uuid = uuid;
        request.page = page;
        request.correlation = correlation;
        request.refresh = refresh;

        onRequestData(request);
    }

    @Subscribe
    public void onRequestData(final EventsRequest request) {
        // Fetches a fixed window of 100 events from offset 0, filtered by the types EventsRequest
        // returns.
        client.chatEvents(
                request.getUuid(),
                100,
                0,
                request.getTypes()
        ).enqueue(new Callback<ChatEventsResponse>() {
            @Override
            public void onResponse(Call<ChatEventsResponse> call, Response<ChatEventsResponse> response) {
                final ChatEventsResponse r = response.body();

                if (r == null) return;

                // Successful replies are converted and stored in ChatDatabase; failures are posted
                // as EventsEvent.
                ChatDatabase.instance().addAll(ChatDatabase.convertEvents(r.data));
            }

            @Override
            public void onFailure(Call<ChatEventsResponse> call, Throwable t) {
                final EventsEvent e = new EventsEvent(request, call, t);
                getBus().post(e);
            }
        });

    }

    /**
     * A 304 counts as cached; otherwise a cache hit is reported when OkHttp's raw response has no
     * network response, meaning it was served entirely from the HTTP cache. A null response counts
     * as not cached.
     */
    private static boolean isFromCache(Response<?> r) {
        if (r == null) return false;
        if (r.code() == 304) return true;
        final okhttp3.Response raw = r.raw();
        if (raw == null) return false;
        final boolean noNetworkResponse = null == raw.networkResponse();
        return noNetworkResponse;
    }

    public static class OverviewRequest extends BaseRequest {

        /** If this request is for a public channel. */
        public Boolean isPublic() {
            return isPublic;
        }

        public Boolean isPublic;

        /** The ID of the external data connected to this channel. This could be an event ID as an example. */
        public String getExternalId() {
            return external_id;
        }

        /** The ID of the external data connected to this channel. This could be an event ID as an example. */
        public String external_id;

        /** The type of the external data connected to this channel. This could be `event` as an example. */
        public String getExternalType() {
            return external_type;
        }

        /** The type of the external data connected to this channel. This could be `event` as an example. */
        public String external_type;

        public static final String ExternalTypeEvent = "event";

        public static final String ExternalTagsDefault = "default";

        /**
         * TypesUser is null, so user overviews carry no types; TypesPublic holds the two type
         * codes that requestOverviewOfEvent sets.
         */
        public static final int[] TypesUser = null;
        public static final int[] TypesPublic = { 3, 2 };

        public int[] getTypes() {
            return null;
        }

        public int[] types;
    }

    public static class HistoryRequest extends BaseRequest {

        public int limit;

        /**
         * A limit of 0 or less falls back to PAGE_SIZE (20). getOffset multiplies by this
         * limit, so limit 50 on page 2 asks for 50 items from offset 100.
         */
        @Override
        public int getLimit() {
            return (limit > 0) ? limit : super.getLimit();
        }

        @Override
        public int getOffset() {
            return page * getLimit();
        }
    }

    public static class ChatRequest extends BaseRequest {
    }

    public static class ChatUsersRequest extends BaseRequest {
    }

    public static class EventsRequest extends BaseRequest {

        /**
         * One static array shared by every EventsRequest; changing its contents changes the filter
         * for all of them.
         */
        private static final int[] _types = new int[] { 3, 4 };

        public int[] getTypes() {
            return _types;
        }
    }

    /**
     * Extends BaseRequest so each event carries the identifying fields of its request and can be
     * matched with is(), isUuid() or isCorrelation(). Only uuid, id, type, page, correlation and
     * refresh are copied; request-specific fields such as limit or types are not.
     */
    public static class BaseEvent<E> extends BaseRequest {

        public BaseEvent() {
        }

        /**
         * For results built without a call: marked as cached, with status 200 and no error.
         */
        public BaseEvent(BaseRequest request, E result) {
            set(request);

            fromCache = true;
            status = 200;
            this.result = result;

        }

        public BaseEvent(BaseRequest request, Call<E> call, Response<E> response) {
            set(request);

            // Status and cache flag are recorded for success and error replies alike.
            status = response.code();

            fromCache = isFromCache(response);

            // Only 2xx codes yield a result. Any other code leaves result null and stores the
            // error body as text, which hasError reports when that text is non-empty or the status
            // is 400 or more.
            if (response.isSuccessful()) {
                result = response.body();
            } else {
                final String errBody = APIFabricLoggingInterceptor.bodyToString(response);

                if (call != null) APIFabricLoggingInterceptor.logAPIException(call.request(), errBody);

                error = errBody;
            }
        }

        /**
         * Network or conversion failures leave status at 0 and result null, so hasError is true
         * only through the stored throwable.
         */
        public BaseEvent(BaseRequest request, Call<E> call, Throwable throwable) {
            set(request);

            if (call != null) APIFabricLoggingInterceptor.logAPIException(call.request(), throwable);

            Timber.e(throwable);

            this.throwable = throwable;
        }

        private void set(BaseRequest r) {
            uuid = r.uuid;
            id = r.id;
            type = r.type;
            page = r.page;
            correlation = r.correlation;
            refresh = r.refresh;
        }

        public E result;
        public String error;
        public Throwable throwable;
        public boolean fromCache;
        public int status;

        public boolean hasResult() {
            return (result != null);
        }

        public boolean hasError() {
            // A default-constructed event with status 0, no error text and no throwable is not an
            // error.
            return !TextUtils.isEmpty(error) || (throwable != null) || status >= 400;
        }

        public boolean isErrorNotFound() {
            return status == 404;
        }
    }

    public static class OverviewEvent extends BaseEvent<ChatOverviewResponse> {

        public OverviewEvent() {
        }

        public OverviewEvent(OverviewRequest request, ChatOverviewResponse result) {
            super(request, result);
        }

        public OverviewEvent(OverviewRequest request, Call<ChatOverviewResponse> call, Response<ChatOverviewResponse> response) {
            super(request, call, response);
        }

        public OverviewEvent(OverviewRequest request, Call<ChatOverviewResponse> call, Throwable throwable) {
            super(request, call, throwable);
        }
    }

    public static class ChatEvent extends BaseEvent<ChatOverviewResponse> {

        public ChatEvent() {
        }

        public ChatEvent(ChatRequest request, ChatOverviewResponse result) {
            super(request, result);
        }

        public ChatEvent(ChatRequest request, Call<ChatOverviewResponse> call, Response<ChatOverviewResponse> response) {
            super(request, call, response);
        }

        public ChatEvent(ChatRequest request, Call<ChatOverviewResponse> call, Throwable throwable) {
            super(request, call, throwable);
        }

        /**
         * Reads the first chat in the reply, the single item requestChat asks for; result must be
         * non-null, so check hasResult first.
         */
        public Chat getResult() {
            return result.get(0);
        }
    }

    public static class HistoryEvent extends BaseEvent<ChatHistoryResponse> {

        public HistoryEvent() {
        }

        public HistoryEvent(HistoryRequest request, ChatHistoryResponse result) {
            super(request, result);
        }

        public HistoryEvent(HistoryRequest request, Call<ChatHistoryResponse> call, Response<ChatHistoryResponse> response) {
            super(request, call, response);
        }

        public HistoryEvent(HistoryRequest request, Call<ChatHistoryResponse> call, Throwable throwable) {
            super(request, call, throwable);
        }
    }

    public static class EventsEvent extends BaseEvent<ChatEventsResponse> {

        public EventsEvent() {
        }

        public EventsEvent(EventsRequest request, ChatEventsResponse result) {
            super(request, result);
        }

        public EventsEvent(EventsRequest request, Call<ChatEventsResponse> call, Response<ChatEventsResponse> response) {
            super(request, call, response);
        }

        public EventsEvent(EventsRequest request, Call<ChatEventsResponse> call, Throwable throwable) {
            super(request, call, throwable);
        }
    }

    public static class ChatUsersEvent extends BaseEvent<ChatUsersResponse> {

        public ChatUsersEvent() {
        }

        public ChatUsersEvent(ChatUsersRequest request, ChatUsersResponse result) {
            super(request, result);
        }

        public ChatUsersEvent(ChatUsersRequest request, Call<ChatUsersResponse> call, Response<ChatUsersResponse> response) {
            super(request, call, response);
        }

        public ChatUsersEvent(ChatUsersRequest request, Call<ChatUsersResponse> call, Throwable throwable) {
            super(request, call, throwable);
        }

        /**
         * Returns null when there is no result, e.g. after a failure, instead of throwing.
         */
        public ArrayList<ChatUser> getResult() {
            return (result == null) ? null : result.data;
        }
    }

    /**
     * Shared request fields and default paging: offsets start at 0 for page 0, with 20 items per
     * page.
     */
    public static class BaseRequest implements HasUuid {
        public static final int PAGE_SIZE = 20;

        public boolean hasId() {
            return !TextUtils.isEmpty(id);
        }

        public boolean hasUuid() {
            return !TextUtils.isEmpty(uuid);
        }

        /** Checks whether this request has the same UUID as the given one */
        public boolean isUuid(String requestUuid) {
            // A null or empty argument never matches, even when this request's uuid is also empty.
            return !TextUtils.isEmpty(requestUuid) && TextUtils.equals(requestUuid, uuid);
        }

        /** Checks whether this request has the same UUID, or ID and type, as the given one, and the same page */
        public boolean is(BaseRequest request) {
            return (request != null && is(request.uuid, request.id, request.type) && (page == request.page));
        }

        /**
         * Either clause is enough: a non-empty uuid that matches, or a non-empty id and type that
         * both match. Example: uuid null, id "7", type "chat" matches any request with id "7" and
         * type "chat", whatever its uuid.
         */
        public boolean is(String requestUuid, String requestId, String requestType){
            return (!TextUtils.isEmpty(requestUuid) && TextUtils.equals(uuid, requestUuid))
                    || (!TextUtils.isEmpty(requestId) && TextUtils.equals(id, requestId) && !TextUtils.isEmpty(requestType) && TextUtils.equals(type, requestType));
        }

        public boolean isCorrelation(String correlation) {
            // TextUtils.equals treats two nulls as equal, so a request with no correlation matches
            // a null argument.
            return TextUtils.equals(correlation, this.correlation);
        }

        @Override
        public String getUuid() {
            return uuid;
        }

        public String getId() {
            return id;
        }

        public String uuid;
        public String id;
        public String type;
        public int page;
        public String correlation;
        public boolean refresh;

        /**
         * Default paging used by overview requests: page 2 gives offset 40.
         */
        public int getOffset() {
            return page * PAGE_SIZE;
        }

        public int getLimit() {
            return PAGE_SIZE;
        }
    }
}
