/*
 * Asks the Galaxy install referrer client for the referrer string and hands any non-empty value to
 * ReferrerReceiver.store. onAppStart checks an ASKED flag in the default SharedPreferences and
 * does nothing once it is set. The connection result arrives asynchronously in the listener, which
 * sets the flag after a fetch or when the feature is unsupported, but not when the service is
 * unavailable or another code arrives. Those cases are therefore asked again at a later app start.
 */
package com.bravelin.tracking;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.samsung.android.sdk.sinstallreferrer.api.InstallReferrerClient;
import com.samsung.android.sdk.sinstallreferrer.api.InstallReferrerStateListener;

import timber.log.Timber;

public class GalaxyReferrer {
    private static final String ASKED = "com.bravelin.referrer.asked.galaxy";

    /**
     * A null context falls back to the application context, here and in getReferrerAsked.
     */
    private static void setReferrerAsked(Context context, boolean asked) {
        PreferenceManager.getDefaultSharedPreferences(context == null ? BaseApplication.getAppContext() : context)
                .edit()
                .putBoolean(ASKED, asked)
                .commit();
    }

    private static boolean getReferrerAsked(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context == null ? BaseApplication.getAppContext() : context)
                .getBoolean(ASKED, false);
    }

    /**
     * Obtains install referrer from {@link InstallReferrerClient} only
     * if request not yet made ({@link #setReferrerAsked(Context, boolean)}).
     *
     * @param context Context
     */
    public static void onAppStart(Context context) {
        boolean referrerAsked = getReferrerAsked(context);
        if (referrerAsked) return;

        // The listener's getReferrer and disconnect helpers use this client after startConnection
        // has returned.
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // 0: connected, 2: feature not supported, 3: service unavailable
                switch (responseCode) {
                    case 0:
                        // An empty or failed fetch still marks the referrer as asked, so it is
                        // never requested again.
                        final String referrer = getReferrer();
                        if (!TextUtils.isEmpty(referrer)) {
                            ReferrerReceiver.store(context, referrer);
                        }
                        setReferrerAsked(context, true);
                        disconnect();
                        break;

                    case 2:
                        setReferrerAsked(context, true);
                        disconnect();
                        break;

                    // The flag stays unset, so a later onAppStart tries to connect again.
                    case 3:
                        disconnect();
                        break;

                    // Any other code neither sets the flag nor ends the connection.
                    default:
                        break;
                }
            }

            // Exceptions are logged and turned into null, which case 0 treats the same as an empty
            // referrer.
            private String getReferrer() {
                if (referrerClient == null) return null;

                try {
                    return referrerClient.getInstallReferrer().getInstallReferrer();
                } catch (Throwable ex) {
                    Timber.e(ex);
                    return null;
                }
            }

            private void disconnect() {
                if (referrerClient == null) return;

                try {
                    referrerClient.endConnection();
                } catch (Throwable ex) {
                    Timber.e(ex);
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }
}
