/*
 * JSON array response that is itself a list of items, with an optional error offering the same
 * checks as BaseResponse.
 */
package com.bravelin.apichat.contracts;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

public class BaseResponseArray<T> extends ArrayList<T> implements Serializable {
    public BaseResponse.Error<String> error;

    public boolean hasError(String type) {
        return error != null && error.isType(type);
    }

    public boolean hasError() {
        return error != null && !TextUtils.isEmpty(error.type);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

}
