/*
 * Turns incoming links (Appic share links, Firebase Dynamic Links and plain links) into in-app
 * deeplinks, and records the sharing UUID they carry so it can be reported to the API. resolve and
 * handleIntent both branch on the link host. Appic links are reported through shareLinkReport,
 * directly or via handleSharingUuid. Dynamic links are looked up through Firebase and then passed
 * through getDeeplink. Other http(s) links go through processDynamicLink. The private store writes
 * the UUID into default SharedPreferences slots, and reportSharingUuidInBackground later reads
 * those slots, queues a ReportLinkJob for each one and clears them. Every report contract carries
 * the token, the new user and new install flags, and the install reason and source stored by
 * storeInstallReasonInstallSource.
 */
package com.bravelin.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.api.contracts.RegisterSession;
import com.bravelin.api.contracts.ShareLinkClickResponse;
import com.bravelin.api.contracts.ShareLinkReportContract;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.bus.BusProvider;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.ReportLinkJob;
import com.bravelin.session.Session;
import com.bravelin.tools.DeepLinkHelper;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.bravelin.tools.UriHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.preferences.PreferenceCustom;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.IntentStarterActivity;
import com.bravelin.view.activity.ShareInfoActivity;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class FirebaseDynamicLinksManager {
    /**
     * Key of the PreferenceCustom that holds the last sanitized ShareLinkClickResponse; it is
     * written by store(ShareLinkClickResponse) and read by getClickResponse.
     */
    private static final String LINK_CLICK_RESPONSE = "com.bravelin.dynamic_link_details";

    /**
     * Anonymous slot: every call to the private store writes these three keys, logged in or not,
     * and reportSharingUuidInBackground reports the UUID and then clears all three.
     */
    private final static String LINK_UUID = "com.bravelin.dynamic_link_uuid";
    private final static String LINK_NEW_USER = "com.bravelin.dynamic_link_new_user";
    private final static String LINK_NEW_INSTALL = "com.bravelin.dynamic_link_new_install";

    /**
     * Authorized slot: written only when no session exists at store time, and reported only once
     * the session exists and onboarding is completed.
     */
    private final static String LINK_AUTHORIZED_UUID = "com.bravelin.authorized_dynamic_link_uuid";
    private final static String LINK_AUTHORIZED_NEW_USER = "com.bravelin.authorized_dynamic_link_new_user";
    private final static String LINK_AUTHORIZED_NEW_INSTALL = "com.bravelin.authorized_dynamic_link_new_install";

    /**
     * Written together with the authorized UUID, but only clearOnboardedLinkUuid removes it, so it
     * outlives the background report.
     */
    private final static String LINK_ONBOARDED_UUID = "com.bravelin.onboarded_dynamic_link_uuid";

    /**
     * Install reason and source keys, written by storeInstallReasonInstallSource and read back by
     * getInstallReasonInstallSource into every report contract.
     */
    private static final String LINK_INSTALL_REASON = "com.bravelin.install_reason";
    private static final String LINK_INSTALL_REASON_OTHER = "com.bravelin.install_reason_other";
    private static final String LINK_INSTALL_SOURCE = "com.bravelin.install_source";
    private static final String LINK_INSTALL_SOURCE_OTHER = "com.bravelin.install_source_other";

    /**
     * Resolves Appic links through the API and Firebase Dynamic Links through Firebase.
     * Other links are passed on, http(s) links after processing.
     *
     * @param activity Activity that received the link
     * @param uri      Uri received from callee
     * @param handler  (nullable)
     */
    public static void resolve(Activity activity, Uri uri, DoneHandler<Uri> handler) {
        // A null uri fails with a null throwable, so a handler's onFailure has to accept null.
        if (uri == null) {
            if (handler != null) {
                handler.onFailure(null);
            }
        } else {
            // For Appic links the first path segment is the sharing UUID; an empty segment logs an
            // error and fails with null.
            if (DeepLinkHelper.isHostAppicLink(uri)) {
                try {
                    final String sharing_uuid = DeepLinkHelper.getSegment(uri, 0);
                    if (!TextUtils.isEmpty(sharing_uuid)) {

                        // When processEnvironmentDifference returns true, nothing is stored or
                        // reported and the handler gets onFailure(null).
                        boolean processingRequired = BaseActivity.processEnvironmentDifference(uri);
                        if (!processingRequired) {

                            // The UUID is stored before the request is sent, so it stays in the
                            // preference slots even if the call fails.
                            FirebaseDynamicLinksManager.store(activity, sharing_uuid, Session.instance().exists());

                            ShareLinkReportContract contract = buildShareLinkReportContract(sharing_uuid);
                            // The contract token is the session token only after onboarding is
                            // completed, otherwise null; it is handed to createService as well as
                            // sent in the body.
                            AppicClient service = AppicServiceGenerator.createService(AppicClient.class, contract.token);
                            Call<ShareLinkClickResponse> call = service.shareLinkReport(sharing_uuid, contract);
                            // The request runs asynchronously, so the handler is called after
                            // resolve has already returned.
                            call.enqueue(new Callback<ShareLinkClickResponse>() {
                                @Override
                                public void onResponse(Call<ShareLinkClickResponse> call, Response<ShareLinkClickResponse> response) {
                                    if (!response.isSuccessful()) {
                                        String bodyForLogging = APIFabricLoggingInterceptor.bodyToString(response);
                                        APIFabricLoggingInterceptor.logAPIException(call.request(), bodyForLogging);

                                        if (handler != null) {
                                            handler.onFailure(new Exception("Response unsuccessful Deeplink empty."));
                                        }
                                    } else {
                                        ShareLinkClickResponse body = response.body();
                                        if (body != null && !TextUtils.isEmpty(body.deeplink)) {
                                            // The sanitized body is posted on the bus and
                                            // persisted before the handler receives the parsed
                                            // deeplink, so subscribers and getClickResponse
                                            // already see it.
                                            body = ShareLinkClickResponse.sanitize(body);
                                            BusProvider.instance().post(body);

                                            FirebaseDynamicLinksManager.store(body);

                                            if (handler != null) {
                                                handler.onDone(Uri.parse(body.deeplink));
                                            }
                                        } else {
                                            if (handler != null) {
                                                handler.onFailure(new Exception("Deeplink empty."));
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<ShareLinkClickResponse> call, Throwable t) {
                                    APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                                    if (handler != null) {
                                        handler.onFailure(t);
                                    }
                                }
                            });

                        } else {
                            if (handler != null) {
                                handler.onFailure(null);
                            }
                        }

                    } else {
                        Timber.e("Sharing UUID not found in path %s", uri);
                        if (handler != null) {
                            handler.onFailure(null);
                        }
                    }

                } catch (Throwable t) {
                    Timber.e(t, "Getting Appic link");
                    FirebaseCrashlyticsHelper.recordException(t);

                    if (handler != null) {
                        handler.onFailure(t);
                    }
                }
            } else if (DeepLinkHelper.isHostDynamicLink(uri)) {
                try {
                    // The Firebase result goes through getDeeplink, which can yield null, and in
                    // that case onDone receives null.
                    FirebaseDynamicLinks.getInstance()
                            .getDynamicLink(uri)
                            .addOnSuccessListener(dynamicLinkData -> {
                                Uri dynamicLink = getDeeplink(dynamicLinkData, Session.instance().exists());
                                if (handler != null) {
                                    handler.onDone(dynamicLink);
                                }
                            })
                            .addOnFailureListener(e -> {
                                Timber.e(e, "Getting dynamic link");
                                FirebaseCrashlyticsHelper.recordException(e);

                                if (handler != null) {
                                    handler.onFailure(e);
                                }
                            });

                } catch (Throwable t) {
                    // Synchronous errors from the Firebase call are logged, recorded and passed to
                    // the handler; asynchronous ones go through the failure listener above.
                    Timber.e(t, "Getting dynamic link");
                    FirebaseCrashlyticsHelper.recordException(t);

                    if (handler != null) {
                        handler.onFailure(t);
                    }
                }
            } else {
                // http(s) links go through processDynamicLink, which stores any sharing_uuid query
                // parameter and starts a background report; other schemes come back unchanged. In
                // this branch onDone is called synchronously.
                if (DeepLinkHelper.isHttpOrHttps(uri)) {
                    uri = processDynamicLink(activity, uri, Session.instance().exists());
                }

                if (handler != null) {
                    handler.onDone(uri);
                }
            }
        }
    }

    /**
     * Reports the sharing UUID to the API and opens or stores the deeplink it returns.
     *
     * @param context      Context
     * @param sharing_uuid String identifying link
     * @param handler      (nullable)
     */
    public static void handleSharingUuid(Context context, String sharing_uuid, DoneHandler<ShareLinkClickResponse> handler) {
        // A null context returns without calling the handler at all.
        if (context == null) return;

        // The UUID is stored before the request, so the reportSharingUuidInBackground call at the
        // end of this method already sees it in the anonymous slot.
        FirebaseDynamicLinksManager.store(context, sharing_uuid, Session.instance().exists());

        ShareLinkReportContract contract = buildShareLinkReportContract(sharing_uuid);
        AppicClient service = AppicServiceGenerator.createService(AppicClient.class, contract.token);
        Call<ShareLinkClickResponse> call = service.shareLinkReport(sharing_uuid, contract);
        call.enqueue(new Callback<ShareLinkClickResponse>() {
            @Override
            public void onResponse(Call<ShareLinkClickResponse> call, Response<ShareLinkClickResponse> response) {
                if (!response.isSuccessful()) {
                    String bodyForLogging = APIFabricLoggingInterceptor.bodyToString(response);
                    APIFabricLoggingInterceptor.logAPIException(call.request(), bodyForLogging);

                    Timber.e("Appic Link translation failed. Response not successful for sharing_uuid %s.", sharing_uuid);
                    if (handler != null) {
                        handler.onFailure(new Exception("Response unsuccessful."));
                    }
                } else {
                    final ShareLinkClickResponse body = response.body();
                    if (body != null && !TextUtils.isEmpty(body.deeplink)) {
                        final ShareLinkClickResponse responseFiltered = ShareLinkClickResponse.sanitize(body);

                        // Login state is read when the response arrives, not when the request was
                        // sent.
                        final boolean loggedIn = Session.instance().exists();

                        BusProvider.instance().post(responseFiltered);

                        FirebaseDynamicLinksManager.store(responseFiltered);

                        Uri deeplink = Uri.parse(responseFiltered.deeplink);
                        if (deeplink == null) {
                            if (handler != null) {
                                handler.onFailure(new Exception("Response deeplink missing."));
                            }
                        } else {
                            Timber.d("Detected Appic Link: %s", deeplink);
                            // The deeplink is always pushed to IntentStarterActivity.Temp. A
                            // logged-in user is also taken there at once through the current
                            // activity, while for anyone else only the showShareInfo flag is set.
                            IntentStarterActivity.Temp.pushDeeplink(deeplink);

                            if (loggedIn) {
                                BaseActivity.startActivityFromUri(BaseApplication.getInstance().getCurrentActivity(), deeplink);
                            } else {
                                IntentStarterActivity.Temp.getInstance().showShareInfo = true;
                            }

                            if (handler != null) {
                                handler.onDone(responseFiltered);
                            }
                        }
                    } else {
                        Timber.e("Appic Link translation failed. Deeplink empty for sharing_uuid %s.", sharing_uuid);
                        if (handler != null) {
                            handler.onFailure(new Exception("Response deeplink missing."));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ShareLinkClickResponse> call, Throwable t) {
                Timber.e(t, "Getting Appic Link for %s", sharing_uuid);
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);

                if (handler != null) {
                    // A network failure is reported to the handler as a new generic exception, not
                    // as the original throwable, which is only logged.
                    handler.onFailure(new Exception("Response unsuccessful."));
                }
            }
        });

        // This runs right after enqueue, without waiting for the response, so the UUID stored
        // above is queued for a background report alongside the direct shareLinkReport call.
        FirebaseDynamicLinksManager.reportSharingUuidInBackground();
    }

    /**
     * Returns true for an Appic link (even when its UUID is empty or an exception is caught) and
     * when a dynamic link lookup was started. Returns false for a missing activity, intent or
     * data, for an environment difference, for a synchronous error in the dynamic link branch, and
     * for any other link, which is pushed to IntentStarterActivity.Temp.
     */
    public static boolean handleIntent(Activity activity) {
        if (activity == null) return false;

        Intent intent = activity.getIntent();
        if (intent == null) return false;

        Uri data = intent.getData();
        if (data == null) return false;

        if (DeepLinkHelper.isHostAppicLink(data)) {
            try {
                final String sharing_uuid = DeepLinkHelper.getSegment(data, 0);
                if (!TextUtils.isEmpty(sharing_uuid)) {

                    boolean processingRequired = BaseActivity.processEnvironmentDifference(data);
                    if (processingRequired) return false;

                    // The handler is empty because handleSharingUuid itself pushes or opens the
                    // deeplink and posts the response on the bus.
                    FirebaseDynamicLinksManager.handleSharingUuid(activity, sharing_uuid, new DoneHandler<ShareLinkClickResponse>() {
                        @Override
                        public void onDone(ShareLinkClickResponse result) {
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                        }
                    });
                } else {
                    Timber.e("sharing_uuid not found in path %s", data);
                }

            } catch (Throwable t) {
                Timber.e(t, "Getting Appic link");
                FirebaseCrashlyticsHelper.recordException(t);
            }

            return true;
        } else if (DeepLinkHelper.isHostDynamicLink(data)) {
            try {
                FirebaseDynamicLinks.getInstance()
                        .getDynamicLink(intent)
                        .addOnSuccessListener(dynamicLinkData -> {
                            final boolean loggedIn = Session.instance().exists();
                            Uri dynamicLink = getDeeplink(dynamicLinkData, loggedIn);
                            // A dynamic link that yields no deeplink is dropped without logging.
                            if (dynamicLink == null) return;

                            Timber.d("Detected Dynamic Link: %s", dynamicLink);
                            // A logged-in user is navigated at once; otherwise the link is only
                            // pushed for later use. This differs from the Appic path, which pushes
                            // the link in both cases.
                            if (loggedIn) {
                                BaseActivity.startActivityFromUri(BaseApplication.getInstance().getCurrentActivity(), dynamicLink);
                            } else {
                                IntentStarterActivity.Temp.pushDeeplink(dynamicLink);
                                Timber.d("Stored Dynamic Link: %s", dynamicLink);
                            }
                        })
                        .addOnFailureListener(e -> {
                            Timber.e(e, "Getting Dynamic Link");
                            FirebaseCrashlyticsHelper.recordException(e);
                        });

                return true;
            } catch (Throwable t) {
                Timber.e(t, "Getting Dynamic Link");
                FirebaseCrashlyticsHelper.recordException(t);
            }
        } else {
            // Links that are neither Appic nor dynamic are still pushed for later use, and false
            // tells the caller that nothing was resolved here.
            Uri uri = data;
            if (DeepLinkHelper.isHttpOrHttps(uri)) {
                uri = processDynamicLink(activity, uri, Session.instance().exists());
            }

            IntentStarterActivity.Temp.pushDeeplink(uri);
        }
        return false;
    }

    /**
     * Processes the link of the {@link PendingDynamicLinkData} into the Uri to deeplink to.
     *
     * @param pendingDynamicLinkData
     * @param loggedIn
     * @return Processed Uri link
     */
    private static Uri getDeeplink(PendingDynamicLinkData pendingDynamicLinkData, boolean loggedIn) {
        if (pendingDynamicLinkData == null) return null;

        Uri link = pendingDynamicLinkData.getLink();
        if (link == null) return null;

        // The application context is used for storage because this runs from a Firebase success
        // listener that has no activity.
        Context context = BaseApplication.getAppContext();
        link = processDynamicLink(context, link, loggedIn);

        return link;
    }

    /**
     * Stores the link's sharing_uuid query parameter when it is present; an absent one leaves the
     * stored slots untouched. The
     * parameter stays in the returned link, unlike in processDeepLink. Afterwards a background
     * report of whatever is stored is triggered.
     */
    public static Uri processDynamicLink(Context context, Uri link, boolean loggedIn) {
        if (link == null) return null;

        // The sharing_uuid query parameter is read from the result of DeepLinkHelper.preprocess,
        // and that result is what gets returned, not the original link.
        link = DeepLinkHelper.preprocess(link, link);

        final String sharing_uuid = link.getQueryParameter("sharing_uuid");
        if (!TextUtils.isEmpty(sharing_uuid)) {
            store(context, sharing_uuid, loggedIn);
        }
        // The report runs even when the link has no sharing_uuid, so any UUIDs stored earlier are
        // flushed as well.
        reportSharingUuidInBackground();
        return link;
    }

    /**
     * Unlike processDynamicLink, this returns the link from UriHelper.removeUriParameter with
     * sharing_uuid taken out. A link without the parameter comes back unchanged, with nothing
     * stored and no report started.
     */
    public static Uri processDeepLink(Context context, Uri link) {
        final String sharing_uuid = link.getQueryParameter("sharing_uuid");
        if (TextUtils.isEmpty(sharing_uuid)) return link;

        link = UriHelper.removeUriParameter(link, "sharing_uuid");
        store(context, sharing_uuid, Session.instance().exists());
        FirebaseDynamicLinksManager.reportSharingUuidInBackground();
        return link;
    }

    /**
     * Falls back to the application context when none is given; if that is also missing it returns
     * null, and store then does nothing while getClickResponse returns null.
     */
    public static PreferenceCustom<ShareLinkClickResponse> buildPreferenceForResponse(Context context) {
        if (context == null) {
            context = BaseApplication.getAppContext();
        }
        if (context == null) return null;
        return new PreferenceCustom<ShareLinkClickResponse>(context, LINK_CLICK_RESPONSE, ShareLinkClickResponse.class);
    }

    /**
     * Each call replaces the previously stored response, so only the most recent click response is
     * kept.
     */
    public static void store(ShareLinkClickResponse response) {
        PreferenceCustom<ShareLinkClickResponse> preference = buildPreferenceForResponse(null);
        if (preference == null) return;

        preference.set(response);
    }

    public static ShareLinkClickResponse getClickResponse() {
        PreferenceCustom<ShareLinkClickResponse> preference = buildPreferenceForResponse(null);
        if (preference == null) return null;

        return preference.get();
    }

    /**
     * Each call overwrites the previous UUID in a slot, so only the latest link survives. For
     * example, when logged out with UUID u, it writes LINK_UUID=u and LINK_NEW_USER=true plus the
     * authorized keys and LINK_ONBOARDED_UUID=u. When logged in, it writes only the three
     * anonymous keys, with LINK_NEW_USER=false.
     */
    private static void store(Context context, String sharing_uuid, boolean loggedIn) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(LINK_UUID, sharing_uuid)
                .putBoolean(LINK_NEW_USER, !loggedIn)
                .putBoolean(LINK_NEW_INSTALL, ReferrerReceiver.getNewInstall());

        if (!loggedIn) {
            // authorize sharing UUID
            editor
                    .putString(LINK_AUTHORIZED_UUID, sharing_uuid)
                    .putBoolean(LINK_AUTHORIZED_NEW_USER, !loggedIn)
                    .putBoolean(LINK_AUTHORIZED_NEW_INSTALL, ReferrerReceiver.getNewInstall())
                    .putString(LINK_ONBOARDED_UUID, sharing_uuid);
        }

        // commit writes synchronously and its boolean result is not checked.
        editor.commit();
    }

    /**
     * A null registerSession is replaced by a fresh RegisterSession, whose field values then
     * overwrite all four stored keys; a null context falls back to the application context.
     */
    public static void storeInstallReasonInstallSource(Context context, RegisterSession registerSession) {
        if (registerSession == null) registerSession = new RegisterSession();
        if (context == null) context = BaseApplication.getAppContext();

        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(LINK_INSTALL_REASON, registerSession._install_reason)
                .putString(LINK_INSTALL_REASON_OTHER, registerSession._install_reason_other)
                .putString(LINK_INSTALL_SOURCE, registerSession._install_source)
                .putString(LINK_INSTALL_SOURCE_OTHER, registerSession._install_source_other)
                .commit();
    }

    /**
     * Each of the four values becomes null when it is missing or empty, and is trimmed otherwise.
     * For example, " friend " becomes "friend", while a value of only spaces, " ", is not empty to
     * TextUtils and so becomes "" rather than null.
     */
    public static RegisterSession getInstallReasonInstallSource(Context context) {
        final RegisterSession registerSession = new RegisterSession();

        if (context == null) context = BaseApplication.getAppContext();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        registerSession._install_reason = preferences.getString(LINK_INSTALL_REASON, null);
        registerSession._install_reason_other = preferences.getString(LINK_INSTALL_REASON_OTHER, null);
        registerSession._install_source = preferences.getString(LINK_INSTALL_SOURCE, null);
        registerSession._install_source_other = preferences.getString(LINK_INSTALL_SOURCE_OTHER, null);

        if (TextUtils.isEmpty(registerSession._install_reason)) {
            registerSession._install_reason = null;
        } else {
            registerSession._install_reason = registerSession._install_reason.trim();
        }
        if (TextUtils.isEmpty(registerSession._install_reason_other)) {
            registerSession._install_reason_other = null;
        } else {
            registerSession._install_reason_other = registerSession._install_reason_other.trim();
        }
        if (TextUtils.isEmpty(registerSession._install_source)) {
            registerSession._install_source = null;
        } else {
            registerSession._install_source = registerSession._install_source.trim();
        }
        if (TextUtils.isEmpty(registerSession._install_source_other)) {
            registerSession._install_source_other = null;
        } else {
            registerSession._install_source_other = registerSession._install_source_other.trim();
        }

        return registerSession;
    }

    /**
     * Removes only the three anonymous keys; the authorized and onboarded keys are left in place.
     */
    private static void clearAnonymousLinkUuid() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
        sharedPreferences
                .edit()
                .remove(LINK_UUID)
                .remove(LINK_NEW_USER)
                .remove(LINK_NEW_INSTALL)
                .commit();
    }

    public static String getAnonymousLinkUuid() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
        return sharedPreferences.getString(LINK_UUID, null);
    }

    /**
     * Defaults to true when no value has been stored.
     */
    public static boolean getAnonymousLinkNewUser() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
        return sharedPreferences.getBoolean(LINK_NEW_USER, true);
    }

    /**
     * The caller chooses the result when the key is absent.
     */
    public static boolean getAnonymousLinkNewInstall(boolean _default) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
        return sharedPreferences.getBoolean(LINK_NEW_INSTALL, _default);
    }

    /**
     * Removes the three authorized keys but not LINK_ONBOARDED_UUID.
     */
    private static void clearAuthorizedLinkUuid() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
        sharedPreferences
                .edit()
                .remove(LINK_AUTHORIZED_UUID)
                .remove(LINK_AUTHORIZED_NEW_USER)
                .remove(LINK_AUTHORIZED_NEW_INSTALL)
                .commit();
    }

    public static String getAuthorizedLinkUuid() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
        return sharedPreferences.getString(LINK_AUTHORIZED_UUID, null);
    }

    /**
     * Defaults to true when no value has been stored.
     */
    public static boolean getAuthorizedLinkNewUser() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
        return sharedPreferences.getBoolean(LINK_AUTHORIZED_NEW_USER, true);
    }

    public static boolean getAuthorizedLinkNewInstall(boolean _default) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
        return sharedPreferences.getBoolean(LINK_AUTHORIZED_NEW_INSTALL, _default);
    }

    /**
     * This is the only method that removes the onboarded UUID.
     */
    public static void clearOnboardedLinkUuid() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
        sharedPreferences
                .edit()
                .remove(LINK_ONBOARDED_UUID)
                .commit();
    }

    public static String getOnboardedLinkUuid() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
        return sharedPreferences.getString(LINK_ONBOARDED_UUID, null);
    }

    /**
     * The local authorizedUuid holds the anonymous slot and authorizedUuidOnboarded holds the
     * authorized slot. Trace: a logged-out user opens link u, so store fills both slots with u.
     * Here the anonymous u is queued and cleared, and ShareInfoActivity starts. After onboarding,
     * a later call finds the anonymous slot empty and the authorized slot at u, so it queues u and
     * clears it.
     */
    public static void reportSharingUuidInBackground() {
        String authorizedUuid = FirebaseDynamicLinksManager.getAnonymousLinkUuid();
        String authorizedUuidOnboarded = FirebaseDynamicLinksManager.getAuthorizedLinkUuid();

        boolean hasSessionData = Session.instance().exists();
        // A stored session whose onboarding is not completed counts as not logged in here.
        boolean isLoggedIn = hasSessionData && Session.instance().getOnboardingCompleted();
        if (!TextUtils.isEmpty(authorizedUuid)) {
            JobManagerProvider.getInstance().provide().addJobInBackground(
                    new ReportLinkJob(buildShareLinkReportContract(authorizedUuid))
            );
            FirebaseDynamicLinksManager.clearAnonymousLinkUuid();
            if (isLoggedIn) {
                // do not send authorizedUuidOnboarded if the same authorizedUuid was just sent
                if (TextUtils.equals(authorizedUuid, authorizedUuidOnboarded)) {
                    FirebaseDynamicLinksManager.clearAuthorizedLinkUuid();
                    return;
                }
            } else {
                // ShareInfoActivity starts on the current activity each time an anonymous UUID is
                // reported while the user is not logged in.
                ShareInfoActivity.startActivity(BaseApplication.getInstance().getCurrentActivity());
            }
        }
        // The authorized UUID waits in its slot until a call made after onboarding is completed.
        if (!TextUtils.isEmpty(authorizedUuidOnboarded) && isLoggedIn) {
            JobManagerProvider.getInstance().provide().addJobInBackground(
                    new ReportLinkJob(buildShareLinkReportContract(authorizedUuidOnboarded))
            );
            FirebaseDynamicLinksManager.clearAuthorizedLinkUuid();
        }
    }

    /**
     * token is set only for a session whose onboarding is completed, otherwise null. is_new_user
     * can only be true when a token is present and Session.isNewUser is true. The install fields
     * come from getInstallReasonInstallSource(null), which reads them through the application
     * context.
     */
    private static ShareLinkReportContract buildShareLinkReportContract(String sharing_uuid) {
        ShareLinkReportContract shareLinkReport = new ShareLinkReportContract();
        shareLinkReport.app_id = BaseApplication.getDeviceIdInternal();
        shareLinkReport.token = Session.instance().exists() && Session.instance().getOnboardingCompleted() ? Session.instance().getToken() : null;
        shareLinkReport.sharing_uuid = sharing_uuid;
        shareLinkReport.is_new_user = !TextUtils.isEmpty(shareLinkReport.token) && Session.instance().isNewUser();
        shareLinkReport.is_new_install = ReferrerReceiver.getNewInstall();

        RegisterSession registerSession = FirebaseDynamicLinksManager.getInstallReasonInstallSource(null);
        if (registerSession != null) {
            shareLinkReport.install_reason = registerSession._install_reason;
            shareLinkReport.install_reason_other = registerSession._install_reason_other;
            shareLinkReport.install_source = registerSession._install_source;
            shareLinkReport.install_source_other = registerSession._install_source_other;
        }

        return shareLinkReport;
    }
}
