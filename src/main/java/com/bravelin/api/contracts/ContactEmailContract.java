/*
 * Request body carrying one contact email address.
 */
package com.bravelin.api.contracts;

public class ContactEmailContract  extends BaseContract {
    public String email;
}
