/*
 * Reply carrying a single url string.
 */
package com.bravelin.api.contracts;

public class EventCashlessResponse extends BaseResponse {
    public String url;
}
