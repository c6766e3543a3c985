/*
 * Fetches the discover screen's lists over the network and hands each result to subscribers as a
 * ListChangedRequest event on the shared main-thread bus. Callers ask for data either by posting a
 * MainScreenDataRequest to the bus or by calling the request helpers, which build one and pass it
 * to onRequestData directly. For the highlighted, my, welcome and first-page venues tabs the last
 * successful body is kept in memory and replayed unless a refresh is asked for. A change of
 * session token drops these bodies and the read-related marks, rebuilds both API clients and, when
 * allowed, reloads three tabs. ReadRelatedManager persists, per event key, the set of source ids
 * recorded by setReadRelated.
 */
package com.bravelin.api;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bravelin.BaseApplication;
import com.bravelin.api.contracts.EventsCuratedV4Response;
import com.bravelin.api.contracts.EventsHighlightedListsResponse;
import com.bravelin.api.contracts.EventsHighlightedPagedResponse;
import com.bravelin.api.contracts.EventsHighlightedV4Response;
import com.bravelin.api.contracts.EventsHighlightedV5Response;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.VenuesHighlightedPagedResponse;
import com.bravelin.api.contracts.WelcomeResponse;
import com.bravelin.api.contracts.search.SearchFilter;
import com.bravelin.api.data.EventHighlighted;
import com.bravelin.api.data.TabDefinition;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.api.retrofit.interceptors.APIRewriteResponseCacheInterceptor;
import com.bravelin.bus.BusProvider;
import com.bravelin.bus.MainThreadBus;
import com.bravelin.session.Session;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.preferences.PreferenceCustom;
import com.squareup.otto.Subscribe;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Process-wide singleton reached through instance(); its subscriber methods only receive events
 * after register() has been called.
 */
public class DiscoverActivityRepository
{
	/**
	 * Tab identifiers carried in MainScreenDataRequest.tabId and echoed in
	 * ListChangedRequest.tabId; onRequestData has one branch for each value, and any other value
	 * makes it do nothing.
	 */
	public static final int ID_HIGHLIGHTED = 0;
	public static final int ID_CURATED_V1 = -1;
	public static final int ID_CURATED = 1;
	public static final int ID_MY = 2;
	public static final int ID_WELCOME = 3;
	public static final int ID_VENUES = 4;
	public static final int ID_VENUE = 5;

	private static DiscoverActivityRepository sInstance = null;

	/**
	 * Token the two clients were last built with; onSessionChanged compares against it to decide
	 * whether anything must be reset.
	 */
	private String mToken;
	/**
	 * Both clients take the token at creation, so they are rebuilt every time mToken changes; the
	 * online one serves every request in onRequestData.
	 */
	private AppicClient mClientOffline;
	private AppicClient mClientOnline;

	/**
	 * Last successful bodies per tab, replayed by onRequestData when refresh is false; all four
	 * are set to null when the session token changes.
	 */
	private EventsHighlightedV5Response mHighlightedListResponse;
	private EventsHighlightedV4Response mMyListResponse;
	private WelcomeResponse mWelcomeResponse;
	private VenuesHighlightedPagedResponse mVenuesListResponse;

	/**
	 * Lazily creates the single instance on first call; later calls return that same object.
	 */
	public static DiscoverActivityRepository instance()
	{
		if (sInstance == null)
			sInstance = new DiscoverActivityRepository();
		return sInstance;
	}

	public MainThreadBus getBus()
	{
		return BusProvider.instance();
	}

	/**
	 * Registers the singleton so that onSessionChanged and onRequestData receive LoginResponse and
	 * MainScreenDataRequest posts.
	 */
	public void register()
	{
		getBus().register(sInstance);
	}

	public void unregister()
	{
		if (sInstance != null)
			getBus().unregister(sInstance);
	}

	/**
	 * Builds both clients from the token current in Session at creation time, so a repository
	 * created before login starts with that token.
	 */
	private DiscoverActivityRepository()
	{
		mToken = Session.instance().getToken();
		mClientOffline = AppicServiceGenerator.createService(AppicClient.class, mToken, false, true, false, false);
		mClientOnline = AppicServiceGenerator.createService(AppicClient.class, mToken);
	}

	/**
	 * Bus entry point for session changes; always reloads the front-end tabs when the token
	 * differs.
	 */
	@Subscribe
	public void onSessionChanged(@Nullable LoginResponse request)
	{
		onSessionChanged(request, true);
	}

