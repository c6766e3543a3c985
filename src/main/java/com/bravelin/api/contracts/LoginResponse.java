/*
 * User account data built on a status response: identity, contact, location and birth-date fields,
 * with helpers that turn nullable Boolean and Integer fields into plain values. The birth date is
 * kept as a string; getBirthDateCalendar parses it on demand and getAge derives from that parse,
 * and both results are cached in transient fields that clearBirthDateCalendar resets together. The
 * confirmation checks depend on getFormVersion. getAsPage copies the user into a Page, taking the
 * name rule from the session's settings and the music styles from this object's own settings.
 */
package com.bravelin.api.contracts;

import android.text.TextUtils;

import com.bravelin.api.APIClient;
import com.bravelin.api.data.HasId;
import com.bravelin.api.data.HasUuid;
import com.bravelin.api.data.Photo;
import com.bravelin.api.data.Profile;
import com.bravelin.api.data.community.Page;
import com.bravelin.session.Session;
import com.bravelin.tools.ILocation;
import com.bravelin.tools.Tools;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Random;

public class LoginResponse extends BaseStatusResponse implements ILocation, Serializable, HasId, HasUuid {
    private static final long serialVersionUID = 4270740777278540896L;
    /**
     * These gender codes are not final, so they can be reassigned at run time; isMale compares
     * with the literal 1 instead of GenderMale.
     */
    public static int GenderMale = 1;
    public static int GenderFemale = 2;
    public static int GenderOther = 0;

    public String fb_access_token;
    public String uuid;
    public String auth_token;
    public String first_name;
    public String last_name;

    public Boolean ia; //means logged in user is admin
    public String email;
    public Boolean email_confirmed;
    public String fb_id;
    public Integer id;
    /**
     * Primitive, so an unset gender reads as 0, the same value as GenderOther.
     */
    public int gender;
    public String profile_photo;
    public boolean onboarding_completed;
    public boolean user_skipped;

    public String phone_number;
    public Boolean phone_number_confirmed;

    /**
     * Either coordinate may be null; hasLonLat also treats 0 as missing.
     */
    public Double lat,lon;
    public String country, country_name, city;

    public Boolean contact_email_confirmed;
    public String contact_email;

    public String nick_name;
    /**
     * Parsed first with APIClient.DateFormat, then with APIClient.YearFormat. After assigning this
     * field directly, call clearBirthDateCalendar, or the cached calendar and age stay stale.
     */
    public String birth_date;
    /**
     * Transient cache, so it is rebuilt from birth_date after deserialization.
     */
    private transient Calendar birth_date_cal = null;

    public String language;

    public SettingsContract settings;

    public boolean isMale() {
        return gender == 1;
    }

    /**
     * Resets both caches together because age is derived from the calendar; the next getAge call
     * parses birth_date again.
     */
    public void clearBirthDateCalendar() {
        birth_date_cal = null;
        age = null;
    }
    public Calendar getBirthDateCalendar() {
        // A string that fits neither format leaves the cache null, so each call retries the parse
        // and returns null.
        if (birth_date_cal == null && !TextUtils.isEmpty(birth_date)) {
            Calendar cal = Calendar.getInstance();
            try {
                cal.setTime(APIClient.DateFormat.parse(birth_date));
                birth_date_cal = cal;
            } catch (ParseException e) {
                // Fallback to APIClient.YearFormat when the full date pattern fails.
                try {
                    cal.setTime(APIClient.YearFormat.parse(birth_date));
                    birth_date_cal = cal;
                } catch (ParseException e2) {
                }
            }
        }
        return birth_date_cal;
    }
    public void setBirthdateCalendar(Calendar cal) {
        // A null calendar clears birth_date. Otherwise the date is formatted with the same
        // DateFormat that getBirthDateCalendar tries first, and the caches are reset so the next
        // read parses it again.
        birth_date = cal == null
                ? null
                : APIClient.DateFormat.format(cal.getTime());
        clearBirthDateCalendar();
    }

    public String getUserDisplayName() {
        // Reads the privacy setting from the session's settings, not from this object's settings
        // field.
        SettingsContract settings = Session.instance().getSettings();
        final String last_name = this.last_name;

        // The nickname is used only when display_name is 0 and nick_name is non-empty; a
        // display_name of 1 or an empty nick_name falls back to first and last name.
        return (settings != null && settings.privacy != null && settings.privacy.display_name == 0 && !TextUtils.isEmpty(nick_name))
                ? Profile.getFullName(nick_name, null, null)
                : Profile.getFullName(null, first_name, last_name);
    }
    public String getFullName() {
        return Profile.getFullName(null, first_name, last_name);
    }




