/*
 * Carries a Facebook sign-up request. The access token, Facebook id and language sit on the outer
 * object, while the profile and location fields live in a nested data object. Each getter returns
 * null, or 0 for gender, while data is absent, and each setter creates data on first use, so
 * callers never have to build it. Both classes implement ILocation, the outer one by delegating to
 * the nested one. The birth date is stored as text and turned into a Calendar on demand, and that
 * result is cached.
 */
package com.bravelin.api.contracts;

import android.text.TextUtils;

import com.bravelin.api.APIClient;
import com.bravelin.tools.ILocation;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;

public class FacebookRegisterContract extends BaseResponse implements Serializable, ILocation {

    public String fb_access_token;
    public String fb_id;
    public String language;
    /**
     * Null until the first setter call; getters check for it instead of creating it.
     */
    public FacebookRegisterContractData data;

    public void setFirstName(final String first_name) {
        if (null == data) data = new FacebookRegisterContractData();
        data.first_name = first_name;
    }
    public String getFirstName() {
        if (null == data) return null;
        return data.first_name;
    }
    public void setLastName(final String last_name) {
        if (null == data) data = new FacebookRegisterContractData();
        data.last_name = last_name;
    }
    public String getLastName() {
        if (null == data) return null;
        return data.last_name;
    }
    public void setEmail(final String email) {
        if (null == data) data = new FacebookRegisterContractData();
        data.email = email;
    }
    public String getEmail() {
        if (null == data) return null;
        return data.email;
    }
    public void setBirthDate(final String birth_date) {
        if (null == data) data = new FacebookRegisterContractData();
        data.birth_date = birth_date;
    }
    public String getBirthDate() {
        if (null == data) return null;
        return data.birth_date;
    }
    public void setGender(final int gender) {
        if (null == data) data = new FacebookRegisterContractData();
        data.gender = gender;
    }
    /**
     * A missing data object and a stored gender of 0 both give 0, so callers cannot tell them
     * apart.
     */
    public int getGender() {
        if (null == data) return 0;
        return data.gender;
    }

    @Override
    public String getCity() {
        if (null == data) return null;
        return data.city;
    }
    @Override
    public void setCity(String city) {
        if (null == data) data = new FacebookRegisterContractData();
        data.city = city;
    }

    @Override
    public String getCountry() {
        if (null == data) return null;
        return data.country;
    }
    @Override
    public void setCountry(String country) {
        if (null == data) data = new FacebookRegisterContractData();
        data.country = country;
    }

    @Override
    public String getCountry_name() {
        if (null == data) return null;
        return data.country_name;
    }
    @Override
    public void setCountry_name(String country_name) {
        if (null == data) data = new FacebookRegisterContractData();
        data.country_name = country_name;
    }

    /**
     * Delegates to the nested accessors, which read and write the latitude and longitude fields.
     */
    @Override
    public Double getLat() {
        if (null == data) return null;
        return data.getLat();
    }

    @Override
    public void setLat(Double lat) {
        if (null == data) data = new FacebookRegisterContractData();
        data.setLat(lat);
    }

    @Override
    public Double getLon() {
        if (null == data) return null;
        return data.getLon();
    }

    @Override
    public void setLon(Double lon) {
        if (null == data) data = new FacebookRegisterContractData();
        data.setLon(lon);
    }

    public Calendar getBirthDateCalendar() {
        if (null == data) return null;
        return data.getBirthDateCalendar();
    }
    /**
     * Unlike the getter, this creates data when it is absent, so afterwards data is non-null even
     * if nothing else was set.
     */
    public void clearBirthDateCalendar() {
        if (null == data) data = new FacebookRegisterContractData();
        data.clearBirthDateCalendar();
    }

    /**
     * True only when data exists and both coordinates are non-null; a coordinate of 0.0 still
     * counts as present.
     */
    public boolean hasLonLat() { return null != data && data.hasLonLat(); }

    public static class FacebookRegisterContractData implements Serializable, ILocation {
        public String first_name;
        public String last_name;
        public String city;
        public String country;
        public String country_name;
        public String email;
        public String birth_date;
        public String language;
        public int gender;
        public Double latitude;
        public Double longitude;

        public String password;

        @Override
        public String getCity() {
            return city;
        }
        @Override
        public void setCity(String city) {
            this.city = city;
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
        public Double getLat() {
            return latitude;
        }

        @Override
        public void setLat(Double lat) {
            this.latitude = lat;
        }

        @Override
        public Double getLon() {
            return longitude;
        }

        @Override
        public void setLon(Double lon) {
            this.longitude = lon;
        }

        /**
         * Cache for getBirthDateCalendar. It is filled from birth_date once and is not refreshed
         * when birth_date changes, so call clearBirthDateCalendar after setting a new date.
         */
        private Calendar birth_date_cal = null;
        public void clearBirthDateCalendar() {
            birth_date_cal = null;
        }
        public Calendar getBirthDateCalendar() {
            // Parses only when nothing is cached and the text is non-empty. It tries the full date
            // format first, then the year-only format. If both fail, the cache stays null and the
            // next call tries again.
            if (null == birth_date_cal && false == TextUtils.isEmpty(birth_date)) {
                // The fallback parse reuses this same Calendar instance, so it is stored only once
                // a parse succeeds.
                Calendar tmpC = Calendar.getInstance();
                try {
                    tmpC.setTime(APIClient.DateFormat.parse(birth_date));
                    birth_date_cal = tmpC;
                } catch (ParseException e) {
                    // fall back to a year-only date
                    try {
                        tmpC.setTime(APIClient.YearFormat.parse(birth_date));
                        birth_date_cal = tmpC;
                    } catch (ParseException ee) {
                    }
                }
            }
            return birth_date_cal;
        }

        /**
         * Both coordinates must be set; a lone latitude or longitude counts as missing.
         */
        public boolean hasLonLat() { return null != longitude && null != latitude; }
    }
}
