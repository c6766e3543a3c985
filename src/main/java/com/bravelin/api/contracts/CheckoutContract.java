/*
 * Checkout request naming a venue or an event and an optional date; isEvent is true whenever
 * id_event is set.
 */
package com.bravelin.api.contracts;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;

public class CheckoutContract extends BaseContract implements Serializable {
    public String token;
    public String date;
    public Integer id_venue;
    public Integer id_event;

    @Override
    public String toJson() {
        // As in the check-in save request, null fields are written as JSON null.
        final Gson gson = new GsonBuilder().serializeNulls().create();
        return gson.toJson(this);
    }

    public boolean isEvent() {
        return id_event != null;
    }

    public boolean hasDate() {
        return !TextUtils.isEmpty(date);
    }
}
