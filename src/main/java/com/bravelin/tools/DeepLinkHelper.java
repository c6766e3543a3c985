/*
 * Turns incoming URIs into a flat DeepLinkInfo that names a module, parameters and query values,
 * and builds or tests link URIs for the rest of the app. getInfo does the parsing. It reads
 * custom-scheme links by position. It reads http(s) links on the known link hosts by first and
 * second segment. Share-host links go through a word-by-word walk that can hand a wrapped link to
 * preprocess and parse the unpacked result recursively. The other static helpers build links,
 * check schemes and hosts against literals or string resources, and lazily compile one shared
 * regex.
 */
package com.bravelin.tools;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bravelin.BaseApplication;
import com.bravelin.R;

import java.net.URLDecoder;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import timber.log.Timber;

@SuppressWarnings("WeakerAccess")
public class DeepLinkHelper {
    /**
     * Stays null until getDeeplinkPattern first runs, then holds that compiled pattern for every
     * later call.
     */
    @Nullable
    private static Pattern DeepLinkPattern;

    /**
     * Will preprocess this deeplink uri and override the uri itself by the value in deeplink
     *
     * @param source   the uri to preprocess
     * @param fallback returned when the source has no deeplink parameter or it can not be unpacked (optional)
     * @return the unpacked deeplink, or the fallback
     */
    @Nullable
    public static Uri preprocess(@Nullable Uri source, @Nullable Uri fallback) {
        // A null source, or a missing or empty deeplink parameter, skips straight to returning the
        // fallback.
        if (source != null) {
            String deepLinkPath = source.getQueryParameter("deeplink");
            if (!TextUtils.isEmpty(deepLinkPath)) {
                // Optional -> add the external sharing uuid when the deeplink has none
                String sharingUuid = source.getQueryParameter("sharing_uuid");
                try {
                    // The value from getQueryParameter is decoded once more with URLDecoder before
                    // parsing, so escapes still left in it are resolved.
                    Uri uri = Uri.parse(URLDecoder.decode(deepLinkPath, "UTF-8"));
                    if (!TextUtils.isEmpty(sharingUuid) && TextUtils.isEmpty(uri.getQueryParameter("sharing_uuid"))) {
                        return uri.buildUpon()
                                .appendQueryParameter("sharing_uuid", sharingUuid)
                                .build();
                    }
                    // Returned unchanged when the outer link has no sharing_uuid or the inner link
                    // already carries its own.
                    return uri;
                } catch (Throwable e) {
                    // Any failure while decoding or parsing is logged and falls through to the
                    // fallback below.
                    Timber.e(e);
                    // Use fallback
                }
            }
        }
        // Can be null, since the fallback is optional; callers such as getInfo pass null to mean
        // there is no wrapped link.
        return fallback;
    }

