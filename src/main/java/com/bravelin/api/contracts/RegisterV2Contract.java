/*
 * Request body for email or phone registration, with the error messages the server is compared
 * against.
 */
package com.bravelin.api.contracts;

import java.io.Serializable;

public class RegisterV2Contract extends BaseContract implements Serializable {
    /**
     * Unlike the snake_case codes in other contracts, these are readable sentences, so a match
     * needs the exact text.
     */
    public static final String ERROR_REGISTER_EMAIL_EXISTS = "Login not available";
    public static final String ERROR_INVALID_PHONE = "Enter a valid phone number.";
    public static final String ERROR_INVALID_EMAIL = "Enter a valid email address.";

    public String email;
    public String password;
    public String language;

    public String captcha_token;
    public String phone_country_code;
    public String phone_number;
}
