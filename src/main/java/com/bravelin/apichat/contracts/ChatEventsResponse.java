/*
 * Paged list response whose items are ChatEvent objects, adding no behaviour.
 */
package com.bravelin.apichat.contracts;

import com.bravelin.apichat.data.ChatEvent;

import java.io.Serializable;

public class ChatEventsResponse extends BaseResponsePagedList<ChatEvent> implements Serializable {
}
