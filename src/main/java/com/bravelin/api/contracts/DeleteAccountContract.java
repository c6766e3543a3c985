/*
 * Account deletion request that pairs a reason code with free text.
 */
package com.bravelin.api.contracts;

public class DeleteAccountContract extends BaseContract {
    public String delete_reason_code;
    public String delete_reason_text;

    /**
     * @param code One of the Reasons.* codes
     */
    public DeleteAccountContract(String code, String text) {
        delete_reason_code = code;
        delete_reason_text = text;
    }

    /**
     * Reason codes for delete_reason_code, as required by the constructor's javadoc.
     */
    public static class Reasons {
        public static final String Public = "hide_public_info";
        public static final String Errors = "app_bugs";
        public static final String Pushes = "too_many_pushes";
        public static final String NotInterested = "not_interested";
        public static final String Other = "other";
    }
}
