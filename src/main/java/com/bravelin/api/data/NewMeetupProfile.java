/*
 * Profile extended with the event or venue of a new meetup. getEventVenueName prefers the event
 * name over the venue name.
 */
package com.bravelin.api.data;

public class NewMeetupProfile extends Profile {
    private static final long serialVersionUID = -1084008338849406657L;
    public Event event;
    public Venue venue;

    public String getEventVenueName() {
        if (event != null)
            return event.name;
        if (venue != null)
            return venue.name;
        return null;
    }
}
