/*
 * Records delivery-status events for notifications by queuing background jobs that carry the
 * session token, id and status name. Deep links can carry a delivery_status_id parameter:
 * enrichDeepLink adds it, and processDeepLink reports it as a push open and strips it before the
 * link is used.
 */
package com.bravelin.notification;

import android.net.Uri;
import android.text.TextUtils;

import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.NotificationTrackJob;
import com.bravelin.session.Session;
import com.bravelin.tools.UriHelper;
import com.birbit.android.jobqueue.JobManager;

import timber.log.Timber;

public class NotificationsTracker {

    private static NotificationsTracker THIS;

    public static NotificationsTracker instance() {
        if (THIS == null) {
            THIS = new NotificationsTracker();
        }

        return THIS;
    }

    private NotificationsTracker() {
    }

    /**
     * Ids of zero or below, an empty status or a missing token drop the event without queuing
     * anything.
     */
    private void track(final String status, final int id) {
        if(id <= 0) {
            return;
        }

        if(TextUtils.isEmpty(status)) {
            return;
        }

        final String token = Session.instance().getToken();
        if(TextUtils.isEmpty(token)) {
            return;
        }

        final JobManager jobManager = JobManagerProvider.getInstance().provide();
        jobManager.addJobInBackground(new NotificationTrackJob(token, id, status));
    }

    public void trackPushDelivered(final int id) {
        track("push_delivered", id);
    }

    public void trackPushOpened(final int id) {
        track("push_opened", id);
    }

    public void trackInAppOpened(final int id) {
        track("inapp_opened", id);
    }

    public Uri processDeepLink(Uri link) {
        final String statusId = link.getQueryParameter("delivery_status_id");
        if(TextUtils.isEmpty(statusId)) {
            return link;
        }

        // A non-numeric id is logged, and the parameter is still removed from the returned link.
        try {
            trackPushOpened(Integer.parseInt(statusId));
        }
        catch (Throwable t) {
            Timber.e(t);
        }

        return UriHelper.removeUriParameter(link, "delivery_status_id");
    }

    /**
     * Non-positive ids leave the link unchanged; id 12 appends delivery_status_id=12.
     */
    public Uri enrichDeepLink(Uri link, int statusId) {
        if (link == null || statusId <= 0) {
            return link;
        }

        return UriHelper.addUriParameter(link, "delivery_status_id", String.valueOf(statusId));
    }
}
