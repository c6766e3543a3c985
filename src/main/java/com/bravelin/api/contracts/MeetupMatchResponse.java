/*
 * Status response that adds the profile id from a meetup match.
 */
package com.bravelin.api.contracts;

public class MeetupMatchResponse extends BaseStatusResponse {
    public Integer profile;
}
