/*
 * Error code strings a password change reply may carry, with no fields of its own.
 */
package com.bravelin.api.contracts;

public class ChangePasswordResponse extends BaseResponse {
    public static final String ERROR_PASSWORDS_DO_NOT_MATCH = "passwords_do_not_match";
    public static final String ERROR_TOKEN_INVALID = "invalid_token";
}
