/*
 * Holds two values and reports previous for wait milliseconds after each reset, then next. get
 * works this out from the clock on every call, while reset also pushes both values to the
 * listener, with next posted to a Handler wait + 100 ms later. Before any reset, time is 0, so get
 * returns next.
 */
package com.bravelin.tools;

import android.os.Handler;

public class Timed<T> {
    public interface OnValueChangeListener<T> {
        void onChanged(T value);
    }

    private final T previous;
    private final T next;
    private final long wait;
    private long time;
    private OnValueChangeListener<T> listener;

    public Timed(T previous, T next, long wait) {
        this.time = 0;
        this.previous = previous;
        this.next = next;
        this.wait = wait;
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    public T get() {
        long currentTime = System.currentTimeMillis();
        long changeTime = time + wait;
        if (currentTime < changeTime) return previous;
        else return next;
    }

    public void reset() {
        time = System.currentTimeMillis();
        if (listener != null) {
            listener.onChanged(previous);
            // new Handler() binds to the calling thread's Looper, so reset must run on a thread
            // that has one; each reset posts its own callback and none is cancelled.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onChanged(next);
                }
            }, wait + 100);
        }
    }
}