    /**
     * Never returns null. The source is always recorded, and any field not reached stays null,
     * with isDeeplink false, for a null, scheme-less or unrecognised URI.
     */
    @NonNull
    public static DeepLinkInfo getInfo(@Nullable Uri uri) {
        DeepLinkInfo info = new DeepLinkInfo();
        info.source = uri;
        if (uri == null) {
            return info;
        }

        Timber.i("Uri found: scheme %s, host %s, segments %s", uri.getScheme(), uri.getHost(), Tools.join("|", uri.getPathSegments().toArray(new String[0])));

        final String scheme = uri.getScheme();
        // Without a scheme, only source is set.
        if (TextUtils.isEmpty(scheme)) {
            return info;
        }
        info.scheme = scheme;

        if (scheme.equalsIgnoreCase("bravelin") || scheme.equalsIgnoreCase("beappic")) {
            info.isDeeplink = true;

            final String host = uri.getHost();
            // An empty host leaves the module and all path slots null, but the query parameters
            // below are still read.
            if (!TextUtils.isEmpty(host)) {
                info.module = host;
                // read path segments for each position.
                List<String> pathSegments = uri.getPathSegments();
                if (pathSegments != null) {
                    int segmentCount = pathSegments.size();
                    if (segmentCount > 0) {
                        info.parameter = pathSegments.get(0);
                    }
                    if (segmentCount > 1) {
                        info.submodule = pathSegments.get(1);
                    }
                    if (segmentCount > 2) {
                        info.subparameter = pathSegments.get(2);
                    }
                    if (segmentCount > 3) {
                        info.subsubmodule = pathSegments.get(3);
                    }
                    if (segmentCount > 4) {
                        info.subsubparameter = pathSegments.get(4);
                    }
                }
            }

            // Read various query parameters of this supported deeplink uri
            info.queryParameterName = uri.getQueryParameter("name");
            // Each single-value read returns null when the key is absent.
            info.queryParameterType = uri.getQueryParameter("type");
            info.queryParameterMusicStyle = uri.getQueryParameter("music_style");
            info.queryParameterShowRecommendations = uri.getQueryParameter("show_recommendations");
            info.queryParameterUrl = uri.getQueryParameter("url");
            info.queryParameterReferenceId = uri.getQueryParameter("reference_id");
            info.queryParameterGroupId = uri.getQueryParameter("group_id");
            info.queryParameterSetStatus = uri.getQueryParameter("s");
            info.queryParameterSharingUuid = uri.getQueryParameter("sharing_uuid");
            info.queryParameterReason = uri.getQueryParameter("reason");
            info.queryParameterQuery = uri.getQueryParameter("query");

            // Multiple parameters
            info.queryParameterTags = uri.getQueryParameters("tag");
            // music_style and event are read both as lists of every value here and as single
            // values elsewhere in this branch; the lists are empty rather than null when the key
            // is absent.
            info.queryParameterMusicStyles = uri.getQueryParameters("music_style");
            info.queryParameterEvents = uri.getQueryParameters("event");

            info.queryParameterFrom = uri.getQueryParameter("from");
            info.queryParameterTo = uri.getQueryParameter("to");

            info.queryParameterUserUuid = uri.getQueryParameter("user_uuid");
            info.queryParameterEvent = uri.getQueryParameter("event");
            info.queryParameterTicket = uri.getQueryParameter("ticket");
        } else if (isHttpOrHttps(uri)) {
            // For http(s), only sharing_uuid is read from the query; the slot fields depend on
            // which host matched.
            info.isDeeplink = false;

            // Read before the host checks, so it is set even when the host is empty or unknown.
            info.queryParameterSharingUuid = uri.getQueryParameter("sharing_uuid");

            String host = uri.getHost();
            if (!TextUtils.isEmpty(host)) {
                List<String> pathSegments = uri.getPathSegments();
                // On these two hosts the layout is positional: /event/12 gives module event and
                // parameter 12. A single segment sets only the module.
                if (host.equalsIgnoreCase("linkhub.example") || host.equalsIgnoreCase("linkhub-alt.example")) {
                    if (pathSegments != null && !pathSegments.isEmpty()) {
                        String segment = pathSegments.get(0);
                        info.module = segment;
                        if (pathSegments.size() > 1) {
                            info.parameter = pathSegments.get(1);
                        }
                    }
                } else if (host.toLowerCase().endsWith("eventshare.example")) {
                    // The first known segment is the module, the next segments are the parameters, like: 1230
                    if (pathSegments == null || pathSegments.isEmpty()) {
                        // Go to home
                        return getInfo(preprocess(uri, Uri.parse("beappic://")));
                    }
                    // At least one segment exists here. Each non-empty segment fills the first
                    // still-empty slot, in this order: module (only known words), permalink,
                    // submodule, subparameter. Later segments are dropped. For example,
                    // /evenement/summer-fest/gallerij/abc gives module event, parameter -1,
                    // permalink summer-fest, submodule photos, subparameter abc.
                    for (String segment : pathSegments) {
                        if (TextUtils.isEmpty(segment)) {
                            continue;
                        }
                        // The lowercased, trimmed copy is used only for word matching; permalink
                        // and subparameter keep the segment as written.
                        String lowerSegment = segment.toLowerCase().trim();
                        // An unrecognised word leaves module empty, so the next segment is tried
                        // as a module again instead of as a permalink.
                        if (TextUtils.isEmpty(info.module)) {
                            // Fill the module of the deeplink
                            if (TextUtils.equals(lowerSegment, "event") || TextUtils.equals(lowerSegment, "evenement")) {
                                // English and localized spellings map to the same module name.
                                info.module = "event";
                            } else if (TextUtils.equals(lowerSegment, "space") || TextUtils.equals(lowerSegment, "page") ||
                                    TextUtils.equals(lowerSegment, "artist") || TextUtils.equals(lowerSegment, "artiest") ||
                                    TextUtils.equals(lowerSegment, "artists") || TextUtils.equals(lowerSegment, "artiests") ||
                                    TextUtils.equals(lowerSegment, "location") || TextUtils.equals(lowerSegment, "locatie") ||
                                    TextUtils.equals(lowerSegment, "organizer") || TextUtils.equals(lowerSegment, "organisator")) {
                                // Only show the page
                                info.module = "page";
                            } else if (TextUtils.equals(lowerSegment, "agenda")) {
                                // The agenda path opens the module named curated.
                                info.module = "curated";
                            } else if (TextUtils.equals(lowerSegment, "chat")) {
                                info.module = "chat";
                            } else if (TextUtils.equals(lowerSegment, "partybus") || TextUtils.equals(lowerSegment, "partybussen")) {
                                // These links are treated as wrappers. If a deeplink parameter
                                // unpacks, its parsed result replaces everything gathered so far.
                                // If not, the loop goes on with module still empty.
                                Uri newUri = preprocess(uri, null);
                                if (newUri != null) {
                                    try {
                                        // A failure in the recursive parse is caught and the
                                        // original link is returned as a website module instead.
                                        return getInfo(newUri);
                                    } catch (Throwable e) {
                                        // Open the original link as website
                                        info.module = "website";
                                        info.queryParameterUrl = info.source.toString();
                                        // Marked as a deeplink even though the source is http(s),
                                        // so it is handled like an in-app link with the url
                                        // parameter set.
                                        info.isDeeplink = true;
                                        return info;
                                    }
                                }
                            } else if (TextUtils.equals(lowerSegment, "claim") || TextUtils.equals(lowerSegment, "beweren")) {
                                // Same wrapper handling as the branch above, with the same website
                                // fallback on failure.
                                Uri newUri = preprocess(uri, null);
                                if (newUri != null) {
                                    try {
                                        return getInfo(newUri);
                                    } catch (Throwable e) {
                                        // Open the original link as website
                                        info.module = "website";
                                        info.queryParameterUrl = info.source.toString();
                                        info.isDeeplink = true;
                                        return info;
                                    }
                                }
                            }
                        } else if (TextUtils.isEmpty(info.permalink)) {
                            // Fill the parameter (permalink/uuid) of the deeplink
                            info.parameter = "-1";
                            // Slugs are not numeric, so parameter is set to the marker -1 and the
                            // raw segment is kept in permalink.
                            info.permalink = segment;
                        } else if (TextUtils.isEmpty(info.submodule)) {
                            // Fill the submodule of the deeplink
                            if (TextUtils.equals(lowerSegment, "gallery") || TextUtils.equals(lowerSegment, "gallerij")) {
                                // Gallery words become photos and event-list words become events.
                                // Any other word is stored lowercased.
                                info.submodule = "photos";
                            } else if (TextUtils.equals(lowerSegment, "events") || TextUtils.equals(lowerSegment, "evenementen")) {
                                info.submodule = "events";
                            } else {
                                info.submodule = lowerSegment;
                            }
                        } else if (TextUtils.isEmpty(info.subparameter)) {
                            // Fill the subparameter of the deeplink (could be an uuid)
                            info.subparameter = segment;
                        }
                    }
                }
            }
        }

        // Reached for every path that did not return early, including unknown http(s) hosts, which
        // only carry source, scheme and sharing_uuid.
        return info;
    }

