/*
 * Request body naming a chat id and a list of external user ids.
 */
package com.bravelin.apichat.contracts;

import java.io.Serializable;
import java.util.ArrayList;

public class ChatUsersRequest extends BaseRequest implements Serializable {
    public String id;
    public ArrayList<String> external_user_ids;

    public ChatUsersRequest() {
        external_user_ids = new ArrayList<>();
    }

    public ChatUsersRequest(String id, String external_user_id) {
        this.external_user_ids = new ArrayList<>();
        this.id = id;
        // The id is added even when null or empty, so this constructor always leaves exactly one
        // entry.
        this.external_user_ids.add(external_user_id);
    }
}
