/*
 * Describes one social link with its key, value, icon URL and any validation error, and picks a
 * bundled drawable from the key when a fallback icon is needed.
 */
package com.bravelin.api.data;

import android.text.TextUtils;

import com.bravelin.R;

public class SocialEntry
{
	public static class Keys
	{
		public static final String Facebook  = "facebook";
		public static final String Instagram = "instagram";
		public static final String Twitter   = "twitter";
		public static final String WebPage   = "web_page";
		public static final String LinkedIn   = "linkedin";
		public static final String Tiktok   = "tiktok";
		public static final String Snapchat   = "snapchat";
		public static final String YouTube   = "youtube";
		public static final String Soundcloud   = "soundcloud";
		public static final String Spotify   = "spotify";
	}

	public String key;
	public String name;
	public String value;
	public String icon_src;

	public String hint;
	public String error;

	public boolean hasError()
	{
		return !TextUtils.isEmpty(error);
	}

	public String getError()
	{
		return error;
	}

	/**
	 * Calling equals on the constant means a null key just matches nothing. Null, unknown and
	 * web_page keys have no branch here, so they fall through to R.drawable.empty.
	 */
	public int getFallbackIconResourceId()
	{
		if (Keys.Facebook.equals(key))
			return R.drawable.ic_page_social_facebook;
		if (Keys.Instagram.equals(key))
			return R.drawable.ic_page_social_instagram;
		if (Keys.Twitter.equals(key))
			return R.drawable.ic_page_social_twitter;
		if (Keys.LinkedIn.equals(key))
			return R.drawable.ic_page_social_linkedin;
		if (Keys.Tiktok.equals(key))
			return R.drawable.ic_page_social_tiktok;
		if (Keys.Snapchat.equals(key))
			return R.drawable.ic_page_social_snapchat;
		if (Keys.Soundcloud.equals(key))
			return R.drawable.ic_page_social_soundcloud;
		if (Keys.Spotify.equals(key))
			return R.drawable.ic_page_social_spotify;
		if (Keys.YouTube.equals(key))
			return R.drawable.ic_page_social_youtube;

		return R.drawable.empty;
	}
}
