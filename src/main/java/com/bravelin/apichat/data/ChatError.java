/*
 * Describes a chat error; the constructors shown build only connection errors from a SignalR
 * HubConnectionState, and request_id ties an error to the request that failed.
 */
package com.bravelin.apichat.data;

import android.text.TextUtils;

import com.bravelin.tracker.db.data.BaseEntity;
import com.microsoft.signalr.HubConnectionState;

public class ChatError extends BaseEntity {
    /**
     * User request identifier (to identify for which request the error happened).
     */
    public String request_id;

    /**
     * Type of error (ex 'connection').
     */
    public String type;

    /**
     * Is connection to chat server connected?
     */
    public boolean connected;

    /**
     * Information about error (ex any text message of exception).
     */
    public String info;

    public ChatError() {
    }

    /**
     * Any state other than CONNECTED gives connected false, and a null exception leaves info null.
     */
    public ChatError(Exception exception, HubConnectionState state) {
        this.info = (exception == null) ? null : exception.getMessage();
        this.type = Type.Connection;
        this.connected = (state == HubConnectionState.CONNECTED);
    }

    public ChatError(HubConnectionState state) {
        this.type = Type.Connection;
        this.connected = (state == HubConnectionState.CONNECTED);
    }

    /**
     * Compares with TextUtils.equals, so a null type matches only null.
     */
    public boolean is(String type) {
        return TextUtils.equals(this.type, type);
    }

    public static class Type {
        public static final String Connection = "connection";
    }

}
