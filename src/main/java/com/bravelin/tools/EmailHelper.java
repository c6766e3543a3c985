package com.bravelin.tools;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ShareCompat;

import timber.log.Timber;

/**
 * A null activity is a silent no-op. Any exception while building or starting the chooser is
 * logged and never thrown.
 */
public class EmailHelper {

        /**
         * Opens a chooser to send an email.
         * @param activity the activity to use
         * @param to the email to: parameter
         * @param subject the email subject parameter
         * @param body the email body parameter
         */
        public static void startActivity(@Nullable Activity activity, @NonNull final String to, @NonNull final String subject, @NonNull final String body) {
            if (activity == null) {
                return;
            }
            try {
                ShareCompat.IntentBuilder.from(activity)
                        .setType("message/rfc822")
                        .addEmailTo(to)
                        .setSubject(subject)
                        .setText(body)
                        .setChooserTitle("Send email...")
                        .startChooser();
            } catch (Throwable e) {
                Timber.e(e, "Sharing email");
            }
        }
}
