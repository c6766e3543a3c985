/*
 * Contract with a preference string, a profile id and a match group.
 */
package com.bravelin.api.contracts;

public class MeetupMatchContract extends BaseContract {
    public String preference;
    public Integer profile;
    public Integer match_group;
}
