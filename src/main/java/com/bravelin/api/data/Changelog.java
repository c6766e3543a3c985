/*
 * Changelog group as sent by the API, with nested records and tags. Nullable boxed fields are read
 * through getters that supply defaults: false for flags, 0 for the minimum version and
 * Integer.MAX_VALUE for the maximum. Date strings are parsed by BaseResponse.getDate with a
 * Calendar field passed along. getMinDate and getMaxDate then turn the optional start and end into
 * a bounded, ordered range.
 */
package com.bravelin.api.data;

import android.text.TextUtils;

import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.tools.Tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

public class Changelog implements HasId, HasUuid, Serializable
{
	public int id;
	public String name;
	public String uuid;
	public String screens;
	public String end_date;
	public String start_date;
	public Boolean update_required;
	public Integer minimum_version;
	public Integer maximum_version;
	public Boolean login_required;
	public Boolean show_for_new_install;
	public String last_update_time;
	public ArrayList<ChangelogRecord> records = new ArrayList<ChangelogRecord>();
	public ArrayList<ChangelogTag> tags = new ArrayList<ChangelogTag>();
	private Calendar start_date_calendar = null;
	private Calendar end_date_calendar = null;
	private Calendar last_update_calendar = null;

	public boolean isUpdateRequired()
	{
		return this.update_required!=null && update_required;
	}

	/**
	 * A missing minimum version becomes 0, so no lower bound applies.
	 */
	public int getMinimumVersion()
	{
		return this.minimum_version==null ? 0 : this.minimum_version.intValue();
	}

	/**
	 * A missing maximum version becomes Integer.MAX_VALUE, which leaves the range open at the top.
	 */
	public int getMaximumVersion()
	{
		return this.maximum_version==null ? Integer.MAX_VALUE : this.maximum_version.intValue();
	}

	public boolean isLoginRequired()
	{
		return this.login_required!=null && login_required==true;
	}

	public boolean isNewInstall()
	{
		return this.show_for_new_install!=null && show_for_new_install==true;
	}
	
	public Calendar getStartDate()
	{
		return BaseResponse.getDate(start_date, start_date_calendar);
	}
	
	public Calendar getEndDate()
	{
		return BaseResponse.getDate(end_date, end_date_calendar);	
	}
	
	/**
	 * A missing start falls back to 2020-01-01 00:00:00, and a missing end falls back to now plus
	 * three years. If the start is after the end, the end is used, so the range never inverts. A
	 * copy is returned so callers can change it freely.
	 */
	public Calendar getMinDate()
	{
		Calendar min = getStartDate();
		Calendar max = getEndDate();
		if(min==null)
			min = BaseResponse.getDate("2020-01-01 00:00:00", null);
		if(max==null)
		{
			max = Calendar.getInstance();
			max.add(Calendar.YEAR, 3);
		}
		if(min.getTimeInMillis() > max.getTimeInMillis())
			min = max;
		return (Calendar) min.clone();
	}

	/**
	 * Uses the same defaults as getMinDate, but an inverted range gives the start here. With a
	 * start of 2030 and an end of 2025, both methods return the 2030 value.
	 */
	public Calendar getMaxDate()
	{
		Calendar min = getStartDate();
		Calendar max = getEndDate();
		if(min==null)
			min = BaseResponse.getDate("2020-01-01 00:00:00", null);
		if(max==null)
		{
			max = Calendar.getInstance();
			max.add(Calendar.YEAR, 3);
		}
		if(min.getTimeInMillis() > max.getTimeInMillis())
			max = min;
		return (Calendar) max.clone();
	}

	/**
	 * An absent or unparsable update time counts as now.
	 */
	public Calendar getLastUpdate()
	{
		Calendar clone = BaseResponse.getDate(last_update_time, last_update_calendar);
		if(clone==null)
			clone = Calendar.getInstance();
		return clone;
	}
	
	@Override
	public int getId()
	{
		return id;
	}
	
	@Override
	public String getUuid()
	{
		return uuid;
	}
	
	/**
	 * Null or empty tag lists give null. Otherwise, distinct non-empty names are joined with "|".
	 * The names come from a HashSet, so their order is not fixed.
	 */
	public String getTags()
	{
		if(tags==null || tags.isEmpty())
			return null;
		HashSet<String> tag_names = new HashSet<String>();
		for(ChangelogTag tag: tags)
		{
			if(tag==null)
				continue;
			if(TextUtils.isEmpty(tag.name))
				continue;
			tag_names.add(tag.name);
		}
		return Tools.join("|", tag_names);
	}
	
	public static class ChangelogRecord implements HasId, Serializable
	{
		public int id;
		public Integer order;
		public String text;
		public String title;
		public String image;
		public String movie;
		public String language;
		
		/**
		 * A missing order sorts as 0.
		 */
		public int getOrder()
		{
			return order==null ? 0 : order.intValue();
		}
		
		@Override
		public int getId()
		{
			return id;
		}
	}
	
	public static class ChangelogTag implements HasId, Serializable
	{
		public int id;
		public String name;
		
		@Override
		public int getId()
		{
			return id;
		}
	}
}