    /**
     * Transient cache filled by getAge; it is null before the first call and whenever no age can
     * be derived.
     */
    private transient Integer age;
    public Integer getAge() {
        if (age == null) {
            final Calendar c = this.getBirthDateCalendar();
            if (c != null)
                try {
                    // If Tools.getAge throws IllegalArgumentException, age stays null and the next
                    // call tries again.
                    age = Tools.getAge(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                } catch (IllegalArgumentException ignore) {}
        }
        return age;
    }
    public boolean isAdult(int ageAbove) {
        Integer age = getAge();
        // An unknown age counts as not adult; an age of 18 with the default threshold returns
        // true.
        return age != null && age >= ageAbove;
    }
    public boolean isAdult() {
        return isAdult(18);
    }

    @Override
    public Double getLat() {
        return lat;
    }

    @Override
    public void setLat(Double lat) {
        this.lat = lat;
    }

    @Override
    public Double getLon() {
        return lon;
    }

    @Override
    public void setLon(Double lon) {
        this.lon = lon;
    }

    @Override
    public String getCountry() {
        return country;
    }

    @Override
    public void setCountry(String country) {
        this.country = country;
    }

    @Override
    public String getCountry_name() {
        return country_name;
    }

    @Override
    public void setCountry_name(String country_name) {
        this.country_name = country_name;
    }

    @Override
    public String getCity() {
        return this.city;
    }

    @Override
    public void setCity(String city) {
        this.city = city;
    }

    public boolean hasLonLat() {
        // Zero in either coordinate counts as missing: lat 0 with lon 12.5 returns false.
        return (lon != null && lat != null && lon != 0 && lat != 0);
    }

    @Override
    public int getId() {
        // Returns -1 when id is null.
        return this.id == null ? -1 : this.id;
    }
    @Override
    public String getUuid() {
        return this.uuid;
    }

    public boolean isAdmin() {
        // A null flag reads as false; the confirmed checks below follow the same rule.
        return this.ia != null && this.ia.booleanValue();
    }

    public Integer form_version;
    public int getFormVersion() {
        // A missing form_version reads as 0, which turns off every confirmation check below.
        return this.form_version == null ? 0 : this.form_version.intValue();
    }
    public boolean isPhoneNumberConfirmed() {
        return this.phone_number_confirmed != null && this.phone_number_confirmed.booleanValue();
    }
    public boolean isEmailConfirmed() {
        return this.email_confirmed != null && this.email_confirmed.booleanValue();
    }
    public boolean isContactEmailConfirmed() {
        return this.contact_email_confirmed != null && this.contact_email_confirmed.booleanValue();
    }
    public boolean requiresPhoneConfirmation() {
        // Example: form_version 2, a phone number set and phone_number_confirmed null returns
        // true; form_version null returns false whatever the flags.
        return this.getFormVersion() > 0 && !TextUtils.isEmpty(phone_number) && !isPhoneNumberConfirmed();
    }
    public boolean requiresEmailConfirmation() {
        // Same rule as the phone check, applied to email and email_confirmed.
        return this.getFormVersion() > 0 && !TextUtils.isEmpty(email) && !isEmailConfirmed();
    }
    public boolean requiresLoginConfirmation() {
        return requiresEmailConfirmation() || requiresPhoneConfirmation();
    }



    public Page getAsPage() {
        Page page = new Page();
        page.is_owned = true;
        page._is_from_session = true;
        page.uuid = this.getUuid();
        page.source_id = this.getId();
        page.type = "user";
        page.profile_photo = new Photo();
        // A random id, so the photo id differs on each call.
        page.profile_photo.id = new Random().nextInt();
        page.profile_photo.thumbnail = this.profile_photo;
        // The name follows the session privacy setting through getUserDisplayName.
        page.name = this.getUserDisplayName();
        page.age = this.getAge();
        page.city = this.getCity();
        page.country = this.getCountry();

        final SettingsContract settings = this.settings;
        if (settings != null) {
            // Styles come from this object's settings. music_styles stays unset when none are
            // returned, and empty style names are skipped.
            final LinkedHashSet<String> partyStyles = settings.getMusicStylesGreaterThan(0);
            if (partyStyles != null && !partyStyles.isEmpty()) {
                page.music_styles = new Page.MusicStyles();
                for(String style : partyStyles) {
                    if (TextUtils.isEmpty(style)) continue;
                    page.music_styles.add(new Page.MusicStyle(style, null));
                }
            }
        }

        return page;
    }

    public Calendar getCreatedAt() {
        SettingsContract settings = this.settings;
        // Returns null when settings is missing.
        return settings == null ? null : settings.getCreatedAt();
    }
}
