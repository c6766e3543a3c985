/*
 * Paged chat message history that can test whether a date falls within it.
 */
package com.bravelin.apichat.contracts;

import com.bravelin.apichat.data.ChatMessage;

import java.io.Serializable;
import java.util.Date;

public class ChatHistoryResponse extends BaseResponsePagedList<ChatMessage> implements Serializable {
    public boolean hasDate(Date date) {
        // True when the date is at or after the sent date of any non-null message; a null or zero
        // date never matches.
        if (date == null || date.getTime() == 0 || data == null || data.isEmpty()) return false;
        long dateTime = date.getTime();
        for (ChatMessage msg : data) {
            if (msg == null) continue;
            if (dateTime >= msg.getSentDate().getTime()) return true;
        }
        return false;
    }
}
