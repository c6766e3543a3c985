/*
 * Search result with one list per result kind, plus check-in id lists and a match group.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.Artist;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.Photo;
import com.bravelin.api.data.Profile;
import com.bravelin.api.data.Review;
import com.bravelin.api.data.Venue;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchResponse extends BaseResponse implements Serializable {
    private static final long serialVersionUID = -6419659905091166679L;

    /**
     * Lists start empty so callers can iterate without setup; hasReviews still guards against a
     * null reviews list.
     */
    public ArrayList<Venue> venues = new ArrayList<Venue>();
    public ArrayList<Event> events = new ArrayList<Event>();
    public ArrayList<Profile> people = new ArrayList<Profile>();
    public ArrayList<Artist> artists = new ArrayList<Artist>();
    public ArrayList<Photo> photos = new ArrayList<Photo>();
    public ArrayList<Review> reviews = new ArrayList<Review>();
    public ArrayList<Integer> venues_check_ins = new ArrayList<Integer>();
    public ArrayList<Integer> events_check_ins = new ArrayList<Integer>();

    public Integer match_group;

    public boolean hasReviews(){
        return reviews != null && !reviews.isEmpty();
    }
}
