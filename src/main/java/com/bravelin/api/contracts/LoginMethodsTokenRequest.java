package com.bravelin.api.contracts;

import java.io.Serializable;

/**
 * Plain Serializable holder that does not extend BaseContract, unlike most requests here.
 */
public class LoginMethodsTokenRequest implements Serializable {

    public String language; // user language.
    public String password; // user’s password.
    public String access_token; // user’s Apple credentials.
    public String fb_access_token; // user’s Facebook token.

}
