/*
 * Request body carrying a new email address for an email change.
 */
package com.bravelin.api.contracts;

public class ChangeEmailContract extends BaseContract {
    public String email;
}
