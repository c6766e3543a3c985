/*
 * Request body to create a chat. The no-argument constructor defaults to type 3, external type
 * "event" and an empty user id list, and the full constructor overrides the type.
 */
package com.bravelin.apichat.contracts;

import android.text.TextUtils;

import com.bravelin.tools.AppLanguage;

import java.io.Serializable;
import java.util.ArrayList;

public class ChatCreateRequest extends BaseRequest implements Serializable {
    public String name;
    public int type;
    public String external_id;
    public String external_type;
    public ArrayList<String> external_user_ids;
    public String external_tags;

    public ChatCreateRequest() {
        type = 3;
        external_type = "event";
        external_user_ids = new ArrayList<>();
    }

    public ChatCreateRequest(String name, int type, String external_id, String external_user_id, boolean setTags) {
        this();
        this.name = name;
        this.type = type;
        this.external_id = external_id;
        // With setTags the tags become "default," followed by the app language's two-letter code;
        // otherwise they stay null.
        this.external_tags = setTags ? "default," + AppLanguage.getTwoLetter() : null;
        // A null or empty user id is skipped, leaving the list empty instead of holding a blank
        // entry.
        if (!TextUtils.isEmpty(external_user_id)) external_user_ids.add(external_user_id);
    }

}
