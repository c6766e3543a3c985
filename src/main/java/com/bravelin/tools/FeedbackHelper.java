/*
 * Decides when to ask a signed-in user to rate the app, and handles the answer. showIfNeeded
 * checks a per-user timed preference and the session's rated flag, then opens a rate dialog whose
 * buttons lead to the in-app review flow, to a feedback dialog, or to postponing. A like or
 * dislike result is queued as a background send job with the session token, and the session is
 * then marked rated so no further prompts appear. When the review flow fails, the app's store page
 * is opened through intents instead.
 */
package com.bravelin.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.bravelin.R;
import com.bravelin.api.contracts.FeedbackContract;
import com.bravelin.job.FeedbackGetJob;
import com.bravelin.job.FeedbackSendJob;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.session.Session;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.preferences.PreferenceTimed;
import com.bravelin.view.dialog.FeedbackDialog;
import com.bravelin.view.dialog.info.RateInfoDialog;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import timber.log.Timber;

public class FeedbackHelper {
    /**
     * Suffixed with the session id in buildPreference, so each signed-in user keeps a separate
     * prompt schedule.
     */
    private final static String KEY = "com.bravelin.feedback.next.user";
    private final static int DEFAULT_DAYS = 5;
    private final static int NEXT_DAYS = 30;

    /**
     * Returns true only when the rate dialog was actually shown. Each guard returns false without
     * showing anything: a null activity, no session, not yet time, or an already rated session.
     */
    public static boolean showIfNeeded(Activity activity) {
        if (activity == null) return false;

        if (!Session.instance().exists()) return false;

        PreferenceTimed pref = buildPreference(activity);
        if (!pref.isTime()) {
            return false;
        }

        if (Session.instance().isRated()) {
            return false;
        }

        // advance runs right after showInfo returns, before any button is chosen; the remind
        // button later calls advance again on the same object.
        showInfo(activity, pref);
        pref.advance();

        return true;
    }

    private static PreferenceTimed buildPreference(Activity activity) {
        return new PreferenceTimed(activity, KEY + Session.instance().getId(),
                DEFAULT_DAYS, NEXT_DAYS);
    }

    /**
     * The preference is passed in only so the remind button can advance it; a null preference
     * makes remind do nothing.
     */
    private static void showInfo(Activity activity, PreferenceTimed preference) {
        if (activity == null) return;

        RateInfoDialog dialog = new RateInfoDialog(activity);
        dialog.setListener(new SuccessHandler() {
            @Override
            public void onSuccess() {
                if (activity == null) return;

                // A selection matching none of the three button ids falls out of the switch and
                // does nothing.
                switch (dialog.getSelection()) {
                    case R.id.yes_button:
                        showStoreDialog(activity);
                        return;
                    case R.id.no_button:
                        showFeedbackDialog(activity);
                        return;
                    case R.id.remind_button:
                        if (preference != null) {
                            preference.advance();
                        }
                        return;
                }

            }
        });
        dialog.show();
    }

    private static void showStoreDialog(Activity activity) {
        if (activity == null) return;

        ReviewManager manager = ReviewManagerFactory.create(activity);
        // requestReviewFlow is asynchronous, so nothing is shown until its task completes.
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                // A completion listener runs whatever the flow's outcome, so the like is queued
                // and the session marked rated once the flow ends; the in-app review API does not
                // report whether a review was actually written.
                flow.addOnCompleteListener(task2 -> {
                    FeedbackContract contract = new FeedbackContract();
                    contract.status = "like";
                    JobManagerProvider.getInstance().provide()
                            .addJobInBackground(new FeedbackSendJob(Session.instance().getToken(), contract));
                    Session.instance().setRated(true);
                }).addOnFailureListener(e -> {
                    Timber.e(e);
                    goToAppPage(activity);
                });
            } else {
                // Review flow unavailable, open the store page instead.
                Timber.e(task.getException());
                goToAppPage(activity);
            }
        }).addOnFailureListener(e -> {
            Timber.e(e);
            goToAppPage(activity);
        });
    }

    private static void goToAppPage(Activity activity) {
        goToMyApp(activity, true);
    }

    public static void showFeedbackDialog(Activity activity) {
        // Uses the same guards as showIfNeeded except the timing check, so a direct call still
        // never prompts a user who has already rated.
        if (activity == null || !Session.instance().exists() || Session.instance().isRated()) {
            return;
        }
        FeedbackDialog dialog = new FeedbackDialog(activity);
        dialog.setListener(new SuccessHandler() {
            @Override
            public void onSuccess() {
                // Queues a dislike carrying the dialog text as comment, marks the session rated so
                // neither prompt is offered again, then confirms with a toast.
                FeedbackContract contract = new FeedbackContract();
                contract.status = "dislike";
                contract.comment = dialog.getText();
                JobManagerProvider.getInstance().provide()
                        .addJobInBackground(new FeedbackSendJob(Session.instance().getToken(), contract));
                Session.instance().setRated(true);
                Toast.makeText(activity, R.string.dialog_feedback_saved, Toast.LENGTH_LONG).show();
            }
        });
        dialog.show();
    }

    /**
     * Queues a job built from the current session token; unlike the dialog methods, it does not
     * check that a session exists.
     */
    public static void scheduleRatedCheck() {
        JobManagerProvider.getInstance().provide()
                .addJobInBackground(new FeedbackGetJob(Session.instance().getToken()));
    }

    /**
     * Opens this app's store listing. With google true the market scheme is used with details?id=
     * plus the package name; with false the amzn scheme with ?p=. If no activity handles that
     * intent, the same choice is retried with the web store address, and if that also fails the
     * call silently does nothing. activity must be non-null.
     */
    public static void goToMyApp(Activity activity, boolean google) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(new StringBuilder()
                            .append(google ? "market://details?id=" : "amzn://apps/android?p=")
                            .append(activity.getPackageName()).toString())));
        } catch (ActivityNotFoundException anfe) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(new StringBuilder()
                                .append(google ? "http://play.google.com/store/apps/details?id="
                                        : "http://www.amazon.com/gp/mas/dl/android?p=").append(activity.getPackageName()).toString())));
            } catch (ActivityNotFoundException ex) {
                // do nothing
            }
        }
    }
}
