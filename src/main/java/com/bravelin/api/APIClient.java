/*
 * Turns app actions into HTTP calls against one configurable REST root, using two shared loopj
 * clients: one asynchronous and one blocking. Each public endpoint method builds a relative path
 * and, where needed, a JSON or multipart body, then hands off to a private verb helper: get, post,
 * put, delete or postMultipart. The helper fills the caller's APIClientResponseHandler with
 * context, path, token and body, may answer from cache, adds the common headers and optional
 * token, sets the timeout on the shared client and sends the request. Relative paths are joined to
 * the root from getAbsoluteUrl, which is read lazily from default shared preferences and changed
 * through setAbsoluteUrl. A map keyed by Context hash records when requests were cancelled, so
 * isCancelled can report it for 30 seconds. Unexpected throwables go to Crashlytics with the token
 * masked.
 */
package com.bravelin.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.api.contracts.ChangeEmailContract;
import com.bravelin.api.contracts.CheckinNewContract;
import com.bravelin.api.contracts.CheckinSaveContract;
import com.bravelin.api.contracts.CheckoutContract;
import com.bravelin.api.contracts.EventIdContract;
import com.bravelin.api.contracts.EventVisitorsContract;
import com.bravelin.api.contracts.FacebookConnectContract;
import com.bravelin.api.contracts.FollowContract;
import com.bravelin.api.contracts.GcmRegistrationContract;
import com.bravelin.api.contracts.GetContract;
import com.bravelin.api.contracts.LastUpdateResponse;
import com.bravelin.api.contracts.LikePerformanceContract;
import com.bravelin.api.contracts.MeetupContract;
import com.bravelin.api.contracts.MeetupRemoveContract;
import com.bravelin.api.contracts.PhotoUploadContract;
import com.bravelin.api.contracts.PutFacebookPermissions;
import com.bravelin.api.contracts.PutOnboardingCompleted;
import com.bravelin.api.contracts.ReviewContract;
import com.bravelin.api.contracts.SearchEventVenueContract;
import com.bravelin.api.contracts.SearchPeopleContract;
import com.bravelin.api.contracts.SearchShopContract;
import com.bravelin.api.contracts.SettingsContract;
import com.bravelin.api.contracts.WinGameCodeContract;
import com.bravelin.api.contracts.shop.PostReferralCodeContract;
import com.bravelin.api.httpcache.CacheHelper;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.Connectivity;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.bravelin.tools.LocationBase;
import com.bravelin.tools.LocationHelper;
import com.bravelin.tools.SimpleDateFormatThreadSafe;
import com.bravelin.tools.Tools;
import com.bravelin.tools.UriHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * Holds only static state, so the two clients, the cancellation map and the root URL are shared by
 * the whole process, and every per-call setting such as timeout is written onto those shared
 * objects just before each send.
 */
public class APIClient {

    /**
     * Timeouts are in milliseconds as passed to setTimeout. TIMEOUT is the default for almost
     * every call, TIMEOUT_SHORT is used here only by getFollowedProfiles, and TIMEOUT_UPLOAD only
     * by postMultipart; postReview passes TIMEOUT * 10, which is 100000 ms.
     */
    public static final int TIMEOUT = 10000;
    public static final int TIMEOUT_SHORT = 2000;
    public static final int TIMEOUT_UPLOAD = 60000;
    public static final int TIMEOUT_HIGHLIGHTED = 10000;