	/**
	 * Nothing happens when the token is unchanged, so repeated posts for the same login do not
	 * drop caches or start requests.
	 */
	public void onSessionChanged(@Nullable LoginResponse request, boolean loadFrontendData)
	{
		// A null request is treated as a null token; TextUtils.equals treats two nulls as equal,
		// so two logouts in a row leave the state untouched.
		@Nullable String token = (request == null) ? null : request.auth_token;
		if (!TextUtils.equals(mToken, token)) {
			mHighlightedListResponse = null;
			mMyListResponse = null;
			mWelcomeResponse = null;
			mVenuesListResponse = null;

			// Read-related marks are cleared in memory and in preferences, so marks recorded under
			// one token are not shown under the next.
			ReadRelatedManager.instance().clear();

			mToken = token;
			// Clients are rebuilt before the reloads below so those requests already carry the new
			// token.
			mClientOffline = AppicServiceGenerator.createService(AppicClient.class, mToken, false, true, false, false);
			mClientOnline = AppicServiceGenerator.createService(AppicClient.class, mToken);
			// With refresh true each reload bypasses the just-nulled cache anyway and goes to the
			// network; results arrive as ordinary ListChangedRequest posts.
			if (loadFrontendData) {
				request(ID_HIGHLIGHTED, true);
			}
			if (loadFrontendData) {
				request(ID_MY, true);
			}
			if (loadFrontendData) {
				request(ID_WELCOME, true);
			}
		}
	}

