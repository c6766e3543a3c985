/*
 * Runs a reCAPTCHA check through SafetyNet and reports either the user response token or the error
 * to a DoneHandler. When a stored bypass setting is on, the handler gets a fixed bypass token at
 * once instead. isBypass caches the flag in a static field after the first read, and setBypass
 * writes both the preference and that cache so they stay in step. The bypass can be switched on
 * only while hasBypass returns true.
 */
package com.bravelin.tools;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.bravelin.R;
import com.bravelin.tools.handler.DoneHandler;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.tasks.OnFailureListener;

import timber.log.Timber;

public class CaptchaHelper {

    public static void verify(Activity activity, DoneHandler<String> handler) {
        if (handler != null) {
            // The bypass path is checked only when there is a handler to receive its token.
            if (isBypass(activity)) {
                handler.onDone(getBypass());
                return;
            }
        }

        // Shared by the service failure path and the empty-token case below, so both log, report
        // to Crashlytics and call onFailure the same way.
        OnFailureListener onFailureListener = e -> {
            // With no activity there is nowhere to show a toast, and the handler is not told
            // either.
            if (activity == null) {
                return;
            }

            if (e instanceof ApiException) {
                // An error occurred when communicating with the
                // reCAPTCHA service. Refer to the status code to
                // handle the error appropriately.
                ApiException apiException = (ApiException) e;
                int statusCode = apiException.getStatusCode();
                String statusCodeString = CommonStatusCodes.getStatusCodeString(statusCode);
                Timber.e(e, "Error: %s", statusCode);

                // Status name and numeric code are stored together, for example NETWORK_ERROR (7).
                FirebaseCrashlyticsHelper.setLongString("status_code", statusCodeString + " (" + statusCode + ")");
                Toast.makeText(activity, activity.getString(R.string.error_captcha_unrecognized) + " (" + statusCodeString + ")", Toast.LENGTH_LONG).show();
            }
            else {
                // A different, unknown type of error occurred.
                Timber.e(e, "Error: %s", e.getMessage());
            }

            FirebaseCrashlyticsHelper.recordException(e);

            if (handler != null) {
                handler.onFailure(e);
            }
        };

        SafetyNet.getClient(activity)
            .verifyWithRecaptcha("YOUR_RECAPTCHA_SITE_KEY")
            .addOnSuccessListener(activity, response -> {
                // Indicates communication with reCAPTCHA service was
                // successful.
                String userResponseToken = response.getTokenResult();
                // An empty token is turned into a failure rather than passed on as a success.
                if (!TextUtils.isEmpty(userResponseToken)) {
                    if (handler != null) {
                        handler.onDone(userResponseToken);
                    }
                }
                else {
                    onFailureListener.onFailure(new Exception("Captcha verification failed, response token empty."));
                }
            })
            .addOnFailureListener(activity, onFailureListener);
    }

    public static boolean isBypass(Activity activity) {
        // Once a value is cached, later calls skip the preference read, even when activity is
        // null.
        Boolean cachedBypass = bypassEnabled;
        if (cachedBypass != null) {
            return cachedBypass;
        }

        if (activity == null) {
            return true;
        }
        else {
            // Both must hold: hasBypass and a stored true preference.
            bypassEnabled = hasBypass() && PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(PREF_CAPTCHA_BYPASS, false);
        }
        return bypassEnabled;
    }

    public static boolean setBypass(Activity activity, boolean on) {
        if (activity == null) {
            return on;
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        // The requested state is masked by hasBypass; while that is false, the preference is
        // removed and false is returned.
        on = on & hasBypass();
        (on ? editor.putBoolean(PREF_CAPTCHA_BYPASS, true) : editor.remove(PREF_CAPTCHA_BYPASS)).commit();
        bypassEnabled = on;

        return on;
    }

    public static boolean hasBypass() {
        return !TextUtils.isEmpty("_") && !TextUtils.equals("_", "_");
    }

    private static String getBypass() {
        return new String(Base64.decode("_", Base64.DEFAULT));
    }

    private static final String PREF_CAPTCHA_BYPASS = "com.bravelin.captcha_bypass";
    private static Boolean bypassEnabled;
}
