/*
 * Request body sent when onboarding finishes: why and where the app was installed, sharing
 * identifiers, and an optional location.
 */
package com.bravelin.api.contracts;

import java.io.Serializable;

public class PutOnboardingCompleted extends BaseContract implements Serializable {
    public static final String REASON_NEWS = "se";
    public static final String REASON_MEET = "meetup";
    public static final String REASON_WIN = "wga";
    public static final String REASON_CLAIM = "wgw";
    public static final String REASON_SEARCH = "search";
    public static final String REASON_OTHER = "other";

    /**
     * Starts as REASON_OTHER, so a body sent without a choice still names a reason.
     */
    public String download_reason = REASON_OTHER; // se / meetup / ...
    public String download_reason_other = null;

    public String install_reason;
    public String install_reason_other;
    public String install_source;
    public String install_source_other;
    public String sharing_uuid;
    public String share_link_uuid;
    /**
     * Boxed so that a missing location stays null rather than becoming 0,0.
     */
    public Double latitude = null;
    public Double longitude = null;
}
