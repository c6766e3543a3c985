/*
 * Otto bus that delivers each non-null event on the Android main thread. It dispatches directly
 * when already on that thread and otherwise queues the event on a main-looper Handler.
 */
package com.bravelin.bus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

public class MainThreadBus extends Bus
{
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void post(final Object event)
    {
        if(event == null)
        {
            return;
        }

        if(Looper.myLooper() == Looper.getMainLooper())
        {
            super.post(event);
        }
        else
        {
            handler.post(() -> MainThreadBus.super.post(event));
        }
    }
}
