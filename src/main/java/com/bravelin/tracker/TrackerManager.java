/*
 * Single shared controller for location tracking, created on the first call to instance. Tracking
 * modes are interval strings kept by TrackerSettings. Setting a mode writes the interval only when
 * it differs, and querying a mode compares the stored integer, turned back to text, with the
 * mode's constant. report replaces queued SetLocationJob jobs with a new one, stopAll turns
 * tracking off and notifies the user, and post hands track entities to the event bus.
 */
package com.bravelin.tracker;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.bus.BusProvider;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.SetLocationJob;
import com.bravelin.push.fcm.FcmMessageHandler;
import com.bravelin.session.Session;
import com.bravelin.tools.GPSTracker;
import com.bravelin.tools.Tools;
import com.bravelin.tracker.db.data.TrackEntity;
import com.bravelin.view.fragment.EventMainFragment;
import com.birbit.android.jobqueue.CancelResult;
import com.birbit.android.jobqueue.TagConstraint;

import timber.log.Timber;

public class TrackerManager {

    private static TrackerManager THIS = null;

    public static TrackerManager instance() {
        if (THIS == null) {
            THIS = new TrackerManager();
        }
        return THIS;
    }

    private TrackerManager() {}

    public void post(TrackEntity trackEntity) {
        BusProvider.instance().post(trackEntity);
    }

    /**
     * Cancels every job tagged SetLocationJob first, and schedules a new one only in the callback,
     * after cancellation finishes.
     */
    public void report() {
        JobManagerProvider.getInstance().provide().cancelJobsInBackground(new CancelResult.AsyncCancelCallback() {

            @Override
            public void onCancelled(CancelResult cancelResult) {
                //noinspection ConstantConditions
                if (cancelResult != null && cancelResult.getFailedToCancel() != null && cancelResult.getFailedToCancel().size() > 0) {
                    return;
                }
                if (!Session.instance().exists()) {
                    return;
                }
                Timber.d("Scheduling report");
                JobManagerProvider.getInstance().provide().addJobInBackground(new SetLocationJob());
            }

        },
                TagConstraint.ALL, "SetLocationJob");
    }

    public void onLogout() {
        TrackerSaver.removeAll();
    }

    public void onLogin() {
        // Granted fine location turns tracking on at DEFAULT_INTERVAL; otherwise it is set to
        // OFF_INTERVAL.
        toggleService(Tools.hasPermission(BaseApplication.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION));
    }

    public void toggleService(boolean isActive) {
        setServiceInterval(isActive ? TrackerSettings.DEFAULT_INTERVAL : TrackerSettings.OFF_INTERVAL);
    }

    public void setGhostMode(boolean enable) {
        TrackerSettings.setGhostMode(enable);
    }

    public boolean isGhostMode() {
        return TrackerSettings.getGhostMode();
    }

    public void setOffMode() {
        setServiceInterval(TrackerSettings.OFF_INTERVAL);
    }

    public void setMapMode() {
        setServiceInterval(TrackerSettings.MAP_INTERVAL);
    }

    public void setDefaultMode() {
        setServiceInterval(TrackerSettings.DEFAULT_INTERVAL);
    }

    public boolean isMode(String mode) {
        // Example: a stored "3" parses to 3 and prints back as "3", which equals MAP_INTERVAL; a
        // stored "03" would match too.
        return TextUtils.equals(String.valueOf(TrackerSettings.getInterval()), mode);
    }

    public boolean isMapMode() {
        return isMode(TrackerSettings.MAP_INTERVAL);
    }

    public boolean isOffMode() {
        return isMode(TrackerSettings.OFF_INTERVAL);
    }

    public boolean isDefaultMode() {
        return isMode(TrackerSettings.DEFAULT_INTERVAL);
    }

    private void setServiceInterval(String interval) {
        if (!TextUtils.equals(String.valueOf(TrackerSettings.getInterval()), interval)) {
            TrackerSettings.setInterval(interval);
        }
    }

    public static boolean isGPSEnabled() {
        return ((LocationManager) BaseApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void showOffNotification (Context context, final boolean force) {
        // TrackerSettings reports the flag as true until it is written, so a call without force
        // shows nothing until the flag is stored as false.
        if (!force && TrackerSettings.getOffNotificationShown()) {
            return;
        }
        TrackerSettings.setOffNotificationShown(true);
        FcmMessageHandler.createNotification(context, 100, null, context.getString(R.string.tracking_off_notification_body), context.getString(R.string.tracking_off_notification_title),
                null, false, null, null, null, 0);
    }

    public void stopAll(Context context) {
        instance().setOffMode();
        instance().showOffNotification(context, true);
        // override is needed because setOnDate otherwise writes only an earlier time;
        // Long.MAX_VALUE matches the value getOnDate returns when nothing is stored.
        TrackerSettings.setOnDate(Long.MAX_VALUE, true);
        EventMainFragment.MenuWidget.setMapActivated(context, 0, false);
    }

    public void updateLastKnown() {
        final Context context = BaseApplication.getAppContext();
        if (context == null) {
            return;
        }
        // The tracker is stopped right after it is built; constructing it is the only other work
        // here.
        GPSTracker gpsTracker = new GPSTracker(context);
        gpsTracker.stopUsingGPS();
    }

}
