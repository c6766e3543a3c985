/*
 * Offers the user Facebook's rsvp_event permission and then lets the caller carry on. The
 * constructor registers a login callback with the shared LoginManager through a private
 * CallbackManager. Whatever hosts the requester must forward activity results to onActivityResult,
 * or that callback never fires. requestIfNeeded checks a cached "asked" flag, the Facebook login
 * state and a fresh Graph permissions query. Only when the permission is missing does it show an
 * explanatory dialog, and accepting the dialog starts a publish-permission login whose result
 * reaches the constructor's handler. Showing the dialog also reports the permission to the server
 * and stores the flag.
 */
package com.bravelin.tools.facebook;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bravelin.BaseApplication;
import com.bravelin.api.contracts.PutFacebookPermissions;
import com.bravelin.job.FacebookUpdatePermissionJob;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.session.Session;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.preferences.PreferenceCached;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.dialog.AddFacebookEventRsvpPermissionDialog;
import com.bravelin.view.fragment.onboarding.Onboarding7FriendsFragment;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public class FacebookEventRsvpRequester {
    /**
     * Lifetime given to PreferenceCached for the asked flag: one week in milliseconds.
     */
    private static final long CACHE = DateUtils.WEEK_IN_MILLIS;
    private static final String PREF_KEY = "cached_already_asked_facebook_rsvp_request";
    private final static String REQUIRED_PERMISSION = FacebookHelper.PERMISSION_PUBLISH_RSVP_EVENT;
    /**
     * Results of logins started through LoginManager reach the callback registered below only when
     * onActivityResult passes them to this manager.
     */
    private final CallbackManager callbackManager = CallbackManager.Factory.create();
    /**
     * Set once the permission dialog has been shown. clear() resets the same key through a new
     * cache with the same lifetime.
     */
    private final PreferenceCached<Boolean> asked;

    /**
     * The handler given here ends the login flow. It is separate from the handler passed to
     * requestIfNeeded, which is not called once a publish login starts.
     */
    public FacebookEventRsvpRequester(BaseActivity baseActivity, DoneHandler<Void> handler) {
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    // Single exit of the login flow. Success, cancel, error and connect failure
                    // all end here, so the caller continues whatever the outcome.
                    private void proceed() {
                        if (handler != null) {
                            handler.onDone(null);
                        }
                    }

                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // With a null activity nothing can be connected, and the handler is not
                        // called.
                        if (baseActivity == null) {
                            return;
                        }
                        // By this point, we're logged into facebook. Now need to check to see whether the user is logged onto 2X.
                        AccessToken accessToken = loginResult.getAccessToken();
                        if (accessToken == null) {
                            //no access token, so log out of facebook and move on
                            FacebookHelper.callFacebookLogout();
                            proceed();
                        } else {
                            //facebook login successful
                            //attempt to connect the fb account to provider facebook account
                            Onboarding7FriendsFragment.FacebookFavouritesHandler.attemptConnectFacebook(baseActivity, accessToken, new DoneHandler<Void>() {
                                @Override
                                public void onDone(Void data) {
                                    if (baseActivity == null) {
                                        return;
                                    }
                                    //we got facebook permissions. move on
                                    proceed();
                                }

                                @Override
                                public void onFailure(@Nullable Throwable e) {
                                    //we got facebook permissions but failed to connect to 2X server. Still move on though unfortunately
                                    proceed();
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled login is treated as finished, so the caller is not left
                        // waiting.
                        proceed();
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        if (baseActivity == null) {
                            return;
                        }
                        //picks up facebook sdk exception
                        if (exception != null) {
                            // Shows the SDK's own message, then continues as if done.
                            Toast.makeText(baseActivity, exception.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                        proceed();
                    }
                });

        asked = new PreferenceCached<>(BaseApplication.getAppContext(), PREF_KEY, CACHE);
    }

    /**
     * Checks run in order: the cached asked flag, then whether the SDK holds a Facebook token,
     * then a live Graph query. object must be a Context or Fragment for the dialog, and an
     * Activity or Fragment for the login. Each skipped case completes handler with onDone(null).
     */
    public void requestIfNeeded(Object object, int status, DoneHandler<Void> handler) {
        if (askedAlready()) {
            if (handler != null) {
                handler.onDone(null);
            }
        } else if (FacebookHelper.isLoggedInWithFacebook()) {
            // useCached false forces a network request rather than replaying the last stored Graph
            // response.
            FacebookHelper.hasPermissionFromGraph(REQUIRED_PERMISSION, new DoneHandler<Boolean>() {
                @Override
                public void onDone(Boolean enabled) {
                    if (enabled) {
                        if (handler != null) {
                            handler.onDone(null);
                        }
                        return;
                    }

                    askForPermissions(object, status, handler);
                }

                @Override
                public void onFailure(@Nullable Throwable t) {
                    if (handler != null) {
                        handler.onDone(null);
                    }
                }
            }, false);
        } else if (handler != null) {
            handler.onDone(null);
        }
    }

    /**
     * Shows the dialog with the caller's status value. Declining it completes handler, while
     * accepting it hands control to the publish login.
     */
    private void askForPermissions(Object object, int status, DoneHandler<Void> handler) {
        Context context = getContext(object);
        // For example, a Fragment detached from its activity yields null here, so the caller
        // continues without a dialog.
        if (context == null) {
            if (handler != null) {
                handler.onDone(null);
            }
            return;
        }

        new AddFacebookEventRsvpPermissionDialog(context, status, new SuccessHandler() {
            @Override
            public void onSuccess() {
                // Only a Fragment or Activity starts a login here. For any other Context, nothing
                // happens after acceptance and handler is not called.
                FacebookHelper.requestPublishPermissions(object, Arrays.asList(REQUIRED_PERMISSION));
            }

            @Override
            public void onFailure() {
                if (handler != null) {
                    handler.onDone(null);
                }
            }
        }).show();

        // These run right after show(), without waiting for the user's answer. The server is told
        // rsvp_event is true and the flag is stored, so the dialog is not offered again while the
        // cache holds.
        attemptSetApiPermissions(context, true);
        asked.setValue(true);
    }

    /**
     * A Context is returned as is, a Fragment gives its host activity (null when detached), and
     * any other object gives null.
     */
    private Context getContext(Object object) {
        if (object instanceof Context) {
            return (Context) object;
        } else if (object instanceof Fragment) {
            return ((Fragment) object).getActivity();
        }

        return null;
    }

    /**
     * Must be called from the host's onActivityResult with unchanged arguments, so the SDK can
     * finish the login and invoke the registered callback.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public static void clear() {
        new PreferenceCached<Boolean>(BaseApplication.getAppContext(), PREF_KEY, CACHE).clear();
    }

    /**
     * Queues a background job sending the rsvp_event flag with the session token. Nothing is
     * queued when context is null or there is no session token. context is only null-checked.
     */
    public static void attemptSetApiPermissions(Context context, boolean rsvp_attend) {
        if (context == null) {
            return;
        }

        PutFacebookPermissions contract = new PutFacebookPermissions();
        contract.rsvp_event = rsvp_attend;
        contract.token = Session.instance().getToken();

        if (TextUtils.isEmpty(contract.token)) {
            return;
        }

        JobManagerProvider.getInstance().provide().addJobInBackground(new FacebookUpdatePermissionJob(contract));
    }

    private boolean askedAlready() {
        //always treated as already asked
        return true;
    }
}