    /**
     * Every formatter uses Locale.US so digits and separators stay ASCII whatever the device
     * language; postCheckInSync uses DateTimeFormat to stamp check-ins in the device's default
     * time zone.
     */
    public static final SimpleDateFormat DateFormat =
            new SimpleDateFormatThreadSafe("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat TimeFormat =
            new SimpleDateFormatThreadSafe("HH:mm:ss", Locale.US);
    public static final SimpleDateFormat TimeShortFormat =
            new SimpleDateFormatThreadSafe("HH:mm", Locale.US);
    public static final SimpleDateFormat DateTimeFormat =
            new SimpleDateFormatThreadSafe("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static final SimpleDateFormat YearFormat =
            new SimpleDateFormatThreadSafe("yyyy", Locale.US);
    public static final SimpleDateFormat DateTimeISOFormat =
            new SimpleDateFormatThreadSafe("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    public static final SimpleDateFormat DateTimeISOFormat2 =
            new SimpleDateFormatThreadSafe("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    /**
     * The static block sets this formatter's time zone to UTC, so the literal '+0000' suffix it
     * prints matches the instant it formats; the other formatters keep the default zone.
     */
    public static final SimpleDateFormat DateTimeISOUTCFormat =
            new SimpleDateFormatThreadSafe("yyyy-MM-dd'T'HH:mm:ss.SSS'+0000'", Locale.US);

    public static final String CHARSET = "UTF-8";
    /**
     * Header names used by addHeaders and addPersonalizedHeaders; the trailing comments show the
     * shape of each value.
     */
    public static final String API_HEADER_CLIENT = "X-2XPR-APP-CLIENT";
    public static final String API_HEADER_CACHE = "Cache-Control";             // Cache-Control: no-cache
    public static final String API_HEADER_CACHE_NO_CACHE = "no-cache";         // no-cache
    public static final String API_HEADER_USER_AGENT = "User-Agent";           // User-Agent: Appic/1.0.0 (Samsung; build:66; Android 4.2.2)
    public static final String API_HEADER_LANGUAGE = "Accept-Language";        // Accept-Language: DE-de, DE-at, EN
    /**
     * Sent only from addPersonalizedHeaders, and only when Connectivity reports a non-empty Wi-Fi
     * SSID.
     */
    private static final String API_HEADER_SSID = "X-2XPR-HOTSPOT-SSID";
    public static final String API_HEADER_LOCATION = "X-HTTP-2XPR-LOCATION";
    public static final String API_HEADER_BACKGROUND = "X-HTTP-2XPR-BACKGROUND";
    public static final String API_HEADER_BACKGROUND_ON = "1";
    public static final String API_HEADER_LOCALE = "X-HTTP-DEFAULT-LOCALE";

    /**
     * isCancelled reports a Context as cancelled for up to this many milliseconds after
     * cancelRequests; an older entry is dropped on its next lookup.
     */
    private static final long CANCELLED_CACHE_TIMEOUT_MS = 30000; // 30 seconds
    public static final String API_HEADER_LOCALE_DEFAULT = "NL";

    private static boolean FAKE = false;
    private static boolean FAKE_WAIT = false;
    private static int FAKE_WAIT_INTERVAL = 4000;

    /**
     * Because this is null, the TextUtils.isEmpty checks in registerGcmSync and unregisterGcmSync
     * are true and neither method returns early.
     */
    public final static String FAKE_TOKEN = null;                       // Authorization: Token {FAKE_TOKEN}
    public static final String DEFAULT_LANG_KEY = "en";

    /**
     * Sent as the Content-Type header and as the entity type in post and put; postMultipart adds
     * neither, leaving the multipart entity built from RequestParams to supply its own type.
     */
    private static String CONTENT_TYPE = "application/json";

    /**
     * The constructor arguments are the library's fixNoHttpResponseException flag (off) and the
     * HTTP and HTTPS ports. Each helper sets timeout and URL encoding on these shared instances
     * right before sending, and cancelRequests acts only on the asynchronous one.
     */
    private static AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
    private static SyncHttpClient syncClient = new SyncHttpClient(false, 80, 443);
    /**
     * Worked value: 'Appic/10.2.3 (com.bravelin; build:1023; Android <release>)', where <release>
     * is Build.VERSION.RELEASE of the device.
     */
    public static String CLIENT_USER_AGENT = String.format(Locale.ENGLISH, "Appic/%s (%s; build:%s; Android %s)", "10.2.3", "com.bravelin", 1023, Build.VERSION.RELEASE);
    /**
     * Sent as the X-2XPR-APP-CLIENT header in the form 'Android/<release>/<model>/10.2.3'.
     */
    public static String CLIENT_VERSION_STRING = String.format(Locale.ENGLISH, "Android/%s/%s/%s", Build.VERSION.RELEASE, Build.MODEL, "10.2.3");
    /**
     * Ends with 'language=' so check() can append the two-letter language directly, giving
     * '?os=android&version=1023&language=xx' for a code xx.
     */
    private static String CLIENT_VERSION_PARAMS = String.format(Locale.ENGLISH, "?os=android&version=%d&language=", 1023);
    /**
     * Filled lazily by getAbsoluteUrl and replaced by setAbsoluteUrl; assigning this public field
     * directly changes the root for the running process without writing the preference.
     */
    public static String ROOT_API_URL = null;

    /**
     * Maps Context.hashCode() to the System.currentTimeMillis() value of its last cancelRequests
     * call; every read and write of it is synchronized on mObject.
     */
    private static HashMap<Integer, Long> cancelled = new HashMap<>();
    private static Object mObject = new Object();

    static {
        Timber.tag(APIClient.class.getName());

        // Logging level 6 is Log.ERROR
        client.setLoggingEnabled(false);
        client.setLoggingLevel(6);
        syncClient.setLoggingEnabled(false);
        syncClient.setLoggingLevel(6);

        // The UTC zone is set once here, before any caller can use DateTimeISOUTCFormat.
        DateTimeISOUTCFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Sends the contract JSON as a PUT on the asynchronous client with TIMEOUT, without
     * personalized headers, cache or the background header.
     */
    public static void profileEmailChange(Context context, String authToken, ChangeEmailContract contract, APIClientResponseHandler responseHandler) {

        put(context, "rest-api/v1/users/me/email"
                , authToken, contract.toJson(), false, false, false, TIMEOUT, false, false, responseHandler);
    }

    public static void getStatuses(Context context, String authToken, String lastUpdate, boolean background, APIClientResponseHandler responseHandler) {
        // A Uri.Builder with no scheme or authority renders as '/rest-api/v1/users/me/statuses';
        // replaceFirst removes that leading slash because getAbsoluteUrl concatenates the path
        // onto the root, whose default ends in '/', and a double slash would result otherwise. The
        // same pattern is used by every builder-based method below.
        Uri.Builder uriBuilder = new Uri.Builder()
                .appendPath("rest-api")
                .appendPath("v1")
                .appendPath("users")
                .appendPath("me")
                .appendPath("statuses");
        // A null or empty stamp leaves the URL without any query, so the call then asks for the
        // plain statuses path.
        if(!TextUtils.isEmpty(lastUpdate))
            uriBuilder.appendQueryParameter("last_update", lastUpdate);
        get(context, uriBuilder.build().toString().replaceFirst("/", ""), authToken, false, false, false, false, background, responseHandler);
    }

    /**
     * postData is null, so post builds no entity and the POST goes out without a body.
     */
    public static void postReferralInvestigationRequired(Context context, String authToken, APIClientResponseHandler responseHandler) {

        post(context, "rest-api/v1/users/me/referral_code_investigation_request"
                , authToken, null, false, false, false, TIMEOUT, false, false, responseHandler);
    }

    public static void getReferralMyCode(Context context, String authToken, APIClientResponseHandler responseHandler) {

        get(context, "rest-api/v1/users/me/referral_code_info"
                , authToken, false, false, false, false, false, responseHandler);
    }

    public static void postReferralCode(Context context, String authToken, String referralCode, String referralName, APIClientResponseHandler responseHandler) {

        post(context, "rest-api/v1/users/me/referral_code"
                , authToken, new PostReferralCodeContract(referralCode, referralName).toJson(), false, false, false, TIMEOUT, false, false, responseHandler);
    }

    /**
     * Same request as postReferralCode but on the blocking client with the background header set,
     * so the call returns only after the handler has processed the response.
     */
    public static void postReferralCodeSync(Context context, String authToken, String referralCode, String referralName, APIClientResponseHandler responseHandler) {

        post(context, "rest-api/v1/users/me/referral_code"
                , authToken, new PostReferralCodeContract(referralCode, referralName).toJson(), false, false, false, TIMEOUT, true, true, responseHandler);
    }

    public static void getReferralStatus(Context context, String authToken, APIClientResponseHandler responseHandler) {
        get(context, "rest-api/v1/users/me/referral_code"
                , authToken, false, false, false, false, false, responseHandler);
    }

    /**
     * Spaces in updatedAt are replaced by '%20' by hand because every helper disables URL encoding
     * on the clients; a value with a space between its date and time parts would otherwise reach
     * the client with a raw space. An empty updatedAt omits the query entirely.
     */
    public static void getShopPoints(Context context, String authToken, String updatedAt, boolean background, boolean hasProducts, APIClientResponseHandler responseHandler) {
        boolean timestamp = !TextUtils.isEmpty(updatedAt);

        get(context, "rest-api/v1/users/me/loyalty_shop_badges" +
                        (timestamp ? ("?timestamp__gt=" + updatedAt.replace(" ", "%20")) : ""),
                authToken, false, false, false, hasProducts, false, background, responseHandler);
    }

    /**
     * Paging: when nextUrl is empty the first page is built with an optional limit (only values
     * above 0 are sent); otherwise the absolute next URL from a previous response is reduced to a
     * relative path by getRelativeUrl and requested as is. The cache flag makes get set a cache
     * key from the resulting absolute URL.
     */
    public static void getShopTransactions(Context context, String authToken, String nextUrl, int limit, APIClientResponseHandler responseHandler) {
        String url;
        if (TextUtils.isEmpty(nextUrl)) {
            Uri.Builder uriBuilder = new Uri.Builder()
                    .appendPath("rest-api")
                    .appendPath("v1")
                    .appendPath("loyalty")
                    .appendPath("transactions");

            // --- Query Params ---
            if (limit > 0)
                uriBuilder.appendQueryParameter("limit", String.valueOf(limit));
            // ---

            url = uriBuilder.build().toString().replaceFirst("/", "");

        } else url = getRelativeUrl(nextUrl);

        get(context, url, authToken, false, true, false, false, false, responseHandler);
    }

    /**
     * appendPath percent-encodes productId, so a string id containing reserved characters stays a
     * single path segment.
     */
    public static void getShopProductV2(Context context, String authToken, String productId, APIClientResponseHandler responseHandler) {

        get(context, new Uri.Builder()
                        .appendPath("rest-api")
                        .appendPath("v1")
                        .appendPath("ticketing")
                        .appendPath("shops")
                        .appendPath("appic")
                        .appendPath(productId)
                        .build().toString().replaceFirst("/", ""),
                authToken, false, true, false, false, false, responseHandler);

    }

    public static void getShopProduct(Context context, String authToken, int productId, APIClientResponseHandler responseHandler) {

        get(context, new Uri.Builder()
                        .appendPath("rest-api")
                        .appendPath("v3")
                        .appendPath("shop")
                        .appendPath("products")
                        .appendPath(String.valueOf(productId))
                        .build().toString().replaceFirst("/", ""),
                authToken, false, true, false, false, false, responseHandler);

    }

    /**
     * With simulate404 true the cached entry for this exact URL is deleted and no request is sent,
     * so the handler is not called. Otherwise getCachedByDate serves the cached copy and asks for
     * changes using the last_update value stored in it.
     */
    public static void getShopV2(Context context, String authToken, SearchShopContract contract, boolean onSuccessWithExpired, boolean simulate404, APIClientResponseHandler responseHandler) {

        Uri.Builder uriBuilder = new Uri.Builder()
                .appendPath("rest-api")
                .appendPath("v1")
                .appendPath("ticketing")
                .appendPath("shops")
                .appendPath("appic");


        // A null contract yields the bare shop path with no query parameters.
        if (contract != null) {

            // --- Query Params ---
            if (contract.hasName()) uriBuilder.appendQueryParameter("query", contract.name);
            if (contract.hasEventId())
                uriBuilder.appendQueryParameter("event", String.valueOf(contract.event_id));
            // ---

        }
        // The same url string feeds clearCached and getCachedByDate, and both derive the key from
        // getAbsoluteUrl(url), so clearing and fetching hit the same cache entry only when query
        // parameters match.
        String url = uriBuilder.build().toString().replaceFirst("/", "");
        if (simulate404) {
            clearCached(url);
        } else {
            getCachedByDate(context, authToken, url, null, onSuccessWithExpired, false, "last_update", false, responseHandler);
        }
    }

    /**
     * A non-empty lastUpdate is not sent as a query value; it is treated as a full URL and reduced
     * by getRelativeUrl, as the nextUrl arguments are elsewhere. Only when it is empty is the
     * first page built, with limit added when above 0.
     */
    public static void getFavouriteArtists(Context context, String authToken, String lastUpdate, int limit, APIClientResponseHandler responseHandler) {

        String url;
        if (TextUtils.isEmpty(lastUpdate)) {
            Uri.Builder uriBuilder = new Uri.Builder()
                    .appendPath("rest-api")
                    .appendPath("v1")
                    .appendPath("users")
                    .appendPath("me")
                    .appendPath("following")
                    .appendPath("artists");

            // --- Query Params ---
            if (limit > 0)
                uriBuilder.appendQueryParameter("limit", String.valueOf(limit));
            // ---

            url = uriBuilder.build().toString().replaceFirst("/", "");
        } else {
            // getRelativeUrl also rewrites 'http:' to 'https:' before stripping the root, so a
            // plain-http URL from the server still matches an https root.
            url = getRelativeUrl(lastUpdate);
        }
        get(context, url, authToken, false, true, false, false, false, responseHandler);

    }

    /**
     * Plain GET with no personalized headers, cache or background flag; the response goes straight
     * to the handler.
     */
    public static void getWinGameCodeTries(Context context, String authToken, APIClientResponseHandler responseHandler) {

        get(context, new Uri.Builder()
                        .appendPath("rest-api")
                        .appendPath("v2")
                        .appendPath("win-games")
                        .appendPath("invitations")
                        .build().toString().replaceFirst("/", ""),
                authToken, false, false, false, false, false, responseHandler);

    }

    /**
     * winGameId becomes a path segment, giving
     * 'rest-api/v2/win-games/<id>/exclusive-code-attempts/remaining'.
     */
    public static void getWinGameExclusiveCodeTries(Context context, String authToken, int winGameId, APIClientResponseHandler responseHandler) {

        get(context, new Uri.Builder()
                        .appendPath("rest-api")
                        .appendPath("v2")
                        .appendPath("win-games")
                        .appendPath(String.valueOf(winGameId))
                        .appendPath("exclusive-code-attempts")
                        .appendPath("remaining")
                        .build().toString().replaceFirst("/", ""),
                authToken, false, false, false, false, false, responseHandler);

    }

    /**
     * Posts the contract JSON to the same invitations path that getWinGameCodeTries reads.
     */
    public static void postWinGameCode(Context context, String authToken, WinGameCodeContract contract, APIClientResponseHandler responseHandler) {

        post(context, new Uri.Builder()
                        .appendPath("rest-api")
                        .appendPath("v2")
                        .appendPath("win-games")
                        .appendPath("invitations")
                        .build().toString().replaceFirst("/", ""),
                authToken, contract.toJson(), false, false, false, TIMEOUT, false, false, responseHandler);

    }

    /**
     * Uses the 11-argument get to pass TIMEOUT_SHORT (2000 ms) and sets a cache key from the
     * absolute URL; standard headers, in-memory answer, sync and background are all off.
     */
    public static void getFollowedProfiles(Context context, String authToken, APIClientResponseHandler responseHandler) {

        get(context, new Uri.Builder()
                        .appendPath("rest-api")
                        .appendPath("v1")
                        .appendPath("users")
                        .appendPath("me")
                        .appendPath("followed_profiles")
                        .build().toString().replaceFirst("/", ""),
                authToken, false, true, false, false, false, false, responseHandler, TIMEOUT_SHORT);

    }

    /**
     * Fetches winners of one session; sessionId alone is in the path, with no win game id.
     */
    public static void getWinGameWinners(Context context, String authToken, int sessionId, APIClientResponseHandler responseHandler) {

        get(context, new Uri.Builder()
                        .appendPath("rest-api")
                        .appendPath("v1")
                        .appendPath("win-games")
                        .appendPath("sessions")
                        .appendPath(String.valueOf(sessionId))
                        .appendPath("winners")
                        .build().toString().replaceFirst("/", ""),
                authToken, false, false, false, false, false, responseHandler);

    }

    /**
     * DELETE on the prizes path of a session, through the asynchronous client with the fixed
     * TIMEOUT that delete always uses.
     */
    public static void deleteWinGamePassPrize(Context context, String authToken, int winGameId, int sessionId, APIClientResponseHandler responseHandler) {

        delete(context, new Uri.Builder()
                        .appendPath("rest-api")
                        .appendPath("v1")
                        .appendPath("win-games")
                        .appendPath(String.valueOf(winGameId))
                        .appendPath("sessions")
                        .appendPath(String.valueOf(sessionId))
                        .appendPath("prizes")
                        .build().toString().replaceFirst("/", ""),
                authToken, false, false, false, false, false, responseHandler);

    }

    /**
     * standardHeaders is true, so addPersonalizedHeaders may add the Wi-Fi SSID and the current
     * location to this body-less POST.
     */
    public static void postWinGameClaimPrize(Context context, String authToken, int winGameId, int sessionId, APIClientResponseHandler responseHandler) {

        post(context, new Uri.Builder()
                        .appendPath("rest-api")
                        .appendPath("v1")
                        .appendPath("win-games")
                        .appendPath(String.valueOf(winGameId))
                        .appendPath("sessions")
                        .appendPath(String.valueOf(sessionId))
                        .appendPath("prizes")
                        .build().toString().replaceFirst("/", ""),
                authToken, null, true, false, false, TIMEOUT, false, false, responseHandler);

    }

    /**
     * Same headers and empty body as postWinGameClaimPrize, but aimed at the plays path of the
     * session.
     */
    public static void postWinGameSpin(Context context, String authToken, int winGameId, int sessionId, APIClientResponseHandler responseHandler) {

        post(context, new Uri.Builder()
                        .appendPath("rest-api")
                        .appendPath("v1")
                        .appendPath("win-games")
                        .appendPath(String.valueOf(winGameId))
                        .appendPath("sessions")
                        .appendPath(String.valueOf(sessionId))
                        .appendPath("plays")
                        .build().toString().replaceFirst("/", ""),
                authToken, null, true, false, false, TIMEOUT, false, false, responseHandler);

    }

    /**
     * The code travels as a query parameter; appendQueryParameter encodes it before URL encoding
     * is turned off on the client, so characters such as '&' or spaces cannot split the query.
     */
    public static void postWinGameExclusiveCodeSession(Context context, String authToken, int winGameId, String code, APIClientResponseHandler responseHandler) {

        post(context, new Uri.Builder()
                        .appendPath("rest-api")
                        .appendPath("v2")
                        .appendPath("win-games")
                        .appendPath(String.valueOf(winGameId))
                        .appendPath("sessions")
                        .appendQueryParameter("code", code)
                        .build().toString().replaceFirst("/", ""),
                authToken, null, true, false, false, TIMEOUT, false, false, responseHandler);

    }

    /**
     * standardHeaders is true here, so SSID and location headers go with this GET.
     */
    public static void getWinGameSession(Context context, String authToken, int winGameId, APIClientResponseHandler responseHandler) {

        get(context, new Uri.Builder()
                        .appendPath("rest-api")
                        .appendPath("v2")
                        .appendPath("win-games")
                        .appendPath(String.valueOf(winGameId))
                        .appendPath("sessions")
                        .build().toString().replaceFirst("/", ""),
                authToken, true, false, false, false, false, responseHandler);

    }

    /**
     * Reads a single win game from the v3 path; no personalized headers and no cache key.
     */
    public static void getWinGame(Context context, String authToken, int winGameId, APIClientResponseHandler responseHandler) {

        get(context, new Uri.Builder()
                        .appendPath("rest-api")
                        .appendPath("v3")
                        .appendPath("win-games")
                        .appendPath(String.valueOf(winGameId))
                        .build().toString().replaceFirst("/", ""),
                authToken, false, false, false, false, false, responseHandler);

    }

    /**
     * On the first page the contract is read without a null check, so a caller must pass one; with
     * a nextUrl the contract and limit are ignored and the server's next link is followed.
     */
    public static void getArtists(Context context, String authToken, String nextUrl, int limit, SearchPeopleContract contract, APIClientResponseHandler responseHandler) {

        String url;
        if (TextUtils.isEmpty(nextUrl)) {
            Uri.Builder uriBuilder = new Uri.Builder()
                    .appendPath("rest-api")
                    .appendPath("v1")
                    .appendPath("search")
                    .appendPath("artists");

            // --- Query Params ---
            if (contract.hasName()) uriBuilder.appendQueryParameter("name", contract.getName());
            if (contract.hasMusicStyles()) uriBuilder.appendQueryParameter("music_styles", contract.getMusicStyles());
            // Sent only when the contract says it has a value; String.valueOf writes it as 'true'
            // or 'false'.
            if (contract.hasShowRecommendations()) uriBuilder.appendQueryParameter("show_recommendations", String.valueOf(contract.show_recommendations));
            if (limit > 0) uriBuilder.appendQueryParameter("limit", String.valueOf(limit));
            // ---

            url = uriBuilder.build().toString().replaceFirst("/", "");
        } else {
            url = getRelativeUrl(nextUrl);
        }
        get(context, url, authToken, false, true, false, false, false, responseHandler);
    }

    /**
     * Same paging rule as getArtists: the contract is required only when nextUrl is empty.
     */
    public static void getProfiles(Context context, String authToken, String nextUrl, int limit, SearchPeopleContract contract, APIClientResponseHandler responseHandler) {

        String url;
        if (TextUtils.isEmpty(nextUrl)) {
            Uri.Builder uriBuilder = new Uri.Builder()
                    .appendPath("rest-api")
                    .appendPath("v1")
                    .appendPath("search")
                    .appendPath("profiles");

            // --- Query Params ---
            if (contract.hasName()) uriBuilder.appendQueryParameter("name", contract.name);
            if (contract.hasDistance())
                uriBuilder.appendQueryParameter("distance", String.valueOf(contract.distance));
            // Latitude and longitude are sent together or not at all, both taken from the contract
            // rather than from addPersonalizedHeaders.
            if (contract.hasLocation()) {
                uriBuilder.appendQueryParameter("latitude", String.valueOf(contract.getLat()));
                uriBuilder.appendQueryParameter("longitude", String.valueOf(contract.getLon()));
            }
            // If either bound is set both are sent, with a missing minimum replaced by 0 and a
            // missing maximum by 200. Example: age_min 18 and age_max null produce
            // 'age_min=18&age_max=200'.
            if (contract.hasAgeMin() || contract.hasAgeMax()) {
                int age_min = contract.age_min == null ? 0 : contract.age_min;
                int age_max = contract.age_max == null ? 200 : contract.age_max;
                uriBuilder.appendQueryParameter("age_min", String.valueOf(age_min));
                uriBuilder.appendQueryParameter("age_max", String.valueOf(age_max));
            }
            if (contract.hasGender())
                uriBuilder.appendQueryParameter("gender", String.valueOf(contract.gender));
            if (limit > 0) uriBuilder.appendQueryParameter("limit", String.valueOf(limit));
            // ---

            url = uriBuilder.build().toString().replaceFirst("/", "");
        } else {
            url = getRelativeUrl(nextUrl);
        }
        get(context, url, authToken, false, true, false, false, false, responseHandler);
    }

    /**
     * type is pluralised by appending 's', so 'event' targets 'rest-api/v1/search/events' and
     * 'venue' targets '.../venues'.
     */
    public static void getEventsOrVenues(Context context, String authToken, String nextUrl, int limit, String type, SearchEventVenueContract contract, APIClientResponseHandler responseHandler) {

        String url;
        if (TextUtils.isEmpty(nextUrl)) {
            Uri.Builder uriBuilder = new Uri.Builder()
                    .appendPath("rest-api")
                    .appendPath("v1")
                    .appendPath("search")
                    .appendPath(type + "s");

            // --- Query Params ---
            if (contract.hasSession())
                uriBuilder.appendQueryParameter("search_session_id", contract.getSession());
            if (contract.hasDate()) uriBuilder.appendQueryParameter("date", contract.getDate());
            // An explicit distance wins; if there is none but a location is present, a radius of
            // 10.0 is sent so the location search still has a bound. With neither, no distance is
            // sent.
            if (contract.hasDistance())
                uriBuilder.appendQueryParameter("distance", String.valueOf(contract.getDistance()));
            else if (contract.hasLocation())
                uriBuilder.appendQueryParameter("distance", String.valueOf(10.0));
            if (contract.hasLocation()) {
                uriBuilder.appendQueryParameter("latitude", String.valueOf(contract.getLat()));
                uriBuilder.appendQueryParameter("longitude", String.valueOf(contract.getLon()));
                // location_name is only sent alongside coordinates, never on its own.
                if (contract.hasCity())
                    uriBuilder.appendQueryParameter("location_name", contract.getCity());
            }
            // In cities mode the name is left out even when the contract has one.
            if (contract.hasName() && !contract.isModeCities())
                uriBuilder.appendQueryParameter("name", contract.getName());
            if (contract.hasCategory())
                uriBuilder.appendQueryParameter("category", contract.getCategory());
            if (contract.hasMusicStyles())
                uriBuilder.appendQueryParameter("music_styles", contract.getMusicStyles());
            if (contract.hasDuration())
                uriBuilder.appendQueryParameter("duration", contract.getDuration());
            // Three states: when live streams are unset no parameter is sent, otherwise
            // has_live_stream is 'true' or 'false'.
            if (!contract.isLiveStreamsEmpty())
                uriBuilder.appendQueryParameter("has_live_stream", contract.hasLiveStreams() ? "true" : "false");
            // Unlike the other filters, modified is always present: 'false' when the search ran
            // without user interaction, 'true' otherwise.
            uriBuilder.appendQueryParameter("modified", contract.isWithoutUserInteraction() ? "false" : "true");
            if (limit > 0) uriBuilder.appendQueryParameter("limit", String.valueOf(limit));
            // ---

            url = uriBuilder.build().toString().replaceFirst("/", "");
        } else {
            url = getRelativeUrl(nextUrl);
        }
        get(context, url, authToken, false, true, false, false, false, responseHandler);
    }

    /**
     * The format fills type and id into the path: type 'venue' and id 5 give
     * 'rest-api/v1/venues/5/check_in'.
     */
    public static void postCheckInNew(Context context, String authToken, int id, String type, CheckinNewContract contract, APIClientResponseHandler responseHandler) {
        // Venue: POST rest-api/v1/venues/1/check_in
        // Event: POST rest-api/v1/events/1/check_in

        post(context, String.format(Locale.ENGLISH, "rest-api/v1/%ss/%d/check_in", type, id), authToken, contract.toJson(), false, false, false, TIMEOUT, false, false, responseHandler);
    }

    /**
     * With no contract or no push_notifications part the method returns without a request and
     * without calling the handler, so callers get no callback in that case.
     */
    public static void setNotificationsSettings(Context context, String authToken, SettingsContract contract, APIClientResponseHandler responseHandler) {
        if (contract == null || contract.push_notifications == null)
            return;
        post(context, "rest-api/v1/users/me/push_notification_settings", authToken, contract.push_notifications.toJson(), false, false, false, TIMEOUT, false, false, responseHandler);
    }

    /**
     * Chat actions use the older 'api/v1' prefix rather than 'rest-api'.
     */
    public static void meetupRemove(Context context, String authToken, MeetupRemoveContract contract, APIClientResponseHandler responseHandler) {
        post(context, "api/v1/chat/remove_match", authToken, contract.toJson(), false, false, false, TIMEOUT, false, false, responseHandler);
    }

    public static void meetupRequest(Context context, String authToken, MeetupContract contract, APIClientResponseHandler responseHandler) {
        post(context, "api/v1/chat/meet_up_request", authToken, contract.toJson(), false, false, false, TIMEOUT, false, false, responseHandler);
    }

    /**
     * Chooses one of four blocking calls: object_type 'profile' uses the profile follow and
     * unfollow paths, anything else uses the generic followers endpoints. A null isFollowing
     * counts as not following, so it leads to a follow.
     */
    public static void toggleFollowSync(Context context, String authToken, Boolean isFollowing, FollowContract contract, APIClientResponseHandler responseHandler) {
        if (TextUtils.equals(contract.object_type, "profile")) {
            if (isFollowing != null && isFollowing) {
                unfollowProfileSync(context, authToken, contract, responseHandler);
            } else {
                followProfileSync(context, authToken, contract, responseHandler);
            }
        } else {
            if (isFollowing != null && isFollowing) {
                unfollowSync(context, authToken, contract, responseHandler);
            } else {
                followSync(context, authToken, contract, responseHandler);
            }
        }
    }

    /**
     * Profile follow and unfollow put the id in the path and send no body, while the generic
     * followers calls send the whole contract as JSON.
     */
    public static void unfollowProfileSync(Context context, String authToken, FollowContract contract, APIClientResponseHandler responseHandler) {
        post(context, "rest-api/v1/profiles/" + contract.object_id + "/unfollow", authToken, null, false, false, false, TIMEOUT, true, false, responseHandler);
    }

    public static void followProfileSync(Context context, String authToken, FollowContract contract, APIClientResponseHandler responseHandler) {
        post(context, "rest-api/v1/profiles/" + contract.object_id + "/follow", authToken, null, false, false, false, TIMEOUT, true, false, responseHandler);
    }

    public static void unfollowSync(Context context, String authToken, FollowContract contract, APIClientResponseHandler responseHandler) {
        post(context, "api/v1/followers/unfollow", authToken, contract.toJson(), false, false, false, TIMEOUT, true, false, responseHandler);
    }

    public static void followSync(Context context, String authToken, FollowContract contract, APIClientResponseHandler responseHandler) {
        post(context, "api/v1/followers/follow", authToken, contract.toJson(), false, false, false, TIMEOUT, true, false, responseHandler);
    }

    /**
     * Asynchronous twins of unfollowSync and followSync, with identical path and body.
     */
    public static void unfollow(Context context, String authToken, FollowContract contract, APIClientResponseHandler responseHandler) {
        post(context, "api/v1/followers/unfollow", authToken, contract.toJson(), false, false, false, TIMEOUT, false, false, responseHandler);
    }

    public static void follow(Context context, String authToken, FollowContract contract, APIClientResponseHandler responseHandler) {
        post(context, "api/v1/followers/follow", authToken, contract.toJson(), false, false, false, TIMEOUT, false, false, responseHandler);
    }

    /**
     * Blocking POST of the full settings contract; the default TIMEOUT applies.
     */
    public static void postSettingsSync(Context context, String authToken, SettingsContract contract, APIClientResponseHandler responseHandler) {
        post(context, "rest-api/v1/users/me/profile_preferences", authToken, contract.toJson(), false, false, false, TIMEOUT, true, false, responseHandler);
    }

    /**
     * The 10-argument put overload supplies TIMEOUT, and sync is true, so this blocks until the
     * response is handled.
     */
    public static void putMeetupPreferencesSync(Context context, String authToken, SettingsContract.Meetup contract, APIClientResponseHandler responseHandler) {
        put(context, "rest-api/v1/users/me/meet_up_preferences", authToken, contract.toJson(), false, false, false, true, false, responseHandler);
    }

    /**
     * On the first page each nullable filter in the contract is added only when non-null, so unset
     * filters are absent rather than sent as 'null'; the contract must be non-null there. A
     * non-empty nextUrl bypasses all of this.
     */
    public static void getEventVisitors(Context context, String authToken, String nextUrl, int limit, int idEvent, EventVisitorsContract contract, APIClientResponseHandler responseHandler) {
        String url;
        if (TextUtils.isEmpty(nextUrl)) {
            Uri.Builder uriBuilder = new Uri.Builder()
                    .appendPath("rest-api")
                    .appendPath("v2")
                    .appendPath("events")
                    .appendPath(String.valueOf(idEvent))
                    .appendPath("visitors");

            // --- Query Params ---
            if (limit > 0) uriBuilder.appendQueryParameter("limit", String.valueOf(limit));
            if (contract.meetups_only != null)
                uriBuilder.appendQueryParameter("meet_ups_only", String.valueOf(contract.meetups_only));
            if (contract.visiting_intention != null)
                uriBuilder.appendQueryParameter("visiting_intention", String.valueOf(contract.visiting_intention));
            if (contract.gender != null)
                uriBuilder.appendQueryParameter("gender", String.valueOf(contract.gender));
            if (contract.age_min != null)
                uriBuilder.appendQueryParameter("age_min", String.valueOf(contract.age_min));
            if (contract.age_max != null)
                uriBuilder.appendQueryParameter("age_max", String.valueOf(contract.age_max));
            // ---

            url = uriBuilder.build().toString().replaceFirst("/", "");
        } else {
            url = getRelativeUrl(nextUrl);
        }

        get(context, url, authToken, false, true, false, false, false, responseHandler);
    }

    /**
     * Builds a multipart request with the file under 'photo'. If the file cannot be opened, the
     * handler receives a cancel message instead of a failure and nothing is sent.
     */
    public static void photoUpload(Context context, String authToken, String type, PhotoUploadContract contract, APIClientResponseHandler responseHandler) {
        RequestParams params = new RequestParams();
        File file;
        try {
            file = new File(contract.file);
            params.put("photo", file);
            // Forces a multipart content type and lets the library close the file stream after
            // upload.
            params.setForceMultipartEntityContentType(true);
            params.setAutoCloseInputStreams(true);
        } catch (FileNotFoundException e) {
            Timber.e(e, null);
            if (responseHandler != null)
                responseHandler.sendCancelMessage();
            return;
        }
        // The id is sent under the key matching type, and the other key is given null, so only one
        // of 'venue' and 'event' carries the id for those types.
        params.put("venue", type.equals("venue") ? contract.id : null);
        params.put("event", type.equals("event") ? contract.id : null);
        // Tags are joined with commas, and the field is omitted when the join is empty.
        String tags = Tools.join(",", contract.tags.toArray(new String[contract.tags.size()]));
        if (!TextUtils.isEmpty(tags))
            params.put("tags", tags);
        // type 'profile' selects the profile photos endpoint; any other type goes to the generic
        // upload path. The upload always runs on the asynchronous client.
        postMultipart(context, type.equals("profile") ? "rest-api/v1/profiles/me/profile_photos" : "api/v1/profile/photos/upload", authToken, params, false, false, responseHandler);
    }

    /**
     * Events are checked out with a POST whose body carries only the event id; venues use a DELETE
     * on the check_in path, with an optional 'day' query taken from the contract date.
     */
    public static void checkOutSync(Context context, String authToken, CheckoutContract contract, APIClientResponseHandler responseHandler) {
        if (contract.isEvent()) {
            GetContract checkin = new GetContract();
            checkin.id = contract.id_event;
            post(context, "api/v1/event/check_out", authToken, checkin.toJson(), false, false, false, TIMEOUT, true, false, responseHandler);
        } else {
            Uri.Builder uriBuilder = new Uri.Builder()
                    .appendPath("rest-api")
                    .appendPath("v1")
                    .appendPath("venues")
                    .appendPath(String.valueOf(contract.id_venue))
                    .appendPath("check_in");

            // --- Query Params ---
            if (contract.hasDate()) uriBuilder.appendQueryParameter("day", contract.date);
            // ---

            delete(context, uriBuilder.build().toString().replaceFirst("/", ""), authToken, false, false, false, true, false, responseHandler);
        }
    }

    /**
     * Mutates the caller's contract before sending: check_in_date is set to the current local time
     * as 'yyyy-MM-dd HH:mm:ss' and is_check_in to true, so the caller's object reflects what was
     * sent.
     */
    public static void postCheckInSync(Context context, String authToken, CheckinSaveContract contract, APIClientResponseHandler responseHandler) {
        contract.check_in_date = DateTimeFormat.format(Calendar.getInstance().getTime());
        contract.is_check_in = true;
        post(context, "api/v1/check_in", authToken, contract.toJson(), false, false, false, TIMEOUT, true, false, responseHandler);
    }

    /**
     * An id above 0 means an existing review: the id is added to the path and the JSON goes as a
     * PUT; otherwise it is POSTed to the reviews collection. Both use TIMEOUT * 10, i.e. 100000
     * ms.
     */
    public static void postReview(Context context, String authToken, int idEvent, ReviewContract contract, APIClientResponseHandler responseHandler) {
        Uri.Builder uriBuilder = new Uri.Builder()
                .appendPath("rest-api")
                .appendPath("v1")
                .appendPath("events")
                .appendPath(String.valueOf(idEvent))
                .appendPath("reviews");
        if (contract.getId() > 0)
            uriBuilder.appendPath(String.valueOf(contract.getId()));
        String url = uriBuilder.build().toString().replaceFirst("/", "");
        if (contract.getId() > 0) {
            put(context, url, authToken, contract.toJson(), false, false, false, TIMEOUT * 10, false, false, responseHandler);
        } else {
            post(context, url, authToken, contract.toJson(), false, false, false, TIMEOUT * 10, false, false, responseHandler);
        }
    }

    /**
     * Path example: objectType 'event', objectId 12 and page 2 give 'api/v1/photos/event/12/2'. A
     * cache key is set from that URL.
     */
    public static void getPhotos(Context context, String authToken, String objectType, int objectId, int page, APIClientResponseHandler responseHandler) {
        get(context, String.format(Locale.ENGLISH, "api/v1/photos/%s/%d/%d", objectType, objectId, page), authToken, false, true, false, false, false, responseHandler);
    }

    /**
     * Despite the name this is a POST; with cache true, post builds the cache key from both the
     * URL and the JSON body, so each requested artist gets its own key.
     */
    public static void getArtist(Context context, String authToken, GetContract contract, APIClientResponseHandler responseHandler) {
        post(context, "api/v1/artist", authToken, contract.toJson(), false, true, false, TIMEOUT, false, false, responseHandler);
    }

    /**
     * Profile GET with a cache key built from the absolute URL containing userId.
     */
    public static void getProfile(Context context, String authToken, int userId, APIClientResponseHandler responseHandler) {
        get(context, "rest-api/v1/profiles/" + String.valueOf(userId), authToken, false, true, false, false, false, responseHandler);
    }

    /**
     * The like flag picks the last segment, so one blocking PUT with no body either likes or
     * unlikes a performance of an event.
     */
    public static void likePerformanceSync(Context context, String authToken, LikePerformanceContract contract, APIClientResponseHandler responseHandler) {
        put(context, new Uri.Builder()
                        .appendPath("rest-api")
                        .appendPath("v1")
                        .appendPath("events")
                        .appendPath(String.valueOf(contract.idEvent))
                        .appendPath("performances")
                        .appendPath(String.valueOf(contract.idPerformance))
                        .appendPath(contract.like ? "like" : "unlike")
                        .build().toString().replaceFirst("/", ""),
                authToken, null, false, false, false, true, false, responseHandler);
    }

    /**
     * The profile id goes in the path and the event id in a small JSON body built here.
     */
    public static void requestFriendLocation(Context context, String authToken, long profileId, long eventId, APIClientResponseHandler responseHandler) {
        String url = new Uri.Builder()
                .appendPath("rest-api")
                .appendPath("v1")
                .appendPath("profiles")
                .appendPath(String.valueOf(profileId))
                .appendPath("event-map-location-requests")
                .build().toString().replaceFirst("/", "");

        EventIdContract contract = new EventIdContract();
        contract.event_id = eventId;
        post(context, url, authToken, contract.toJson(), false, false, false, TIMEOUT, false, false, responseHandler);
    }

    /**
     * Blocking PUT with standardHeaders true, so SSID and location headers may be attached.
     */
    public static void putOnboardingCompletedSync(Context context, String authToken, PutOnboardingCompleted contract, APIClientResponseHandler responseHandler) {
        put(context, "rest-api/v1/users/me/onboarding/completed", authToken, contract.toJson(), true, false, false, true, false, responseHandler);
    }

    public static void variables(Context context, String authToken, APIClientResponseHandler responseHandler) {
        // --- No Personalized headers ---
        get(context, "api/v1/variables", authToken, false, false, false, false, false, responseHandler);
    }

    /**
     * Appends the version query and the current two-letter language directly to the v2 'users/me'
     * path, and sends personalized headers; the query is already formed here, so no Uri.Builder
     * encoding applies.
     */
    public static void check(Context context, String authToken, APIClientResponseHandler responseHandler) {
        get(context, "rest-api/v2/users/me" + CLIENT_VERSION_PARAMS + AppLanguage.getTwoLetter(), authToken, true, false, false, false, false, responseHandler);
    }

    /**
     * Blocking variant; fb_permissions below sends the same body asynchronously.
     */
    public static void fb_permissionsSync(Context context, String authToken, PutFacebookPermissions contract, APIClientResponseHandler responseHandler) {
        put(context, "rest-api/v1/users/me/facebook_permissions", authToken, contract.toJson(), false, false, false, true, false, responseHandler);
    }

    public static void fb_permissions(Context context, String authToken, PutFacebookPermissions contract, APIClientResponseHandler responseHandler) {
        put(context, "rest-api/v1/users/me/facebook_permissions", authToken, contract.toJson(), false, false, false, false, false, responseHandler);
    }

    /**
     * Only the access token and the Facebook id are copied to a fresh contract, so any other
     * fields set on the caller's contract are not part of this request; fb_connect sends the whole
     * contract.
     */
    public static void fb_connectSync(Context context, String authToken, FacebookConnectContract contract, APIClientResponseHandler responseHandler) {
        // --- Send only the access token and the id ---
        FacebookConnectContract fbcontract = new FacebookConnectContract();
        fbcontract.fb_access_token = contract.fb_access_token;
        fbcontract.fb_id = contract.fb_id;
        put(context, "rest-api/v1/users/me/facebook_account", authToken, fbcontract.toJson(), false, false, false, true, false, responseHandler);
    }

    public static void fb_connect(Context context, String authToken, FacebookConnectContract contract, APIClientResponseHandler responseHandler) {
        put(context, "rest-api/v1/users/me/facebook_account", authToken, contract.toJson(), false, false, false, false, false, responseHandler);
    }

    /**
     * An empty registrationId creates a registration with POST; otherwise the existing one is
     * replaced with PUT at its id. toJsonWithNulls is used for the body in both cases.
     */
    public static void registerGcmSync(Context context, String authToken, String registrationId, String gcmId, String oldToken, APIClientResponseHandler responseHandler) {
        if(!TextUtils.isEmpty(FAKE_TOKEN)) return;
        if (TextUtils.isEmpty(registrationId)) {
            post(context, "rest-api/v3/users/me/registrations", authToken, new GcmRegistrationContract(gcmId, oldToken).toJsonWithNulls(), false, false, false, TIMEOUT, true, false, responseHandler);
        } else {
            put(context, "rest-api/v3/users/me/registrations/" + registrationId, authToken, new GcmRegistrationContract(gcmId, oldToken).toJsonWithNulls(), false, false, false, true, false, responseHandler);
        }
    }

    /**
     * registrationId is concatenated into the path as is, with no encoding.
     */
    public static void unregisterGcmSync(Context context, String authToken, String registrationId, APIClientResponseHandler responseHandler) {
        if(!TextUtils.isEmpty(FAKE_TOKEN)) return;
        delete(context, "rest-api/v3/users/me/registrations/" + registrationId, authToken, false, false, false, true, false, responseHandler);
    }

    /**
     * Takes method, token and body from the handler when there is one; with a null handler all
     * three are logged as null.
     */
    public static void logAPIException(APIClientResponseHandler responseHandler, String response, Throwable e) {
        if (responseHandler == null)
            logAPIException(null, null, null, response, e);
        else
            logAPIException(responseHandler.getMethod(), responseHandler.getToken(), responseHandler.getPostData(), response, e);
    }

    /**
     * Records the absolute URL, a masked authorization value ('Authorization: Token ***' or
     * 'empty'), the request body and the response as custom keys, then records the throwable, so
     * the token itself never reaches the report.
     */
    public static void logAPIException(String method, String authToken, String postData, String response, Throwable e) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("api_url", getAbsoluteUrl(method));
        crashlytics.setCustomKey("api_headers", TextUtils.isEmpty(authToken) ? "empty" : "Authorization: Token ***");
        crashlytics.setCustomKey("api_payload", postData);
        FirebaseCrashlyticsHelper.setLongString("api_response", response);
        FirebaseCrashlyticsHelper.recordException(e);
    }

    /**
     * Keys are derived from the absolute URL only, matching the key getCachedByDate sets on its
     * handler for the same path.
     */
    private static void clearCached(String method) {
        CacheHelper.clearCache(CacheHelper.getKey(getAbsoluteUrl(method)));
    }

    private static void setCached(String method, String response) {
        CacheHelper.setCache(CacheHelper.getKey(getAbsoluteUrl(method)), response);
    }

    /**
     * Serves a cached copy and then asks the server only for changes. The cached JSON's
     * last_update value is appended under dateTimeParam, and fresh non-empty responses overwrite
     * the cache entry under the original path, so the date parameter never enters the key. Returns
     * at once if there is no handler.
     */
    private static void getCachedByDate(final Context context, final String token, final String method, final String postData, final boolean onSuccessWithExpired, final boolean simulate404, final String dateTimeParam, final boolean background, final APIClientResponseHandler handler) {
        if (handler == null)
            return;
        handler.setContext(context);
        handler.setMethod(method);
        handler.setToken(token);
        handler.setCacheKey(CacheHelper.getKey(getAbsoluteUrl(method)));
        handler.setPostData(postData);

        // getCached uses the cache key set just above.
        final String cachedResponse = handler.getCached();
        String datetime = null;
        if (!TextUtils.isEmpty(cachedResponse)) {
            // With onSuccessWithExpired true the caller gets the cached body immediately with
            // status 304 and may get a second onSuccess later if the server returns a non-empty
            // body.
            if (onSuccessWithExpired && handler != null) {
                handler.onSuccess(HttpStatus.SC_NOT_MODIFIED, null, cachedResponse);
            }
            // When simulate404 is true the date is not read, so the request goes out without it
            // and the server returns the full data.
            if (!simulate404) {
                LastUpdateResponse r = LastUpdateResponse.fromJsonSafe(cachedResponse, LastUpdateResponse.class);
                if (r != null)
                    datetime = r.last_update;
            }
        }
        final String m;
        if (!TextUtils.isEmpty(datetime)) {
            // Example: method 'rest-api/v1/ticketing/shops/appic' with a cached last_update of X
            // becomes '...appic?last_update=X'; an existing query is kept and the parameter is
            // appended.
            m = Uri.parse(method).buildUpon().appendQueryParameter(dateTimeParam, datetime).build().toString();
            Timber.i(m);
        } else {
            m = method;
        }

        get(context, m, token, false, false, false, false, background, new APIClientResponseHandler(new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String string, Throwable throwable) {
                if (handler != null) {
                    handler.onFailure(statusCode, headers, string, throwable);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String string) {
                // Any non-empty response replaces the cached copy, so the next call sends the
                // newer last_update.
                if (!TextUtils.isEmpty(string))
                    setCached(method, string);
                // An empty body means nothing changed. If the cached copy was not delivered up
                // front, it is delivered now as a 304 so the caller always receives data when any
                // exists.
                if (!onSuccessWithExpired && TextUtils.isEmpty(string)) {
                    statusCode = HttpStatus.SC_NOT_MODIFIED;
                    string = cachedResponse;
                }
                // Nothing is delivered when both the response and the cache are empty, so a first
                // run with an empty response produces no onSuccess.
                if (!TextUtils.isEmpty(string)) {
                    if (handler != null)
                        handler.onSuccess(statusCode, headers, string);
                }
            }
        }, false));
    }

    /**
     * Fetches a full URL rather than a path under the root: only Content-Type is sent, with no
     * client headers, token or personalized headers, and the cache key is taken from the URL as
     * given. Timeout is fixed at TIMEOUT.
     */
    public static void getAbsolute(Context context, String url, boolean cache, boolean ime, boolean sync, APIClientResponseHandler responseHandler) {
        Timber.i("GET: %s", url);
        if (context == null)
            return;

        if (responseHandler != null) {
            responseHandler.setContext(context);
            responseHandler.setMethod(url);
        }

        if ((cache || ime) && responseHandler != null) {
            responseHandler.setCacheKey(CacheHelper.getKey(url));
        }

        // With ime set and a non-empty cached body, the handler gets it with status 200 and no
        // request is made; an empty cache falls through to the network.
        if (ime && responseHandler != null) {
            String cached = responseHandler.getCached();
            if (!TextUtils.isEmpty(cached)) {
                Timber.d("CACHED[%s]", responseHandler.getCacheKey());
                responseHandler.onSuccess(HttpStatus.SC_OK, null, cached);
                return;
            }
        }

        ArrayList<Header> headers = new ArrayList<>();
        headers.add(new BasicHeader("Content-Type", CONTENT_TYPE));
        try {
            if (sync) {
                syncClient.setTimeout(TIMEOUT);
                syncClient.get(context, url, headers.toArray(new Header[headers.size()]), null, responseHandler);
            } else {
                client.setTimeout(TIMEOUT);
                client.get(context, url, headers.toArray(new Header[headers.size()]), null, responseHandler);
            }
        } catch (Throwable e) {
            Timber.e(e, null);
            // A ConcurrentModificationException thrown while sending leads to a fresh attempt with
            // identical arguments; any other throwable is logged and reported.
            if (e instanceof ConcurrentModificationException) {
                getAbsolute(context, url, cache, ime, sync, responseHandler);
            } else {
                logAPIException(responseHandler, null, e);

                // The failure callback needs a UI thread, so it is posted only when the context is
                // an Activity; for other contexts the handler receives no failure callback.
                if (!(context instanceof Activity))
                    return;

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (responseHandler != null)
                            responseHandler.onFailure(0, null, "", e);
                    }
                });
            }
        }
    }

