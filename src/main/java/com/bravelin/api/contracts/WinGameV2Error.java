/*
 * Error response for the version 2 game, carrying one message string.
 */
package com.bravelin.api.contracts;

public class WinGameV2Error extends BaseResponse {
    public String message;
}