	/**
	 * Either serves a cached body at once or starts one asynchronous call; it returns before any
	 * network result exists, and the answer comes later as a ListChangedRequest on the bus.
	 */
	@Subscribe
	public void onRequestData(final MainScreenDataRequest request)
	{
		// Cache replay only applies when refresh is false; replayed events carry status 200 and
		// leave fromCache false.
		if (!request.refresh)
			switch (request.tabId) {
				case ID_HIGHLIGHTED:
					if (mHighlightedListResponse != null) {
						post(mHighlightedListResponse, HttpURLConnection.HTTP_OK, request.tabId);
						return;
					}

					break;

				case ID_MY:
					if (mMyListResponse != null) {
						post(mMyListResponse, HttpURLConnection.HTTP_OK, request.tabId);
						return;
					}

					break;

				case ID_WELCOME:
					if (mWelcomeResponse != null) {
						post(mWelcomeResponse, HttpURLConnection.HTTP_OK, request.tabId);
						return;
					}

					break;

				// Only page 1 of venues is cached, so a request for page 2 always reaches the
				// network even when a page 1 body is held.
				case ID_VENUES:
					if ((mVenuesListResponse != null)
					&&  (request.page == 1)) {
						post(mVenuesListResponse, HttpURLConnection.HTTP_OK, request.tabId);
						return;
					}

					break;
			}

		// Curated, curated v1 and venue tabs have no cache branch above and always go to the
		// network.
		switch (request.tabId) {
			case ID_CURATED_V1:
				{
					// A positive numeric id wins over the key: id 42 gives "42"; id 0 with key
					// "summer" gives "summer"; id 0 with a null key passes null on.
					@Nullable
					String id = (request.id > 0) ? String.valueOf(request.id) : request.key;
					// Pages of zero or below are sent as page 1, so the helpers' default page of 0
					// asks for the first page.
					int page = (request.page > 0) ? request.page : 1;

					Callback<EventsCuratedV4Response> callback = new Callback<EventsCuratedV4Response>()
					{
						@Override
						public void onResponse(@NonNull Call<EventsCuratedV4Response> call, @NonNull Response<EventsCuratedV4Response> response)
						{
							// A response flagged as an online cache miss is dropped without any
							// post, so subscribers hear nothing for it.
							boolean isOnlineCacheMiss = APIRewriteResponseCacheInterceptor.isOnlineCacheMiss(response);
							if (isOnlineCacheMiss)
								return;

							ListChangedRequest data = new ListChangedRequest();
							data.tabId = request.tabId;
							data.requestedTabId = request.tabId;
							data.status = response.code();
							data.id = request.id;
							data.key = request.key;
							// Marks whether the body came from the HTTP cache rather than the
							// server, so subscribers can tell the two apart.
							data.fromCache = APIRewriteResponseCacheInterceptor.isFromCache(response);
							// A successful response with an empty body still posts an event, with
							// the status set and no result.
							if (response.isSuccessful()) {
								@Nullable EventsCuratedV4Response responseData = response.body();
								if (responseData != null)
									data.resultCuratedV1 = responseData;
							}
							else {
								// The error body text is logged with the request and copied into
								// the event, so hasError() reports it through the non-empty error
								// string.
								String errorData = APIFabricLoggingInterceptor.bodyToString(response);
								APIFabricLoggingInterceptor.logAPIException(call.request(), errorData);

								try {
									data.error = errorData;
								}
								catch (Throwable ex) {
									Timber.e(ex);
								}
							}
							getBus().post(data);
						}

						@Override
						public void onFailure(Call<EventsCuratedV4Response> call, Throwable ex)
						{
							// Failures carry the throwable but no status, so status stays 0;
							// hasError() still reports them through the throwable.
							APIFabricLoggingInterceptor.logAPIException(call.request(), ex);
							ListChangedRequest data = new ListChangedRequest();
							data.tabId = request.tabId;
							data.throwable = ex;
							data.id = request.id;
							data.key = request.key;

							getBus().post(data);
						}
					};

					// Enqueue returns at once; one of the two callbacks above later posts the
					// outcome.
					mClientOnline.getCurated(id, page).enqueue(callback);
				}
				break;

			case ID_CURATED:
				{
					@Nullable
					String id = (request.id > 0) ? String.valueOf(request.id) : request.key;
					int page = (request.page > 0) ? request.page : 1;
					Callback<EventsHighlightedPagedResponse> callback = new Callback<EventsHighlightedPagedResponse>()
					{
						@Override
						public void onResponse(@NonNull Call<EventsHighlightedPagedResponse> call, @NonNull Response<EventsHighlightedPagedResponse> response)
						{
							boolean isOnlineCacheMiss = APIRewriteResponseCacheInterceptor.isOnlineCacheMiss(response);
							if (isOnlineCacheMiss)
								return;

							ListChangedRequest data = new ListChangedRequest();
							data.tabId = request.tabId;
							data.requestedTabId = request.tabId;
							data.status = response.code();
							data.id = request.id;
							data.key = request.key;
							// The filter is echoed back so a subscriber can match the result to
							// the query it sent.
							data.filter = request.filter;
							data.fromCache = APIRewriteResponseCacheInterceptor.isFromCache(response);
							if (response.isSuccessful()) {
								@Nullable EventsHighlightedPagedResponse responseData = response.body();
								if (responseData != null)
									data.resultCurated = responseData;
							}
							else {
								String errorData = APIFabricLoggingInterceptor.bodyToString(response);
								APIFabricLoggingInterceptor.logAPIException(call.request(), errorData);

								try {
									data.error = errorData;
								}
								catch (Throwable ex) {
									Timber.e(ex);
								}
							}
							getBus().post(data);
						}

						@Override
						public void onFailure(Call<EventsHighlightedPagedResponse> call, Throwable ex)
						{
							APIFabricLoggingInterceptor.logAPIException(call.request(), ex);
							ListChangedRequest data = new ListChangedRequest();
							data.tabId = request.tabId;
							data.throwable = ex;
							data.id = request.id;
							data.key = request.key;
							data.filter = request.filter;

							if (request.tabId != ID_CURATED)
								return;

							getBus().post(data);
						}
					};

					// Two client overloads exist; the filter is only passed when one was given.
					if (request.filter == null)
						mClientOnline.getDiscoverCurated(id, page).enqueue(callback);
					else
						mClientOnline.getDiscoverCurated(id, page, request.filter).enqueue(callback);
				}
				break;

			case ID_HIGHLIGHTED:
				{
					Callback<EventsHighlightedV5Response> callback = new Callback<EventsHighlightedV5Response>()
					{
						@Override
						public void onResponse(@NonNull Call<EventsHighlightedV5Response> call, @NonNull Response<EventsHighlightedV5Response> response)
						{
							boolean isOnlineCacheMiss = APIRewriteResponseCacheInterceptor.isOnlineCacheMiss(response);
							if (isOnlineCacheMiss)
								return;

							ListChangedRequest data = new ListChangedRequest();
							data.tabId = request.tabId;
							data.requestedTabId = request.tabId;
							data.status = response.code();
							data.fromCache = APIRewriteResponseCacheInterceptor.isFromCache(response);
							if (response.isSuccessful()) {
								@Nullable EventsHighlightedV5Response responseData = response.body();
								if (responseData != null) {
									// Bodies served from cache have their server time cleared
									// before they are posted or cached, so a stale server time is
									// not used with them.
									if (data.fromCache)
										responseData.clearServerTime();

									data.result = responseData;
									// The cache is only replaced on a non-empty successful body; a
									// failed call leaves the earlier cached body in place for
									// later replays.
									mHighlightedListResponse = responseData;
								}
							}
							else {
								String errorData = APIFabricLoggingInterceptor.bodyToString(response);
								APIFabricLoggingInterceptor.logAPIException(call.request(), errorData);

								try {
									data.error = errorData;
								}
								catch (Throwable ex) {
									Timber.e(ex);
								}
							}

							if (request.tabId != ID_HIGHLIGHTED)
								return;

							getBus().post(data);
						}

						@Override
						public void onFailure(Call<EventsHighlightedV5Response> call, Throwable ex)
						{
							// Failures post no result and do not touch mHighlightedListResponse.
							APIFabricLoggingInterceptor.logAPIException(call.request(), ex);
							ListChangedRequest data = new ListChangedRequest();
							data.tabId = request.tabId;
							data.throwable = ex;

							if (request.tabId != ID_HIGHLIGHTED)
								return;

							getBus().post(data);
						}
					};

					// Takes no id or page; the whole highlighted list comes back in one response.
					mClientOnline.getDiscoverCurated().enqueue(callback);
				}
				break;

			case ID_MY:
				{
					Callback<EventsHighlightedV4Response> callback = new Callback<EventsHighlightedV4Response>()
					{
						@Override
						public void onResponse(@NonNull Call<EventsHighlightedV4Response> call, @NonNull Response<EventsHighlightedV4Response> response)
						{
							boolean isOnlineCacheMiss = APIRewriteResponseCacheInterceptor.isOnlineCacheMiss(response);
							if (isOnlineCacheMiss)
								return;

							ListChangedRequest data = new ListChangedRequest();
							data.tabId = request.tabId;
							data.requestedTabId = request.tabId;
							data.status = response.code();
							data.fromCache = APIRewriteResponseCacheInterceptor.isFromCache(response);
							if (response.isSuccessful()) {
								@Nullable EventsHighlightedV4Response responseData = response.body();
								if (responseData != null) {
									// Same cache handling as the highlighted tab: server time
									// cleared on cached bodies, cache replaced only on success.
									if (data.fromCache)
										responseData.clearServerTime();

									data.resultMy = responseData;
									mMyListResponse = responseData;
								}
							}
							else {
								String errorData = APIFabricLoggingInterceptor.bodyToString(response);
								APIFabricLoggingInterceptor.logAPIException(call.request(), errorData);

								try {
									data.error = errorData;
								}
								catch (Throwable ex) {
									Timber.e(ex);
								}
							}

							if (request.tabId != ID_MY)
								return;

							getBus().post(data);
						}

						@Override
						public void onFailure(Call<EventsHighlightedV4Response> call, Throwable ex)
						{
							APIFabricLoggingInterceptor.logAPIException(call.request(), ex);
							ListChangedRequest data = new ListChangedRequest();
							data.tabId = request.tabId;
							data.throwable = ex;

							if (request.tabId != ID_MY)
								return;

							getBus().post(data);
						}
					};

					mClientOnline.getMyEvents().enqueue(callback);
				}
				break;

			case ID_WELCOME:
				{
					// Unlike the other tabs, a failed welcome call is only logged and nothing is
					// posted to the bus.
					Callback<WelcomeResponse> callback = new Callback<WelcomeResponse>()
					{
						@Override
						public void onResponse(@NonNull Call<WelcomeResponse> call, @NonNull Response<WelcomeResponse> response)
						{
							boolean isOnlineCacheMiss = APIRewriteResponseCacheInterceptor.isOnlineCacheMiss(response);
							if (isOnlineCacheMiss)
								return;

							ListChangedRequest data = new ListChangedRequest();
							data.tabId = request.tabId;
							data.requestedTabId = request.tabId;
							data.status = response.code();
							data.fromCache = APIRewriteResponseCacheInterceptor.isFromCache(response);
							if (response.isSuccessful()) {
								@Nullable WelcomeResponse responseData = response.body();
								if (responseData != null) {
									data.resultWelcome = responseData;
									mWelcomeResponse = responseData;
								}
							}
							else {
								String errorData = APIFabricLoggingInterceptor.bodyToString(response);
								APIFabricLoggingInterceptor.logAPIException(call.request(), errorData);

								try {
									data.error = errorData;
								}
								catch (Throwable ex) {
									Timber.e(ex);
								}
							}

							if (request.tabId != ID_WELCOME)
								return;

							getBus().post(data);
						}

						@Override
						public void onFailure(Call<WelcomeResponse> call, Throwable ex)
						{
							APIFabricLoggingInterceptor.logAPIException(call.request(), ex);
						}
					};

					// The greeting is requested in the app's current two-letter language, while
					// the cached body is replayed regardless of the language at replay time.
					String language = AppLanguage.getTwoLetter();
					mClientOnline.getDiscoverGreetings(language).enqueue(callback);
				}
				break;

			case ID_VENUES:
				{
					// Captured by the callback below, so it decides whether the result may replace
					// the cached first page.
					int page = (request.page > 0) ? request.page : 1;
					Callback<VenuesHighlightedPagedResponse> callback = new Callback<VenuesHighlightedPagedResponse>()
					{
						@Override
						public void onResponse(@NonNull Call<VenuesHighlightedPagedResponse> call, @NonNull Response<VenuesHighlightedPagedResponse> response)
						{
							boolean isOnlineCacheMiss = APIRewriteResponseCacheInterceptor.isOnlineCacheMiss(response);
							if (isOnlineCacheMiss)
								return;

							ListChangedRequest data = new ListChangedRequest();
							data.tabId = request.tabId;
							data.requestedTabId = request.tabId;
							data.status = response.code();
							data.fromCache = APIRewriteResponseCacheInterceptor.isFromCache(response);
							if (response.isSuccessful()) {
								@Nullable VenuesHighlightedPagedResponse responseData = response.body();
								if (responseData != null) {
									data.resultVenues = responseData;
									// Only the first page is kept, matching the replay check in
									// the cache switch above; later pages are posted but not
									// stored.
									if (page == 1)
										mVenuesListResponse = responseData;
								}
							}
							else {
								String errorData = APIFabricLoggingInterceptor.bodyToString(response);
								APIFabricLoggingInterceptor.logAPIException(call.request(), errorData);

								try {
									data.error = errorData;
								}
								catch (Throwable ex) {
									Timber.e(ex);
								}
							}
							// Posted unconditionally, including for empty bodies and error
							// responses.
							getBus().post(data);
						}

						@Override
						public void onFailure(Call<VenuesHighlightedPagedResponse> call, Throwable ex)
						{
							APIFabricLoggingInterceptor.logAPIException(call.request(), ex);
							ListChangedRequest data = new ListChangedRequest();
							data.tabId = request.tabId;
							data.throwable = ex;

							getBus().post(data);
						}
					};

					mClientOnline.getDiscoverVenues(page).enqueue(callback);
				}
				break;

			case ID_VENUE:
				{
					@Nullable
					String id = (request.id > 0) ? String.valueOf(request.id) : request.key;
					int page = (request.page > 0) ? request.page : 1;
					Callback<EventsHighlightedPagedResponse> callback = new Callback<EventsHighlightedPagedResponse>()
					{
						@Override
						public void onResponse(@NonNull Call<EventsHighlightedPagedResponse> call, @NonNull Response<EventsHighlightedPagedResponse> response)
						{
							boolean isOnlineCacheMiss = APIRewriteResponseCacheInterceptor.isOnlineCacheMiss(response);
							if (isOnlineCacheMiss)
								return;

							ListChangedRequest data = new ListChangedRequest();
							data.tabId = request.tabId;
							data.requestedTabId = request.tabId;
							data.status = response.code();
							data.id = request.id;
							data.key = request.key;
							data.filter = request.filter;
							data.fromCache = APIRewriteResponseCacheInterceptor.isFromCache(response);
							if (response.isSuccessful()) {
								@Nullable EventsHighlightedPagedResponse responseData = response.body();
								if (responseData != null)
									data.resultCurated = responseData;
							}
							else {
								String errorData = APIFabricLoggingInterceptor.bodyToString(response);
								APIFabricLoggingInterceptor.logAPIException(call.request(), errorData);

								try {
									data.error = errorData;
								}
								catch (Throwable ex) {
									Timber.e(ex);
								}
							}

							if (request.tabId != ID_VENUE)
								return;

							getBus().post(data);
						}

						@Override
						public void onFailure(Call<EventsHighlightedPagedResponse> call, Throwable ex)
						{
							APIFabricLoggingInterceptor.logAPIException(call.request(), ex);
							ListChangedRequest data = new ListChangedRequest();
							data.tabId = request.tabId;
							data.throwable = ex;
							data.id = request.id;
							data.key = request.key;
							data.filter = request.filter;

							if (request.tabId != ID_VENUE)
								return;

							getBus().post(data);
						}
					};

					// The filter decides which getDiscoverVenueEvents overload is called.
					if (request.filter == null)
						mClientOnline.getDiscoverVenueEvents(id, page).enqueue(callback);
					else
						mClientOnline.getDiscoverVenueEvents(id, page, request.filter).enqueue(callback);
				}
				break;
		}
	}

