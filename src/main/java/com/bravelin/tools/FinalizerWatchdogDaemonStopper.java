/*
 * Stops the runtime's finalizer watchdog daemon through reflection, invoking the superclass stop
 * method on its static INSTANCE.
 */
package com.bravelin.tools;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import timber.log.Timber;

public class FinalizerWatchdogDaemonStopper {
    public static void stop() {
        try {
            Class<?> finalizerWatchdogDaemonClass = Class.forName("java.lang.Daemons$FinalizerWatchdogDaemon");
            Method stop = finalizerWatchdogDaemonClass.getSuperclass().getDeclaredMethod("stop");
            stop.setAccessible(true);
            Field instance = finalizerWatchdogDaemonClass.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            stop.invoke(instance.get(null));
        } catch (Throwable t) {
            Timber.e(t);
        }
    }
}
