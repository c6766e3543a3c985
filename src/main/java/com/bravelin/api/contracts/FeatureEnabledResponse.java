/*
 * Response reporting whether a named feature is on; isEnabled treats a missing flag as false.
 */
package com.bravelin.api.contracts;

public class FeatureEnabledResponse extends BaseResponse {

    public static final String FEATURE_CORONA_CHECK = "corona-check";

    public Boolean enabled;

    public boolean isEnabled() {
        return null != enabled && enabled.booleanValue();
    }
}
