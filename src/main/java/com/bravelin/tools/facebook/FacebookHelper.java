/*
 * Static helpers around the Facebook SDK: permission names, logout, reading granted permissions
 * from the Graph API or from the current access token, starting read or publish logins for a
 * Fragment or Activity, opening facebook.com links, and refreshing the token. Graph queries share
 * one static field holding the last response that parsed into a permission list, and later calls
 * may replay it instead of going to the network. A successful token refresh passes the new token
 * to connect. connect queues a server job linking the Facebook account to the app session when the
 * token string differs from the SDK's current one. When a refresh fails for a real reason, the
 * user is logged out of Facebook and the main activity is asked to log in again.
 */
package com.bravelin.tools.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bravelin.api.APIClient;
import com.bravelin.api.contracts.FacebookConnectContract;
import com.bravelin.job.FacebookConnectJob;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.session.Session;
import com.bravelin.tools.Connectivity;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.view.activity.BaseMainActivity;
import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class FacebookHelper {
    /**
     * Permission names as passed to Facebook login and as matched against the "permission" field
     * of Graph entries.
     */
    public static final String PERMISSION_EMAIL = "email";
    public static final String PERMISSION_PROFILE = "public_profile";
    public static final String PERMISSION_BIRTHDAY = "user_birthday";
    public static final String PERMISSION_GENDER = "user_gender";
    public static final String PERMISSION_LOCATION = "user_location";
    public static final String PERMISSION_LIKES = "user_likes";
    public static final String PERMISSION_FRIENDS = "user_friends";
    public static final String PERMISSION_PUBLISH_RSVP_EVENT = "rsvp_event";

    /**
     * Holds the last response from which a permission list was parsed. It is written only after
     * the "data" array was found, so responses that failed parsing are never replayed.
     */
    private static GraphResponse lastGraphPermissionsResponse;

    public static void callFacebookLogout() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Only the user id is taken from token, and it goes into the request path. The request itself
     * is signed with the SDK's current access token. On success the handler receives the names of
     * entries whose status is "granted".
     */
    public static void getGraphPermissions(AccessToken token, DoneHandler<List<String>> handler, boolean useCached) {
        GraphRequest.Callback callback = new GraphRequest.Callback() {
            @Override
            public void onCompleted(@NonNull GraphResponse response) {
                if (response == null) {
                    if (handler != null) {
                        handler.onFailure(null);
                    }
                    return;
                }

                JSONObject jsonObject = response.getJSONObject();
                // A response with no JSON body, for example on a network error, is logged and
                // reported as a failure with no throwable.
                if (jsonObject == null) {
                    try {
                        APIClient.logAPIException("Facebook get graph permission", "", "", "", new Throwable("Facebook response: " + response.toString()));
                    } catch (Throwable e) {
                        try {
                            APIClient.logAPIException("Facebook get graph permission", "", "", "", new Throwable("Facebook response: " + jsonObject.toString()));
                        } catch (Throwable e2) {
                            FirebaseCrashlyticsHelper.recordException(e2);
                        }
                    }

                    if (handler != null) {
                        handler.onFailure(null);
                    }
                    return;
                }

                // Graph returns data as a list of entries. For example,
                // [{"permission":"email","status":"granted"},{"permission":"user_likes","status":"declined"}]
                // yields ["email"].
                JSONArray array = jsonObject.optJSONArray("data");
                if (array == null) {
                    APIClient.logAPIException("Facebook get graph permission", "", "", jsonObject.toString(), new Throwable("Facebook response: " + response.toString()));

                    if (handler != null) {
                        handler.onFailure(null);
                    }
                    return;
                }

                List<String> permissions = new ArrayList<>();
                JSONObject object;
                String permission;

                for (int i = 0; i < array.length(); i++) {
                    object = array.optJSONObject(i);
                    if (object == null) {
                        continue;
                    }
                    // Declined or expired entries, or entries with no status, are skipped.
                    if (!TextUtils.equals(object.optString("status"), "granted")) {
                        continue;
                    }
                    permission = object.optString("permission");
                    // Entries with an empty permission name are skipped, so the list holds only
                    // usable names.
                    if (TextUtils.isEmpty(permission)) {
                        continue;
                    }

                    permissions.add(permission);
                }

                lastGraphPermissionsResponse = response;
                if (handler != null) {
                    handler.onDone(permissions);
                }
            }
        };

        // The cached path runs the callback at once on the caller's thread. Otherwise executeAsync
        // delivers the result later.
        if (useCached && lastGraphPermissionsResponse != null) {
            callback.onCompleted(lastGraphPermissionsResponse);
        } else {
            Timber.i("Calling Facebook server");
            new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    String.format("/%s/permissions", token.getUserId()),
                    null,
                    HttpMethod.GET,
                    callback
            ).executeAsync();
        }
    }

    public static void startActivity(Context context, String url) {
        if (context == null) {
            return;
        }

        url = Tools.fixLink("https://", "facebook.com", url);
        if (TextUtils.isEmpty(url)) {
            return;
        }

        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Throwable e) {
            Tools.openBrowser(context, Uri.parse(url));
        }
    }

    /**
     * True whenever the SDK holds a current access token. Expiry is not checked here.
     */
    public static boolean isLoggedInWithFacebook() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    /**
     * With no handler or no current token, it returns without calling back. Otherwise the handler
     * receives true only when the granted list contains permission exactly.
     */
    public static void hasPermissionFromGraph(String permission, DoneHandler<Boolean> handler, boolean useCached) {
        if (handler == null) {
            return;
        }

        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            return;
        }

        getGraphPermissions(token, new DoneHandler<List<String>>() {
            @Override
            public void onDone(List<String> data) {
                // A null list ends the call without notifying the handler.
                if (data == null) {
                    return;
                }

                boolean hasPermission = false;
                for (String item : data) {
                    if (TextUtils.equals(item, permission)) {
                        {
                            hasPermission = true;
                            break;
                        }
                    }
                }

                if (handler != null) {
                    handler.onDone(hasPermission);
                }
            }

            @Override
            public void onFailure(@Nullable Throwable t) {
                if (handler != null) {
                    handler.onFailure(t);
                }
            }
        }, useCached);
    }

    /**
     * Uses the permissions cached in the current token, with no network call. With no token the
     * result is false.
     */
    public static boolean hasPermissionFromToken(String desiredPermission) {
        Set<String> permissions = getPermissionsFromToken();
        if (permissions == null) {
            return false;
        }

        for (String permission: permissions) {
            if (TextUtils.equals(permission, desiredPermission)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Fragment is checked first. Any object that is neither a Fragment nor an Activity is ignored,
     * and the login result arrives through whichever CallbackManager is registered with
     * LoginManager.
     */
    public static void requestPermissions(Object object, Collection<String> permissions) {
        if(object instanceof Fragment) {
            LoginManager.getInstance().logInWithReadPermissions((Fragment) object, permissions);
        } else if(object instanceof Activity) {
            LoginManager.getInstance().logInWithReadPermissions((Activity) object, permissions);
        }
    }

    /**
     * Same dispatch as requestPermissions, but it asks for publish permissions.
     */
    public static void requestPublishPermissions(Object object, Collection<String> permissions) {
        if(object instanceof Fragment) {
            LoginManager.getInstance().logInWithPublishPermissions((Fragment) object, permissions);
        } else if(object instanceof Activity) {
            LoginManager.getInstance().logInWithPublishPermissions((Activity) object, permissions);
        }
    }

    /**
     * Returns null when there is no token, so callers must handle null as well as an empty set.
     */
    public static Set<String> getPermissionsFromToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            return null;
        }

        return token.getPermissions();
    }

    /**
     * refresh token if user is logged in with facebook
     */
    public static void refreshTokenIfLoggedInWithFacebook(Activity activity) {
        // Each guard returns silently. The refresh runs only from a BaseMainActivity with
        // connectivity, a session marked as having Facebook, and a current SDK token.
        if (activity == null) {
            return;
        }

        if (!(activity instanceof BaseMainActivity)) {
            return;
        }

        if (!Connectivity.hasAny(activity)) {
            return;
        }

        if (!Session.instance().hasFacebook()) {
            return;
        }

        if (!isLoggedInWithFacebook()) {
            return;
        }

        // Asynchronous. The callbacks below capture activity and use it once the refresh finishes.
        AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
            @Override
            public void OnTokenRefreshed(AccessToken token) {
                // connect runs before the data-access check, so the server link is attempted even
                // when reauthorization follows.
                connect(token);

                try {
                    // When Facebook data access has lapsed, the user is sent through
                    // reauthorization from the same activity. Errors are logged and recorded
                    // without stopping.
                    if (!AccessToken.isDataAccessActive()) {
                        //data access has expired, so ask the user to reauthorize it
                        LoginManager.getInstance().reauthorizeDataAccess(activity);
                    }
                } catch (Throwable e) {
                    Timber.e(e);
                    FirebaseCrashlyticsHelper.recordException(e);
                }
            }

            @Override
            public void OnTokenRefreshFailed(FacebookException exception) {
                Timber.e(exception, "refreshing access token");

                if (exception == null) {
                    return;
                }

                // The "Refresh already in progress" message comes from an overlapping refresh, so
                // it does not trigger a logout.
                String message = exception.getMessage();
                //information not related to failure. Can be ignored safely.
                if (message != null && message.contains("Refresh already in progress")) {
                    return;
                }

                // Logs out first, so the follow-up login in the main activity starts from an empty
                // SDK session. A logout error is recorded and the login is still started.
                if (activity != null && activity instanceof BaseMainActivity) {
                    try {
                        callFacebookLogout();
                    } catch (Throwable e) {
                        Timber.e(e);
                        FirebaseCrashlyticsHelper.recordException(e);
                    }
                    ((BaseMainActivity) activity).facebookLoginAfterFailedTokenRefresh();
                }
            }
        });
    }

    /**
     * token is the freshly obtained one. It is compared with the SDK's current token to decide
     * whether the server needs a new link.
     */
    public static void connect(AccessToken token) {
        if (token == null) {
            return;
        }

        //if session token is not active, then cannot continue
        String sessionToken = Session.instance().getToken();
        if (TextUtils.isEmpty(sessionToken)) {
            return;
        }

        AccessToken currentToken = AccessToken.getCurrentAccessToken();
        // With no current token, the old string is null, which differs from any non-null new
        // token, so the job is queued.
        String oldTokenString = currentToken == null ? null : currentToken.getToken();

        FacebookConnectContract facebookConnectContract = new FacebookConnectContract();
        facebookConnectContract.fb_access_token = token.getToken();
        facebookConnectContract.fb_id = token.getUserId();
        facebookConnectContract.token = sessionToken;

        //if old and new tokens are different, call connect
        if (!TextUtils.equals(oldTokenString, facebookConnectContract.fb_access_token)) {
            // The job is queued in the background and sends the Facebook token, Facebook user id
            // and session token.
            JobManagerProvider.getInstance().provide().addJobInBackground(new FacebookConnectJob(facebookConnectContract));
        }
    }
}
