/*
 * Sends JSON requests to a maps backend through two shared static HTTP clients: one asynchronous,
 * and one synchronous that blocks the calling thread. Public entry points build request bodies and
 * pass them to the private get, delete, post and put helpers. Those helpers store request details
 * on the response handler, assemble common and Authorization headers, resolve the path against a
 * base URL cached from shared preferences, and pick a client. In get, head, delete, post and put,
 * a failure while starting a request goes to APIClient.logAPIException and is reported as status 0
 * on the main thread. A map keyed by context hash, guarded by one lock, remembers cancellations
 * for thirty seconds.
 */
package com.bravelin.api;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.bravelin.BaseApplication;
import com.bravelin.api.data.map.AuthRequest;
import com.bravelin.api.data.map.PostLocationsRequest;
import com.bravelin.api.data.map.PutGhostModeRequest;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.bravelin.tools.SimpleDateFormatThreadSafe;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.nio.charset.UnsupportedCharsetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Locale;

import timber.log.Timber;

public class APIMapsClient {

	private static final String API_HEADER_TOKEN = "X-HTTP-2XPR-API-TOKEN";
	private static final String API_HEADER_LOCATION = "X-HTTP-2XPR-LOCATION";
	/**
	 * Sent with value 1 by addHeaders when a request is flagged as background.
	 */
	private static final String API_HEADER_BACKGROUND = "X-HTTP-2XPR-BACKGROUND";
	private static final String API_HEADER_SSID = "X-2XPR-HOTSPOT-SSID";
	/**
	 * Carries CLIENT_VERSION_STRING from addHeaders; post also adds APIClient's version string
	 * under this name.
	 */
	private static final String API_HEADER_CLIENT = "X-2XPR-APP-CLIENT";

	/**
	 * A cancellation recorded by cancelRequests counts only for this long, and isCancelled drops
	 * entries older than this.
	 */
	private static final long CANCELLED_CACHE_TIMEOUT_MS = 30 * 1000; // 30
																		// seconds

	public static final String CHARSET = "UTF-8";

	/**
	 * Request timeouts in milliseconds: 5 s default, 2 s short, 10 s highlighted, and 60 s for
	 * uploads and for the location and ghost-mode calls.
	 */
	public static final int TIMEOUT = 5000;
	public static final int TIMEOUT_SHORT = 2000;
	public static final int TIMEOUT_HIGHLIGHTED = 10000;
	public static final int TIMEOUT_UPLOAD = 60000;

	/**
	 * Shared formatters with fixed patterns; Locale.US keeps digits and field text independent of
	 * the device locale.
	 */
	public static final SimpleDateFormat DateFormat = new SimpleDateFormatThreadSafe("yyyy-MM-dd", Locale.US);
	public static final SimpleDateFormat TimeFormat = new SimpleDateFormatThreadSafe("HH:mm:ss", Locale.US);
	public static final SimpleDateFormat DateTimeFormat = new SimpleDateFormatThreadSafe("yyyy-MM-dd HH:mm:ss",
			Locale.US);
	public static final SimpleDateFormat YearFormat = new SimpleDateFormatThreadSafe("yyyy", Locale.US);

	/**
	 * Base URL cache: null until getAbsoluteUrl loads it from preferences or setAbsoluteUrl
	 * assigns it.
	 */
	public static String MAPS_API_URL = null;

	public static final String DEFAULT_LANG_KEY = "en";

	/**
	 * When FAKE is true, every request helper except head hands off to postFake and nothing is
	 * sent; a non-empty FAKE_TOKEN replaces the caller's token in the Authorization header.
	 */
	private static boolean FAKE = false;
	private static boolean FAKE_WAIT = false;
	private static String FAKE_TOKEN = null;

	private static int FAKE_WAIT_INTERVAL = 4000;

	private static String CONTENT_TYPE = "application/json";

