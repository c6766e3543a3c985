/*
 * Response holding a match status string and a chat uuid.
 */
package com.bravelin.api.contracts;

public class MeetupResponse extends BaseResponse {
    public String match_status;
    public String chat_uuid;
}
