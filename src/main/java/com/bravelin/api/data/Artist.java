/*
 * Artist profile whose extra attributes arrive in the untyped details map. Social links are read
 * from fixed keys in that map, and Facebook is looked up under two keys. getDetails turns the map
 * into a table of translated label to translated value, using the variable definitions in a
 * VariablesResponse and the app's two-letter language. The result is cached in details_translated
 * once it is non-empty. The nested Contest records whether the user has voted.
 */
package com.bravelin.api.data;

import android.content.Context;
import android.text.TextUtils;

import com.bravelin.R;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.Tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Artist extends Profile implements Serializable {

	private static final long serialVersionUID = 578797738679752239L;

    /**
     * Keys into details; VARIABLE_FACEBOOK_2 is the alternate key, tried after VARIABLE_FACEBOOK.
     */
    public static final String VARIABLE_FACEBOOK = "variable_facebook";
    public static final String VARIABLE_FACEBOOK_2 = "variable_facebook_page";
    public static final String VARIABLE_TWITTER = "variable_twitter";
    public static final String VARIABLE_INSTAGRAM = "variable_instagram";
    public static final String VARIABLE_SOUNDCLOUD = "variable_soundcloud";
    public static final String VARIABLE_YOUTUBE = "variable_youtube";
    public static final String VARIABLE_SNAPCHAT = "variable_snapchat";
    public static final String VARIABLE_SPOTIFY = "variable_spotify";

    /**
     * Sets the inherited is_artist flag, so every Artist reports itself as one.
     */
    public Artist() {
        is_artist = true;
    }

	public String accomplishments;
	public String short_description;
	public String long_description;

    public Integer followers;

    public Boolean has_upcoming_performances;
	/**
	 * A null value from the server reads as false.
	 */
	public boolean hasUpcomingPerformances() {
        if(has_upcoming_performances == null) return false;
        return has_upcoming_performances;
    }

    public String web_page;
	public HashMap<String, Object> details = new HashMap<>();

    public static class Contest implements Serializable {

        private static final long serialVersionUID = -6537502355133542768L;
        public String contest_identifier;
        public boolean has_user_voted;
    }

    public Contest contest;

    public boolean hasContest() {
        return contest != null;
    }

    /**
     * No contest means not voted.
     */
    public boolean isContestVoted() {
        if(contest == null)
            return false;
        return contest.has_user_voted;
    }

    public boolean hasFacebook() {
        // True if either Facebook key is present, even when its value is null or not a string, so
        // getFacebook can still return null when this is true.
        return details.containsKey(VARIABLE_FACEBOOK) || details.containsKey(VARIABLE_FACEBOOK_2);
    }

    public boolean hasTwitter() {
        return details.containsKey(VARIABLE_TWITTER);
    }

    public boolean hasInstagram() {
        return details.containsKey(VARIABLE_INSTAGRAM);
    }

    public boolean hasSoundcloud() {
        return details.containsKey(VARIABLE_SOUNDCLOUD);
    }

    public boolean hasYoutube() {
        return details.containsKey(VARIABLE_YOUTUBE);
    }

    public boolean hasSnapchat() {
        return details.containsKey(VARIABLE_SNAPCHAT);
    }

    public boolean hasSpotify() {
        return details.containsKey(VARIABLE_SPOTIFY);
    }

    /**
     * Returns null for a missing key and for a value of any other type, such as a number or a
     * list.
     */
    private String getVariableAsString(String key) {
        Object object = details.get(key);
        if (object == null || !(object instanceof String)) {
            return null;
        }
        return (String) object;
    }

    public String getFacebook() {
        // An empty or non-string value under the first key falls through to the second key.
        String facebook = getVariableAsString(VARIABLE_FACEBOOK);
        if (TextUtils.isEmpty(facebook)) {
            return getVariableAsString(VARIABLE_FACEBOOK_2);
        }
        return facebook;
    }

    public String getTwitter() {
        return getVariableAsString(VARIABLE_TWITTER);
    }

    public String getInstagram() {
        return getVariableAsString(VARIABLE_INSTAGRAM);
    }

    public String getSoundcloud() {
        return getVariableAsString(VARIABLE_SOUNDCLOUD);
    }

    public String getYoutube() {
        return getVariableAsString(VARIABLE_YOUTUBE);
    }

    public String getSnapchat() {
        return getVariableAsString(VARIABLE_SNAPCHAT);
    }

    public String getSpotify() {
        return getVariableAsString(VARIABLE_SPOTIFY);
    }

    /**
     * Cache for getDetails; it starts empty and is replaced by the translated map.
     */
    private HashMap<String, String> details_translated = new HashMap<>();

	public HashMap<String, String> getDetails(Context context, VariablesResponse variables, List<String> key_blacklist) {
		// Translation runs only while the cache is empty and details has entries. If every entry
		// is filtered out, the work is repeated on each call. Once a non-empty result is cached,
		// the context, variables and blacklist of later calls are ignored.
		if(this.details_translated.isEmpty() && !this.details.isEmpty())
			try {
				this.details_translated = getDetailsKeyValueTranslated(context, variables, key_blacklist);
			} catch (Throwable t){
				t.printStackTrace();	
			}
		return details_translated;
	}

    /**
     * Builds the translated map entry by entry. An entry is dropped when its key or value is
     * missing, when it is blacklisted, when no variable with a control matches the key, when its
     * label or value translates to empty, or when the value type does not fit the control.
     */
    private HashMap<String, String> getDetailsKeyValueTranslated(Context context, VariablesResponse variables, List<String> key_blacklist) {
        HashMap<String, String> transl = new HashMap<>();
        String lang = AppLanguage.getTwoLetter();
        for (Map.Entry<String, Object> detail : this.details.entrySet()) {
            Object value = detail.getValue();
            if (value == null)
                continue;
            String key = detail.getKey();
            if (TextUtils.isEmpty(key))
                continue;

            // Keys listed here are left out of the translated details
            if (key_blacklist != null && !key_blacklist.isEmpty()) {
                if (key_blacklist.contains(key))
                    continue;
            }

            Variable var = variables.variables.getVariable(key);
            if (var == null)
                continue;
            if (TextUtils.isEmpty(var.control))
                continue;
            // The translated label becomes the map key, so two variables with the same label
            // overwrite each other in the result.
            String translated_key = var.getTranslation(lang);
            if (TextUtils.isEmpty(translated_key))
                continue;

            String translated_value = "";
            // Multiple choice expects an ArrayList of option keys. Unknown options are skipped and
            // the rest are joined with ", "; e.g. two known options translated as X and Y give "X,
            // Y".
            if (var.control.equals("multiple_choice")) {
                ArrayList<String> array = new ArrayList<>();
                if (!(value instanceof ArrayList<?>))
                    continue;
                for (String item : (ArrayList<String>) value) {
                    BaseVariable option = var.getOption(item);
                    if (option == null)
                        continue;
                    array.add(option.getTranslation(lang));
                }
                translated_value = Tools.join(", ", array.toArray(new String[array.size()]));
            } else if (var.control.equals("boolean")) {
                // The boolean value is expected as a Double; exactly 1.0 gives the "yes" string
                // and any other number gives "no".
                if (!(value instanceof Double))
                    continue;
                translated_value = context.getString((Double) value == 1d ? R.string.yes : R.string.no);
            } else if (var.control.equals("free_text")) {
                if (!(value instanceof String))
                    continue;
                translated_value = (String) value;
            } else if (var.control.equals("select")) {
                if (!(value instanceof String))
                    continue;
                BaseVariable option = var.getOption((String) value);
                if (option == null)
                    continue;
                translated_value = option.getTranslation(lang);
            } else {
                // Controls other than these four are skipped.
                continue;
            }
            // Entries whose value came out empty, e.g. a multiple choice where no option matched,
            // are left out.
            if (TextUtils.isEmpty(translated_value))
                continue;
            transl.put(translated_key, translated_value);
        }
        return transl;
    }
}
