/*
 * Request body that reports a photo by its link, with one of the reason codes below.
 */
package com.bravelin.api.contracts;

import java.io.Serializable;

public class ReportPhotoContract extends BaseContract implements Serializable{
    /**
     * These codes differ from ReportContract.Reasons, for example "spam_scam" and "other_reasons".
     */
    public static final String REASON_SEXUALLY_OFFENSIVE = "sexually_offensive";
    public static final String REASON_INAPPROPRIATE = "inappropriate";
    public static final String REASON_SPAM_SCAM = "spam_scam";
    public static final String REASON_OTHER = "other_reasons";

    public String reason;
    public String photo_link;
}