	/**
	 * Builds the replay event for a cached body; tabId and requestedTabId are both the requested
	 * tab, and a null body posts nothing.
	 */
	private void post(@Nullable EventsHighlightedV5Response resultHighlighted, int status, int requestedTabId)
	{
		if (resultHighlighted == null)
			return;

		ListChangedRequest data = new ListChangedRequest();
		data.requestedTabId = requestedTabId;
		data.tabId = requestedTabId;
		data.status = status;
		data.result = resultHighlighted;

		getBus().post(data);
	}

	private void post(@Nullable VenuesHighlightedPagedResponse resultVenues, int status, int requestedTabId)
	{
		if (resultVenues == null)
			return;

		ListChangedRequest data = new ListChangedRequest();
		data.requestedTabId = requestedTabId;
		data.tabId = requestedTabId;
		data.status = status;
		data.resultVenues = resultVenues;

		getBus().post(data);
	}

	private void post(@Nullable EventsHighlightedV4Response resultMy, int status, int requestedTabId)
	{
		if (resultMy == null)
			return;

		ListChangedRequest data = new ListChangedRequest();
		data.requestedTabId = requestedTabId;
		data.tabId = requestedTabId;
		data.status = status;
		data.resultMy = resultMy;

		getBus().post(data);
	}

	private void post(@Nullable WelcomeResponse resultWelcome, int status, int requestedTabId)
	{
		if (resultWelcome == null)
			return;

		ListChangedRequest data = new ListChangedRequest();
		data.requestedTabId = requestedTabId;
		data.tabId = requestedTabId;
		data.status = status;
		data.resultWelcome = resultWelcome;

		getBus().post(data);
	}

