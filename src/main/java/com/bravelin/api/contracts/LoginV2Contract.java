/*
 * Contract holding email and password, a phone country code and number, language and a captcha
 * token; the two constants are fixed message strings.
 */
package com.bravelin.api.contracts;

import java.io.Serializable;

public class LoginV2Contract extends BaseContract implements Serializable {
    public static final String ERROR_INVALID_EMAIL = "Enter a valid email address.";
    public static final String ERROR_REGISTER_EMAIL_EXISTS = "Login not available";

    public String email,password;
    public String phone_country_code,phone_number;
    public String language;
    public String captcha_token;
}
