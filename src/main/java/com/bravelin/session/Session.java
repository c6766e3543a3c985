/*
 * Holds the signed-in user's LoginResponse in one process-wide instance. It is loaded from the
 * default preferences on the first instance() call, and save() rewrites it whole after every
 * change. Each getter copies the volatile login field into a local before testing it, so a
 * concurrent set(null) cannot null it between the check and the read. Setters change fields of the
 * stored object in place and then persist it; with no session they do nothing. The rated flag has
 * its own key outside the LoginResponse, so set(null) leaves it untouched.
 */
package com.bravelin.session;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.FeedbackResponse;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.SettingsContract;
import com.bravelin.api.data.community.Page;
import com.bravelin.bus.BusProvider;
import com.bravelin.tools.LocationBase;

import java.util.Calendar;
import java.util.LinkedHashSet;

/**
 * The signed-in user's session: the current LoginResponse, kept as JSON in the default
 * preferences so it survives restarts. A session exists while it carries an auth token; set(null)
 * ends it. Every getter reads the stored LoginResponse and answers null, false or -1 without one.
 */
public class Session {
    private static final String KEY_LOGIN = "com.bravelin.session.login";
    private static final String KEY_RATED = "com.bravelin.session.rated";
    /**
     * An account counts as new for one day after it was created.
     */
    private static final long NEW_USER_MS = 24 * 60 * 60 * 1000;

    private static Session THIS;

    /**
     * synchronized so that two threads making the first call at the same moment get one instance
     * and a single read of the preferences.
     */
    public static synchronized Session instance() {
        if (THIS == null) {
            THIS = new Session();
        }
        return THIS;
    }

    private final SharedPreferences prefs;
    /**
     * volatile so a set() on one thread is seen by getters on others; each reader takes one copy
     * per call and works only with that copy.
     */
    private volatile LoginResponse login;

    private Session() {
        // getDefaultSharedPreferences needs the application context, so the first instance() call
        // must come after BaseApplication can supply it.
        prefs = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
        // A stored value that no longer parses is dropped, as if there were no session.
        login = BaseResponse.fromJsonSafe(prefs.getString(KEY_LOGIN, null), LoginResponse.class);
    }

    /**
     * Takes one copy of login so the written JSON matches a single state even if set() runs
     * meanwhile. commit() writes synchronously, so this call blocks until the preferences are
     * written. Putting null removes the key, which is how set(null) forgets the session.
     */
    private synchronized void save() {
        final LoginResponse current = login;
        prefs.edit().putString(KEY_LOGIN, current == null ? null : current.toJson()).commit();
    }

    // region Core state

    /**
     * Stores the new state and, for a new sign-in state, tells the views and repositories on the bus
     * (ChatRepository and many screens take their token and session from the LoginResponse event).
     */
    public void set(LoginResponse value) {
        // Assigned before save() so that save() persists the new value. A null value is stored as
        // a removed key but is not posted, so bus subscribers hear about sign-ins and updates but
        // never about sign-outs.
        login = value;
        save();
        if (value != null) BusProvider.instance().post(value);
    }

    /**
     * Returns the live object, not a copy; changes made through it reach storage only when a
     * setter here or set() next calls save().
     */
    public LoginResponse get() {
        return login;
    }

    /**
     * An empty token counts as no session, even when a LoginResponse is stored.
     */
    public boolean exists() {
        return !TextUtils.isEmpty(getToken());
    }

    public String getToken() {
        final LoginResponse l = login;
        return l == null ? null : l.auth_token;
    }

    // endregion

    // region Identity

    public int getId() {
        final LoginResponse l = login;
        // -1 means there is no session; otherwise the stored LoginResponse supplies the id.
        return l == null ? -1 : l.getId();
    }

    public String getUuid() {
        final LoginResponse l = login;
        return l == null ? null : l.getUuid();
    }

    public boolean isUuid(String uuid) {
        final String own = getUuid();
        // With no own uuid this is always false, so a null or empty argument never matches; own
        // "a1" with argument "a1" gives true.
        return !TextUtils.isEmpty(own) && own.equals(uuid);
    }

    public String getEmail() {
        final LoginResponse l = login;
        return l == null ? null : l.email;
    }

    /**
     * Changes the stored object in place, so a caller already holding get()'s result sees the new
     * email too.
     */
    public void setEmail(String email) {
        final LoginResponse l = login;
        if (l == null) return;
        l.email = email;
        save();
    }

    public String getPhone() {
        final LoginResponse l = login;
        return l == null ? null : l.phone_number;
    }

    public String getFirstName() {
        final LoginResponse l = login;
        return l == null ? null : l.first_name;
    }

    public String getLastName() {
        final LoginResponse l = login;
        return l == null ? null : l.last_name;
    }

    public String getFullName() {
        final LoginResponse l = login;
        return l == null ? null : l.getFullName();
    }

    public String getLanguage() {
        final LoginResponse l = login;
        return l == null ? null : l.language;
    }

    public String getCity() {
        final LoginResponse l = login;
        return l == null ? null : l.getCity();
    }

    /**
     * The coordinates of the user's own city, or null when the session has none.
     */
    public LocationBase getHomeLocation() {
        final LoginResponse l = login;
        // Builds a new LocationBase from the stored lat and lon on every call, so changing the
        // result never touches the session.
        if (l == null || !l.hasLonLat()) return null;
        final LocationBase location = new LocationBase();
        location.setLat(l.lat);
        location.setLon(l.lon);
        return location;
    }

    public String getProfilePhoto() {
        final LoginResponse l = login;
        return l == null ? null : l.profile_photo;
    }