	/**
	 * Posts one event for each tab definition whose id equals the requested tab; if two
	 * definitions share that id, two events are posted, and a null response or no match posts
	 * nothing.
	 */
	private void post(@Nullable EventsHighlightedListsResponse resultCurated, int status, int requestedTabId)
	{
		if (resultCurated != null)
			for (TabDefinition tabCurated : resultCurated.results) {
				if (requestedTabId != tabCurated.getId())
					continue;

				ListChangedRequest data = new ListChangedRequest();
				data.requestedTabId = requestedTabId;
				data.tabId = tabCurated.getId();
				data.name = tabCurated.name;
				data.status = status;
				data.events = tabCurated.events;
				data.show_highlighted_objects = tabCurated.showHighlightedObjects();

				getBus().post(data);
			}
	}

	/**
	 * Calls onRequestData directly instead of posting to the bus, so it works without register();
	 * id, key, page and filter stay at their defaults.
	 */
	public void request(int tabId, boolean refresh)
	{
		final MainScreenDataRequest request = new MainScreenDataRequest();
		request.tabId = tabId;
		request.refresh = refresh;
		onRequestData(request);
	}

	/**
	 * Sets both id and key; onRequestData uses the id when it is positive and the key otherwise.
	 */
	public void requestCuratedV1(int id, @Nullable String key, int page, boolean refresh)
	{
		final MainScreenDataRequest request = new MainScreenDataRequest();
		request.tabId = ID_CURATED_V1;
		request.id = id;
		request.key = key;
		request.refresh = refresh;
		request.page = page;
		onRequestData(request);
	}

