/*
 * A name paired with a list of suggestion strings; the nested response type is a plain string
 * array.
 */
package com.bravelin.api.contracts.community;

import com.bravelin.api.contracts.BaseResponseArray;

import java.io.Serializable;

public class SearchSuggestions implements Serializable {

    public SearchSuggestionsResponse response;

    public String name;

    public SearchSuggestions() {}

    public SearchSuggestions(String name, SearchSuggestionsResponse response) {

        this.name = name;
        this.response = response;
    }

    /**
     * True when there is no response or it has no entries; getFirst uses this check so it never
     * indexes an empty list.
     */
    public boolean isEmpty() { return this.response == null || this.response.isEmpty(); }

    public String getFirst() {

        if (this.isEmpty())
            return null;

        return this.response.get(0);
    }

    public static class SearchSuggestionsResponse
            extends BaseResponseArray<String>
            implements Serializable {
    }
}
