/*
 * Age, gender and date filter sent as a request contract. It parses its date string into a
 * Calendar on demand and keeps the result until it is cleared.
 */
package com.bravelin.api.data;

import android.text.TextUtils;

import com.bravelin.api.APIClient;
import com.bravelin.api.contracts.BaseContract;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;

public class DateAgeGenderFilter  extends BaseContract implements Serializable
{
	private static final long serialVersionUID = 5970197429508773866L;

	public Integer age_min;
	
	public Integer age_max;
	
	public Integer gender;

	public String date;
	
	public String preference;
	
	public boolean isDateFixed;
	
	public Calendar date_min = null;
	
	public Calendar date_max = null;

	private Calendar date_cal = null;
	
	/**
	 * The date is tried first with APIClient.DateFormat and then with YearFormat, so a bare year
	 * can still parse. An empty or unparsable date gives null and nothing is cached. The cached
	 * instance itself is returned, so changing it changes later results.
	 */
	public Calendar getDateCalendar()
	{
		if(this.date_cal!=null)
			return this.date_cal;
		if(TextUtils.isEmpty(date))
			return null;
		Calendar date_cal = Calendar.getInstance();
		try
		{
			date_cal.setTime(APIClient.DateFormat.parse(date));
			this.date_cal = date_cal;
			return date_cal;
		}
		catch(ParseException e1)
		{}
		try
		{
			date_cal.setTime(APIClient.YearFormat.parse(date));
			this.date_cal = date_cal;
			return date_cal;
		}
		catch(ParseException e2)
		{}
		return null;
	}
	/**
	 * Must be called after date changes, because otherwise getDateCalendar keeps returning the old
	 * value.
	 */
	public void clearDateCalendar()
	{
		this.date_cal = null;
	}
}
