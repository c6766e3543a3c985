/*
 * Base model for a feed post, filled from response fields, that sorts the post by its post_type
 * string and reads media details from an attachment supplied by each subclass. Every media check
 * first confirms the post type and then asks the attachment. A YouTube answer therefore needs a
 * video post and an attachment whose video_type is "youtube" with a non-empty link. Photo lookups
 * give an empty list or 0 unless the post is a photo post with an attachment.
 */
package com.bravelin.api.data;

import android.text.TextUtils;

import com.bravelin.api.contracts.BaseResponse;

import java.util.ArrayList;
import java.util.Calendar;

public abstract class BasePost
{
	public int id;
	public String message;
	public String post_type;
	public String created_at;
	public String soundcloud_iframe;
	public String soundcloud_thumbnail;
	public String vimeo_thumbnail_url;
	private Calendar created_date = null;
	
	public static final String TYPE_ALL = "";
	public static final String TYPE_TEXT = "text_post";
	public static final String TYPE_PHOTO = "photo_post";
	public static final String TYPE_VIDEO = "video_post";
	public static final String TYPE_MUSIC = "music_post";
	
	/**
	 * Media details of a post; subclasses supply the photo list. Each provider check needs both
	 * its type and its link to be non-empty, so a known type with a blank link counts as absent.
	 */
	public static abstract class BaseAttachment
	{
		public String music_type;
		public String music_link;
		public String video_type;
		public String video_link;
		
		public abstract ArrayList<Photo> getPhotos();
		
		public boolean isYoutube()
		{
			if(TextUtils.isEmpty(video_type))
				return false;
			if(TextUtils.isEmpty(video_link))
				return false;
			return video_type.equals("youtube");
		}
		public boolean isVimeo()
		{
			if(TextUtils.isEmpty(video_type))
				return false;
			if(TextUtils.isEmpty(video_link))
				return false;
			return video_type.equals("vimeo");
		}
		public boolean isSoundcloud()
		{
			if(TextUtils.isEmpty(music_type))
				return false;
			if(TextUtils.isEmpty(music_link))
				return false;
			return music_type.equals("soundcloud");
		}
		public int getPhotosCount()
		{
			ArrayList<Photo> photos = getPhotos();
			// A null photo list counts as no photos, so callers never have to null-check before
			// counting.
			if(photos==null)
				return 0;
			return photos.size();
		}
	}
	public abstract BaseAttachment getAttachment();

	public boolean hasAttachment()
	{
		return getAttachment() != null;
	}
	
	/**
	 * Exact, case-sensitive match on post_type; a null or empty post_type never matches any type.
	 */
	private boolean is(String type)
	{
		if(TextUtils.isEmpty(post_type))
			return false;
		return post_type.equals(type);
	}
	
	public boolean isVideo()
	{
		return is(TYPE_VIDEO);
	}
	
	public boolean isPhoto()
	{
		return is(TYPE_PHOTO);
	}
	
	public boolean isText()
	{
		return is(TYPE_TEXT);
	}
	
	public boolean isMusic()
	{
		return is(TYPE_MUSIC);
	}

	/**
	 * The post-type check runs before the attachment check. A music post whose attachment claims
	 * "youtube" still returns false.
	 */
	public boolean isYoutube()
	{
		if(!isVideo())
			return false;
		BaseAttachment attachment = getAttachment();
		if(attachment==null)
			return false;
		return attachment.isYoutube();
	}
	public boolean isVimeo()
	{
		if(!isVideo())
			return false;
		BaseAttachment attachment = getAttachment();
		if(attachment==null)
			return false;
		return attachment.isVimeo();
	}
	public boolean isSoundcloud()
	{
		if(!isMusic())
			return false;
		BaseAttachment attachment = getAttachment();
		if(attachment==null)
			return false;
		return attachment.isSoundcloud();
	}
	
	/**
	 * A fresh empty list stands for "no photos" when the type or the attachment rules them out, so
	 * callers can iterate straight away.
	 */
	public ArrayList<Photo> getPhotos()
	{
		if(!isPhoto())
			return new ArrayList<Photo>();
		BaseAttachment attachment = getAttachment();
		if(attachment==null)
			return new ArrayList<Photo>();
		return attachment.getPhotos();
	}
	
	public int getPhotosCount()
	{
		if(!isPhoto())
			return 0;
		BaseAttachment attachment = getAttachment();
		if(attachment==null)
			return 0;
		return attachment.getPhotosCount();
	}

	public Calendar getCreatedDate()
	{
		// Parsing is left to BaseResponse.getDate, which is given the raw created_at text and the
		// created_date field.
		return BaseResponse.getDate(created_at, created_date);
	}
}
