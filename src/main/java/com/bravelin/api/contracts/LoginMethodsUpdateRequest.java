/*
 * Request to update login settings: a new password, a language and one optional nested object per
 * login method. Each nested type holds one method's identifiers: an email, a Facebook id and
 * token, an Apple id and token, or a phone country code and number.
 */
package com.bravelin.api.contracts;

import java.io.Serializable;

public class LoginMethodsUpdateRequest implements Serializable {
    public String token;
    public String set_password;
    public String language;
    public LoginMethodApple apple;
    public LoginMethodPhone phone;
    public LoginMethodEmail email;
    public LoginMethodFacebook facebook;

    public static class LoginMethodEmail {
        public String email;
    }

    public static class LoginMethodFacebook {
        public String fb_id;
        public String fb_access_token;
    }

    public static class LoginMethodApple {
        public String apple_id;
        public String access_token;
    }

    public static class LoginMethodPhone {
        public String phone_country_code;
        public String phone_number;
    }
}
