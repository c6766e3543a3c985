/*
 * Name n and photo URL p, shared by chats, users and items.
 */
package com.bravelin.apichat.data;

public class ChatIdentity {
    /**
     * n = name (name of chat or user).
     */
    public String n;
    /**
     * p = photo (photo URL for chat or user).
     */
    public String p;
}
