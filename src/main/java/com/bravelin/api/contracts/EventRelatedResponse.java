/*
 * Paged list of related events, tagged with a relation type string such as relation_similar or
 * relation_next_edition, which isType compares null-safely.
 */
package com.bravelin.api.contracts;

import android.text.TextUtils;

import com.bravelin.api.data.EventRelated;

import java.util.ArrayList;

public class EventRelatedResponse extends BaseResponsePagedList<EventRelated> {
    public static final String TYPE_SIMILAR = "relation_similar";
    public static final String TYPE_NEXT_EDITIONS = "relation_next_edition";

    public String type;

    public boolean isType(String anotherType) {
        return TextUtils.equals(type, anotherType);
    }

    public boolean isTypeSimilar() {
        return isType(TYPE_SIMILAR);
    }

    public boolean isTypeNextEdition() {
        return isType(TYPE_NEXT_EDITIONS);
    }

    /**
     * Returns a new list of the results that EventRelated.isType accepts for the given types. Null
     * or empty results give an empty list, and null entries are skipped.
     */
    public ArrayList<EventRelated> getOfType(String... types) {
        final ArrayList<EventRelated> related = new ArrayList<>();

        if (results == null) return related;
        if (results.isEmpty()) return related;

        for (EventRelated result : results) {
            if (result == null) continue;
            if (!result.isType(types)) continue;

            related.add(result);
        }

        return related;
    }
}
