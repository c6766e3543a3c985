/*
 * Holds a profile's music styles and activity lists, and turns the liked and loved style lists
 * into display text through the inherited translation helper. Each result is kept in a private
 * field that is handed back to the helper on the next call.
 */
package com.bravelin.api.data;

import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.VariablesResponse;

import java.io.Serializable;
import java.util.ArrayList;

public class ProfileDetails
	extends BaseResponse
	implements Serializable
{
	public MusicStyles music_styles;
	public ArrayList<Favourite> upcoming_activities = new ArrayList<Favourite>();
	public ArrayList<Favourite> past_activities = new ArrayList<Favourite>();

	private String music_styles_like = null;
	private String music_styles_love = null;

	/**
	 * Returns null without touching the cached text when no music styles were received; otherwise
	 * the helper's result replaces the cache.
	 */
	public String getMusicLiking(VariablesResponse variables)
	{
		if (music_styles == null)
			return null;

		music_styles_like = getMusicStylesTranslated(music_styles.like, music_styles_like, variables, null);

		return music_styles_like;
	}
	public String getMusicLoving(VariablesResponse variables)
	{
		if (music_styles == null)
			return null;

		music_styles_love = getMusicStylesTranslated(music_styles.love, music_styles_love, variables, null);

		return music_styles_love;
	}

	public static class MusicStyles
		implements Serializable
	{
		public ArrayList<String> like = new ArrayList<String>();
		public ArrayList<String> love = new ArrayList<String>();
	}
}
