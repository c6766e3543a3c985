/*
 * Serialises the runtime subclass's fields to JSON, using a new Gson on every call.
 */
package com.bravelin.tracker.db.data;

import com.google.gson.Gson;

/**
 * Base of the tracker rows and of the chat hub messages: each serialises itself to JSON with Gson.
 */
public class BaseEntity {
    public String toJson() {
        return new Gson().toJson(this);
    }
}
