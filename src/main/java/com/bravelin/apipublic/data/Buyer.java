/*
 * Holds a buyer's profile as a serializable data object, built from a login response by from.
 * Gender is a nullable numeric code that matches the Unknown, Male and Female constants, and the
 * isGender* checks compare against those codes.
 */
package com.bravelin.apipublic.data;

import com.bravelin.api.contracts.LoginResponse;

import java.io.Serializable;

public class Buyer implements Serializable {
    public static final long Unknown = 0L;
    public static final long Male    = 1L;
    public static final long Female  = 2L;

    public String  birth_date;
    public String  city;
    public String  country;
    public String  email;
    public String  first_name;
    public Long    gender;
    public String  language;
    public String  last_name;

    /**
     * Copies the profile fields from the login response; language is not set here and stays null.
     */
    public static Buyer from(LoginResponse loginResponse) {
        Buyer b = new Buyer();
        b.gender         = (long)loginResponse.gender;
        b.birth_date     = loginResponse.birth_date;
        b.city           = loginResponse.city;
        b.country        = loginResponse.country;
        b.email          = loginResponse.email;
        b.first_name     = loginResponse.first_name;
        b.last_name      = loginResponse.last_name;
        return b;
    }

    public boolean isGenderMale() {
        return isGender(Male);
    }

    public boolean isGenderFemale() {
        return isGender(Female);
    }

    public boolean isGenderUnknown() {
        return isGender(Unknown);
    }

    /**
     * A null or Unknown stored gender counts as Unknown, so isGenderUnknown is true for gender
     * null or 0, while isGenderMale needs gender equal to 1. The null checks come before each
     * unboxing comparison, and the final match uses longValue rather than comparing Long
     * references.
     */
    private boolean isGender(Long genderToCompare) {
        boolean isGenderEmpty = genderToCompare == null || genderToCompare == Unknown;
        isGenderEmpty = isGenderEmpty && (gender == null || gender == Unknown);
        return isGenderEmpty || (genderToCompare != null && gender != null && genderToCompare.longValue() == gender.longValue());
    }
}
