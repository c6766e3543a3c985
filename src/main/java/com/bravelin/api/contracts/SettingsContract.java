/*
 * Holds a user's settings as one serializable object. It has a map of named integer preference
 * scores and nested privacy, general, push-notification and meetup sections, each created with
 * defaults so none is null on a new instance. The music-preference queries first check
 * hasAnyMusicPreferences, then scan the map and skip null scores. setPreference is the only method
 * here that changes the map. getCreatedAt reads a creation date from the nested sections and
 * caches it on the outer object.
 */
package com.bravelin.api.contracts;

import android.text.TextUtils;

import com.bravelin.api.data.Preference;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public class SettingsContract extends BaseContract implements Serializable {
  /**
   * Keys are preference names and values their scores; setPreference never stores a null value,
   * but the scans below still skip nulls.
   */
  public HashMap<String, Integer> preferences = new HashMap<>();
  public String nick_name;
  public Privacy privacy = new Privacy();
  public General general = new General();
  public PushNotifications push_notifications = new PushNotifications();
  public Meetup meet_up_preferences = new Meetup();

  public boolean hasAnyMusicPreferences () {
    return preferences != null && ! preferences.isEmpty ();
  }
  /**
   * Each non-null score is unboxed and compared with ==, so for a map {"rock"=3, "jazz"=null} a
   * value of 3 gives true and 0 gives false.
   */
  public boolean hasAnyMusicPreferenceEqualTo (int value) {
    if (! hasAnyMusicPreferences ()) return false;
    for (Map.Entry<String, Integer> preference: preferences.entrySet ()) {
      if (preference.getValue () != null && value == preference.getValue ())
        return true;
    }
    return false;
  }
  /**
   * Returns null when the map is null or empty, but an empty set when entries exist and none
   * exceed than. The comparison is strict, so with {"rock"=2, "pop"=3} and than 2 only "pop" is
   * returned. Order follows the HashMap's iteration, not the scores.
   */
  public LinkedHashSet<String> getMusicStylesGreaterThan (int than) {
    if (! hasAnyMusicPreferences ()) return null;
		LinkedHashSet<String> greater_music_styles = new LinkedHashSet<> ();
    for (Map.Entry<String, Integer> preference: preferences.entrySet ()) {
			if (preference.getValue () != null && than < preference.getValue ()) {
				greater_music_styles.add (preference.getKey ());
      }
    }
    return greater_music_styles;
  }
  public boolean hasAnyMusicPreferenceGreaterThan (int value) {
    if (! hasAnyMusicPreferences ()) return false;
    for (Map.Entry<String, Integer> preference: preferences.entrySet ()) {
      if (preference.getValue () != null && value < preference.getValue ())
        return true;
    }
    return false;
  }

  /**
   * Returns null for an unknown name, and throws NullPointerException if preferences has been set
   * to null.
   */
  public Integer getPreferenceValue (String name) {
    return preferences.get (name);
  }

  /**
   * A null value deletes the name instead of storing null, so this method only ever adds non-null
   * scores.
   */
  public void setPreference (Preference preference) {
    if (preference.value == null) preferences.remove (preference.name);
    else preferences.put (preference.name, preference.value);
  }

  public static class Privacy implements Serializable {
    public static final int DISPLAY_NAME_NICKNAME = 0;
    public static final int DISPLAY_NAME_FULLNAME = 1;
    /**
     * New instances default to showing the full name and to a profile visible to members.
     */
    public int display_name= DISPLAY_NAME_FULLNAME;
    public static final int SHOW_PROFILE_NOBODY = 0;
    public static final int SHOW_PROFILE_MEMBERS = 1;
    public int show_my_profile = SHOW_PROFILE_MEMBERS;
    public String created_at;
    private Calendar created_at_calendar;
    public Calendar getCreatedAt () {
      // Hands the raw string and the cached calendar to BaseResponse.getDate and keeps whatever it
      // returns as the new cache.
      return this.created_at_calendar = BaseResponse.getDate (created_at, this.created_at_calendar);
    }
    public boolean show_my_check_ins_in_visitors;
    public boolean show_my_check_ins_on_newsfeed;
    public boolean allow_posting_on_fb;
    public boolean allow_posting_by_friends;
    public boolean show_my_check_ins_on_profile;
    public boolean check_in_on_fb;
  }
  public static class General implements Serializable {
    public static final int FREQUENCY_NEVER = 0;
    public static final int FREQUENCY_WEEKLY = 1;
    public static final int FREQUENCY_MONTHLY = 2;
    public static final int FREQUENCY_QUARTERLY = 3;
    public int newsletter;
    public int activity_email;
    public boolean information_email;

    public String created_at;
    private Calendar created_at_calendar;
    public Calendar getCreatedAt () {
      return this.created_at_calendar = BaseResponse.getDate (created_at, this.created_at_calendar);
    }
    /**
     * These are boxed, so null stays distinct from false.
     */
    public Boolean event_information;
    public Boolean general_information;

    public boolean is_open_for_meeting_up;
    public String meeting_up__casual_description;
    public boolean is_meeting_up_casual_default;
    public String meeting_up__dating_description;
    public boolean is_meeting_up_dating_default;
    public String meeting_up__business_description;
    public boolean is_meeting_up_business_default;
  }

  public static class PushNotifications extends BaseContract implements Serializable {
    /**
     * Every notification category defaults to on.
     */
    public boolean push_notifications_allowed = true;
    public boolean meet_ups = true;
    public boolean events = true;
    public boolean win_games = true;
    public boolean society = true;
  }
  /**
   * The general section is tried first, and privacy only if general yields nothing. Once a
   * non-null calendar is found, later calls return it without asking the sections again.
   */
  public Calendar getCreatedAt () {
    if (created_at_calendar != null) return created_at_calendar;
    if (general != null) created_at_calendar = general.getCreatedAt ();
    if (created_at_calendar != null) return created_at_calendar;
    if (this.privacy != null) created_at_calendar = privacy.getCreatedAt ();
    return created_at_calendar;
  }
  private Calendar created_at_calendar;

  public static class Meetup extends BaseContract implements Serializable {

    /**
     * The string comparison is null-safe, so two nulls count as equal.
     */
    public static boolean isGenderPreference (String haystack, String s) {
      return TextUtils.equals (haystack, s);
    }
    /**
     * Both is derived by exclusion: null, "both" or any unknown string all count as both, and only
     * "female" and "male" return false.
     */
    public static boolean isGenderPreferenceBoth (String gender_preference) {
      return ! (isGenderPreference (gender_preference, GENDER_PREFERENCE_FEMALE) ||
              isGenderPreference (gender_preference, GENDER_PREFERENCE_MALE));
    }
    public boolean isGenderPreference(String s) {
      return TextUtils.equals (gender_preference, s);
    }

    public static final String GENDER_PREFERENCE_FEMALE = "female";
    public boolean isGenderPreferenceFemale() {
      return isGenderPreference(GENDER_PREFERENCE_FEMALE);
    }

    public static final String GENDER_PREFERENCE_MALE = "male";
    public boolean isGenderPreferenceMale() {
      return isGenderPreference(GENDER_PREFERENCE_MALE);
    }

    public static final String GENDER_PREFERENCE_BOTH = "both";
    /**
     * Applies the same exclusion rule as the static form to this instance's gender_preference.
     */
    public boolean isGenderPreferenceBoth() {
      return ! isGenderPreferenceFemale () && ! isGenderPreferenceMale ();
    }

    public boolean hasGenderPreference() {
      // False for null or an empty string.
      return !TextUtils.isEmpty(gender_preference);
    }

    public boolean is_enabled;
    public String gender_preference;

  }
}
