/*
 * Paged list of search results with optional "did you mean" text, a suggested deeplink and
 * suggested filters with their names, each checked by its own has-method.
 */
package com.bravelin.api.contracts.search;

import android.text.TextUtils;

import com.bravelin.api.contracts.BaseResponsePagedList;

import java.util.ArrayList;

public class SearchUniversalResponse extends BaseResponsePagedList<SearchResult> {

    public String did_you_mean;

    public String suggested_deeplink;
    public String suggested_deeplink_name;

    public SearchFilter suggested_filters;
    public ArrayList<String> suggested_filters_name = new ArrayList<>();

    public boolean hasSuggestedDeeplink() {
        // Both the name and the link must be non-empty.
        return !TextUtils.isEmpty(suggested_deeplink_name) && !TextUtils.isEmpty(suggested_deeplink);
    }

    public boolean hasSuggesterFilters() {
        // Unlike SearchSuggestion.isModeFilter, the filter object only has to be non-null here,
        // not non-empty.
        return suggested_filters_name != null && !suggested_filters_name.isEmpty() && suggested_filters != null;
    }
}
