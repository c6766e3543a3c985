/*
 * Contract holding an age range, page, gender and preference string.
 */
package com.bravelin.api.contracts;

public class NewMeetupContract extends BaseContract {
    public Integer age_min, age_max;
    public int page, gender;
    public String preference;
}
