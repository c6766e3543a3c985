/*
 * Request body to rename the chat with the given id; the empty constructor leaves both fields
 * null.
 */
package com.bravelin.apichat.contracts;

import java.io.Serializable;

public class ChatRenameRequest extends BaseRequest implements Serializable {
    public String name;
    public String id;

    public ChatRenameRequest() {
    }

    public ChatRenameRequest(String id, String name) {
        this.id = id;
        this.name = name;
    }

}
