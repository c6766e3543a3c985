/*
 * Contract holding a preference string and the id to match on.
 */
package com.bravelin.api.contracts;

public class NewMeetupMatchContract extends BaseContract {
    public String preference;
    public int id;
}