    /**
     * @param save whether the change is written to storage at once
     */
    public void setProfilePhoto(String photo, boolean save) {
        // With save false the new photo lives only in memory until the next save() from any setter
        // or set(), and it is lost if the process ends first.
        final LoginResponse l = login;
        if (l == null) return;
        l.profile_photo = photo;
        if (save) save();
    }

    public Page getAsPage() {
        final LoginResponse l = login;
        return l == null ? null : l.getAsPage();
    }

    // endregion

    // region Profile flags

    public boolean isAdult() {
        final LoginResponse l = login;
        return l != null && l.isAdult();
    }

    public boolean isAdmin() {
        final LoginResponse l = login;
        return l != null && l.isAdmin();
    }

    /**
     * Hidden means the profile is shown to nobody.
     */
    public boolean isHidden() {
        // A missing settings or privacy block reads as not hidden.
        final SettingsContract settings = getSettings();
        return settings != null && settings.privacy != null
                && settings.privacy.show_my_profile == SettingsContract.Privacy.SHOW_PROFILE_NOBODY;
    }

    public boolean isVisibleInVisitors() {
        final SettingsContract settings = getSettings();
        return settings != null && settings.privacy != null && settings.privacy.show_my_check_ins_in_visitors;
    }

    public boolean isMeetupEnabled() {
        final SettingsContract settings = getSettings();
        return settings != null && settings.meet_up_preferences != null && settings.meet_up_preferences.is_enabled;
    }

    /**
     * True during the first day after the account was created. An unknown creation time is not new.
     */
    public boolean isNewUser() {
        // The limit is 24 * 60 * 60 * 1000 = 86,400,000 ms. An account created 23 hours ago gives
        // 82,800,000 ms, so true; at 25 hours it is false. A creation time in the future gives a
        // negative difference and also counts as new.
        final LoginResponse l = login;
        final Calendar created = l == null ? null : l.getCreatedAt();
        return created != null && System.currentTimeMillis() - created.getTimeInMillis() < NEW_USER_MS;
    }

    /**
     * Only the id decides; a stored access token without an id reads as not linked.
     */
    public boolean hasFacebook() {
        final LoginResponse l = login;
        return l != null && !TextUtils.isEmpty(l.fb_id);
    }

    /**
     * Both values are written together with one save; a null id makes hasFacebook() false
     * afterwards.
     */
    public void setFacebook(String fbId, String fbToken) {
        final LoginResponse l = login;
        if (l == null) return;
        l.fb_id = fbId;
        l.fb_access_token = fbToken;
        save();
    }

    // endregion

    // region Confirmation

    public boolean requiresLoginConfirmation() {
        final LoginResponse l = login;
        return l != null && l.requiresLoginConfirmation();
    }

    public boolean requiresEmailConfirmation() {
        final LoginResponse l = login;
        return l != null && l.requiresEmailConfirmation();
    }

    public boolean requiresPhoneConfirmation() {
        final LoginResponse l = login;
        return l != null && l.requiresPhoneConfirmation();
    }

    // endregion

    // region Settings

    /**
     * The stored settings object itself: callers change it and hand it back through setSettings.
     */
    public SettingsContract getSettings() {
        final LoginResponse l = login;
        return l == null ? null : l.settings;
    }

    /**
     * Replaces the settings on the stored LoginResponse and saves it; isHidden,
     * isVisibleInVisitors, isMeetupEnabled and getMusicStyles read the new object at once.
     */
    public void setSettings(SettingsContract settings) {
        final LoginResponse l = login;
        if (l == null) return;
        l.settings = settings;
        save();
    }

    /**
     * The music styles the user likes (a preference above 0), as a new set, or null without any
     * music preferences.
     */
    public LinkedHashSet<String> getMusicStyles() {
        final SettingsContract settings = getSettings();
        return settings == null ? null : settings.getMusicStylesGreaterThan(0);
    }

    // endregion

    // region Onboarding and guest mode

    public boolean getOnboardingCompleted() {
        final LoginResponse l = login;
        // Without a session, both the onboarding and skip flags read false and their setters do
        // nothing, so neither can be set before sign-in.
        return l != null && l.onboarding_completed;
    }

    public void setOnboardingCompleted(boolean completed) {
        final LoginResponse l = login;
        if (l == null) return;
        l.onboarding_completed = completed;
        save();
    }

    public boolean getUserSkipped() {
        final LoginResponse l = login;
        return l != null && l.user_skipped;
    }

    public void setUserSkipped(boolean skipped) {
        final LoginResponse l = login;
        if (l == null) return;
        l.user_skipped = skipped;
        save();
    }

    // endregion

    // region Rating

    public boolean isRated() {
        // Read from preferences on each call rather than from the LoginResponse, so it outlives
        // sign-out until clearRated removes it.
        return prefs.getBoolean(KEY_RATED, false);
    }

    /**
     * Stores the flag and tells the views on the bus (BaseActivity refreshes its drawer).
     */
    public void setRated(boolean rated) {
        // commit() finishes before the event is posted, so a subscriber that calls isRated() sees
        // the new value.
        prefs.edit().putBoolean(KEY_RATED, rated).commit();
        postRated(rated);
    }

    /**
     * @param notify whether the views on the bus are told
     */
    public void clearRated(boolean notify) {
        // Removing the key makes isRated() fall back to false; with notify, the views hear false
        // just as they would from setRated(false).
        prefs.edit().remove(KEY_RATED).commit();
        if (notify) postRated(false);
    }

    /**
     * Reuses the FeedbackResponse type as the event, so it reaches every subscriber that handles
     * FeedbackResponse; only app_rating_exists is set on it.
     */
    private static void postRated(boolean rated) {
        final FeedbackResponse event = new FeedbackResponse();
        event.app_rating_exists = rated;
        BusProvider.instance().post(event);
    }

    // endregion
}
