/*
 * Request body for a password reset by email or by phone, with a captcha token and a language.
 */
package com.bravelin.api.contracts;

public class ResetPasswordContract extends BaseContract {
    public String email;

    public String captcha_token;

    public String phone_country_code;
    public String phone_number;

    public String language;
}