    @NonNull
    public static Uri create(String... navigationParts) {
        // Parts are joined with / after the custom scheme. For example, the parts event and 12
        // give a link that getInfo reads as module event, parameter 12.
        return Uri.parse("beappic://" + Tools.join("/", navigationParts));
    }

    @NonNull
    public static Uri createHttp(String... navigationParts) {
        // Builds a link on the positional link host, so getInfo reads the first part as module and
        // the second as parameter.
        return Uri.parse("http://linkhub.example/" + Tools.join("/", navigationParts));
    }

    public static boolean isHttpOrHttps(@Nullable String uri) {
        return !TextUtils.isEmpty(uri) && (URLUtil.isHttpsUrl(uri) || URLUtil.isHttpUrl(uri));
    }

    public static boolean isHttpOrHttps(@Nullable Uri uri) {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        return !TextUtils.isEmpty(scheme) && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
    }

    public static boolean isHost(@Nullable Uri uri, @Nullable String host) {
        if (uri == null) {
            return false;
        }
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        String uriHost = uri.getHost();
        // Exact case-insensitive match with no subdomain matching; a URI without a host gives
        // false.
        return host.equalsIgnoreCase(uriHost);
    }

    @Nullable
    public static String getSegment(@Nullable Uri uri, int position) {
        if (uri == null) {
            return null;
        }
        if (position < 0) {
            return null;
        }
        List<String> pathSegments = uri.getPathSegments();
        if (position >= pathSegments.size()) {
            return null;
        }
        return pathSegments.get(position);
    }