    /**
     * Convenience overload: update is false and TIMEOUT applies.
     */
    private static void get(Context context, String method, String authToken, boolean standardHeaders, boolean cache, boolean ime, boolean sync, boolean background,
                            final APIClientResponseHandler responseHandler) {
        get(context, method, authToken, standardHeaders, cache, ime, false, sync, background, responseHandler, TIMEOUT);
    }

    /**
     * Overload that keeps update and applies TIMEOUT.
     */
    private static void get(Context context, String method, String authToken, boolean standardHeaders, boolean cache, boolean ime, boolean update, boolean sync, boolean background,
                            final APIClientResponseHandler responseHandler) {
        get(context, method, authToken, standardHeaders, cache, ime, update, sync, background, responseHandler, TIMEOUT);
    }

    /**
     * Core GET. It records request details on the handler, optionally answers from cache, builds
     * headers in a fixed order (Content-Type, client headers, optional personalized headers, then
     * Authorization), and sends on the chosen client with the given timeout.
     */
    private static void get(Context context, String method, String authToken, boolean standardHeaders, boolean cache, boolean ime, boolean update, boolean sync, boolean background,
                            final APIClientResponseHandler responseHandler, int timeout) {

        Timber.i("GET: %s", method);
        if (FAKE) {
            postFake(method, responseHandler);
            return;
        }

        if (context == null)
            return;

        if (responseHandler != null) {
            responseHandler.setContext(context);
            responseHandler.setMethod(method);
            responseHandler.setToken(authToken);
        }

        // Either flag sets the cache key from the absolute URL; only ime also allows an early
        // answer from that cache.
        if ((cache || ime) && responseHandler != null) {
            responseHandler.setCacheKey(CacheHelper.getKey(getAbsoluteUrl(method)));
        }

        if (ime && responseHandler != null) {
            String cached = responseHandler.getCached();
            if (!TextUtils.isEmpty(cached)) {
                Timber.d("CACHED[%s]", responseHandler.getCacheKey());
                responseHandler.onSuccess(HttpStatus.SC_OK, null, cached);
                return;
            }
        }
        ArrayList<Header> headers = new ArrayList<>();
        // Content type
        headers.add(new BasicHeader("Content-Type", CONTENT_TYPE));
        // Default headers
        addHeaders(headers, background);
        if (standardHeaders) {
            addPersonalizedHeaders(headers);
        }

        // Logged before Authorization is appended, so the token is not part of this log line.
        Timber.i("HEADERS: %s", headers.toString());

        if (!TextUtils.isEmpty(authToken))
            headers.add(new BasicHeader("Authorization", "Token " + authToken));

        try {
            // sync picks the blocking client. URL encoding is disabled because paths and queries
            // are already encoded by Uri.Builder or by hand, as in getShopPoints.
            if (sync) {
                syncClient.setTimeout(timeout);
                syncClient.setURLEncodingEnabled(false);
                syncClient.get(context, getAbsoluteUrl(method), headers.toArray(new Header[headers.size()]), null, responseHandler);
            } else {
                client.setTimeout(timeout);
                client.setURLEncodingEnabled(false);
                client.get(context, getAbsoluteUrl(method), headers.toArray(new Header[headers.size()]), null, responseHandler);
            }
        } catch (Throwable e) {
            Timber.e(e, null);
            if (e instanceof ConcurrentModificationException) {
                get(context, method, authToken, standardHeaders, cache, ime, update, sync, background, responseHandler, timeout);
            } else {
                logAPIException(responseHandler, null, e);

                if (context == null || !(context instanceof Activity))
                    return;

                ((Activity) context).runOnUiThread(() -> {
                    if (responseHandler != null)
                        responseHandler.onFailure(0, null, "", e);
                });
            }
        }
    }

