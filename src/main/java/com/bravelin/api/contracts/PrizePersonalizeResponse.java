/*
 * Holds a validation reply as a map from form entry uuid to its error messages, plus the form
 * itself, and has static Gson helpers that turn JSON into any class.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.form.FormEntries;
import com.bravelin.api.data.form.FormEntry;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class PrizePersonalizeResponse extends HashMap<String, ArrayList<String>> implements Serializable {
    public FormEntries form;

    public PrizePersonalizeResponse() {
        form = new FormEntries();
    }

    /**
     * Each entry receives the list stored under its uuid, so an entry with no errors gets null.
     */
    public void applyValidation(FormEntries entries) {
        if (entries != null)
            for (FormEntry entry : entries)
                entry.setErrors((ArrayList<String>) this.get(entry.getUuid()));
    }

    /**
     * Throws JsonSyntaxException in three cases: null input, any failure inside Gson (wrapped with
     * its cause), or a null result, which Gson returns for empty input.
     */
    public static <T> T fromJson(String json, Class<T> classOfT) throws JsonSyntaxException {
        if (json == null)
            throw new JsonSyntaxException("Empty string.");

        T result;
        try {
            result = new Gson().fromJson(json, classOfT);
        } catch (Throwable e) {
            throw new JsonSyntaxException("Error parsing json.", e);
        }

        if (result == null)
            throw new JsonSyntaxException("Empty string.");

        return result;
    }

    /**
     * Turns every failure of fromJson into a null result.
     */
    public static <T> T fromJsonSafe(String json, Class<T> classOfT) {
        try {
            return fromJson(json, classOfT);
        } catch (Throwable e) {
            return null;
        }
    }
}
