package com.bravelin.jobs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import stubserver.Servers;
import stubserver.Store;

/** Shared setup of EventMoreTest and SearchMoreTest. */
final class EventMoreSupport {
    /** A new account of the server (WalletSupport), signed in with the whole session (EventSupport), so marks of other tests do not show. */
    static Store.User newUser(String firstName) throws Exception {
        Store.User u = WalletSupport.signIn(firstName);
        return EventSupport.signIn(u.email(), "secret9");
    }

    /** A copy of event 100 under a new id that is on now, its map open from an hour ago for a day; its id. */
    static String eventOnNow() {
        Store store = Servers.store();
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        long now = System.currentTimeMillis();
        String from = local.format(new Date(now - 3600_000L)), to = local.format(new Date(now + 20 * 3600_000L));
        synchronized (store) {
            JsonObject e = store.find("events", "100").deepCopy();
            String id = String.valueOf(store.nextId());
            e.addProperty("id", Integer.parseInt(id));
            e.addProperty("permalink", "on-now-" + id);
            e.remove("uuid");
            e.addProperty("start", from);
            e.addProperty("end", to);
            JsonObject day = e.getAsJsonArray("event_map").get(0).getAsJsonObject();
            day.addProperty("day", from.substring(0, 10));
            day.addProperty("start", from);
            day.addProperty("end", to);
            store.list("events").add(e);
            return id;
        }
    }

    /** u's last location on the maps server, or null. */
    static JsonObject mapLocation(Store.User u) {
        Store store = Servers.store();
        synchronized (store) {
            JsonElement l = store.object("map_locations").get(String.valueOf(u.id));
            return l == null ? null : l.getAsJsonObject();
        }
    }

    private EventMoreSupport() {
    }
}