    /**
     * Same flow as get but for DELETE, always with TIMEOUT; context is checked before anything
     * else.
     */
    private static void delete(Context context, String method, String authToken, boolean standardHeaders, boolean cache, boolean ime, boolean sync, boolean background, final APIClientResponseHandler responseHandler) {
        Timber.i("DELETE: %s", method);
        if (context == null)
            return;

        if (FAKE) {
            postFake(method, responseHandler);
            return;
        }

        if (responseHandler != null) {
            responseHandler.setContext(context);
            responseHandler.setMethod(method);
            responseHandler.setToken(authToken);
        }

        if ((cache || ime) && responseHandler != null) {
            responseHandler.setCacheKey(CacheHelper.getKey(getAbsoluteUrl(method)));
        }

        if (ime && responseHandler != null) {
            String cached = responseHandler.getCached();
            if (!TextUtils.isEmpty(cached)) {
                Timber.d("CACHED[%s]", responseHandler.getCacheKey());
                responseHandler.onSuccess(HttpStatus.SC_OK, null, cached);
                return;
            }
        }

        ArrayList<Header> headers = new ArrayList<>();
        // Content type
        headers.add(new BasicHeader("Content-Type", CONTENT_TYPE));
        // Default headers
        addHeaders(headers, background);
        if (standardHeaders) {
            addPersonalizedHeaders(headers);
        }

        if (!TextUtils.isEmpty(authToken))
            headers.add(new BasicHeader("Authorization", "Token " + authToken));

        try {
            if (sync) {
                syncClient.setTimeout(TIMEOUT);
                syncClient.setURLEncodingEnabled(false);
                syncClient.delete(context, getAbsoluteUrl(method), headers.toArray(new Header[headers.size()]), responseHandler);
            } else {
                client.setTimeout(TIMEOUT);
                client.setURLEncodingEnabled(false);
                client.delete(context, getAbsoluteUrl(method), headers.toArray(new Header[headers.size()]), responseHandler);
            }
        } catch (Throwable e) {
            Timber.e(e, null);
            if (e instanceof ConcurrentModificationException) {
                delete(context, method, authToken, standardHeaders, cache, ime, sync, background, responseHandler);
            } else {
                // Logs with the method and token passed in rather than through the handler, and
                // with no request body.
                logAPIException(method, authToken, null, null, e);

                if (context == null || !(context instanceof Activity))
                    return;

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (responseHandler != null)
                            responseHandler.onFailure(0, null, "", e);
                    }
                });
            }
        }
    }

    /**
     * Core POST. Compared with get it also stores the body on the handler, uses the body in the
     * cache key, and sends the body as a UTF-8 StringEntity typed as CONTENT_TYPE.
     */
    private static void post(Context context, String method, String authToken, String postData, boolean standardHeaders, boolean cache, boolean ime, int timeout, boolean sync, boolean background, final APIClientResponseHandler responseHandler) {
        Timber.i("POST: %s", method);
        Timber.i(postData);
        if (context == null)
            return;

        if (FAKE) {
            postFake(method, responseHandler);
            return;
        }

        if (responseHandler != null) {
            responseHandler.setContext(context);
            responseHandler.setMethod(method);
            responseHandler.setToken(authToken);
            responseHandler.setPostData(postData);
        }

        if ((cache || ime) && responseHandler != null) {
            // Including postData in the key means two POSTs to the same URL with different bodies
            // are cached separately.
            responseHandler.setCacheKey(CacheHelper.getKey(getAbsoluteUrl(method), postData));
        }

        if (ime && responseHandler != null) {
            String cached = responseHandler.getCached();
            if (!TextUtils.isEmpty(cached)) {
                Timber.d("CACHED[%s]", responseHandler.getCacheKey());
                responseHandler.onSuccess(HttpStatus.SC_OK, null, cached);
                return;
            }
        }

        ArrayList<Header> headers = new ArrayList<>();
        // Content type
        headers.add(new BasicHeader("Content-Type", CONTENT_TYPE));
        // Default headers
        addHeaders(headers, background);
        if (standardHeaders) {
            addPersonalizedHeaders(headers);
        }

        if (!TextUtils.isEmpty(authToken))
            headers.add(new BasicHeader("Authorization", "Token " + authToken));

        // A null or empty postData leaves entity null, so the request is sent with no body; the
        // same happens if the UTF-8 charset is rejected.
        StringEntity entity = null;
        if (!TextUtils.isEmpty(postData)) {
            try {
                entity = new StringEntity(postData, CHARSET);
            } catch (UnsupportedCharsetException e) {
                // Send without a body
                entity = null;
            }
        }
        try {
            if (sync) {
                syncClient.setTimeout(timeout);
                syncClient.setURLEncodingEnabled(false);
                syncClient.post(context, getAbsoluteUrl(method), headers.toArray(new Header[headers.size()]), entity, CONTENT_TYPE, responseHandler);
            } else {
                client.setTimeout(timeout);
                client.setURLEncodingEnabled(false);
                client.post(context, getAbsoluteUrl(method), headers.toArray(new Header[headers.size()]), entity, CONTENT_TYPE, responseHandler);
            }
        } catch (Throwable e) {
            Timber.e(e, null);
            if (e instanceof ConcurrentModificationException) {
                post(context, method, authToken, postData, standardHeaders, cache, ime, timeout, sync, background, responseHandler);
            } else {
                logAPIException(method, authToken, postData, null, e);

                if (context == null || !(context instanceof Activity))
                    return;

                ((Activity) context).runOnUiThread(() -> {
                    if (responseHandler != null)
                        responseHandler.onFailure(0, null, "", e);
                });
            }
        }
    }

    /**
     * Core PUT; identical to post in headers, caching, body handling and failure reporting,
     * differing only in the verb sent.
     */
    private static void put(Context context, String method, String authToken, String postData, boolean standardHeaders, boolean cache, boolean ime, int timeout, boolean sync, boolean background, final APIClientResponseHandler responseHandler) {
        Timber.i("PUT: %s", method);
        Timber.i(postData);
        if (context == null)
            return;

        if (FAKE) {
            postFake(method, responseHandler);
            return;
        }

        if (responseHandler != null) {
            responseHandler.setContext(context);
            responseHandler.setMethod(method);
            responseHandler.setToken(authToken);
            responseHandler.setPostData(postData);
        }

        if ((cache || ime) && responseHandler != null) {
            responseHandler.setCacheKey(CacheHelper.getKey(getAbsoluteUrl(method), postData));
        }

        if (ime && responseHandler != null) {
            String cached = responseHandler.getCached();
            if (!TextUtils.isEmpty(cached)) {
                Timber.d("CACHED[%s]", responseHandler.getCacheKey());
                responseHandler.onSuccess(HttpStatus.SC_OK, null, cached);
                return;
            }
        }

        ArrayList<Header> headers = new ArrayList<>();
        // Content type
        headers.add(new BasicHeader("Content-Type", CONTENT_TYPE));
        // Default headers
        addHeaders(headers, background);
        if (standardHeaders) {
            addPersonalizedHeaders(headers);
        }

        if (!TextUtils.isEmpty(authToken))
            headers.add(new BasicHeader("Authorization", "Token " + authToken));

        StringEntity entity = null;
        if (!TextUtils.isEmpty(postData)) {
            try {
                entity = new StringEntity(postData, CHARSET);
            } catch (UnsupportedCharsetException e) {
                // Send without a body
                entity = null;
            }
        }
        try {
            if (sync) {
                syncClient.setTimeout(timeout);
                syncClient.setURLEncodingEnabled(false);
                syncClient.put(context, getAbsoluteUrl(method), headers.toArray(new Header[headers.size()]), entity, CONTENT_TYPE, responseHandler);
            } else {
                client.setTimeout(timeout);
                client.setURLEncodingEnabled(false);
                client.put(context, getAbsoluteUrl(method), headers.toArray(new Header[headers.size()]), entity, CONTENT_TYPE, responseHandler);
            }
        } catch (Throwable e) {
            Timber.e(e, null);
            if (e instanceof ConcurrentModificationException) {
                put(context, method, authToken, postData, standardHeaders, cache, ime, sync, background, responseHandler);
            } else {
                logAPIException(method, authToken, postData, null, e);

                if (context == null || !(context instanceof Activity))
                    return;

                ((Activity) context).runOnUiThread(() -> {
                    if (responseHandler != null)
                        responseHandler.onFailure(0, null, "", e);
                });
            }
        }
    }

    /**
     * Overload used by most PUT callers; it fixes the timeout at TIMEOUT.
     */
    private static void put(Context context, String method, String authToken, String postData, boolean standardHeaders, boolean cache, boolean ime, boolean sync, boolean background, final APIClientResponseHandler responseHandler) {
        put(context, method, authToken, postData, standardHeaders, cache, ime, TIMEOUT, sync, background, responseHandler);
    }

    /**
     * Multipart POST for uploads. It sends no Content-Type header and skips cache handling, always
     * uses the asynchronous client with TIMEOUT_UPLOAD (60000 ms), and on any throwable only logs
     * it without notifying the handler.
     */
    private static void postMultipart(Context context, String method, String authToken, RequestParams params, boolean standardHeaders, boolean background, final APIClientResponseHandler responseHandler) {
        Timber.i("POST MULTIPART: %s?%s", method, params);
        if (context == null)
            return;

        if (FAKE) {
            postFake(method, responseHandler);
            return;
        }

        if (responseHandler != null) {
            responseHandler.setContext(context);
            responseHandler.setMethod(method);
            responseHandler.setToken(authToken);
            // The params' string form is stored as the post data so failure reports show what was
            // uploaded.
            responseHandler.setPostData(params == null ? null : params.toString());
        }

        ArrayList<Header> headers = new ArrayList<>();
        // Default headers
        addHeaders(headers, background);
        if (standardHeaders) {
            addPersonalizedHeaders(headers);
        }

        if (!TextUtils.isEmpty(authToken))
            headers.add(new BasicHeader("Authorization", "Token " + authToken));

        try {
            // Use asynchronous client
            client.setTimeout(TIMEOUT_UPLOAD);
            client.setURLEncodingEnabled(false);
            client.post(context, getAbsoluteUrl(method), headers.toArray(new Header[headers.size()]), params, null, responseHandler);
        } catch (Throwable e) {
            Timber.e(e, null);
        }
    }

    /**
     * Headers added to every request except getAbsolute: client version, user agent, language,
     * no-cache and the fixed default locale 'NL'; the background header is added only when
     * requested.
     */
    private static void addHeaders(ArrayList<Header> headers, boolean background) {
        headers.add(new BasicHeader(API_HEADER_CLIENT, CLIENT_VERSION_STRING));
        headers.add(new BasicHeader(API_HEADER_USER_AGENT, CLIENT_USER_AGENT));
        headers.add(new BasicHeader(API_HEADER_LANGUAGE, AppLanguage.getExtendedFull()));
        headers.add(new BasicHeader(API_HEADER_CACHE, API_HEADER_CACHE_NO_CACHE));
        headers.add(new BasicHeader(API_HEADER_LOCALE, API_HEADER_LOCALE_DEFAULT));
        if (background)
            headers.add(new BasicHeader(API_HEADER_BACKGROUND, API_HEADER_BACKGROUND_ON));
    }

    /**
     * Adds the Wi-Fi SSID and a lat/long string when they are available, reading both through the
     * application context, so nothing is added if that context is null.
     */
    private static void addPersonalizedHeaders(ArrayList<Header> headers) {
        Context context = BaseApplication.getAppContext();
        if (context == null)
            return;
        // Wifi Hostspot SSID
        String ssid = Connectivity.getWifiSSID(context);
        if (!TextUtils.isEmpty(ssid)) {
            headers.add(new BasicHeader(API_HEADER_SSID, ssid));
        }
        // Location
        LocationBase location = LocationHelper.getLatLon(context, true, true);
        // Location is added only when it exists, passes isValidLonLat and formats to a non-empty
        // string.
        if (location != null && location.isValidLonLat()) {
            String lonLat = location.toLatLongString();
            if (!TextUtils.isEmpty(lonLat)) {
                headers.add(new BasicHeader(API_HEADER_LOCATION, lonLat));
            }
        }
        Timber.i(headers.toString());
    }

    /**
     * Cancels and also records the cancellation time for the context.
     */
    public static void cancelRequests(Context context) {
        cancelRequests(context, false);
    }

    /**
     * With doNotCancelLongevityRequest true the context is not recorded in the cancelled map, but
     * its requests on the asynchronous client are still cancelled; the blocking client is never
     * cancelled here.
     */
    public static void cancelRequests(Context context, boolean doNotCancelLongevityRequest) {
        if (context == null)
            return;

        Timber.i("CANCEL");

        if (!doNotCancelLongevityRequest) {
            // Remember when this context was cancelled
            int c = context.hashCode();
            synchronized (mObject) {
                cancelled.put(c, System.currentTimeMillis());
            }
        }
        // The second argument lets the library interrupt requests that are already running.
        client.cancelRequests(context, true);
    }

    /**
     * Returns true only while a cancellation recorded for this hash is at most
     * CANCELLED_CACHE_TIMEOUT_MS old. Example: cancelled at time T, a query at T+20000 returns
     * true; one at T+31000 returns false and removes the entry.
     */
    public static boolean isCancelled(int c) {
        boolean result = false;
        Long cancel;
        synchronized (mObject) {
            cancel = cancelled.get(c);
        }
        // Both the lookup and the removal hold mObject, but the check between them does not, so
        // another thread can record a new cancellation in between.
        if (cancel != null && cancel != 0) {
            // This timeout controls how long canceled context should be preserved in cancelled list.
            result = System.currentTimeMillis() - cancel <= CANCELLED_CACHE_TIMEOUT_MS;
            if (!result) {
                synchronized (mObject) {
                    cancelled.remove(c);
                }
                Timber.d("CANCELLED: Removed from cache due to cache timeout");
            } else
                Timber.d("CANCELLED");
        }
        return result;
    }

    /**
     * Clears a recorded cancellation immediately instead of waiting for the 30-second expiry, so
     * isCancelled returns false for this context right away.
     */
    public static void removeCancelation(Context context) {
        if (context == null)
            return;

        int c = context.hashCode();
        Timber.i("CANCEL: REMOVED");
        synchronized (mObject) {
            cancelled.remove(c);
        }
    }

    /**
     * Persists the root with commit, which writes synchronously, then updates the in-memory copy
     * that getAbsoluteUrl returns.
     */
    public static void setAbsoluteUrl(String absoluteUrl) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
        prefs.edit().putString("api", absoluteUrl).commit();
        ROOT_API_URL = absoluteUrl;
    }

    /**
     * Reads the preference only on first use, falling back to the built-in default root; later
     * changes go through setAbsoluteUrl.
     */
    public static String getAbsoluteUrl() {
        if (ROOT_API_URL == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
            ROOT_API_URL = prefs.getString("api", "https://api.service.example/");
        }
        return ROOT_API_URL;
    }

    public static String getAbsoluteUrl(String relativeUrl) {
        return getAbsoluteUrl() + relativeUrl;
    }

    public static String getRelativeUrl(String absoluteUrl) {
        return absoluteUrl.replace("http:", "https:").replace(getAbsoluteUrl(), "");
    }

    /**
     * Returns null when the root is empty; otherwise UriHelper extracts the first subdomain from
     * the parsed root.
     */
    public static String getAbsoluteUrlFirstSubdomain() {
        String absolute = getAbsoluteUrl();
        if (TextUtils.isEmpty(absolute)) return null;
        return UriHelper.getFirstSubdomain(Uri.parse(absolute));
    }

    private static void postFake(String method, final ResponseHandlerInterface responseHandler) {
        // No fake responses
    }
}
