/*
 * A TextWatcher that debounces edits. Each change calls afterTextChanged() at once, then replaces
 * any pending timer. afterTextChangedDelayed() therefore runs on the activity's UI thread only
 * after the given delay passes with no further edit. Subclasses override these two empty hooks.
 */
package com.bravelin.view.widget;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;

import java.util.Timer;
import java.util.TimerTask;

public class DelayedTextWatcher implements TextWatcher {

    private Timer timer;
    private final int delay;
    private final Activity activity;

    public DelayedTextWatcher(Activity activity, final int delayInMilliseconds) {
        this.activity = activity;
        delay = delayInMilliseconds;
        timer = new Timer();
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        afterTextChanged();

        // Cancelling drops the pending task; a cancelled Timer cannot schedule again, so a fresh
        // one is created.
        timer.cancel();
        timer = new Timer();
        timer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        if (activity == null)
                            return;

                        // TimerTask runs on the timer's background thread, so the delayed hook is
                        // posted to the UI thread.
                        activity.runOnUiThread(
                                () -> DelayedTextWatcher.this.afterTextChangedDelayed()
                        );
                    }
                },
                delay
        );
    }

    public void afterTextChanged() {
    }

    public void afterTextChangedDelayed() {
    }
}
