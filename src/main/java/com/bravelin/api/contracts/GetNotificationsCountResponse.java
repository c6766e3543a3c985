/*
 * Response with two unread counts, one for in-app notifications and one for chat.
 */
package com.bravelin.api.contracts;

public class GetNotificationsCountResponse extends BaseResponse {
    public int in_app_notifications;
    public int chat_notifications;
}
