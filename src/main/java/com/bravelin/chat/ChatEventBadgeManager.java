/*
 * Tracks two timestamps per event id to decide whether an event's chat shows a new-messages badge:
 * "current" is the newest message time known, and "user" is the time up to which the user counts
 * as caught up. Both maps live in memory and are written back to preferences on every change.
 * fetch asks the chat API for the newest time, raises current and posts a badge event when user is
 * older. setCurrentAsUser marks everything known as seen, and the handle methods raise both marks
 * at once so a time they report never produces a badge.
 */
package com.bravelin.chat;

import android.content.Context;

import com.bravelin.BaseApplication;
import com.bravelin.api.APIClient;
import com.bravelin.apichat.contracts.BaseResponse;
import com.bravelin.apichat.contracts.ChatBadgeEventResponse;
import com.bravelin.apichat.contracts.ChatBadgeTimeResponse;
import com.bravelin.apichat.contracts.ChatOverviewResponse;
import com.bravelin.apichat.retrofit.AppicChatServiceGenerator;
import com.bravelin.bus.BusProvider;
import com.bravelin.db.realm.chat.ChatItemRealm;
import com.bravelin.session.Session;
import com.bravelin.tools.preferences.PreferenceCustom;

import java.util.Calendar;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class ChatEventBadgeManager {

    /**
     * Event id to epoch milliseconds. The named subclass gives PreferenceCustom a concrete class
     * token, which HashMap<Integer, Long> cannot supply.
     */
    public static class BadgesMap extends HashMap<Integer, Long> {}

    private static final String KEY_CURRENT = "com.bravelin.event.badge.chats.current.v1";
    private final PreferenceCustom<BadgesMap> prefCurrent;
    /**
     * In-memory copy of the stored current marks; every change must be followed by prefCurrent.set
     * or it is lost on restart.
     */
    private BadgesMap listCurrent;

    private static final String KEY_USER = "com.bravelin.event.badge.chats.user.v2";
    private final PreferenceCustom<BadgesMap> prefUser;
    /**
     * Per-event time the user has seen up to; compared against current to decide the badge.
     */
    private BadgesMap listUser;

    private ChatEventBadgeManager() {
        final Context context = BaseApplication.getAppContext();

        prefCurrent = new PreferenceCustom<>(context, KEY_CURRENT, BadgesMap.class);
        listCurrent = prefCurrent.get();
        // A missing stored value starts empty, so getCurrent and getUser return 0 for every event.
        if (listCurrent == null) listCurrent = new BadgesMap();

        prefUser = new PreferenceCustom<>(context, KEY_USER, BadgesMap.class);
        listUser = prefUser.get();
        if (listUser == null) listUser = new BadgesMap();
    }

    /**
     * Lazily created singleton shared by all callers, so both maps are shared state.
     */
    private static ChatEventBadgeManager THIS = null;

    public static ChatEventBadgeManager instance() {
        if (THIS == null) {
            THIS = new ChatEventBadgeManager();
        }

        return THIS;
    }

    /**
     * Asynchronous: the result arrives in the callback, which updates current and posts a
     * ChatBadgeEventResponse.
     */
    public void fetch(final int eventId) {
        AppicChatServiceGenerator.createService(Session.instance().getToken())
                .badgeTime("event", String.valueOf(eventId), null, null, true)
                .enqueue(new Callback<ChatBadgeTimeResponse>() {
            @Override
            public void onResponse(Call<ChatBadgeTimeResponse> call, Response<ChatBadgeTimeResponse> response) {
                if (response == null) return;
                if (!response.isSuccessful()) return;

                ChatBadgeTimeResponse time = response.body();
                if (time == null) return;

                long timeMillis = time.getNewestMillis();

                long userMillis = getUser(eventId);
                setCurrent(eventId, timeMillis);

                // Example: user 1000 and newest 1500 give true; equal values give false. An event
                // never seen has user 0, so any positive newest time shows the badge.
                boolean hasMore = (userMillis < timeMillis);
                BusProvider.instance().post(new ChatBadgeEventResponse(eventId, hasMore));
            }

            // On failure nothing is stored and no event is posted, so the badge keeps its previous
            // state.
            @Override
            public void onFailure(Call<ChatBadgeTimeResponse> call, Throwable t) {

            }
        });
    }

    /**
     * Each mark only moves forward; an older timeMillis leaves it and its preference untouched.
     */
    private void setCurrentAndUser(int eventId, long timeMillis) {
        if (getCurrent(eventId) < timeMillis) {
            listCurrent.put(eventId, timeMillis);
            prefCurrent.set(listCurrent);
        }

        if (getUser(eventId) < timeMillis) {
            listUser.put(eventId, timeMillis);
            prefUser.set(listUser);
        }
    }

    private void setCurrent(int eventId, long timeMillis) {
        if (getCurrent(eventId) >= timeMillis) return;

        listCurrent.put(eventId, timeMillis);
        prefCurrent.set(listCurrent);
    }

    private long getCurrent(int eventId) {
        Long l = listCurrent.get(eventId);
        if (l == null) return 0;

        return l;
    }

    private long getUser(int eventId) {
        Long l = listUser.get(eventId);
        if (l == null) return 0;

        return l;
    }

    /**
     * Copies current into user even when it is lower; if current has no entry, user becomes 0.
     */
    public void setCurrentAsUser(int eventId) {
        long now = getCurrent(eventId);
        Timber.d("BADGE= %d", now);

        listUser.put(eventId, now);
        prefUser.set(listUser);
    }

    public void clear() {
        listCurrent = new BadgesMap();
        listUser = new BadgesMap();

        prefCurrent.set(listCurrent);
        prefUser.set(listUser);
    }

    /**
     * Removes only the current mark; the user mark stays, and a false badge event is posted right
     * away.
     */
    public void clear(int eventId) {
        listCurrent.remove(eventId);
        prefCurrent.set(listCurrent);

        BusProvider.instance().post(new ChatBadgeEventResponse(eventId, false));
    }

    public void handle(int eventId, ChatItemRealm item) {
        if (item == null) return;
        if (item.realmGet$s() == null) return;

        // The Realm date is formatted as UTC text, "+0000" is rewritten as "Z", and
        // BaseResponse.getDate parses it back into a Calendar to get milliseconds.
        final long timeMillis =
                BaseResponse.getDate(APIClient.DateTimeISOUTCFormat.format(item.realmGet$s()).replace("+0000", "Z"), (Calendar) null).getTimeInMillis();

        Timber.d("BADGE MESSAGE= %d", timeMillis);
        setCurrentAndUser(eventId, timeMillis);
    }

    public void handle(int eventId, ChatOverviewResponse overview) {
        if (overview == null) return;

        // Uses the server's current UTC time from the overview rather than a message time.
        final long timeMillis = overview.getUtcNow().getTimeInMillis();
        Timber.d("BADGE OVERVIE= %d", timeMillis);

        setCurrentAndUser(eventId, timeMillis);
    }
}
