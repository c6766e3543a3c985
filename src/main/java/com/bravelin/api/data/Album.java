/*
 * Photo album with an id, an optional event, a publish flag, counts, a name and a list of
 * thumbnail photos. The position-based getters return null rather than failing when the position
 * is at or past the end of the list.
 */
package com.bravelin.api.data;

import com.bravelin.api.contracts.BaseResponse;

import java.io.Serializable;
import java.util.ArrayList;

public class Album extends BaseResponse implements Serializable, HasId {

	public Integer id;

    public VenueNew.Event event;

    @Override
    public int getId() {
        // A missing id reads as -1.
        if(id == null) return -1;
        return id;
    }

    public Boolean is_published;

    public boolean isPublished() {
        if(is_published == null) return false;
        return is_published;
    }

    public int photos_count;
    public int total_size;

	public ArrayList<Photo> thumbnails = new ArrayList<Photo>();

    /**
     * Counts the loaded thumbnails list, not photos_count.
     */
    public int size() {
        return thumbnails.size();
    }

    public Photo getPhoto(int position) {
        // Positions at or past the list size give null; e.g. with 3 thumbnails, position 3 returns
        // null.
        if(thumbnails.isEmpty() || thumbnails.size() <= position)
            return null;
        return thumbnails.get(position);
    }

	public String getPhotoThumbnail(int position) {
        Photo photo = getPhoto(position);
        if(photo == null)
            return null;
        return photo.getThumbnail();
	}

    public String getPhotoMedium(int position) {
        Photo photo = getPhoto(position);
        if(photo == null)
            return null;
        return photo.getMedium();
    }

    public String name;

    public boolean isEmpty() {
        // A null list also counts as empty here.
        return thumbnails == null || thumbnails.isEmpty();
    }
}
