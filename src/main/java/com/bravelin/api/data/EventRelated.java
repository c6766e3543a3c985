/*
 * Pairs a related event with a relation type string, normally one of the TYPE_ constants. It
 * exposes that event's id, or -1 when there is no event, and a type check.
 */
package com.bravelin.api.data;

import android.text.TextUtils;

import com.bravelin.api.contracts.BaseResponse;

import java.io.Serializable;

public class EventRelated extends BaseResponse implements Serializable, HasId {

    public final static String TYPE_SIMILAR = "relation_similar";
    public final static String TYPE_NEXT = "relation_next_edition";
    public final static String TYPE_PREVIOUS = "relation_previous_edition";
    public final static String TYPE_PREPARTY = "relation_pre_party";
    public final static String TYPE_AFTERPARTY = "relation_after_party";

    public String type;
    public EventHighlighted event;

    public boolean hasEvent() {
        return event != null;
    }

    @Override
    public int getId() {
        return hasEvent() ? event.getId() : -1;
    }

    /**
     * True if type equals any argument; with no arguments it is false.
     */
    public boolean isType(String... types) {
        for (String item : types) {
            if (TextUtils.equals(type, item)) return true;
        }
        return false;
    }
}
