/*
 * Contract holding one optional message string.
 */
package com.bravelin.api.contracts;

public class PostInterestedContract {
    public String message;

    public PostInterestedContract(String message) { this.message = message; }
    public PostInterestedContract() { }
}
