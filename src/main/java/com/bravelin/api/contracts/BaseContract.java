/*
 * Gives request and response contracts JSON conversion through Gson. toJson leaves out null
 * fields, while toJsonWithNulls writes them as JSON nulls. toRequestBodyWithNulls wraps the
 * null-keeping form as a UTF-8 JSON OkHttp body. fromJson is a plain Gson parse with no null or
 * empty check.
 */
package com.bravelin.api.contracts;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class BaseContract {
    public String toJson() {
        return new Gson().toJson(this);
    }

    public String toJsonWithNulls() {
        Gson gson = new GsonBuilder().serializeNulls().create();
        return gson.toJson(this);
    }

    public static <T extends BaseContract> T fromJson(String diffJson, Class<T> classOfT) throws JsonSyntaxException {
        return new Gson().fromJson(diffJson, classOfT);
    }

    public RequestBody toRequestBodyWithNulls() {
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), toJsonWithNulls());
    }
}
