/*
 * Contract carrying one reason string for removal, meant to hold one of the listed REASON
 * constants.
 */
package com.bravelin.api.contracts;

public class MeetupRemoveContract extends GetContract {
    public static final String REASON_SPAM_SCAM = "spam_scam";
    public static final String REASON_ABUSIVE_MESSAGES = "abusive_messages";
    public static final String REASON_NOT_INTERESTED_ANYMORE = "not_interested_anymore";
    public static final String REASON_BAD_BEHAVIOUR = "bad_behaviour_offline";
    public static final String REASON_OTHER = "others";

    public String reason;

}
