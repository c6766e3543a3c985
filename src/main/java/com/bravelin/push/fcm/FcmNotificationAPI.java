/*
 * Queues background jobs that register or unregister the device's push token with the app server,
 * paired with the current session's token.
 */
package com.bravelin.push.fcm;

import android.content.Context;
import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.job.GcmRegisterJob;
import com.bravelin.job.GcmUnregisterJob;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.session.Session;

public class FcmNotificationAPI {
    public static void register(Context context, String registrationId, String token) {
        String device_id = BaseApplication.getDeviceIdInternal();

        // Nothing is queued while login confirmation is pending or no session token exists, so
        // registration waits for a later call.
        if (Session.instance().requiresLoginConfirmation())
            return;
        String sessionToken = Session.instance().getToken();
        if (TextUtils.isEmpty(sessionToken))
            return;
        JobManagerProvider.getInstance().provide()
                .addJobInBackground(new GcmRegisterJob(sessionToken, registrationId, token, device_id));
    }

    public static void unregister(Context context, String registrationId) {
        if (TextUtils.isEmpty(registrationId))
            return;
        String token = Session.instance().getToken();

        if (TextUtils.isEmpty(token))
            return;

        // The sent flag is cleared before queuing, so the next onNewToken registers again even if
        // the token is unchanged.
        FcmManager.setTokenSent(false);
        JobManagerProvider.getInstance().provide().addJobInBackground(new GcmUnregisterJob(token, registrationId));
    }
}
