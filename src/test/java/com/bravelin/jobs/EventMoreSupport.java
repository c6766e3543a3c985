/*
 * Shared store setup and readers for the event and search tests. Users are made fresh, and events
 * are copied from one in the store with new times and ids, so no test sees marks or data left by
 * another. The readers return what the server recorded: map locations, reviews and share links.
 * Every access to the store is done while holding its lock, because server threads change the same
 * lists. MarkerIcons is a Robolectric shadow that makes map marker icons from bitmaps directly.
 */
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
        // WalletSupport creates the account, and EventSupport then signs in again with its email
        // to set up the event session.
        Store.User u = WalletSupport.signIn(firstName);
        return EventSupport.signIn(u.email(), "secret9");
    }

    /** A copy of event 100 under a new id that is on now, its map open from an hour ago for a day; its id. */
    static String eventOnNow() {
        // -3600_000 ms is one hour before now and 20 * 3600_000 ms is twenty hours after. For
        // example, at 12:00 the copy runs from 11:00 to 08:00 the next day.
        return eventCopy("100", -3600_000L, 20 * 3600_000L);
    }

    /** A copy of the data file's event base under a new id, from now + from to now + to (ms), its map days and points (if any) too; its id. */
    static String eventCopy(String base, long from, long to) {
        Store store = Servers.store();
        // No time zone is set, so the times are formatted in the default zone with no offset, as
        // local wall times.
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        long now = System.currentTimeMillis();
        String start = local.format(new Date(now + from)), end = local.format(new Date(now + to));
        // The lock is held across the read, the copy and the adds, so the server never sees the
        // new event without its points.
        synchronized (store) {
            // base must exist in the events list; find returning null would make deepCopy throw.
            // The deep copy leaves the base event untouched.
            JsonObject e = store.find("events", base).deepCopy();
            String id = String.valueOf(store.nextId());
            // The new id is used twice: as a number for "id" and "event_id", and in the permalink
            // "copy-<id>".
            e.addProperty("id", Integer.parseInt(id));
            e.addProperty("permalink", "copy-" + id);
            // The uuid is removed so that the copy is not found as the base event by uuid.
            e.remove("uuid");
            e.addProperty("start", start);
            e.addProperty("end", end);
            if (e.has("event_map"))
                for (JsonElement d : e.getAsJsonArray("event_map")) {
                    // substring(0, 10) is the yyyy-MM-dd part of start, so every map day is the
                    // start day, even when end falls on the next date.
                    d.getAsJsonObject().addProperty("day", start.substring(0, 10));
                    d.getAsJsonObject().addProperty("start", start);
                    d.getAsJsonObject().addProperty("end", end);
                }
            store.list("events").add(e);
            // Points are matched on the base's event_id, given the id as a string. Each copy gets
            // only the start day in its days list.
            for (JsonObject poi : store.where("pois", "event_id", base)) {
                JsonObject copy = poi.deepCopy();
                copy.addProperty("event_id", Integer.parseInt(id));
                copy.add("days", new com.google.gson.JsonArray());
                copy.getAsJsonArray("days").add(start.substring(0, 10));
                store.list("pois").add(copy);
            }
            return id;
        }
    }

    /** u's last location on the maps server, or null. */
    static JsonObject mapLocation(Store.User u) {
        Store store = Servers.store();
        synchronized (store) {
            // Locations are keyed by the user's numeric id as a string, and a missing key returns
            // null.
            JsonElement l = store.object("map_locations").get(String.valueOf(u.id));
            return l == null ? null : l.getAsJsonObject();
        }
    }

    /** u's reviews of the event in the server's store. */
    static java.util.List<JsonObject> reviews(String eventId, Store.User u) {
        Store store = Servers.store();
        synchronized (store) {
            java.util.List<JsonObject> out = new java.util.ArrayList<>();
            // Reviews of the event are filtered by comparing the user id as strings, since the
            // store may hold it as a number.
            for (JsonObject r : store.where("reviews", "event_id", eventId))
                if (String.valueOf(u.id).equals(r.get("user_id").getAsString())) out.add(r);
            return out;
        }
    }

    /** A review of the event by the data file's user, rated recommend (0-10), written at createdAt. */
    static void review(String eventId, int userId, String comment, int recommend, String createdAt) {
        Store store = Servers.store();
        synchronized (store) {
            JsonObject r = new JsonObject();
            // The id is drawn from the same counter as events and photos, so it is unique across
            // the store.
            r.addProperty("id", store.nextId());
            r.addProperty("event_id", Integer.parseInt(eventId));
            r.addProperty("user_id", userId);
            r.addProperty("comment", comment);
            r.addProperty("created_at", createdAt);
            r.add("ratings", new JsonObject());
            r.getAsJsonObject("ratings").addProperty("recommend", recommend);
            store.list("reviews").add(r);
        }
    }

    /** The share link u made last on the server, or null. */
    static JsonObject shareLink(Store.User u) {
        Store store = Servers.store();
        synchronized (store) {
            JsonObject last = null;
            // Every link of the user is walked, and the one the store lists last is kept; null
            // means the user has none.
            for (JsonObject l : store.where("sharing_links", "user_id", String.valueOf(u.id))) last = l;
            return last;
        }
    }

    /** The phone's Maps SDK makes marker icons from bitmaps; its renderer is not here (README), so an icon is the bitmap as it is. */
    @org.robolectric.annotation.Implements(com.google.android.gms.maps.model.BitmapDescriptorFactory.class)
    public static class MarkerIcons {
        @org.robolectric.annotation.Implementation
        protected static com.google.android.gms.maps.model.BitmapDescriptor fromBitmap(android.graphics.Bitmap image) {
            // The bitmap is wrapped unchanged as the descriptor's object, so tests can hand
            // bitmaps to the map without a renderer.
            return new com.google.android.gms.maps.model.BitmapDescriptor(com.google.android.gms.dynamic.ObjectWrapper.wrap(image));
        }
    }

    /**
     * Only the static helpers are meant to be used, so the class cannot be made.
     */
    private EventMoreSupport() {
    }
}