	/**
	 * No id is set, so id stays 0 and the key is what onRequestData sends.
	 */
	public void requestCurated(@Nullable String key, @Nullable SearchFilter filter, int page, boolean refresh)
	{
		final MainScreenDataRequest request = new MainScreenDataRequest();
		request.tabId = ID_CURATED;
		request.key = key;
		request.filter = filter;
		request.refresh = refresh;
		request.page = page;
		onRequestData(request);
	}

	public void requestVenues(int page, boolean refresh)
	{
		final MainScreenDataRequest request = new MainScreenDataRequest();
		request.tabId = ID_VENUES;
		request.refresh = refresh;
		request.page = page;
		onRequestData(request);
	}

	public void requestVenue(@Nullable String key, @Nullable SearchFilter filter, int page, boolean refresh)
	{
		final MainScreenDataRequest request = new MainScreenDataRequest();
		request.tabId = ID_VENUE;
		request.key = key;
		request.filter = filter;
		request.refresh = refresh;
		request.page = page;
		onRequestData(request);
	}

	/**
	 * Request event, posted to the bus or built by the helpers; refresh true skips cached bodies.
	 */
	public static class MainScreenDataRequest
	{
		public int tabId;
		public int id;
		public String key;
		public boolean refresh;
		public int page;
		public SearchFilter filter;
	}

