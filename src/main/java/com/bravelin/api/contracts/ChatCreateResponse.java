/*
 * Reply to chat creation carrying the new chat's uuid string.
 */
package com.bravelin.api.contracts;

public class ChatCreateResponse extends BaseResponse {
    public String chat_uuid;
}
