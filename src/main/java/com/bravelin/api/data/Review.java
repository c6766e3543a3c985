/*
 * Models one user review with its author, text, like counts and optional ratings, plus null-safe
 * accessors; the inherited getDate helper turns the created_at string into a Calendar, which is
 * cached.
 */
package com.bravelin.api.data;

import android.text.TextUtils;

import com.bravelin.api.contracts.BaseResponse;

import java.io.Serializable;
import java.util.Calendar;

public class Review
	extends BaseResponse
	implements Serializable, HasId
{
	public static final int MAX_RATING = 5;

	public static class Ratings
		extends BaseResponse
		implements Serializable
	{
		/**
		 * Null and exactly zero both count as no value; unboxing happens only after the null
		 * check.
		 */
		private static boolean isEmpty(Float f)
		{
			return ((f == null) || (f == 0.0f));
		}

		public String comment;
		public Float recommend;

		public Float decoration;
		public Float location;
		public Float atmosphere;
		public Float line_up;
		public Float facilities;

		public Float logistics;
		public Float sound_quality;
		public Float price_ticket;

		/**
		 * Only the recommend score decides emptiness: a ratings object with recommend 0 and
		 * location 4 still counts as empty.
		 */
		public boolean isEmpty()
		{
			return isEmpty(recommend);
		}
	}

	public Integer id;
	public PersonBase profile;
	public String comment;
	public String created_at;
	public int likes;
	public int dislikes;
	public boolean is_expanded;
	public boolean is_liked;
	public boolean is_disliked;
	public Ratings ratings;
	private Calendar created_at_cal = null;

	public boolean hasProfile()
	{
		return (profile != null);
	}
	public boolean hasRatings()
	{
		return (ratings != null);
	}
	public boolean hasComment()
	{
		return !TextUtils.isEmpty(comment);
	}
	/**
	 * Returns false when the review has no author, so an anonymous review never matches any id.
	 */
	public boolean isBy(int id)
	{
		if (profile == null)
			return false;

		return (profile.getId() == id);
	}
	@Override
	public int getId()
	{
		if (id == null)
			return 0;

		return id;
	}
	public String getProfileUuid()
	{
		if (profile == null)
			return null;

		return profile.getUuid();
	}
	public Calendar getDateCalendar()
	{
		created_at_cal = getDate(created_at, created_at_cal);
		return created_at_cal;
	}
}
