/*
 * Extends the person data with follow state, counts and a list of photo URLs, and exposes that
 * list as a first photo or as Photo objects.
 */
package com.bravelin.api.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class ProfileInfo
	extends PersonBase
	implements Serializable
{
	public boolean is_followed;
	public ArrayList<String> profile_photos = new ArrayList<String>();
	public String tag_line;
	public int followers_count;
	public int following_count;

	public String getMainPhoto()
	{
		if (profile_photos == null)
			return null;

		if (profile_photos.isEmpty())
			return null;

		return profile_photos.get(0);
	}
	/**
	 * Always returns a new list, which is empty when profile_photos is null.
	 */
	public Collection<Photo> getPhotos()
	{
		ArrayList<Photo> photos = new ArrayList<Photo>();

		if (profile_photos != null)
			for (String photo_src : profile_photos)
				photos.add(new Photo(photo_src));

		return photos;
	}
}
