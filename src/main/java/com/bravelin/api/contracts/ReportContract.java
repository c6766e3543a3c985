/*
 * Request body for reporting content or asking for a deletion: which kind of thing (Entities), why
 * (Reasons), the identifiers of the item, and free text. The two static helpers turn the checked
 * option of a report dialog into a reason string.
 */
package com.bravelin.api.contracts;

import com.bravelin.R;

import java.io.Serializable;

public class ReportContract extends BaseContract implements Serializable {
    /**
     * Values for what kind of item a report is about; the later group reports missing or wrong
     * data rather than an item.
     */
    public static class Entities {
        public static final String Notification = "notification";
        public static final String Generic = "generic";
        public static final String ChatMessage = "chat_message";
        public static final String Chat = "chat";
        public static final String Comment = "comment";
        public static final String Post = "post";
        public static final String PostPhoto = "post_photo";
        public static final String Review = "review";
        public static final String Page = "page";
        public static final String PagePhoto = "page_photo";
        public static final String PageInfo = "page_info";
        public static final String EventPhoto = "event_photo";
        public static final String EventInfo = "event_info";
        public static final String UserPhoto = "user_photo";

        public static final String MissingPage = "missing_space";
        public static final String MissingEvent = "missing_event";
        public static final String LineupIncorrect = "lineup_incorrect";
        public static final String LineupAvailable = "lineup_available";
        public static final String TimetableIncorrect = "timetable_incorrect";
        public static final String TimetableAvailable = "timetable_available";
    }

    public static class Reasons {
        /**
         * Null, so a report with an unknown reason is sent without a reason value.
         */
        public static final String Unknown = null;

        public static final String Question = "question";
        public static final String Bug = "bug";
        public static final String Report = "report";

        public static final String OnWebsite = "on_website";
        public static final String OnFacebook = "on_facebook";
        public static final String OnInstagram = "on_instagram";
        public static final String OnTiktok = "on_tiktok";
        public static final String Incorrect = "incorrect";
        public static final String InApp = "in_app";

        public static final String SexuallyOffensive = "sexually_offensive";
        public static final String Illegal = "illegal";
        public static final String Spam = "spam";
        public static final String Scam = "scam";
        public static final String Inappropriate = "inappropriate";
        public static final String Other = "other";
    }

    /**
     * Only the identifiers that apply to the reported item need to be set; the Integer ones are
     * boxed so that unset ones stay null.
     */
    public String message_uuid;
    public String chat_uuid;
    public String comment_uuid;
    public String post_uuid;
    public String page_uuid;

    public Integer event_id;
    public Integer notification_id;
    public Integer photo_id;
    public Integer review_id;
    public String user_id;

    /**
     * Free-text fields, such as the term searched for when reporting something missing, the
     * reason, and a comment.
     */
    public String searched_term;
    public String reason;
    public String comment;

    /**
     * Maps the checked option id of the post report dialog to a reason, e.g. option_3 gives
     * "sexually_offensive"; unknown ids give Unknown, which is null. The case labels need R.id
     * values to be constant expressions.
     */
    public static String getReasonFromReportPostSelection(int selection) {
        switch (selection) {
            case R.id.option_1:
                return ReportContract.Reasons.Illegal;
            case R.id.option_2:
                return ReportContract.Reasons.Scam;
            case R.id.option_3:
                return ReportContract.Reasons.SexuallyOffensive;
            case R.id.option_4:
                return ReportContract.Reasons.Spam;
            case R.id.option_5:
                return ReportContract.Reasons.Inappropriate;
            case R.id.option_6:
                return ReportContract.Reasons.Incorrect;
            case R.id.option_7:
                return ReportContract.Reasons.Other;
            default:
                return ReportContract.Reasons.Unknown;
        }
    }

    /**
     * The same option ids mean other reasons in the delete request dialog: option_1 here gives
     * "sexually_offensive", whereas in the report dialog it gives "illegal". Other ids give null.
     */
    public static String getReasonFromRequestDeletePostSelection(int selection) {
        switch (selection) {
            case R.id.option_1:
                return ReportContract.Reasons.SexuallyOffensive;
            case R.id.option_2:
                return ReportContract.Reasons.Spam;
            case R.id.option_3:
                return ReportContract.Reasons.Inappropriate;
            case R.id.option_4:
                return ReportContract.Reasons.Other;
            default:
                return ReportContract.Reasons.Unknown;
        }
    }
}
