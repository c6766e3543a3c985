/*
 * Gates the start of a game behind Facebook. A tap on the button takes one of three paths. A user
 * already logged in, in plain mode, starts the game at once. A user already logged in, in rsvp
 * mode, first has rsvp_event checked through the Graph helper. Anyone else goes through a
 * FacebookWidget login, whose callback connects the account with the new token and then continues
 * the same way. In rsvp mode a granted permission is sent to the API with the session token before
 * the game starts, and a missing one leads to a permission request instead. A successful start
 * finishes the hosting activity; API and start failures show a generic error toast and bring the
 * button back through showProgress.
 */
package com.bravelin.view.fragment.wingame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.R;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.contracts.PutFacebookPermissions;
import com.bravelin.session.Session;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.facebook.FacebookHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.view.fragment.onboarding.Onboarding7FriendsFragment;
import com.bravelin.view.widget.FacebookWidget;
import com.bravelin.view.widget.progress.MaterialProgressBar;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import cz.msebera.android.httpclient.Header;

import java.util.Arrays;

/**
    Requires a Facebook connection (and, in rsvp mode, the rsvp_event permission)
    before the game is started.
**/
public class WinGameFacebookRequiredFragment extends BaseWinGameFragment implements View.OnClickListener, APIActivity {
    private View mFacebook;
    private TextView mBtnText;
    private MaterialProgressBar mProgress;
    private FacebookWidget mFacebookWidget;

    /**
     * Read from the arguments with "facebook" as the default. Only the exact value "facebook-rsvp"
     * turns on the permission checks, since isRsvp compares with TextUtils.equals.
     */
    private String mMode;
    private TextView mDesc;

    public static BaseWinGameFragment instance(final Intent input) {
        return instance(input, new WinGameFacebookRequiredFragment());
    }

    public WinGameFacebookRequiredFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_win_game_facebook_required, container, false);

        Activity activity = getActivity();
        // When detached, the inflated view is returned without any view lookups or listeners.
        if (activity == null)
            return v;

        Bundle args = getArguments();
        // Without arguments, the hosting activity is finished and the unwired view returned, so
        // the mode and view fields stay null.
        if (args == null) {
            activity.finish();
            return v;
        }

        mMode = args.getString("com.bravelin.extra.MODE", "facebook");

        mFacebook = v.findViewById(R.id.facebook_button);
        mBtnText = v.findViewById(R.id.facebook_text);
        mProgress = v.findViewById(R.id.facebook_progress);

        mDesc = v.findViewById(R.id.description);

        ImageView backgroundImageView = v.findViewById(R.id.bg_image);
        ViewHelper.setPicassoFullScreen(backgroundImageView, R.drawable.bg_blured);

        ViewHelper.setClickListener(mFacebook, this);

        // The Facebook widget and the button label are set up only when the base helper returns
        // true; otherwise mFacebookWidget stays null.
        if (super.onCreateViewHelper(v))
        {
            initFacebookWidget();
        }

        return v;
    }

    private boolean isRsvp() {
        return TextUtils.equals(mMode,"facebook-rsvp");
    }

    private void initFacebookWidget() {
        mFacebookWidget = new FacebookWidget(new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult)
            {
                // Login results can arrive after the fragment is detached; then nothing happens.
                if (getActivity() == null) {
                    return;
                }

                AccessToken token = loginResult.getAccessToken();
                // With no access token, the Facebook session is logged out and the button
                // restored, so no account connection is attempted.
                if (token == null) {
                    FacebookHelper.callFacebookLogout();
                    showProgress(false);
                    return;
                }

                // In rsvp mode, the account is connected and the permission reported only when the
                // Graph check says rsvp_event is granted.
                if (isRsvp()) {
                    FacebookHelper.hasPermissionFromGraph("rsvp_event", new DoneHandler<Boolean>() {
                        @Override
                        public void onDone(final Boolean result) {
                            if (result) {
                                // Connects the account with the fresh login token first; the
                                // permission call and the game start happen only in its success
                                // callback.
                                Onboarding7FriendsFragment.FacebookFavouritesHandler.attemptConnectFacebook(WinGameFacebookRequiredFragment.this, token, new DoneHandler<Void>() {
                                    @Override
                                    public void onDone(Void object) {
                                        Context context = getContext();
                                        if (context == null) {
                                            return;
                                        }

                                        // The permission call carries the session token both as
                                        // its second argument and inside the params, with
                                        // rsvp_event set to the granted result.
                                        PutFacebookPermissions params = new PutFacebookPermissions();
                                        params.rsvp_event = result;
                                        params.token = Session.instance().getToken();

                                        APIClient.fb_permissions(context, params.token, params, new APIClientResponseHandler(new TextCachedHttpResponseHandler() {
                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                                if (getActivity() == null) {
                                                    return;
                                                }

                                                if (result) {
                                                    // Starting the game ends this screen: on success the
                                                    // hosting activity is finished, and on failure the
                                                    // error toast and the button return.
                                                    performStartGame(getActivity(), mGame, new DoneHandler<Void>() {
                                                        @Override
                                                        public void onDone(Void object) {
                                                            Activity activity = getActivity();
                                                            if (activity == null) {
                                                                return;
                                                            }

                                                            activity.finish();
                                                        }

                                                        @Override
                                                        public void onFailure(Throwable throwable) {
                                                            showUnknownAPIError();
                                                            showProgress(false);
                                                        }
                                                    });
                                                } else {
                                                    FacebookHelper.requestPublishPermissions(WinGameFacebookRequiredFragment.this, Arrays.asList(new String[] { "rsvp_event" } ));
                                                }
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                                showUnknownAPIError();
                                                showProgress(false);
                                            }
                                        }));
                                    }

                                    @Override
                                    public void onFailure(Throwable throwable) {
                                        showUnknownAPIError();
                                        showProgress(false);
                                    }
                                });
                            }
                            else {
                                // When the permission is not granted, asks Facebook for rsvp_event
                                // through the publish-permission request instead of connecting the
                                // account.
                                FacebookHelper.requestPublishPermissions(WinGameFacebookRequiredFragment.this, Arrays.asList(new String[] { "rsvp_event" } ));
                            }
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            showUnknownAPIError();
                            showProgress(false);
                        }
                    }, false);
                } else {
                    // Plain mode needs only the account connection before the game starts.
                    Onboarding7FriendsFragment.FacebookFavouritesHandler.attemptConnectFacebook(WinGameFacebookRequiredFragment.this, token, new DoneHandler<Void>() {
                        @Override
                        public void onDone(Void object) {
                            performStartGame(getActivity(), mGame, new DoneHandler<Void>() {
                                @Override
                                public void onDone(Void object) {
                                    Activity activity = getActivity();
                                    if (activity == null) {
                                        return;
                                    }

                                    activity.finish();
                                }

                                @Override
                                public void onFailure(Throwable throwable) {
                                    showUnknownAPIError();
                                    showProgress(false);
                                }
                            });
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            showUnknownAPIError();
                            showProgress(false);
                        }
                    });
                }
            }

            @Override
            public void onCancel()
            {
                // A cancelled login only brings the button back.
                showProgress(false);
            }

            @Override
            public void onError(FacebookException e)
            {
                Context context = getContext();
                if (context == null) {
                    return;
                }

                // Shows the SDK's own error message briefly, unless the fragment has no context.
                Toast.makeText(context,e.getMessage(),Toast.LENGTH_SHORT).show();
                showProgress(false);
            }
        });

        // The label depends on state: users already logged in with Facebook see the login text,
        // others the connect text.
        ViewHelper.setOrHide(mBtnText,FacebookHelper.isLoggedInWithFacebook() ? R.string.login_with_facebook : R.string.connect_with_facebook);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results on to the Facebook widget, which started the login from this
        // fragment.
        mFacebookWidget.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setGameData() {
        if (mGame == null)
            return;

        // Fills the description from a format string with the game title.
        ViewHelper.setOrHide(mDesc,R.string.game_facebook_required_description_format,mGame.title);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.facebook_button:
                // The spinner replaces the button almost at once; every failure callback below
                // reverses this with showProgress(false).
                showProgress(true);

                // Logged-in users skip the login UI; everyone else goes through
                // mFacebookWidget.login, whose callback handles the rest.
                if (FacebookHelper.isLoggedInWithFacebook()) {
                    if (isRsvp()) {
                        FacebookHelper.hasPermissionFromGraph("rsvp_event", new DoneHandler<Boolean>() {
                            @Override
                            public void onDone(Boolean result) {
                                Context context = getContext();
                                if (context == null) {
                                    return;
                                }

                                // Same as the rsvp login path but without connecting the account,
                                // since the user is already logged in: a granted permission is
                                // reported to the API, then the game starts.
                                if (result) {
                                    PutFacebookPermissions params = new PutFacebookPermissions();
                                    params.rsvp_event = result;
                                    params.token = Session.instance().getToken();

                                    APIClient.fb_permissions(context, params.token, params, new APIClientResponseHandler(new TextCachedHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                                            Activity activity = getActivity();
                                            if (activity == null) {
                                                return;
                                            }

                                            performStartGame(getActivity(), mGame, new DoneHandler<Void>() {
                                                @Override
                                                public void onDone(Void object) {
                                                    Activity activity = getActivity();
                                                    if (activity == null) {
                                                        return;
                                                    }

                                                    activity.finish();
                                                }

                                                @Override
                                                public void onFailure(Throwable throwable) {
                                                    showUnknownAPIError();
                                                    showProgress(false);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                            showUnknownAPIError();
                                            showProgress(false);
                                        }
                                    }));
                                } else {
                                    FacebookHelper.requestPublishPermissions(WinGameFacebookRequiredFragment.this, Arrays.asList(new String[] { "rsvp_event" } ));
                                }
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                showUnknownAPIError();
                                showProgress(false);
                            }
                        }, false);
                    }
                    else {
                        // Logged in and not in rsvp mode, so the game starts directly.
                        performStartGame(getActivity(), mGame, new DoneHandler<Void>() {
                            @Override
                            public void onDone(Void object) {
                                Activity activity = getActivity();
                                if (activity == null) {
                                    return;
                                }

                                activity.finish();
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                showUnknownAPIError();
                                showProgress(false);
                            }
                        });
                    }
                }
                else
                    mFacebookWidget.login(this);
        }
    }

    @Override
    public void showAPIError(final String errorMessage) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Error toasts are long and are skipped when the fragment has no context.
        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showAPIError(final int id) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        Toast.makeText(context, id, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showAPIError(final int titleId, final int messageId) {
        // Resolves both string ids and routes through the two-string variant.
        showAPIError(getString(titleId), getString(messageId));
    }

    @Override
    public void showAPIError(final String errorTitle, final String errorMessage) {
        // Title and message are joined with a single space into one toast text.
        showAPIError(Tools.join(" ", new String[] { errorTitle, errorMessage }));
    }

    @Override
    public void showUnknownAPIError() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        Toast.makeText(context, R.string.error_api_unknown, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showProgress(final boolean show) {
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        // Spinner and button get opposite visibility, so one replaces the other.
                        ViewHelper.setVisible(mProgress,show);
                        ViewHelper.setVisible(mFacebook,!show);
                    }
                });
            }
        }, show ? 1L : 300L);
    }

    /**
     * Does nothing; this screen shows no progress text.
     */
    @Override
    public void setProgressText(final int titleId) {

    }
}
