/*
 * Response holding a single last_update value as the raw string received.
 */
package com.bravelin.api.contracts;

public class LastUpdateResponse extends BaseResponse {
    public String last_update;
}
