/*
 * Serializable onboarding state: flags for location and notifications, a chosen reason code and
 * the selected music style names. _reason starts at REASON_UNKNOWN, which is -1, until a reason is
 * set.
 */
package com.bravelin.api.contracts;

import java.io.Serializable;
import java.util.ArrayList;

public class LoginOnboardingSession implements Serializable {
    public static final int REASON_CLAIM = 4;
    public static final int REASON_MEET = 3;
    public static final int REASON_WIN = 2;
    public static final int REASON_NEWS = 1;
    public static final int REASON_OTHER = 5;
    public static final int REASON_UNKNOWN = -1;

    public boolean _location, _notifications;

    public int _reason = REASON_UNKNOWN;

    public ArrayList<String> _music_styles;
}