	/**
	 * Shared by every request from this class, so setTimeout on one call also sets the timeout for
	 * later calls on the same client; the arguments leave NoHttpResponse handling off and use
	 * ports 80 and 443. The sync client runs the request and its handler on the calling thread.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
	private static SyncHttpClient syncClient = new SyncHttpClient(false, 80, 443);

	/**
	 * Reports OS release, device model and the fixed app version, in the form
	 * Android/<release>/<model>/10.2.3.
	 */
	private static String CLIENT_VERSION_STRING = String.format(Locale.ENGLISH, "Android/%s/%s/%s",
			Build.VERSION.RELEASE, Build.MODEL, "10.2.3");
	/**
	 * Query suffix carrying version number 1023 and ending in language=, so a language code can be
	 * appended directly.
	 */
	private static String CLIENT_VERSION_PARAMS = String.format(Locale.ENGLISH, "?os=android&version=%d&language=",
			1023);

	/**
	 * Maps a context's hashCode to the time its requests were cancelled; every read and write of
	 * it happens while holding mObject.
	 */
	private static HashMap<Integer, Long> cancelled;
	private static Object mObject;

	static {
		Timber.tag(APIClient.class.getName());

		client.setLoggingEnabled(false);
		client.setLoggingLevel(Log.ERROR);
		syncClient.setLoggingEnabled(false);
		syncClient.setLoggingLevel(Log.ERROR);

		cancelled = new HashMap<Integer, Long>();

		mObject = new Object();
	}

	/**
	 * Reads method, token and payload back from a handler that a request helper filled in earlier;
	 * a null handler is reported with all three null.
	 */
	public static void logAPIException(APIClientResponseHandler response, String errorBody, Throwable e) {
		if (response == null) {
			logAPIException(null, null, null, errorBody, e);
			return;
		}
		
		logAPIException(response.getMethod(), response.getToken(), response.getPostData(), errorBody, e);
	}
	
	/**
	 * Sets the absolute URL and payload as custom keys and the error body through the long-string
	 * helper before recording the exception, so that report carries them; the token parameter is
	 * not recorded.
	 */
	public static void logAPIException(String method, String token, String postData, String errorBody, Throwable e) {
		FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
		crashlytics.setCustomKey("api_url", getAbsoluteUrl(method));
		crashlytics.setCustomKey("api_payload", postData);
		FirebaseCrashlyticsHelper.setLongString("api_response", errorBody);
		
		FirebaseCrashlyticsHelper.recordException(e);
	}

	/**
	 * Sends the push token, position, ghost-mode flag and locationVisibility (as event_id) to the
	 * websockets path, asynchronously, with the default timeout and no Authorization header.
	 */
	public static void auth(Context context, String pushToken, double latitude, double longitude, boolean status,
			int locationVisibility, APIClientResponseHandler response) {
		AuthRequest request = new AuthRequest();
		request.token = pushToken;
		request.latitude = latitude;
		request.longitude = longitude;
		request.ghost_mode = status;
		request.event_id = locationVisibility;

		post(context, "websockets", null, request.toJson(), false, false, false, TIMEOUT, false, false, response);
	}

	/**
	 * Although it goes through post, this uses the sync client, so the caller's thread blocks
	 * until the handler has run; the request's own token becomes the Authorization header.
	 */
	public static void postLocationsSync(Context context, PostLocationsRequest request,
			APIClientResponseHandler response) {
		String accessToken = request.token;
		String postData = request.toJson();
		post(context, "v2/locations", accessToken, postData, false, false, false, TIMEOUT_UPLOAD, true, false, response);
	}

	/**
	 * The path ends in on or off according to request.on, for example locations/ghost-mode/on; the
	 * call is synchronous and uses the upload timeout.
	 */
	public static void putGhostMode(Context context, PutGhostModeRequest request, APIClientResponseHandler response) {
		String method = "locations/ghost-mode/";
		if (request.on)
			method += "on";
		else
			method += "off";

		put(context, method, request.token, request.toJson(), false, false, false, TIMEOUT_UPLOAD, true, false,
				response);
	}

