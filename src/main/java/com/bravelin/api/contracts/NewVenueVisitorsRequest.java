/*
 * Filter parameters for venue visitor lists: a date string, an age range and an optional gender,
 * where a null gender means both. The date is set from either a string or a Calendar and read back
 * as a Calendar through BaseResponse.getDate; isToday, isFuture and isPast compare that result
 * with the current time. getDefault builds ages 16 to 50, both genders, and the given or current
 * date.
 */
package com.bravelin.api.contracts;

import android.text.TextUtils;

import com.bravelin.api.APIClient;

import java.io.Serializable;
import java.util.Calendar;

//params for new venue visitors
public class NewVenueVisitorsRequest extends BaseContract implements Serializable {
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;
    public static final int GENDER_UNKNWON = 0;
    /**
     * Null marks no gender filter, which is why the gender field is an Integer.
     */
    public static final Integer GENDER_BOTH = null;

    /**
     * Reset by both setDate overloads, so a value from an older date is never passed to
     * BaseResponse.getDate.
     */
    private transient Calendar date_cal = null;
    public String date;
    public int age_min, age_max;
    public Integer gender;

    public void setDate(String date) {
        this.date_cal = null;
        this.date = date;
    }

    public void setDate(Calendar date) {
        this.date_cal = null;
        // Formatted with APIClient.DateFormat; a null Calendar clears the date.
        this.date = date == null ? null : APIClient.DateFormat.format(date.getTime());
    }
    public Calendar getDateCalendar() {
        return BaseResponse.getDate(this.date, this.date_cal);
    }
    public String getDate() {
        return date;
    }
    public boolean hasDate() {
        return !TextUtils.isEmpty(date);
    }

    public static NewVenueVisitorsRequest getDefault() {
        return getDefault(Calendar.getInstance());
    }
    public static NewVenueVisitorsRequest getDefault(Calendar cal) {
        final NewVenueVisitorsRequest def = new NewVenueVisitorsRequest();
        def.age_min = 16;
        def.age_max = 50;
        def.gender = GENDER_BOTH;
        def.setDate(cal);
        return def;
    }


    public static boolean isGender(Integer value, Integer filter) {
        // A null filter matches only a null value. A filter of 0 is handled as both, so
        // isGender(null, 0) is true and isGender(1, 0) is false.
        if (filter == null)
            return value == null;
        if (filter == 0)
            return isGender(value, GENDER_BOTH);
        // Otherwise the two Integer values are compared with ==.
        return value == filter;
    }
    public boolean isGender(Integer gender) {
        return isGender(this.gender, gender);
    }


    public boolean isToday() {
        final Calendar now = Calendar.getInstance();
        final Calendar date = getDateCalendar();
        // A missing date counts as today, while isFuture and isPast return false for it.
        return date == null
                ? true
                : date.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && date.get(Calendar.MONTH) == now.get(Calendar.MONTH)
                && date.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH);
    }
    public boolean isFuture() {
        final Calendar now = Calendar.getInstance();
        final Calendar date = getDateCalendar();
        // Compares full millisecond times, not calendar days.
        return date == null
                ? false
                : now.getTimeInMillis() < date.getTimeInMillis();
    }
    public boolean isPast() {
        final Calendar now = Calendar.getInstance();
        final Calendar date = getDateCalendar();
        return date == null
                ? false
                : now.getTimeInMillis() > date.getTimeInMillis();
    }

}
