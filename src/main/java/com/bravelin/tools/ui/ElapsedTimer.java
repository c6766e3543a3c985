/*
 * Reports twice a second the period between the current server-adjusted time and a target
 * timestamp, delivering each result on the main thread through a DoneHandler. start schedules a
 * repeating task on a java.util.Timer, and stop cancels every scheduled task and replaces the
 * timer so start can be used again. Calling start twice without stop in between runs two tasks
 * side by side.
 */
package com.bravelin.tools.ui;

import android.os.Handler;
import android.os.Looper;

import com.bravelin.tools.DateHelper;
import com.bravelin.tools.handler.DoneHandler;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class ElapsedTimer {

    private Timer timer;

    public ElapsedTimer() {
        this.timer = new Timer();
    }

    public void start(int utcDiffInMinute, Calendar timestamp, boolean allowNegative, DoneHandler<DateHelper.Period> handler) {
        // Without a timestamp or a handler nothing is scheduled.
        if (timestamp == null || handler == null) return;

        if (timer != null) {
            // run the task every 500 ms on the timer thread
            timer.scheduleAtFixedRate(new ElapsedTimerTask(utcDiffInMinute, timestamp, allowNegative, handler), 0, 500);
        }
    }

    /**
     * A cancelled Timer accepts no new tasks, so stop creates a fresh one; any exception while
     * cancelling is swallowed.
     */
    public void stop() {
        try {
            timer.cancel();
            timer = null;
            timer = new Timer();
        } catch (Throwable ignore) {

        }
    }

    private static class ElapsedTimerTask extends TimerTask {
        /**
         * Bound to the main looper so results computed on the timer thread can be posted to the
         * UI.
         */
        private final Handler uihandler = new Handler(Looper.getMainLooper());

        private final int difference;
        private final Calendar to;

        private final boolean allowNegative;
        private final DoneHandler<DateHelper.Period> handler;

        public ElapsedTimerTask(int utcDiffInMinute, Calendar timestamp, boolean allowNegative, DoneHandler<DateHelper.Period> handler) {
            difference = utcDiffInMinute;
            to = timestamp;
            this.allowNegative = allowNegative;
            this.handler = handler;
        }

        @Override
        public void run() {
            if (handler == null) {
                cancel();
                return;
            }

            // The offset in minutes passed to start adjusts local now to server time before the
            // period to the target is computed.
            DateHelper.Period period = DateHelper.Period.get(DateHelper.getNowBasedOnServer(difference), to);

            // When negatives are not allowed, a target already in the past yields an empty period
            // instead of one counting upward.
            if (!allowNegative && period.isNegative()) {
                period.setEmpty();
            }

            runOnUiThread(() -> handler.onDone(period));
        }

        private void runOnUiThread(Runnable r) {
            // TimerTask runs on the timer's own thread, so in practice this check falls through to
            // posting.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                r.run();
            } else {
                // not on UI
                uihandler.post(r);
            }
        }
    }
}
