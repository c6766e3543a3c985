/*
 * Uploads every stored location report not yet sent in one synchronous request, together with the
 * current ghost-mode setting and a timestamp. Once the server accepts them, exactly those entries
 * are removed from storage. The run does nothing outside the main process, without a session
 * token, or when nothing is pending. A failure leaves the entries stored and is rethrown for
 * exponential-backoff retries. When the queue cancels the job, onCancel records the throwable in
 * Crashlytics.
 */
package com.bravelin.job;

import android.content.Context;
import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.APIMapsClient;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.data.map.PostLocationsRequest;
import com.bravelin.session.Session;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tracker.TrackerSaver;
import com.bravelin.tracker.TrackerSettings;
import com.bravelin.tracker.db.controller.ReportController;
import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;

import cz.msebera.android.httpclient.Header;

import java.util.Calendar;
import java.util.List;

import timber.log.Timber;

public class SetLocationJob extends Job {

    /**
     * This tag goes into the params, so queued upload jobs can be looked up or cancelled by it.
     */
    public static final String TAG = "SetLocationJob";

    public static final int PRIORITY = 1;

    public SetLocationJob() {
        super(new Params(PRIORITY).requireNetwork().persist().addTags(TAG));
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {

        // In any other process the run ends here and counts as a success, so only the main process
        // sends locations.
        if (!Tools.isMainProcess()) {
            return;
        }

        final Context context = BaseApplication.getAppContext();
        // The token is read from the session at run time, so a job persisted across a restart uses
        // the current login.
        String token = Session.instance().getToken();

        if (TextUtils.isEmpty(token)) {
            return;
        }

        // The batch is fetched once, and the same list is both sent and removed. Entries stored
        // during the upload therefore stay for a later run.
        final List list = ReportController.getNotSent();

        if (list == null || list.isEmpty()) {
            return;
        }

        final Throwable[] throwable = new Throwable[1];

        PostLocationsRequest putLocationRequest = new PostLocationsRequest();
        // Whole seconds since the epoch: 12,345 ms gives 12.
        putLocationRequest.timestamp = Calendar.getInstance().getTimeInMillis() / 1000;
        putLocationRequest.ghost_mode = TrackerSettings.getGhostMode();
        putLocationRequest.setLocations(list);
        putLocationRequest.token = token;

        // A failure is written into the array by the callback and checked after the call; a
        // success removes the sent entries.
        APIMapsClient.postLocationsSync(context, putLocationRequest, new APIClientResponseHandler(new TextCachedHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    // only the entries that were in the uploaded batch are removed, whatever its size
                    if (list.size() > 100) {
                        TrackerSaver.remove(list);
                    } else {
                        TrackerSaver.remove(list);
                    }
                } catch (Throwable t) {
                    Timber.e(t);
                    // A removal error is logged and rethrown out of the success callback.
                    throw t;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                // Nothing is removed on failure, so a retry sends these entries again, plus any
                // stored since.
                throwable[0] = e;
            }
        }));

        if (throwable[0] != null) {
            throw throwable[0];
        }

    }

    @Override
    protected void onCancel(int i, Throwable throwable) {
        FirebaseCrashlyticsHelper.recordException(throwable);
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // The job is cancelled once runCount reaches maxRunCount; before that the delays run 1 s,
        // 2 s, 4 s and so on.
        return runCount >= maxRunCount ? RetryConstraint.CANCEL : RetryConstraint.createExponentialBackoff(runCount, 1000);
    }
}
