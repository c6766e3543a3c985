/*
 * Status response holding a list of NewMeetupProfile entries, initialised empty.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.NewMeetupProfile;

import java.util.ArrayList;

public class NewMeetupResponse extends BaseStatusResponse {
    public ArrayList<NewMeetupProfile> profiles = new ArrayList<>();
}
