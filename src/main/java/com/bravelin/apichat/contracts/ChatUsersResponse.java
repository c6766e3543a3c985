/*
 * Paged list response whose items are ChatUser objects.
 */
package com.bravelin.apichat.contracts;

import com.bravelin.apichat.data.ChatUser;

public class ChatUsersResponse extends BaseResponsePagedList<ChatUser> {
}
