/*
 * Carries sign-up or profile edit input across screens in one serializable object. The mode string
 * decides how it is filled: setFacebook copies a third-party profile only in facebook mode, while
 * setMissing fills in only the blanks from a login reply. The location getters and setters let
 * location helpers write city, country and coordinates straight into the same fields.
 */
package com.bravelin.api.contracts;

import android.text.TextUtils;

import com.bravelin.api.data.PhotoUpload;
import com.bravelin.tools.ILocation;

import java.io.Serializable;
import java.util.Calendar;

public class RegisterSession implements ILocation, Serializable {
    /**
     * Gender values taken from LoginResponse, so both classes use the same numbers.
     */
    public static class Genders {
        public static final int GenderMale = LoginResponse.GenderMale;
        public static final int GenderFemale = LoginResponse.GenderFemale;
        public static final int GenderOther = LoginResponse.GenderOther;
    }

    /**
     * Null-safe: with no mode set, every isModeX check returns false.
     */
    public boolean isMode(String mode) { return TextUtils.equals(_mode, mode); }
    public boolean isModeFacebook() { return isMode("facebook"); }
    public boolean isModeRegister() { return isMode("register"); }
    public boolean isModeEdit() { return isMode("edit"); }
    public boolean isModeFillMissing() { return isMode("fill-missing"); }

    public String _mode;
    public String _email;
    public String _password;
    public FacebookRegisterContract _data;

    public String _phone;
    public String _error_phone;
    public String _error_email;

    public String _first_name;
    public String _last_name;
    public String _nick_name;
    /**
     * Boxed so null can mean that no gender is known.
     */
    public Integer _gender;
    public Calendar _birthday;
    public PhotoUpload _photo;
    public String _country;
    public String _city;
    public Double _lat;
    public Double _lon;
    public boolean _install_source_skip;
    public String _install_source;
    public String _install_source_other;
    public boolean _install_reason_skip;
    public String _install_reason;
    public String _install_reason_other;

    /**
     * Does nothing unless data is non-null and the mode is facebook; when it runs, it overwrites
     * the fields below even if they already hold input.
     */
    public void setFacebook(FacebookRegisterContract data) {
        if (data != null && isModeFacebook()) {
            _data = data;
            _email = data.getEmail();
            _first_name = data.getFirstName();
            _last_name = data.getLastName();
            _city = data.getCity();
            _country = data.getCountry();
            _birthday = data.getBirthDateCalendar();
            _gender = Integer.valueOf(data.getGender());
            // 0 means the gender is unknown
            if (_gender.intValue() == 0)
                _gender = null;
        }
    }

    /**
     * Fills only the fields that are still empty or null, so values already entered win over the
     * login data.
     */
    public void setMissing(LoginResponse data) {
        if (data != null) {
            if (TextUtils.isEmpty(_email))
                _email = data.email;
            if (TextUtils.isEmpty(_first_name))
                _first_name = data.first_name;
            if (TextUtils.isEmpty(_last_name))
                _last_name = data.last_name;
            if (TextUtils.isEmpty(_city))
                _city = data.city;
            if (TextUtils.isEmpty(_country))
                _country = data.getCountry();
            if (_birthday == null)
                _birthday = data.getBirthDateCalendar();
            if (_gender == null)
                _gender = data.gender;
            // Gender 0 is turned into null here as in setFacebook, so callers see a single unknown
            // value.
            if (_gender.intValue() == 0)
                _gender = null;
        }
    }

    /**
     * True if either the chosen reason or the free-text alternative is non-empty.
     */
    public boolean hasReason() {
        if (!TextUtils.isEmpty(_install_reason))
            return true;
        if (!TextUtils.isEmpty(_install_reason_other))
            return true;
        return false;
    }

    /**
     * Same rule as hasReason, for the install source fields.
     */
    public boolean hasSource() {
        if (!TextUtils.isEmpty(_install_source))
            return true;
        if (!TextUtils.isEmpty(_install_source_other))
            return true;
        return false;
    }

    @Override
    public Double getLat() {
        return _lat;
    }

    @Override
    public void setLat(Double lat) {
        _lat = lat;
    }

    @Override
    public Double getLon() {
        return _lon;
    }

    @Override
    public void setLon(Double lon) {
        _lon = lon;
    }

    @Override
    public String getCountry() {
        return _country;
    }

    @Override
    public void setCountry(String country) {
        _country = country;
    }

    @Override
    public String getCity() {
        return _city;
    }

    @Override
    public void setCity(String city) {
        _city = city;
    }

    /**
     * The session keeps no country name: the getter always returns null and the setter ignores its
     * value.
     */
    @Override
    public String getCountry_name() {
        return null;
    }

    @Override
    public void setCountry_name(String name) {

    }
}
