/*
 * Models a version-two game with its prizes, colors, sponsor and game-over settings. Status can
 * come from the server string through the isStatus checks, or be recomputed locally from start and
 * end against a clock corrected by the gap between server_time and this object's creation. Date
 * strings become calendars through the inherited getDate, and each is cached in a private field.
 * Nullable numbers read as 0 when missing. Prizes are looked up by key, or the first non-null
 * entry is taken.
 */
package com.bravelin.api.data.win.v2;

import android.text.TextUtils;

import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.data.HasUuid;
import com.bravelin.tools.DateHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

public class WinGameV2 extends BaseResponse implements Serializable, HasUuid
{
	public String uuid;
	public String title;
	public String start;
	public String end;
	public String status;
	public String server_time;
	public Integer min_age;
	public Integer event_id;
	public WinGameV2Sponsor sponsor;
	public ArrayList<WinGameV2Prize> prizes = new ArrayList<>();
	public WinGameV2Colors colors;
	public Integer game_over_action;
	public String game_over_text;
	public String game_over_button_text;
	public String game_over_image;
	public WinGameV2Videos game_over_videos;
	public String game_over_url;
	public String custom_photo;
	public String close_deeplink;
	public String shop_deeplink;
	public String play_deeplink;
	public String card_image;
	public String popularity;

	public static class Statuses
	{
		public static final String UPCOMING = "upcoming";
		public static final String AVAILABLE = "available";
		public static final String EXPIRED = "expired";
		public static final String UNKNOWN = "unknown";
	}

	public static class PopularityLevels
	{
		public static final String Low = "low";
		public static final String Medium = "medium";
		public static final String High = "high";
	}

	public static class GameOverAction
	{
		public static final int Instagram = 0;
		public static final int Tiktok = 1;
		public static final int Newsletter = 2;
		public static final int Custom = 3;

		/**
		 * Holds the four action codes, so a received game_over_action can be tested for
		 * membership.
		 */
		public static final HashSet<Integer> All = new HashSet<>(Arrays.asList(
				Instagram,
				Tiktok,
				Newsletter,
				Custom
		));
	}

	@Override
	public String getUuid() {
		return uuid;
	}

	public boolean isStatus(String status)
	{
		return TextUtils.equals(this.status, status);
	}

	public boolean isStatusUpcoming()
	{
		return isStatus(Statuses.UPCOMING);
	}

	public boolean isStatusAvailable()
	{
		return isStatus(Statuses.AVAILABLE);
	}

	public boolean isStatusExpired()
	{
		return isStatus(Statuses.EXPIRED);
	}

	public boolean isStatusUnknown()
	{
		// Null, empty and the literal unknown status all count as unknown.
		return TextUtils.isEmpty(status) || isStatus(Statuses.UNKNOWN);
	}

	public static String getStatusBasedOnCurrentTime(WinGameV2 winGame)
	{
		if (winGame == null)
		{
			return WinGameV2.Statuses.UNKNOWN;
		}
		java.util.Calendar start = winGame.getStartTime();
		java.util.Calendar end = winGame.getEndTime();

		// A missing start maps to the largest long, so it always reads as upcoming. A missing end
		// maps to the smallest long, so a started game reads as expired and not as available.
		long start_mil = (start == null) ? Long.MAX_VALUE : start.getTimeInMillis();
		long end_mil = (end == null) ? Long.MIN_VALUE : end.getTimeInMillis();
		long now_mil = DateHelper.getNowBasedOnServer(winGame.getServerTimeDifference()).getTimeInMillis();

		// before start - Upcoming
		if (start_mil > now_mil)
		{
			return WinGameV2.Statuses.UPCOMING;
		}
		// on the way - Available
		if (start_mil <= now_mil && end_mil >= now_mil)
		{
			return WinGameV2.Statuses.AVAILABLE;
		}
		// after the end - Expired
		if (end_mil <= now_mil)
		{
			return WinGameV2.Statuses.EXPIRED;
		}

		return WinGameV2.Statuses.UNKNOWN;
	}

	private Calendar start_calendar = null;
	private Calendar end_calendar = null;
	private Calendar server_time_calendar = null;
	/**
	 * Taken when the object is built and handed with server_time to DateHelper to correct the
	 * local clock.
	 */
	private final Calendar create = Calendar.getInstance();

	public Calendar getStartTime()
	{
		start_calendar = getDate(start, start_calendar);
		return start_calendar;
	}

	public Calendar getEndTime()
	{
		end_calendar = getDate(end, end_calendar);
		return end_calendar;
	}

	public void setServerTime(String server_time)
	{
		this.server_time = server_time;
		// Dropping the cached calendar forces the next getServerTime to build from the new string.
		this.server_time_calendar = null;
	}

	public Calendar getServerTime()
	{
		server_time_calendar = getDate(server_time, server_time_calendar);
		return server_time_calendar;
	}

	public int getServerTimeDifference()
	{
		return DateHelper.getServerDifference(getServerTime(), create);
	}

	public int getMinAge()
	{
		if (min_age == null)
			return 0;
		return min_age;
	}

	public int getEventId()
	{
		if (event_id == null)
			return 0;
		return event_id;
	}

	public boolean hasEventId()
	{
		// Only a positive id counts, so 0, a negative value or null reads as no event.
		return getEventId() > 0;
	}

	public boolean isPopularity(String target)
	{
		return TextUtils.equals(popularity, target);
	}

	public boolean isPopularityLow()
	{
		return isPopularity(PopularityLevels.Low);
	}

	public boolean isPopularityMedium()
	{
		return isPopularity(PopularityLevels.Medium);
	}

	public boolean isPopularityHigh()
	{
		return isPopularity(PopularityLevels.High);
	}

	/**
	 * Maps high, medium and low to 3, 2 and 1; any other or missing value scores 0.
	 */
	public int getPopularityScore()
	{
		if (isPopularityHigh())
		{
			return 3;
		}

		if (isPopularityMedium())
		{
			return 2;
		}

		if (isPopularityLow())
		{
			return 1;
		}

		return 0;
	}

	public boolean hasSponsor()
	{
		return null != sponsor;
	}

	public boolean hasPrizes()
	{
		return prizes != null && !prizes.isEmpty();
	}

	public WinGameV2Prize getPrizeByKey(String key)
	{
		if (TextUtils.isEmpty(key))
			return null;

		if (prizes == null)
			return null;

		if (prizes.isEmpty())
			return null;

		// Null entries are skipped, and the first prize whose isKey accepts the key is returned,
		// so any later duplicates are never reached.
		for (WinGameV2Prize prize : prizes)
		{
			if (prize == null)
				continue;

			if (prize.isKey(key))
				return prize;
		}

		return null;
	}

	public WinGameV2Prize getDefaultPrize()
	{
		if (prizes == null)
			return null;

		if (prizes.isEmpty())
			return null;

		// Returns the first non-null prize in list order, or null when every entry is null.
		for (WinGameV2Prize prize : prizes)
		{
			if (prize == null)
				continue;

			return prize;
		}

		return null;
	}

	public boolean hasCardImage()
	{
		return !TextUtils.isEmpty(getCardImage());
	}

	public String getCardImage() {
		return card_image;
	}

	public boolean hasColorsCustom()
	{
		// Colors count as custom only when present and not flagged as default.
		return colors != null && !colors.isDefault();
	}
}
