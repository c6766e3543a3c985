/*
 * Serializable holder of a token plus old, new and repeated password strings.
 */
package com.bravelin.api.contracts;

import java.io.Serializable;

public class ChangePasswordSession implements Serializable {
    public String _token;
    public String _old;
    public String _new;
    public String _new_repeat;
}
