/*
 * Holds one version-one game from a response and derives typed values from its raw fields. Date
 * strings become calendars through the inherited getDate, and each result is kept in a private
 * field that the next call passes back in. Status can come from the server string, or be
 * recomputed locally by comparing start and end with a clock corrected by the gap between
 * server_time and this object's creation. Nullable numbers and flags read as 0 or false when
 * missing.
 */
package com.bravelin.api.data.win.v1;

import android.net.Uri;
import android.text.TextUtils;

import com.bravelin.api.data.Event;
import com.bravelin.api.data.HasId;
import com.bravelin.tools.DateHelper;

import java.io.Serializable;
import java.util.Calendar;

public class WinGameV1 extends WinGameV1BaseResponse implements Serializable, HasId
{
	public Integer id;
	public Integer min_age;
	public Boolean has_sponsor;
	public String title;
	public Sponsor sponsor;
	public String start;
	public String end;
	public String status;
	public String thumbnail;
	public String server_time;

	public Event event;

	public String deeplink;

	public String shop_deeplink;
	public String close_deeplink;

	public Boolean is_exclusive;
	public String exclusive_game_description;
	public String expiration_text;

	private Calendar start_calendar = null;
	private Calendar end_calendar = null;
	private Calendar server_time_calendar = null;
	/**
	 * Captured when the object is constructed and paired with the server time to measure how far
	 * the local clock is from the server's.
	 */
	private final Calendar create = Calendar.getInstance();

	public boolean hasShopDeeplink()
	{
		return !TextUtils.isEmpty(shop_deeplink);
	}

	public boolean hasCloseDeeplink()
	{
		return !TextUtils.isEmpty(close_deeplink);
	}

	public static final String STATUS_UPCOMING = "upcoming";
	public static final String STATUS_AVAILABLE = "available";
	public static final String STATUS_EXPIRED = "expired";
	public static final String STATUS_UNKNOWN = "unknown";

	@Override
	public int getId()
	{
		if (null == id)
			return 0;
		return id;
	}

	public int getMinAge()
	{
		if (min_age == null)
			return 0;
		return min_age;
	}

	public Calendar getStartTime()
	{
		// The cached calendar is passed back so getDate can work from the earlier result, and the
		// returned value replaces the cache.
		start_calendar = getDate(start, start_calendar);
		return start_calendar;
	}

	public Calendar getEndTime()
	{
		end_calendar = getDate(end, end_calendar);
		return end_calendar;
	}

	public Calendar getServerTime()
	{
		server_time_calendar = getDate(server_time, server_time_calendar);
		return server_time_calendar;
	}

	public void setServerTime(String server_time)
	{
		this.server_time = server_time;
		// Clearing the cache makes the next getServerTime call build a calendar from the new
		// string instead of returning the old one.
		this.server_time_calendar = null;
	}

	public int getServerTimeDifference()
	{
		return DateHelper.getServerDifference(getServerTime(), create);
	}

	public boolean hasSponsor()
	{
		if (has_sponsor == null)
			return false;
		// A sponsor counts only when the flag is true and the sponsor object is present; either
		// one alone gives false.
		if (!has_sponsor)
			return false;
		return null != sponsor;
	}

	public boolean isExclusive()
	{
		return is_exclusive != null && is_exclusive;
	}

	public boolean hasExpirationText()
	{
		return !TextUtils.isEmpty(expiration_text);
	}

	public static boolean isStatus(String status, String statusCheck)
	{
		return TextUtils.equals(status, statusCheck);
	}

	public boolean isStatus(String status)
	{
		return isStatus(this.status, status);
	}

	public boolean isStatusUpcoming()
	{
		return isStatus(STATUS_UPCOMING);
	}

	public boolean isStatusAvailable()
	{
		return isStatus(STATUS_AVAILABLE);
	}

	public boolean isStatusExpired()
	{
		return isStatus(STATUS_EXPIRED);
	}

	public boolean isStatusEmpty()
	{
		return TextUtils.isEmpty(status) || isStatus(status, STATUS_UNKNOWN);
	}

	public long getDurationInMillis(Calendar reference)
	{
		// Reads the cached start calendar directly, so this returns -1 until getStartTime or a
		// status computation has filled it. Example: start 10:00:00 and reference 09:59:00 give
		// 60000.
		if (reference != null && start_calendar != null)
		{
			return start_calendar.getTimeInMillis() - reference.getTimeInMillis();
		}
		return -1;
	}

	public void fixStatusBasedOnCurrentTime()
	{
		status = getStatusBasedOnCurrentTime(this);
	}

	public static String getStatusBasedOnCurrentTime(WinGameV1 winGame)
	{
		if (winGame == null)
		{
			return STATUS_UNKNOWN;
		}
		Calendar start = winGame.getStartTime();
		Calendar end = winGame.getEndTime();

		// A missing start becomes the largest long, so the game reads as upcoming. A missing end
		// becomes the smallest long, so a started game reads as expired.
		long start_mil = (start == null) ? Long.MAX_VALUE : start.getTimeInMillis();
		long end_mil = (end == null) ? Long.MIN_VALUE : end.getTimeInMillis();
		long now_mil = DateHelper.getNowBasedOnServer(winGame.getServerTimeDifference()).getTimeInMillis();

		// before start - Upcoming
		if (start_mil > now_mil)
		{
			return STATUS_UPCOMING;
		}
		// on the way - Available
		if (start_mil <= now_mil && end_mil >= now_mil)
		{
			return STATUS_AVAILABLE;
		}
		// after the end - Expired
		if (end_mil <= now_mil)
		{
			return STATUS_EXPIRED;
		}

		return STATUS_UNKNOWN;
	}

	public Uri getDeeplink()
	{
		return Uri.parse(deeplink);
	}

	public boolean hasDeeplink()
	{
		return !TextUtils.isEmpty(deeplink);
	}

	public boolean hasReferralDeeplink()
	{
		return !TextUtils.isEmpty(referral_deeplink);
	}

	public boolean hasEventName()
	{
		return hasEvent() && !TextUtils.isEmpty(event.name);
	}

	public boolean hasEvent()
	{
		return event != null;
	}

	public static class Sponsor
	{
		public String name;
		public String link;
		public String photo;

		public boolean hasLink()
		{
			return !TextUtils.isEmpty(link);
		}

		public String getPhoto()
		{
			return photo;
		}
	}
}
