/*
 * Holds one notification: text fields, read state, deeplink, category, optional actions and an
 * action status. The timestamp string is turned into a Calendar through BaseResponse.getDate. The
 * action list can be re-serialized to JSON with Gson, and the status helpers compare action_status
 * with the Accepted constant.
 */
package com.bravelin.api.data;

import android.text.TextUtils;

import com.bravelin.api.contracts.BaseResponse;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class Notification implements Serializable {
    public Integer id;
    public String verb;
    public String timestamp;
    private Calendar timestamp_calendar;
    public String action_object;
    public String actor;
    public String target;
    public boolean unread;
    public String deeplink;
    public String category;
    public String thumbnail;
    public String action_status;
    public ArrayList<Action> actions = new ArrayList<>();
    public String chat_message;
    public Integer event_id;
    public String sharing_uuid;
    public Integer delivery_status_id;


    public static class Categories {
        public static final String General = "general";
        public static final String System = "system";
        public static final String Artists = "artists";
        public static final String Chats = "chats";
        public static final String Events = "events";
        public static final String Friends = "friends";
        public static final String Advertisements = "advertisements";
        public static final String Products = "products";
        public static final String MeetUp = "meet_ups";
        public static final String Society = "society";
        public static final String WinGame = "win_games";
        public static final String Venues = "venues";
    }

    /**
     * The result is stored in timestamp_calendar, so each later call passes the earlier result
     * back to BaseResponse.getDate.
     */
    public Calendar getTimestamp() {
        timestamp_calendar = BaseResponse.getDate(timestamp, timestamp_calendar);
        return timestamp_calendar;
    }

    public static class Action implements Serializable {
        public String name;
        public String key;
    }

    /**
     * Serializes the actions list to JSON with a new Gson instance; returns null when the list is
     * null or empty.
     */
    public String getActionsJson() {
        if (hasActions())
            return new Gson().toJson(actions);
        return null;
    }

    public boolean hasActions() {
        return actions != null && !actions.isEmpty();
    }

    public boolean hasActionStatus() {
        return !TextUtils.isEmpty(action_status);
    }

    /**
     * Exact, case-sensitive comparison with Accepted; a null status gives false.
     */
    public boolean isActionAccepted() {
        return TextUtils.equals(ActionStatus.Accepted, action_status);
    }

    public static class ActionStatus {
        public static final String Accepted = "Accepted";
    }
}
