/*
 * Models a venue from an API response and turns its free-form details map into display values.
 * getDetails looks each key up in VariablesResponse, renders the raw value by the variable's
 * control kind in the app language, and caches the label-to-value map. ensureAttributesLoaded and
 * ensureSocial copy known keys from details into private cached fields. The attribute getters read
 * only those fields, so ensureAttributesLoaded must run before them. The social getters fall back
 * to details on their own.
 */
package com.bravelin.api.data;

import android.content.Context;
import android.text.TextUtils;

import com.bravelin.R;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.Tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

public class EventVenueBase extends BaseResponse implements
        Serializable,
        HasId {

    /**
     * Fixed so serialized venues stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = -9202568857542976880L;

    public Integer id;
    public String name;
    public String photo;
    public String secondary_photo;
    public String category;
    /**
     * Primitive, so it is 0 when the response omits it.
     */
    public float distance;
    public Float overall_rating;
    public Integer reviews_count;
    public Integer visitors_count;
    public String short_description;
    public String long_description;
    public Location location;
    public Boolean is_user_checked_in;
    public Boolean is_already_reviewed;
    public Boolean is_followed;
    public ArrayList<Slider> slider = new ArrayList<>();
    /**
     * Keys are variable names; the code below handles String, Boolean, Double and ArrayList
     * values.
     */
    public HashMap<String, Object> details = new HashMap<>();

    /**
     * Cache handed to BaseResponse.getCategoryTranslated and replaced by whatever it returns.
     */
    private String category_translated;
    /**
     * Empty until a getDetails call produces entries; an empty result is computed again on the
     * next call.
     */
    private HashMap<String, String> details_translated = new HashMap<>();

    public Slider getFirstSlider() {
        if (!hasSlider()) return null;
        return slider.get(0);
    }

    private boolean hasSlider() {
        return slider != null && !slider.isEmpty();
    }

    public boolean hasLocation() {
        return location != null && location.isValid();
    }

    public String getCategoryTranslated(VariablesResponse variablesResponse) {
        category_translated = getCategoryTranslated(category, variablesResponse, category_translated);
        return category_translated;
    }

    public HashMap<String, String> getDetails(Context context, VariablesResponse variablesResponse, boolean skipSocial, boolean skipMusic) {
        // A non-empty cached map is returned whatever the flags, so skipSocial and skipMusic
        // matter only on the call that first fills it.
        if (!details_translated.isEmpty() || details.isEmpty()) return details_translated;
        // Any failure, for example a null variablesResponse or a list element that is not a
        // String, is logged and leaves the previous map in place.
        try {
            details_translated = getDetailsKeyValueTranslated(context, variablesResponse, skipSocial, skipMusic);
        } catch (Throwable ex) {
            Timber.e(ex);
        }
        return details_translated;
    }

    private HashMap<String, String> getDetailsKeyValueTranslated(Context context, VariablesResponse variablesResponse, boolean skipSocial, boolean skipMusic) {
        HashMap<String, String> result = new HashMap<>();
        // Two-letter app language used for both the label and the option translations.
        String lang = AppLanguage.getTwoLetter();
        String translation = null;
        Variable variable;

        for (Map.Entry<String, Object> item : details.entrySet()) {
            if (item == null) continue;

            Object objValue = item.getValue();
            if (objValue == null) continue;

            String key = item.getKey();
            if (TextUtils.isEmpty(key)) continue;

            // Skips the seven older social keys; the TikTok and Partyflock keys are not in this
            // list and still appear.
            if (skipSocial && (
                    TextUtils.equals(KEY_FACEBOOK, key) ||
                            TextUtils.equals(KEY_TWITTER, key) ||
                            TextUtils.equals(KEY_INSTAGRAM, key) ||
                            TextUtils.equals(KEY_SOUNDCLOUD, key) ||
                            TextUtils.equals(KEY_YOUTUBE, key) ||
                            TextUtils.equals(KEY_SNAPCHAT, key) ||
                            TextUtils.equals(KEY_SPOTIFY, key)
            )) continue;
            if (skipMusic && (
                    TextUtils.equals("variable_main_music_style", key) ||
                            TextUtils.equals("variable_music_style", key)
            )) continue;

            variable = variablesResponse.variables.getVariable(key);

            // Skips keys with no known variable, no control kind, or no label in the current
            // language.
            if (variable == null || TextUtils.isEmpty(variable.control)) continue;
            if ((translation = variable.getTranslation(lang)) == null || translation.isEmpty()) continue;

            String value = "";
            // multiple_choice: each option key in the list is translated and unknown ones are
            // dropped, so ["a","b"] with only "a" known yields just a's translation; results are
            // joined with ", ".
            if (variable.control.equals("multiple_choice")) {
                ArrayList<String> valuesTranslated = new ArrayList<>();

                if (!(objValue instanceof ArrayList<?>)) continue;
                for(String s : (ArrayList<String>)objValue) {
                    BaseVariable baseVariable = variable.getOption(s);
                    if (baseVariable == null) continue;
                    valuesTranslated.add(baseVariable.getTranslation(lang));
                }
                value = Tools.join(", ", valuesTranslated.toArray(new String[valuesTranslated.size()]));
            } else if (variable.control.equals("boolean")) {
                // boolean: a Double of exactly 1.0 means yes and any other number means no; a
                // Boolean is used as is.
                if (objValue instanceof Double) {
                    value = (double)objValue == 1d ? context.getString(R.string.yes) : context.getString(R.string.no);
                } else if (objValue instanceof Boolean) {
                    value = (objValue != null && (boolean)objValue) ? context.getString(R.string.yes) : context.getString(R.string.no);
                } else continue;
            } else if (variable.control.equals("free_text")) {
                if (!(objValue instanceof String)) continue;
                value = (String)objValue;
            } else if (variable.control.equals("select")) {
                if (!(objValue instanceof String)) continue;
                BaseVariable baseVariable = variable.getOption((String)objValue);
                if (baseVariable == null) continue;
                value = baseVariable.getTranslation(lang);
            }
            // Any other control kind leaves the value empty, so the entry is dropped.
            if (TextUtils.isEmpty(value)) continue;
            // Entries are keyed by translated label, so two variables with the same label keep
            // only the one met last in map order.
            result.put(translation, value);
        }
        return result;
    }

    @Override
    public int getId() {
        // Missing id maps to 0.
        return id == null ? 0 : id;
    }

    public boolean isFollowed() {
        return is_followed != null && is_followed;
    }

    public static final String KEY_FACEBOOK = "variable_facebook_page";
    public static final String KEY_TWITTER = "variable_twitter";
    public static final String KEY_INSTAGRAM = "variable_instagram";
    public static final String KEY_SOUNDCLOUD = "variable_soundcloud";
    public static final String KEY_YOUTUBE = "variable_youtube";
    public static final String KEY_SNAPCHAT = "variable_snapchat";
    public static final String KEY_SPOTIFY = "variable_spotify";

    /**
     * Read by ensureSocial and the getters, but not hidden by skipSocial in getDetails.
     */
    public static final String KEY_TIKTOK = "variable_tiktok";
    public static final String KEY_PARTYFLOCK = "variable_partyflock";

    /**
     * Attribute keys interpreted by ensureAttributesLoaded.
     */
    public static final String KEY_CREDIT_CARDS = "variable_accepts_credit_card";
    public static final String KEY_MIN_AGE = "variable_minimum_age";
    public static final String KEY_WHEELCHAIR_ACCESSIBLE = "variable_wheelchair_accessible";
    public static final String KEY_PARKING = "variable_parking_available";
    public static final String KEY_COAT_HANGING = "variable_coat_hanging";

    /**
     * Social link caches, null until ensureSocial or the matching getter fills them.
     */
    private String cachedFacebook;
    private String cachedTwitter;
    private String cachedInstagram;
    private String cachedSoundcloud;
    private String cachedYoutube;
    private String cachedSnapchat;
    private String cachedSpotify;
    private String cachedTiktok;

    private String cachedPartyflock;

    private String cachedMinAge;
    /**
     * These stay false, and cachedMinAge stays null, until ensureAttributesLoaded finds the key.
     */
    private boolean cachedCreditCards;
    private boolean cachedIsWheelchairAccessible;
    private boolean cachedParking;
    private boolean cachedCoatHanging;

    /**
     * Each known key overwrites its cache, and a missing key leaves the old value. Credit cards
     * are true for a non-empty list, min age is kept only as a String, wheelchair access needs
     * Boolean true, and coat hanging is true for any String except "coat_hanging_no".
     */
    public void ensureAttributesLoaded() {
        for (Map.Entry<String,Object> item : details.entrySet()) {
            if (item == null) continue;
            String key = item.getKey();
            if (TextUtils.isEmpty(key)) continue;
            Object value = item.getValue();
            if (value == null) continue;

            if (TextUtils.equals(KEY_CREDIT_CARDS, key)) {
                cachedCreditCards = value instanceof ArrayList && !((ArrayList<?>) value).isEmpty();
                continue;
            }
            if (TextUtils.equals(KEY_MIN_AGE, key)) {
                cachedMinAge = value instanceof String ? (String)value : null;
                continue;
            }
            if (TextUtils.equals(KEY_WHEELCHAIR_ACCESSIBLE, key)) {
                cachedIsWheelchairAccessible = value instanceof Boolean && (Boolean)value;
                continue;
            }
            if (TextUtils.equals(KEY_PARKING, key)) {
                cachedParking = parseParking(value);
                continue;
            }
            if (TextUtils.equals(KEY_COAT_HANGING, key)) {
                cachedCoatHanging = value instanceof String && !TextUtils.equals((String) value, "coat_hanging_no");
            }
        }
    }

    /**
     * A String counts unless it is empty or exactly "No". A List counts if any String element
     * contains "yes" in any case, so ["No", "Yes, paid"] gives true. Any other type gives false.
     */
    private boolean parseParking(Object value) {
        if (value instanceof String) {
            String valueStr = (String) value;
            return !TextUtils.isEmpty(valueStr) && !TextUtils.equals(valueStr, "No");
        } else if (value instanceof List) {
            for (Object item : ((List) value)) {
                if (!(item instanceof String)) continue;

                String itemStr = (String) item;
                if (
                        !TextUtils.isEmpty(itemStr) &&
                                itemStr.toLowerCase(Locale.US).contains("yes")
                ) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasCreditCards() {
        return cachedCreditCards;
    }

    public String getMinAge() {
        return cachedMinAge;
    }

    public boolean hasMinAge() {
        return !TextUtils.isEmpty(getMinAge());
    }

    public boolean isWheelchairAccessible() {
        return cachedIsWheelchairAccessible;
    }

    public boolean hasParking() {
        return cachedParking;
    }

    public boolean hasCoatHanging() {
        return cachedCoatHanging;
    }

    /**
     * Copies String values for all nine social keys into their caches and ignores values of other
     * types.
     */
    public void ensureSocial() {
        for (Map.Entry<String,Object> item : details.entrySet()) {
            if (item == null) continue;
            String key = item.getKey();
            if (TextUtils.isEmpty(key)) continue;
            Object value = item.getValue();
            if (value == null || !(value instanceof String)) continue;
            if (TextUtils.equals(KEY_FACEBOOK, key)) {
                cachedFacebook = (String)value;
            } else if (TextUtils.equals(KEY_TWITTER, key)) {
                cachedTwitter = (String)value;
            } else if (TextUtils.equals(KEY_INSTAGRAM, key)) {
                cachedInstagram = (String)value;
            } else if (TextUtils.equals(KEY_SOUNDCLOUD, key)) {
                cachedSoundcloud = (String)value;
            } else if (TextUtils.equals(KEY_YOUTUBE, key)) {
                cachedYoutube = (String)value;
            } else if (TextUtils.equals(KEY_SNAPCHAT, key)) {
                cachedSnapchat = (String)value;
            } else if (TextUtils.equals(KEY_SPOTIFY, key)) {
                cachedSpotify = (String)value;
            } else if (TextUtils.equals(KEY_TIKTOK, key)) {
                cachedTiktok = (String)value;
            } else if (TextUtils.equals(KEY_PARTYFLOCK, key)) {
                cachedPartyflock = (String)value;
            }
        }
    }

    // Returns the cached value if set, otherwise looks it up in details ("" when missing)
    public String getSocial(String key, String value) {
        // A non-null cached value wins, even "". A key that is missing or not a String yields "",
        // which the getters then cache. With details null or empty, the null is returned uncached
        // and checked again next time.
        if (value != null || details == null || details.isEmpty()) return value;
        Object objValue = details.get(key);

        return
            objValue instanceof String ?
                    (String)objValue :
                    "";
    }

    public String getFacebook() {
        return cachedFacebook = getSocial(KEY_FACEBOOK, cachedFacebook);
    }
    public String getTwitter() {
        return cachedTwitter = getSocial(KEY_TWITTER, cachedTwitter);
    }
    public String getInstagram() {
        return cachedInstagram = getSocial(KEY_INSTAGRAM, cachedInstagram);
    }
    public String getSoundcloud() {
        return cachedSoundcloud = getSocial(KEY_SOUNDCLOUD, cachedSoundcloud);
    }
    public String getYoutube() {
        return cachedYoutube = getSocial(KEY_YOUTUBE, cachedYoutube);
    }
    public String getSnapchat() {
        return cachedSnapchat = getSocial(KEY_SNAPCHAT, cachedSnapchat);
    }
    public String getSpotify() {
        return cachedSpotify = getSocial(KEY_SPOTIFY, cachedSpotify);
    }
    public String getTiktok() {
        return cachedTiktok = getSocial(KEY_TIKTOK, cachedTiktok);
    }
    public String getPartyflock() {
        return cachedPartyflock = getSocial(KEY_PARTYFLOCK, cachedPartyflock);
    }
    /**
     * The has* checks are true only for a non-empty link string.
     */
    public boolean hasFacebook() {
        return !TextUtils.isEmpty(getFacebook());
    }
    public boolean hasTwitter() {
        return !TextUtils.isEmpty(getTwitter());
    }
    public boolean hasInstagram() {
        return !TextUtils.isEmpty(getInstagram());
    }
    public boolean hasSoundcloud() {
        return !TextUtils.isEmpty(getSoundcloud());
    }
    public boolean hasYoutube() {
        return !TextUtils.isEmpty(getYoutube());
    }
    public boolean hasSnapchat() {
        return !TextUtils.isEmpty(getSnapchat());
    }
    public boolean hasSpotify() {
        return !TextUtils.isEmpty(getSpotify());
    }
    public boolean hasTiktok() {
        return !TextUtils.isEmpty(getTiktok());
    }
    public boolean hasPartyflock() {
        return !TextUtils.isEmpty(getPartyflock());
    }
}
