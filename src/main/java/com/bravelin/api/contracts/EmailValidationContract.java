/*
 * Email check request with a mode from Modes and a captcha token string.
 */
package com.bravelin.api.contracts;

public class EmailValidationContract extends BaseContract {
    public String email;

    /**
     * Modes: <b>login</b>, <b>register</b>.
     *
     * @see Modes
     */
    public String mode;

    public String captcha_token;

    public static class Modes {
        public static final String Login = "login";

        public static final String Register = "register";
    }
}
