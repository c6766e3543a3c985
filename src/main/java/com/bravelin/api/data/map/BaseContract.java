/*
 * Gives every data contract Gson-based conversion to a JSON string and to an org.json object, and
 * conversion from a string back into a requested subclass.
 */
package com.bravelin.api.data.map;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseContract implements Serializable {
    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Round-trips through the Gson string, and returns null instead of throwing when org.json
     * rejects the text.
     */
    public JSONObject toJsonObject() {
        try {
            return new JSONObject(toJson());
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Builds a new Gson on each call, and malformed input surfaces as JsonSyntaxException.
     */
    public static <T extends BaseContract> T fromJson(String json, Class<T> cls) throws JsonSyntaxException {
        return new Gson().fromJson(json, cls);
    }
}
