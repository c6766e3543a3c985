/*
 * Gives the splash screen a hook that takes its activity; the body is empty, so calling it changes
 * nothing.
 */
package com.bravelin;

import android.app.Activity;

/**
 * Developer hook the splash screen calls before it routes the user: a developer build can open a
 * screen under test here and finish the splash, which SplashActivity checks right after. This
 * build has no screen to mock, so the splash always goes on with its normal routing.
 */
public class Mock {
    public static void mockActivity(Activity activity) {
    }
}
