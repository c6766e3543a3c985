/*
 * Serializable holder for email, password and phone parts, plus flags and messages for email and
 * phone errors.
 */
package com.bravelin.api.contracts;

import java.io.Serializable;

public class PreregisterSession implements Serializable {
    public String _email;
    public String _password;
    public String _phone_extension;
    public String _phone_national_number;
    public String _phone;
    public boolean _error_email_already_exists;
    public boolean _error_phone_already_exists;
    public String _error_phone,_error_email;
}
