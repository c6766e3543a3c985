/*
 * Fetches the install referrer string from the Play referrer service when the app starts and
 * passes any non-empty value to ReferrerReceiver.store. A boolean in the default shared
 * preferences records that the query has finished, so later starts return before connecting. The
 * flag is set only when the service answers OK or reports the feature as unsupported. Developer
 * and permission errors leave it false, so the query runs again on the next start. The listener
 * disconnects the client for each of these handled response codes.
 */
package com.bravelin.tracking;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.bravelin.BaseApplication;

import timber.log.Timber;

public class PlayReferrer {
    /**
     * Preference key for the asked flag. It is read and written only through the two helpers
     * below, which fall back to the application context when given null.
     */
    private static final String ASKED = "com.bravelin.referrer.asked.play";

    private static void setReferrerAsked(Context context, boolean value) {
        if (context == null)
            context = BaseApplication.getAppContext();
        // commit writes synchronously, so the flag is stored before the client is disconnected.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(ASKED, value).commit();
    }

    private static boolean getReferrerAsked(Context context) {
        if (context == null)
            context = BaseApplication.getAppContext();
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ASKED, false);
    }

    public static void onAppStart(final Context context) {
        if (getReferrerAsked(context))
            return;

        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int i) {
                switch (i) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // getReferrer returns null instead of throwing when the details call
                        // fails, so the flag is still set and the connection still closed below.
                        String referrer = getReferrer();
                        if (!TextUtils.isEmpty(referrer))
                            ReferrerReceiver.store(context, referrer);

                        setReferrerAsked(context, true);
                        disconnect();
                        break;

                    // Falls through on purpose: an unsupported device is marked as asked and then
                    // shares the disconnect with the two error codes, which are not marked.
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        setReferrerAsked(context, true);
                        // no break
                    case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR:
                        // no break;
                    case InstallReferrerClient.InstallReferrerResponse.PERMISSION_ERROR:
                        disconnect();
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }

            public String getReferrer() {
                if (referrerClient == null)
                    return null;
                try {
                    return referrerClient.getInstallReferrer().getInstallReferrer();
                } catch (Throwable e) {
                    Timber.e(e);
                }
                return null;
            }

            public void disconnect() {
                if (referrerClient == null)
                    return;

                try {
                    referrerClient.endConnection();
                } catch (Throwable e) {
                    Timber.e(e);
                }
            }
        });
    }
}
