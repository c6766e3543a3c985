/*
 * Describes a person received from the API and derives cached values from raw fields. It parses
 * the birth date, then computes age and adult status from it, and it builds an address and a full
 * name. Each result is kept in a private field after the first successful computation.
 */
package com.bravelin.api.data;

import android.text.TextUtils;

import com.bravelin.api.APIClient;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.tools.Tools;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;

public class PersonBase  extends BaseResponse implements Serializable ,HasId,HasUuid{
    public String name;
    public String first_name;
    public String last_name;
    public String thumbnail;
    public String birth_date;
    public Integer gender;
    public String country;
    public String city;
    public String uuid;
    public Integer id;
    public Boolean is_updating;
    public boolean hidden;
    public boolean last;

    private Calendar birth_date_cal = null;

    private String country_name = null;
    private String address = null;
    private String full_name = null;
    private Integer age;

    @Override
    public String getUuid() {
        return uuid;
    }

    public boolean hasUuid()      {
        return !TextUtils.isEmpty(getUuid());
    }


    /**
     * Tries the full date format first and the year-only format second. If both fail, it returns
     * null without caching anything, so the next call parses again.
     */
    public Calendar getBirthDateCalendar() {
        if(birth_date_cal==null && !TextUtils.isEmpty(birth_date)){
            Calendar calendar= Calendar.getInstance();
            try {
                calendar.setTime(APIClient.DateFormat.parse(this.birth_date));
            } catch (ParseException e) {
                try {
                    calendar.setTime(APIClient.YearFormat.parse(this.birth_date));
                } catch (ParseException ex) {
                    return birth_date_cal;
                }
            }
            birth_date_cal=calendar;
        }
        return birth_date_cal;
    }

    /**
     * Calendar.MONTH is zero-based when passed to Tools.getAge. A missing birth date or an
     * IllegalArgumentException leaves age null, and it is retried on the next call.
     */
    public Integer getAge(){
        if(age==null){
            Calendar cal = getBirthDateCalendar();
            if(cal==null)return age;
            try {
                age = Tools.getAge(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            }catch (IllegalArgumentException ex){

            }
        }
        return age;
    }

    /**
     * Overrides the cached age. The birth date is then no longer consulted until age is set back
     * to null.
     */
    public void setAge(Integer age){
        this.age=age;
    }

    /**
     * An unknown age counts as not adult.
     */
    public boolean isAdult(){
        Integer age = getAge();
        return age!=null && age>=18;
    }


    public String getCountryName() {
        // Passes the current cache to the two-argument getCountryName and stores whatever it
        // returns as the new cache.
        return country_name =getCountryName(this.country, country_name );
    }

    /**
     * If the city already contains the country name, the city alone is used. For example, "Lyon,
     * France" with country name "France" stays "Lyon, France", while any other case joins city and
     * country with ", ".
     */
    public String getAddress() {
        if(TextUtils.isEmpty(address) && (!TextUtils.isEmpty(city) || !TextUtils.isEmpty(country))){
            String countryName = getCountryName();
            if(!TextUtils.isEmpty(countryName) && !TextUtils.isEmpty(city) && city.contains(countryName))
                address=city;
            else
                address= Tools.join(", ",new String[]{city, getCountryName()});
        }
        return address;
    }

    public String getFullName() {
        if(TextUtils.isEmpty(full_name) && (!TextUtils.isEmpty(first_name) || !TextUtils.isEmpty(last_name) || !TextUtils.isEmpty(name))){
            full_name=getFullName(name, first_name, last_name);
        }
        return full_name;
    }

    /**
     * A non-empty name wins over the first and last name, which are otherwise joined with a space.
     */
    public static String getFullName(String name, String first_name, String last_name) {
        return TextUtils.isEmpty(name) ? Tools.join(" ", new String[]{first_name, last_name}) : name;
    }

    @Override
    public int getId() {
        return this.id == null ? 0 : this.id;
    }

    public boolean isLast() {
        return last;
    }
    @Override
    public String toString() {
        return getFullName();
    }

    public boolean hasId() {
        return this.id!=null;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public boolean isUpdating() {
        return this.is_updating==null?false:this.is_updating;
    }
}
