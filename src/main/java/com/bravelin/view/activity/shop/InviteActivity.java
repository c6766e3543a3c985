/*
 * Hosts the invite screen in an InviteFragment behind login, and keeps the user's referral code in
 * default shared preferences under KEY_REFERRAL_CODE. attemptGetPromoCode answers from the stored
 * value when there is one. Otherwise it asks the API using the session token, parses a
 * PostReferralCodeContract, saves the returned code with setPromoCode and passes it to the
 * handler. getPromoCode reads the saved code, giving an empty string when none is saved and
 * URL-encoding it on request.
 */
package com.bravelin.view.activity.shop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.contracts.shop.PostReferralCodeContract;
import com.bravelin.session.Session;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.shop.InviteFragment;
import com.google.gson.JsonSyntaxException;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class InviteActivity extends BaseActivity {

    /**
     * The one preferences key that both setPromoCode and getPromoCode use for the referral code.
     */
    public static final String KEY_REFERRAL_CODE = "key_referral_code";

    /**
     * Opens the screen only from LoginActivity.authorize's success callback, and with no extras.
     */
    public static void startActivity(final Activity activity) {
        LoginActivity.authorize(activity, new SuccessHandler() {
            @Override
            public void onSuccess() {
                activity.startActivity(new Intent(activity, InviteActivity.class));
            }
        });
    }

    private InviteFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment);

        // When the screen is launched through startActivity there are no extras, so getExtras
        // returns null and InviteFragment.instance receives null.
        Bundle data = getIntent().getExtras();
        FragmentManager fm = getSupportFragmentManager();

        if (savedInstanceState == null) {
            mFragment = InviteFragment.instance(data);
            fm.beginTransaction().replace(R.id.form, mFragment).commit();
        } else {
            mFragment = (InviteFragment) fm.findFragmentById(R.id.form);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps any options menu from being shown for this activity.
        return false;
    }

    public static void setPromoCode(Context context, String code) {
        if (context == null) {
            return;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(KEY_REFERRAL_CODE, code);

        // commit writes the value synchronously before returning, so a getPromoCode call right
        // after it sees the new code.
        editor.commit();
    }

    /**
     * With forUrl the code is URL-encoded as UTF-8, for example "A B" becomes "A+B". With nothing
     * saved the result is "" either way, never null unless context is null.
     */
    public static String getPromoCode(Context context, boolean forUrl) {
        if (context == null) {
            return null;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        String result = sharedPreferences.getString(KEY_REFERRAL_CODE, null);

        if (result == null) {
            result = "";
        }

        if (forUrl) {
            try {
                // If the encoding is rejected, the raw unencoded code is returned.
                result = URLEncoder.encode(result, "utf-8");
            } catch (UnsupportedEncodingException e) {
                // Ignore
            }
        }

        return result;
    }

    public static void attemptGetPromoCode(final Context context, final DoneHandler<String> handler) {
        if (context == null) {
            return;
        }

        // A saved code skips the network call entirely, and the handler is called synchronously on
        // the caller's thread.
        String result = getPromoCode(context, false);
        if (!TextUtils.isEmpty(result)) {
            if (handler != null) {
                handler.onDone(result);
            }
            return;
        }

        String token = Session.instance().getToken();
        // With no session token no request is made, and the handler gets neither onDone nor
        // onFailure.
        if (TextUtils.isEmpty(token)) {
            return;
        }

        APIClient.getReferralMyCode(context, token,
                new APIClientResponseHandler(new TextCachedHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                        PostReferralCodeContract contract = null;
                        try {
                            // A body that is not valid JSON is recorded with setThrowable and
                            // passed to the handler as the failure cause.
                            contract = PostReferralCodeContract.fromJson(responseBody,
                                    PostReferralCodeContract.class);
                        } catch (JsonSyntaxException e) {
                            setThrowable(e);
                            if (handler != null) {
                                handler.onFailure(e);
                            }
                            return;
                        }

                        // A null parse result is reported as a failure with no throwable.
                        if (contract == null) {
                            if (handler != null) {
                                handler.onFailure(null);
                            }
                            return;
                        }

                        // An error response or one without a code is reported as onFailure(null).
                        // Nothing is saved, so the next call asks the API again.
                        if (contract.hasErrors() || !contract.hasCode()) {
                            if (handler != null) {
                                handler.onFailure(null);
                            }
                            return;
                        }

                        // The code is saved before the handler is told, so getPromoCode inside
                        // onDone already returns it.
                        setPromoCode(context, contract.referral_code);
                        if (handler != null) {
                            handler.onDone(contract.referral_code);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                        // When LoginActivity.handleAPIErrors reports that it handled the status
                        // code, the handler is not called at all.
                        if (context != null && !LoginActivity.handleAPIErrors(context, statusCode, false)) {
                            if (handler != null) {
                                handler.onFailure(error);
                            }
                        }
                    }
                }));
    }

    @Override
    public String getStatEventName() {
        return "Invite Members";
    }

    @Override
    public boolean isSendingStatsOnPause() {
        return true;
    }

}