	/**
	 * Result event posted to the bus; which result field is filled depends on tabId, and failures
	 * carry error or throwable instead.
	 */
	public static class ListChangedRequest
	{
		public int tabId;
		public String name;
		public int status;
		public String error;
		public Throwable throwable;
		public int id;
		public String key;
		public SearchFilter filter;
		@Nullable
		public ArrayList<EventHighlighted> events;
		/**
		 * Same as tabId for every event built here; the list-definition post() fills tabId from
		 * the matching definition, whose id equals it.
		 */
		public int requestedTabId;
		public EventsHighlightedV5Response result;
		public EventsCuratedV4Response resultCuratedV1;
		public EventsHighlightedV4Response resultMy;
		public WelcomeResponse resultWelcome;
		public EventsHighlightedPagedResponse resultCurated;
		public VenuesHighlightedPagedResponse resultVenues;
		public boolean show_highlighted_objects;
		/**
		 * True when the interceptor reports the body came from the HTTP cache; replays from the
		 * in-memory cache leave it false.
		 */
		public boolean fromCache;

		/**
		 * For example a replayed event with status 200, no error and no throwable is not an error,
		 * while an onFailure event is an error through its throwable even though status is 0.
		 */
		public boolean hasError()
		{
			return (!TextUtils.isEmpty(error)) || (throwable != null) || (status >= 400);
		}
	}

	public ArrayList<EventHighlighted> getAds()
	{
		return new ArrayList<EventHighlighted>(0);
	}

	/**
	 * Records the event's source id under its type/id key; skipped when the source id is null or
	 * not positive, or when no key can be built.
	 */
	public void setReadRelated(@Nullable EventHighlighted event)
	{
		@Nullable Integer value = getReadRelatedValue(event);
		if ((value == null) || (value <= 0))
			return;

		@Nullable String key = getReadRelatedKey(event);
		if (TextUtils.isEmpty(key))
			return;

		ReadRelatedManager.instance().add(key, value);
	}

	/**
	 * Looks up the source ids stored for the given type and id; returns null for a non-positive
	 * type, a null or non-positive id, or when nothing was stored under that key.
	 */
	@Nullable
	public Collection<Integer> getReadRelated(int sourceType, @Nullable Integer sourceId)
	{
		if (sourceType <= 0)
			return null;
		if (sourceId == null)
			return null;
		if (sourceId <= 0)
			return null;

		@Nullable String key = getReadRelatedKey(sourceType, sourceId);
		if (TextUtils.isEmpty(key))
			return null;

		return ReadRelatedManager.instance().get(key);
	}

