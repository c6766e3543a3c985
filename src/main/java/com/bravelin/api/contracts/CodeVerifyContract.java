/*
 * Request body carrying a verification code string.
 */
package com.bravelin.api.contracts;

public class CodeVerifyContract extends BaseContract {
    public String code;
}
