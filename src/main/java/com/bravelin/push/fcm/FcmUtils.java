package com.bravelin.push.fcm;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import timber.log.Timber;

public final class FcmUtils {

    private FcmUtils() {
        // utility class
    }

    /**
     * @param context Non-null context.
     * @return True if Google Play services are available on the device.
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        try {
            // Any result other than SUCCESS counts as unavailable, including states the user could
            // resolve.
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (RuntimeException e) {
            Timber.e(e, "Checking Google Play Services availability.");
            // A runtime failure during the check is also reported as unavailable.
            return false;
        }
    }

}
