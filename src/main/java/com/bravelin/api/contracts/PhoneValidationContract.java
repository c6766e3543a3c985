/*
 * Contract holding captcha token, phone country code and number, and a mode that takes one of the
 * Modes values.
 */
package com.bravelin.api.contracts;

public class PhoneValidationContract extends BaseContract {
    public String captcha_token;
    public String phone_country_code,phone_number;
    public String mode;

    public static class Modes {
        public static final String Register = "register";
        public static final String Login = "login";
    }
}
