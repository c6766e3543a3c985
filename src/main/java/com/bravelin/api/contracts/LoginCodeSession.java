/*
 * Serializable holder for an email, code, phone, error code and the _optional int.
 */
package com.bravelin.api.contracts;

import java.io.Serializable;

public class LoginCodeSession implements Serializable {
    public int _optional;
    public String _email;
    public String _code;

    public String _phone;
    public String _error_code;
}