	public static void connect(String uri) {
		AsyncHttpClient client = new AsyncHttpClient();
	}

	/**
	 * Overload that applies the default 5 s timeout.
	 */
	private static void get(Context context, String method, String token, boolean personalize, boolean ghostMode,
			boolean radiusStrict, boolean boost, boolean background, APIClientResponseHandler response) {
		get(context, method, token, personalize, ghostMode, radiusStrict, boost, background, response, TIMEOUT);
	}

	/**
	 * ghostMode and radiusStrict are only passed along on retry and do not change the request.
	 */
	private static void get(final Context context, final String method, String token, boolean personalize,
			boolean ghostMode, boolean radiusStrict, boolean boost, boolean background,
			final APIClientResponseHandler response, int timeout) {
		Timber.i("GET: %s", method);

		// Here the fake check comes before the null-context check, so fake mode answers even
		// without a context.
		if (FAKE) {
			postFake(method, response);

			return;
		}

		// A null context ends the call silently, and the handler gets no callback.
		if (context == null) {
			return;
		}

		// Stored on the handler so later error reporting can tell which request failed.
		if (response != null) {
			response.setContext(context);
			response.setMethod(method);
			response.setToken(token);
		}

		ArrayList<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Content-Type", CONTENT_TYPE));

		addHeaders(headers, background);

		if (personalize) {
			addPersonalizedHeaders(headers);
		}

		// A non-empty FAKE_TOKEN wins over the caller's token; with neither, no Authorization
		// header is sent.
		String currentToken = token;
		if (!TextUtils.isEmpty(FAKE_TOKEN)) {
			currentToken = FAKE_TOKEN;
		}

		if (!TextUtils.isEmpty(currentToken)) {
			headers.add(new BasicHeader("Authorization", "Token " + currentToken));
		}

		try {
			// boost picks the sync client, which blocks this thread until the handler has
			// finished.
			if (boost) {
				syncClient.setTimeout(timeout);
				syncClient.get(context, getAbsoluteUrl(method), headers.toArray(new Header[headers.size()]), null,
						response);
			} else {
				client.setTimeout(timeout);
				client.get(context, getAbsoluteUrl(method), headers.toArray(new Header[headers.size()]), null, response);
			}
		} catch (final Throwable e) {
			Timber.e(e, null);

			// A ConcurrentModificationException while starting the request triggers an identical
			// call, passing the token already resolved.
			if (e instanceof ConcurrentModificationException) {
				get(context, method, currentToken, personalize, ghostMode, radiusStrict, boost, background, response,
						timeout);
			} else {
				// Other failures report status 0 on the main thread, whatever the context.
				APIClient.logAPIException(response, null, e);
				
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (response != null) {
							response.onFailure(0, null, "", e);
						}
					}
				});
			}
		}
	}

	private static void head(Context context, String method, boolean sync, APIClientResponseHandler response,
			int timeout) {
		try {
			if (sync) {
				syncClient.setTimeout(timeout);
				// method goes to the client unchanged, without the base URL, so it must be a full
				// URL; no headers are added and FAKE is not checked.
				syncClient.head(context, method, null, null, response);
			} else {
				client.setTimeout(timeout);
				client.head(context, method, null, null, response);
			}
		} catch (final Throwable e) {
			Timber.e(e, null);

			if (e instanceof ConcurrentModificationException) {
				head(context, method, sync, response, timeout);
			} else {
				APIClient.logAPIException(response, null, e);
				
				// Posting to the main looper makes onFailure run on the UI thread, even when the
				// sync client was called from a background thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (response != null) {
							response.onFailure(0, null, "", e);
						}
					}
				});
			}
		}
	}

	private static void delete(Context context, String method, String token, boolean personalize, boolean ghostMode,
			boolean radiusStrict, boolean boost, boolean background, APIClientResponseHandler response) {
		Timber.i("DELETE: %s", method);

		if (context == null) {
			return;
		}

		if (FAKE) {
			postFake(method, response);

			return;
		}

		if (response != null) {
			response.setContext(context);
			response.setMethod(method);
			response.setToken(token);
		}

		ArrayList<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Content-Type", CONTENT_TYPE));

		addHeaders(headers, background);

		if (personalize) {
			addPersonalizedHeaders(headers);
		}

		String currentToken = !TextUtils.isEmpty(FAKE_TOKEN) ? FAKE_TOKEN : token;
		if (!TextUtils.isEmpty(currentToken)) {
			headers.add(new BasicHeader("Authorization", "Token " + currentToken));
		}

		try {
			if (boost) {
				// Always the default timeout, since delete takes no timeout parameter.
				syncClient.setTimeout(TIMEOUT);
				syncClient.delete(context, getAbsoluteUrl(method), headers.toArray(new Header[headers.size()]),
						response);
			} else {
				client.setTimeout(TIMEOUT);
				client.delete(context, getAbsoluteUrl(method), headers.toArray(new Header[headers.size()]), response);
			}
		} catch (final Throwable e) {
			Timber.e(e, null);

			if (e instanceof ConcurrentModificationException) {
				delete(context, method, currentToken, personalize, ghostMode, radiusStrict, boost, background, response);
			} else {
				// Reports method and token directly rather than through the handler, with no
				// payload.
				APIClient.logAPIException(method, currentToken, null, null, e);
				
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (response != null) {
							response.onFailure(0, null, "", e);
						}
					}
				});
			}
		}

	}

	/**
	 * The caller chooses sync and the timeout; params is the JSON body and is also kept on the
	 * handler for error reports.
	 */
	private static void post(Context context, String method, String token, String params, boolean personalize,
			boolean ghostMode, boolean radiusStrict, int timeout, boolean sync, boolean background,
			APIClientResponseHandler response) {
		Timber.i("POST: %s", method);
		Timber.i(params);

		if (context == null) {
			return;
		}

		if (FAKE) {
			postFake(method, response);
			return;
		}

		if (response != null) {
			response.setContext(context);
			response.setMethod(method);
			response.setToken(token);
			response.setPostData(params);
		}

		ArrayList<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Content-Type", CONTENT_TYPE));
		// POST adds client, user-agent, language and locale headers, partly taken from APIClient;
		// addHeaders below appends its own client, language and locale headers as well.
		headers.add(new BasicHeader(API_HEADER_CLIENT, APIClient.CLIENT_VERSION_STRING));
		headers.add(new BasicHeader("User-Agent", APIClient.CLIENT_USER_AGENT));
		headers.add(new BasicHeader("Accept-Language", AppLanguage.getExtendedFull()));
		headers.add(new BasicHeader("X-HTTP-DEFAULT-LOCALE", "NL"));

		addHeaders(headers, background);

		if (personalize) {
			addPersonalizedHeaders(headers);
		}

		String currentToken = !TextUtils.isEmpty(FAKE_TOKEN) ? FAKE_TOKEN : token;
		if (!TextUtils.isEmpty(currentToken)) {
			headers.add(new BasicHeader("Authorization", "Token " + currentToken));
		}

		// Empty or null params leave entity null, and the request goes out without a body; an
		// unsupported charset ends the same way because the exception is swallowed.
		StringEntity entity = null;
		if (!TextUtils.isEmpty(params)) {
			try {
				entity = new StringEntity(params, CHARSET);
			} catch (UnsupportedCharsetException e) {
			}
		}

		try {
			if (sync) {
				syncClient.setTimeout(timeout);
				syncClient.post(context, getAbsoluteUrl(method), headers.toArray(new Header[headers.size()]), entity,
						CONTENT_TYPE, response);
			} else {
				client.setTimeout(timeout);
				client.post(context, getAbsoluteUrl(method), headers.toArray(new Header[headers.size()]), entity,
						CONTENT_TYPE, response);
			}
		} catch (final Throwable e) {
			Timber.e(e, null);

			// Retries with the same arguments and the already resolved token.
			if (e instanceof ConcurrentModificationException) {
				post(context, method, currentToken, params, personalize, ghostMode, radiusStrict, timeout, sync,
						background, response);
			} else {
				APIClient.logAPIException(method, currentToken, params, null, e);
				
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (response != null) {
							response.onFailure(0, null, "", e);
						}
					}
				});
			}
		}
	}

	/**
	 * Overload that applies the default 5 s timeout; boost becomes the sync choice of the full
	 * overload.
	 */
	private static void put(Context context, String method, String token, String params, boolean personalize,
			boolean ghostMode, boolean radiusStrict, boolean boost, boolean background, APIClientResponseHandler response) {
		put(context, method, token, params, personalize, ghostMode, radiusStrict, TIMEOUT, boost, background, response);
	}

	private static void put(Context context, String method, String token, String params, boolean personalize,
			boolean ghostMode, boolean radiusStrict, int timeout, boolean sync, boolean background, APIClientResponseHandler response) {
		Timber.i("PUT: %s", method);
		Timber.i(params);

		if (context == null) {
			return;
		}

		if (FAKE) {
			postFake(method, response);

			return;
		}

		if (response != null) {
			response.setContext(context);
			response.setMethod(method);
			response.setToken(token);
			response.setPostData(params);
		}

		// Unlike POST, PUT sends only Content-Type plus the common set from addHeaders.
		ArrayList<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Content-Type", CONTENT_TYPE));

		addHeaders(headers, background);

		if (personalize) {
			addPersonalizedHeaders(headers);
		}

		String currentToken = !TextUtils.isEmpty(FAKE_TOKEN) ? FAKE_TOKEN : token;
		if (!TextUtils.isEmpty(currentToken)) {
			headers.add(new BasicHeader("Authorization", "Token " + currentToken));
		}

		StringEntity entity = null;
		if (!TextUtils.isEmpty(params)) {
			try {
				entity = new StringEntity(params, CHARSET);
			} catch (UnsupportedCharsetException e) {
			}
		}

		try {
			if (sync) {
				syncClient.setTimeout(timeout);
				syncClient.put(context, getAbsoluteUrl(method), headers.toArray(new Header[headers.size()]), entity,
						CONTENT_TYPE, response);
			} else {
				client.setTimeout(timeout);
				client.put(context, getAbsoluteUrl(method), headers.toArray(new Header[headers.size()]), entity,
						CONTENT_TYPE, response);
			}
		} catch (final Throwable e) {
			Timber.e(e, null);

			if (e instanceof ConcurrentModificationException) {
				// The retry goes through the shorter overload, so it runs with the default
				// timeout.
				put(context, method, currentToken, params, personalize, ghostMode, radiusStrict, sync,
						background, response);
			} else {
				APIClient.logAPIException(method, currentToken, params, null, e);
				
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (response != null) {
							response.onFailure(0, null, "", e);
						}
					}
				});
			}
		}
	}

	/**
	 * Always sent on the async client with the 60 s upload timeout; no Content-Type header is
	 * added, and a null content type is passed, leaving the body type to the entity built from
	 * params.
	 */
	private static void postMultipart(Context context, String method, String token, RequestParams params,
			boolean personalize, boolean background, final APIClientResponseHandler response) {
		Timber.i("POST MULTIPART: %s?%s", method, params);

		if (context == null)
			return;

		if (FAKE) {
			postFake(method, response);

			return;
		}

		if (response != null) {
			response.setContext(context);
			response.setMethod(method);
			response.setToken(token);
			response.setPostData(params == null ? null : params.toString());
		}

		ArrayList<Header> headers = new ArrayList<Header>();
		addHeaders(headers, background);

		if (personalize) {
			addPersonalizedHeaders(headers);
		}

		String currentToken = !TextUtils.isEmpty(FAKE_TOKEN) ? FAKE_TOKEN : token;
		if (!TextUtils.isEmpty(currentToken)) {
			headers.add(new BasicHeader("Authorization", "Token " + currentToken));
		}

		try {
			client.setTimeout(TIMEOUT_UPLOAD);
			client.post(context, getAbsoluteUrl(method), headers.toArray(new Header[headers.size()]), params, null,
					response);
		} catch (final Throwable e) {
			Timber.e(e, null);
		}
	}

	private static void postFake(final String method, final ResponseHandlerInterface pResponse) {
	}

	/**
	 * Common headers for every helper except head: client version, app language, no-cache and a
	 * fixed NL default locale, plus the background flag when requested.
	 */
	private static void addHeaders(ArrayList<Header> headers, boolean background) {
		headers.add(new BasicHeader(API_HEADER_CLIENT, CLIENT_VERSION_STRING));
		headers.add(new BasicHeader("Accept-Language", AppLanguage.getExtendedFull()));
		headers.add(new BasicHeader("Cache-Control", "no-cache"));
		headers.add(new BasicHeader("X-HTTP-DEFAULT-LOCALE", "NL"));

		if (background)
			headers.add(new BasicHeader(API_HEADER_BACKGROUND, "1"));
	}

	/**
	 * Records the cancellation as well as cancelling the requests.
	 */
	public static void cancelRequests(Context context) {
		cancelRequests(context, false);
	}

	/**
	 * With apiCall true, in-flight requests are cancelled without recording the context, so
	 * isCancelled stays false for it; only requests on the async client are cancelled.
	 */
	public static void cancelRequests(Context context, boolean apiCall) {
		if (context == null) {
			return;
		}

		Timber.i("CANCEL");

		// Keyed by hashCode, so contexts with equal hashes share one entry.
		int hash = context.hashCode();

		if (!apiCall) {
			synchronized (mObject) {
				cancelled.put(hash, System.currentTimeMillis());
			}
		}

		client.cancelRequests(context, true);
	}

	/**
	 * True only within 30 s of the recorded cancel. Cancelled at 1000 ms and checked at 25000 ms
	 * gives 24000 <= 30000, so true; checked at 40000 ms gives 39000, so the entry is removed and
	 * false is returned.
	 */
	public static boolean isCancelled(int hash) {
		Long timestamp = null;
		synchronized (mObject) {
			timestamp = cancelled.get(hash);
		}

		if (timestamp == null || timestamp == 0) {
			return false;
		}

		boolean cancelStatus = (System.currentTimeMillis() - timestamp) <= CANCELLED_CACHE_TIMEOUT_MS;

		if (!cancelStatus) {
			synchronized (mObject) {
				cancelled.remove(hash);
			}
			
			Timber.d("CANCELLED: Removed from cache due to cache timeout");
		} else {
			Timber.d("CANCELLED");
		}

		return cancelStatus;
	}

	/**
	 * Clears the record so isCancelled reports false at once instead of after the 30 s window.
	 */
	public static void removeCancelation(Context context) {
		if (context == null) {
			return;
		}

		int hash = context.hashCode();

		Timber.i("CANCEL: REMOVED");

		synchronized (mObject) {
			cancelled.remove(hash);
		}
	}

	private static void addPersonalizedHeaders(ArrayList<Header> headers) {
	}

	// MAPS
	public static void setAbsoluteUrl(String url) {
		// commit writes the preference synchronously before the in-memory cache is updated.
		PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext()).edit().putString("api-maps", url).commit();
		MAPS_API_URL = url;
	}

	public static String getAbsoluteUrl() {
		// Preferences are read only while the cache is null, falling back to a built-in default;
		// after that the cached value is returned directly.
		if (MAPS_API_URL == null) {
			MAPS_API_URL = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext()).getString("api-maps", "https://maps.example/");
		}

		return MAPS_API_URL;
	}

	/**
	 * Plain concatenation adds no slash, so the base must end with one: a base ending in / plus
	 * v2/locations gives .../v2/locations.
	 */
	public static String getAbsoluteUrl(String relativeUrl) {
		return getAbsoluteUrl() + relativeUrl;
	}
}
