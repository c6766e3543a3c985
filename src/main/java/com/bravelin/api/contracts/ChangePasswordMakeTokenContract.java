/*
 * Request body that carries a single password field to the server.
 */
package com.bravelin.api.contracts;

public class ChangePasswordMakeTokenContract  extends BaseContract {
    public String password;
}
