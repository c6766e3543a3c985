/*
 * initialize starts the Play services SMS User Consent listener for messages from any sender, and
 * the resulting SMS_RETRIEVED_ACTION broadcast reaches onReceive. On success it posts CodeConsent
 * when a consent intent is attached. Otherwise it posts CodeFound with the first six-digit run
 * from the message text. On timeout it posts CodeTimeout. All events go out on BusProvider's bus,
 * and other status codes are dropped.
 */
package com.bravelin.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.bravelin.bus.BusProvider;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class CodeSmsBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Broadcasts with any other action are ignored.
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {

            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }

            // The outcome arrives as a Status parcelable in the extras.
            Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
            if (status == null) {
                return;
            }

            switch (status.getStatusCode()) {
                case CommonStatusCodes.SUCCESS: // Get SMS message contents
                    Intent consent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                    if (consent != null) { // ask user's permission
                        // A subscriber must start this intent to show the consent prompt.
                        BusProvider.instance().post(new CodeConsent(consent));
                    }
                    else {
                        // When the message text is missing or holds no six-digit run,
                        // extractDigits returns null and CodeFound carries a null code.
                        String msg = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                        String code = extractDigits(msg);
                        BusProvider.instance().post(new CodeFound(code));
                    }
                    break;
                case CommonStatusCodes.TIMEOUT: // Waiting for SMS timed out
                    BusProvider.instance().post(new CodeTimeout());
                    break;
            }
        }
    }

    /**
     * The no-arg constructors on these event classes leave the fields null.
     */
    public static class CodeFound {
        public String code;
        public CodeFound(String code) {
            this.code = code;
        }
        public CodeFound() {
        }
    }

    public static class CodeTimeout {
        public CodeTimeout() {
        }
    }

    public static class CodeConsent {
        private Intent intent;
        public CodeConsent(Intent intent) {
            this.intent = intent;
        }
        public CodeConsent() {
        }
        public Intent getIntent() {
            return intent;
        }
    }

    // Starting SMS Retriever
    public static void initialize(Activity activity) {

        if (activity == null) {
            return;
        }
        SmsRetrieverClient client = SmsRetriever.getClient(activity);
        Task<Void> task = client.startSmsUserConsent(null); // match SMS from any sender
        // A failure is only logged, and no bus event is posted for it.
        task.addOnSuccessListener(aVoid -> Timber.d("Started SMS retriever.")).addOnFailureListener(e -> Timber.e(e));
    }

    public static String extractDigits(String sms) {

        // Null or empty text returns null.
        if (TextUtils.isEmpty(sms)) {
            return null;
        }

        // Matches the first six consecutive digits anywhere in the text, including inside a longer
        // number: "Code 12345678" gives "123456".
        String EXTRACT_DIGITS_PATTERN = "(\\d{6})";
        Pattern pattern = Pattern.compile(EXTRACT_DIGITS_PATTERN);
        Matcher matcher = pattern.matcher(sms);
        if (matcher.find()) {
            // groupCount() is 1, so this reads group 0, the whole match. That equals the single
            // captured group.
            return matcher.group(matcher.groupCount() - 1);
        } else {
            return null;
        }
    }
}
