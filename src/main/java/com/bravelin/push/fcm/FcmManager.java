/*
 * Keeps push registration state (the FCM token, a registration id and a sent flag) in the app's
 * default SharedPreferences and passes registration requests to FcmNotificationAPI.
 * startRegistration asks Firebase for the current token asynchronously and feeds it to register,
 * which stores a non-empty token before queuing the server job. Both register and unregister read
 * the stored registration id, so it must already be saved through setRegistrationId to be sent. It
 * also turns a deeplink extra on a launching activity's intent into a VIEW intent.
 */
package com.bravelin.push.fcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

import timber.log.Timber;

@SuppressWarnings("WeakerAccess")
public final class FcmManager {

    /**
     * Preference keys; changing any of them orphans values already stored under the old key.
     */
    private static final String FCM_TOKEN = "com.bravelin.fcm_token";
    private static final String REGISTRATION_ID = "com.bravelin.registrationId371";
    private static final String SENT_TOKEN_TO_SERVER = "com.bravelin.fcm_token_sent";

    private FcmManager() {
        // no op
    }

    public static void startRegistration(final Context context) {
        // The listener runs once the token task finishes; getResult throws if the fetch failed,
        // and the catch logs that instead of letting it escape the callback.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isComplete())
                return;

            try {
                register(context, task.getResult());
            } catch (Throwable t) {
                Timber.e(t);
            }
        });
    }

    public static void unregister(Context context) {
        FcmNotificationAPI.unregister(context, getRegistrationId());
    }

    public static void register(Context context, String token) throws IOException {

        Timber.d("--------------------------------");
        Timber.d("--------------------------------");
        Timber.d("FCM Token (register): %s", token);
        Timber.d("--------------------------------");
        Timber.d("--------------------------------");

        // An empty or null token is not persisted, yet it is still passed on to the server job
        // below.
        if (!TextUtils.isEmpty(token))
            setDeviceToken(token);

        FcmNotificationAPI.register(context, getRegistrationId(), token);

    }

    public static boolean getTokenSent() {
        return PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext()).getBoolean(SENT_TOKEN_TO_SERVER, false);
    }

    public static void setDeviceToken(String token) {
        // commit writes synchronously, so the value is stored by the time this returns.
        PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext()).edit().putString(FCM_TOKEN, token).commit();
    }

    public static String getRegistrationId() {
        return PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext()).getString(REGISTRATION_ID, null);
    }

    public static void setRegistrationId(String registrationId) {
        PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext()).edit().putString(REGISTRATION_ID, registrationId).commit();
    }

    public static String getDeviceToken() {
        return PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext()).getString(FCM_TOKEN, null);
    }

    public static void setTokenSent(boolean tokenSent) {
        PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext()).edit().putBoolean(SENT_TOKEN_TO_SERVER, tokenSent).commit();
    }

    public static void clear() {
        // putString with null removes the key, so afterwards both string getters return null and
        // getTokenSent returns false.
        setDeviceToken(null);
        setRegistrationId(null);
        setTokenSent(false);
    }

    public static Intent handleAppOfflineNotificationClickIntent(Activity activity) {
        if (activity == null)
            return null;

        Intent intent = activity.getIntent();
        if (intent == null)
            return null;

        if (intent.getExtras() == null)
            return null;

        // Only a non-empty deeplink extra yields an intent; a missing activity, intent, extras
        // bundle or link gives null.
        String uriString = intent.getExtras().getString("deeplink", null);
        if (TextUtils.isEmpty(uriString))
            return null;

        return new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
    }

}
