/*
 * Check-in save request for a venue or an event, with dates, a reason, tags and meeting options.
 */
package com.bravelin.api.contracts;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.ArrayList;

public class CheckinSaveContract extends BaseContract implements Serializable {
    public String token;

    public Integer venue;
    public Integer event;

    public String check_in_date;
    public String check_out_date;

    public Integer reason;
    public ArrayList<Integer> tags = new ArrayList<Integer>();
    public Boolean is_open_for_meeting_up;
    public Boolean is_check_in;

    public MeetingOptions meeting_up_options = new MeetingOptions();

    @Override
    public String toJson() {
        // serializeNulls makes Gson write unset fields as explicit JSON nulls instead of leaving
        // them out. Because tags and meeting_up_options start non-null, by default they appear as
        // [] and as an object of nulls.
        Gson gson = new GsonBuilder().serializeNulls().create();

        return gson.toJson(this);
    }

    public static class MeetingOptions implements Serializable {
        public String meeting_up__casual;
        public String meeting_up__dating;
        public String meeting_up__business;
    }
}
