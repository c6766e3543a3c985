/*
 * Status response that also returns an id, boxed so that an absent id stays null.
 */
package com.bravelin.api.contracts;

public class IdResponse extends BaseStatusResponse {
    public Integer id;
}
