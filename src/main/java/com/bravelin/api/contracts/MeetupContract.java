/*
 * Contract pairing an id with an event id for a meetup.
 */
package com.bravelin.api.contracts;

public class MeetupContract extends BaseContract {
    public int id;
    public int event;
}
