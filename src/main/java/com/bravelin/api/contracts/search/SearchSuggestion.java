/*
 * Holds a search suggestion that is either one named deeplink or a set of filters with display
 * names, and turns it into text for the UI. isModeDeeplink and isModeFilter decide the mode.
 * Deeplink mode wins when both hold, because getDisplayItems and getDisplayText test it first.
 * getDisplayText builds a localized sentence from string resources, joining the filter names and
 * any translated type labels. A separate flag, set and read by callers, records whether the
 * suggestion sits next to suggested filters.
 */
package com.bravelin.api.contracts.search;

import android.content.Context;
import android.text.TextUtils;

import com.bravelin.R;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.tools.Tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

public class SearchSuggestion extends BaseResponse implements Serializable {

    public String suggested_deeplink;
    public String suggested_deeplink_name;

    public SearchFilter suggested_filters;
    public ArrayList<String> suggested_filters_name = new ArrayList<>();

    /**
     * True only when both the link and its name are non-empty, so a link without a name is never
     * offered.
     */
    public boolean isModeDeeplink() {
        return !TextUtils.isEmpty(suggested_deeplink) && !TextUtils.isEmpty(suggested_deeplink_name);
    }

    public boolean isModeFilter() {
        // Filter mode needs a non-empty filter object and at least one display name; a null name
        // list gives false.
        if(suggested_filters != null && !suggested_filters.isEmpty())
            return suggested_filters_name != null && !suggested_filters_name.isEmpty();
        return false;
    }

    /**
     * Gives one item in deeplink mode, every filter name in filter mode, and an empty array when
     * neither mode holds.
     */
    public String[] getDisplayItems() {
        ArrayList<String> list = new ArrayList<>();

        if(isModeDeeplink())
            list.add(suggested_deeplink_name);
        else if(isModeFilter())
            list.addAll(suggested_filters_name);

        return list.toArray(new String[]{});
    }

    public String getDisplayText(Context context) {
        // A null context yields an empty string rather than an exception.
        if(context == null)
            return "";

        if(isModeDeeplink()) {
            return context.getString(R.string.search_suggestion_text_format_deeplink, suggested_deeplink_name);
        } else if(isModeFilter()) {
            // The translated word for "and" is padded with spaces before it is handed to
            // joinGrammatically alongside the ", " separator.
            String andTranslated = " " + context.getString(R.string.and) + " ";
            String andEverythingBut = Tools.joinGrammatically(", ", andTranslated, suggested_filters_name, true);

            ArrayList<String> types = new ArrayList<>();
            Locale locale = Locale.getDefault();
            if(suggested_filters.hasType()) {
                for (String type : suggested_filters.types) {
                    int resType = suggested_filters.getTypeTranslation(type);
                    // Types whose translation is the empty resource are skipped, so they add no
                    // blank entries to the sentence.
                    if(resType == R.string.empty)
                        continue;
                    types.add(context.getString(resType).toLowerCase(locale));
                }
            }

            // If at least one type survived, the format that names the types is used; otherwise
            // the format without types is used.
            if(!types.isEmpty()) {

                String typesJoined = Tools.joinGrammatically(", ", andTranslated, types, true);
                return context.getString(R.string.search_suggestion_text_format_filter_with_type, typesJoined, andEverythingBut);
            }

            return context.getString(R.string.search_suggestion_text_format_filter_without_type, andEverythingBut);
        }

        return "";
    }

    private boolean nextToSuggestedFilters;

    public void setNextToSuggestedFilters(boolean nextToSuggestedFilters) {
        this.nextToSuggestedFilters = nextToSuggestedFilters;
    }

    public boolean isNextToSuggestedFilters() {
        return nextToSuggestedFilters;
    }
}