    public static boolean isHostDynamicLink(@Nullable Uri uri) {
        if (uri == null) {
            return false;
        }
        // Without an application context the domain resource cannot be read, so the check answers
        // false.
        final Context context = BaseApplication.getAppContext();
        if (context == null) {
            return false;
        }
        // The domain comes from a string resource, so it can vary by build or locale resources.
        return isHost(uri, context.getString(R.string.dynamic_links_domain));
    }

    public static boolean isHostAppicLink(@Nullable Uri uri) {
        if (uri == null) {
            return false;
        }
        final Context context = BaseApplication.getAppContext();
        if (context == null) {
            return false;
        }
        // Same check as isHostDynamicLink, against a different domain resource.
        return isHost(uri, context.getString(R.string.appic_links_domain));
    }

    @Nullable
    public static String getAppicLinkEnvironment(@Nullable Uri uri) {
        if (uri == null) {
            return null;
        }
        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        // The host is lowercased so the literal comparisons below ignore case.
        host = host.toLowerCase();
        if (TextUtils.equals(host, "share.eventshare.example")) {
            return "production";
        }
        if (TextUtils.equals(host, "dev.share.eventshare.example")) {
            // On the dev share host the environment comes from the env query parameter, which may
            // be null when absent.
            return uri.getQueryParameter("env");
        }
        return null;
    }

    @NonNull
    public static Uri appendSchemeIfMissing(@NonNull Uri uri) {
        String scheme = uri.getScheme();
        if (!TextUtils.isEmpty(scheme)) {
            return uri;
        }
        return TextUtils.isEmpty(uri.getAuthority()) ? Uri.parse("http://" + uri) : uri.buildUpon().scheme("http").build();
    }

    @NonNull
    public static Pattern getDeeplinkPattern() {
        if (DeepLinkPattern == null) {
            // Matches custom-scheme links inside free text: one of two schemes, ://, a path of
            // word characters, slash, dot or dash, and an optional query of word characters, =, &,
            // % or -.
            DeepLinkPattern = Pattern.compile("(beappic|app2xpr)://[\\w/_.-]+(?:\\?[\\w=&%-]*)?");
        }
        return DeepLinkPattern;
    }

    /**
     * Mutable result filled by getInfo. Each has check treats null and empty alike. Each is check
     * compares case-insensitively and is false when the field is null. The integer getters return
     * null when the field is absent or not a number.
     */
    public static class DeepLinkInfo {
        @Nullable
        public String module;
        @Nullable
        public String submodule;
        @Nullable
        public String parameter;
        @Nullable
        public String subparameter;
        @Nullable
        public String scheme;
        @Nullable
        public String permalink;

        public boolean hasModule() {
            return !TextUtils.isEmpty(module);
        }

        public boolean hasParameter() {
            return !TextUtils.isEmpty(parameter);
        }

        public boolean hasSubmodule() {
            return !TextUtils.isEmpty(submodule);
        }

        public boolean hasSubparameter() {
            return !TextUtils.isEmpty(subparameter);
        }

        public boolean hasSubsubmodule() {
            return !TextUtils.isEmpty(subsubmodule);
        }

        public boolean hasSubsubparameter() {
            return !TextUtils.isEmpty(subsubparameter);
        }