	/**
	 * True only when the event's own type/id key has sourceId in its stored set; null or
	 * non-positive ids give false.
	 */
	public boolean isReadRelated(@Nullable EventHighlighted event, @Nullable Integer sourceId)
	{
		if (event == null)
			return false;
		if (sourceId == null)
			return false;
		if (sourceId <= 0)
			return false;

		@Nullable String key = getReadRelatedKey(event);
		if (TextUtils.isEmpty(key))
			return false;

		return ReadRelatedManager.instance().exists(key, sourceId);
	}

	/**
	 * Key format is type, underscore, id: type 3 and id 17 give "3_17"; any non-positive or null
	 * part gives null.
	 */
	@Nullable
	private static String getReadRelatedKey(int sourceType, @Nullable Integer sourceId)
	{
		if (sourceType <= 0)
			return null;
		if (sourceId == null)
			return null;
		if (sourceId <= 0)
			return null;

		StringBuilder result = new StringBuilder();
		result.append(sourceType);
		result.append('_');
		result.append(sourceId);
		return result.toString();
	}

	/**
	 * Keys an event by its _infoType and id, the same scheme getReadRelated uses with a source
	 * type and id.
	 */
	@Nullable
	private static String getReadRelatedKey(@Nullable EventHighlighted event)
	{
		if (event == null)
			return null;

		return getReadRelatedKey(event._infoType, event.id);
	}

	/**
	 * The value stored in the set is the event's _infoSourceId, not its id.
	 */
	@Nullable
	private static Integer getReadRelatedValue(@Nullable EventHighlighted event)
	{
		if (event == null)
			return null;
		return event._infoSourceId;
	}

	/**
	 * Lazily created singleton holding the map in memory and writing it back through
	 * PreferenceCustom after every change.
	 */
	public static class ReadRelatedManager
	{
		/**
		 * Preference name under which the whole map is stored as a single value.
		 */
		private static final String KEY = "com.bravelin.discover.read.v1";
		private static ReadRelatedManager sInstance = null;

		/**
		 * Created on first use of the manager, so BaseApplication must already have an app context
		 * by then.
		 */
		private final PreferenceCustom<BlockedSet> pref = new PreferenceCustom<>(BaseApplication.getAppContext(), KEY, BlockedSet.class);
		private BlockedSet list;

		/**
		 * A named subclass lets the map type be passed as BlockedSet.class, which a parameterized
		 * HashMap cannot supply as a class literal.
		 */
		public static class BlockedSet extends HashMap<String, HashSet<Integer>>
		{
		}

		public static ReadRelatedManager instance()
		{
			if (sInstance == null)
				sInstance = new ReadRelatedManager();

			return sInstance;
		}

		/**
		 * Reads the stored map once; later changes only go from memory to preferences, never back.
		 * A missing value starts an empty map.
		 */
		private ReadRelatedManager()
		{
			list = pref.get();
			if (list == null)
				list = new BlockedSet();
		}

		/**
		 * Ignores an empty key or null id; computeIfAbsent creates the set the first time a key is
		 * seen.
		 */
		public void add(@Nullable String key, @Nullable Integer sourceId)
		{
			if ((!TextUtils.isEmpty(key))
			&&  (sourceId != null)) {
				HashSet<Integer> set = list.computeIfAbsent(key, (item) -> new HashSet<>());
				// HashSet.add returns false for a duplicate, so recording the same id twice does
				// not rewrite preferences.
				if (set.add(sourceId))
					pref.set(list);
			}
		}

		/**
		 * An empty key gives a new empty list; otherwise the live set from the map is returned, or
		 * null when the key was never stored.
		 */
		public Collection<Integer> get(@Nullable String key)
		{
			if (TextUtils.isEmpty(key))
				return new ArrayList<>();
			// Changes made to the returned set alter the in-memory map but are not written to
			// preferences until the next add or clear.
			return list.get(key);
		}

		/**
		 * Checks membership without creating a set for an unknown key.
		 */
		public boolean exists(@Nullable String key, @Nullable Integer sourceId)
		{
			if (TextUtils.isEmpty(key))
				return false;
			if (sourceId == null)
				return false;

			HashSet<Integer> set = list.get(key);
			return (set != null) && (set.contains(sourceId));
		}

		/**
		 * Replaces the map rather than emptying it, so a set handed out earlier by get() keeps its
		 * old contents; the empty map is persisted at once.
		 */
		public void clear()
		{
			list = new BlockedSet();
			pref.set(list);
		}
	}
}
