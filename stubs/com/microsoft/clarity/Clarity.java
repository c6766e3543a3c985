// Replaces com.microsoft.clarity.Clarity (Microsoft Clarity session replay, served by no registry
// reachable here and needing Microsoft's servers): a plain stand-in that records nothing. No
// session ever starts, so the session-started callback is never called and there is no session id.
package com.microsoft.clarity;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class Clarity {

    /**
     * Always false and records nothing; the Clarity SDK starts capturing and reports whether it
     * started.
     */
    public static Boolean initialize(Context context, ClarityConfig config) {
        return false;
    }

    public static Boolean setOnSessionStartedCallback(Function1<String, Unit> callback) {
        return false;
    }

    public static Boolean setCustomTag(String key, String value) {
        return false;
    }

    public static Boolean setCustomUserId(String customUserId) {
        return false;
    }

    public static Boolean setCurrentScreenName(String screenName) {
        return false;
    }

    public static String getCurrentSessionId() {
        return null;
    }
}