        @Nullable
        public Integer getParameterAsInteger() {
            // On website-style links parameter is the marker -1, which parses to -1 rather than
            // null.
            if (!hasParameter()) {
                return null;
            }
            try {
                return Integer.parseInt(parameter);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        @Nullable
        public Integer getSubmoduleAsInteger() {
            if (!hasSubmodule()) {
                return null;
            }
            try {
                return Integer.parseInt(submodule);
            } catch (NumberFormatException e) {
                // Parse failures here are logged before returning null, unlike
                // getParameterAsInteger.
                Timber.e(e, null);
                return null;
            }
        }

        @Nullable
        public Integer getSubparameterAsInteger() {
            if (!hasSubparameter()) {
                return null;
            }
            try {
                return Integer.parseInt(subparameter);
            } catch (NumberFormatException e) {
                Timber.e(e, null);
                return null;
            }
        }

        @Nullable
        public Integer getSubsubparameterAsInteger() {
            if (!hasSubsubparameter()) {
                return null;
            }
            try {
                return Integer.parseInt(subsubparameter);
            } catch (NumberFormatException e) {
                Timber.e(e, null);
                return null;
            }
        }

        @Nullable
        public String getSubmoduleAsString() {
            return submodule;
        }

        public boolean is(String other) {
            // For example, is("EVENT") is true when the module is event.
            return module != null && module.equalsIgnoreCase(other);
        }

        public boolean isParameter(String other) {
            return parameter != null && parameter.equalsIgnoreCase(other);
        }

        public boolean isSubmodule(String other) {
            return submodule != null && submodule.equalsIgnoreCase(other);
        }

        public boolean isSubparameter(String other) {
            return subparameter != null && subparameter.equalsIgnoreCase(other);
        }

        public boolean isSubsubmodule(String other) {
            return subsubmodule != null && subsubmodule.equalsIgnoreCase(other);
        }

        public boolean isSubsubparameter(String other) {
            return subsubparameter != null && subsubparameter.equalsIgnoreCase(other);
        }

        @Nullable
        public String getParameterAsString() {
            return parameter;
        }

        public boolean isScheme(String other) {
            // Unlike the other comparisons this one is case-sensitive, and it is true when both
            // values are null.
            return TextUtils.equals(other, scheme);
        }

        @Nullable
        public String getSubparameterAsString() {
            return subparameter;
        }

        @Nullable
        public String getSubsubmoduleAsString() {
            return subsubmodule;
        }

        @Nullable
        public String getSubsubparameterAsString() {
            return subsubparameter;
        }

        @Nullable
        public String getPermalink() {
            return permalink;
        }

        /**
         * Filled only for custom-scheme links; null when absent.
         */
        public String queryParameterUserUuid;// Optional
        public String queryParameterEvent;
        public String queryParameterTicket; // optional

        /**
         * True for custom-scheme links and for the website fallback. False for http(s) links
         * otherwise.
         */
        public boolean isDeeplink;
        /**
         * Set for every URI passed to getInfo, including null.
         */
        public Uri source;

        @Nullable
        public String queryParameterName;
        public String queryParameterType;
        public String queryParameterMusicStyle;
        public String queryParameterUrl;
        public String queryParameterTo;
        public String queryParameterFrom;
        public String queryParameterReferenceId;
        public String queryParameterGroupId;
        public String queryParameterShowRecommendations;
        public String queryParameterSetStatus;
        public String queryParameterReason;

        public String queryParameterSharingUuid;
        public String queryParameterQuery;
        /**
         * Lists from getQueryParameters. Like the other list fields, they are set only on
         * custom-scheme links and stay null for http(s).
         */
        public List<String> queryParameterTags;
        public List<String> queryParameterMusicStyles;
        public List<String> queryParameterEvents;

        /**
         * Values expected in queryParameterSetStatus, which is read from the s query parameter.
         */
        public static final String SET_STATUS_ATTENDING = "1";
        public static final String SET_STATUS_INTERESTED = "2";

        @Nullable
        public Uri getSource() {
            return source;
        }

        /**
         * Filled only from the fourth and fifth path segments of custom-scheme links.
         */
        public String subsubmodule;
        public String subsubparameter;

        public boolean isSubparameterUUID() {
            if (TextUtils.isEmpty(subparameter)) {
                return false;
            }
            try {
                // Only parsing is checked. Any exception from UUID.fromString yields false.
                UUID.fromString(subparameter);
                return true;
            } catch (Throwable e) {
                return false;
            }
        }
    }
}
