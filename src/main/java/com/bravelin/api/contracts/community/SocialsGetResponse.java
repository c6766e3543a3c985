/*
 * List of social entries that is updated in place, either from a validation response or from
 * submitted key-value data. Both updates match entries by their key and skip null entries and
 * entries without a key.
 */
package com.bravelin.api.contracts.community;

import android.text.TextUtils;

import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.data.SocialEntry;
import com.bravelin.tools.Tools;

import java.util.ArrayList;

public class SocialsGetResponse extends BaseResponse {

    public ArrayList<SocialEntry> results = new ArrayList<>();

    /**
     * Sets each entry's error to its field messages joined with ", ", or to null when there are
     * none. A null response clears every error, and a null results list is first replaced with an
     * empty one.
     */
    public void applyValidation(SocialsSetResponse response) {

        if (this.results == null)
            this.results = new ArrayList<>();

        for (SocialEntry item : this.results) {

            if (item == null || TextUtils.isEmpty(item.key))
                continue;

            ArrayList<String> messages = response == null ? null : response.getFieldError(item.key);
            item.error = messages == null || messages.isEmpty() ? null : Tools.join(", ", messages);
        }
    }

    /**
     * Copies each entry's value from data by its key, storing null for a missing or empty value; a
     * null data clears every value.
     */
    public void applyData(SocialsSetContract data) {

        if (this.results == null)
            this.results = new ArrayList<>();

        for (SocialEntry item : this.results) {

            if (item == null || TextUtils.isEmpty(item.key))
                continue;

            item.value = data == null ? null : data.get(item.key);

            if (TextUtils.isEmpty(item.value))
                item.value = null;
        }
    }
}
