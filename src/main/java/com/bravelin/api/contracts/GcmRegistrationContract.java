/*
 * Request that registers a device push token with an app id; the device type defaults to android.
 */
package com.bravelin.api.contracts;

public class GcmRegistrationContract extends BaseContract {
    public String device_token;
    public String app_id;
    public String device_type = "android";

    public GcmRegistrationContract(String device_token, String app_id) {
        this.device_token = device_token;
        this.app_id = app_id;
    }
}
