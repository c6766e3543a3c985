/*
 * Response telling whether an app rating already exists; exists() returns false when the flag is
 * absent.
 */
package com.bravelin.api.contracts;

public class FeedbackResponse extends BaseResponse {
    public Boolean app_rating_exists;

    public boolean exists() {
        return null != app_rating_exists && app_rating_exists.booleanValue();
    }
}
