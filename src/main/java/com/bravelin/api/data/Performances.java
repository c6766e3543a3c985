/*
 * Holds a schedule of areas, each owning its list of performances, plus start and end strings for
 * the whole schedule. Lookups walk the areas list and, for performance lookups, each area's
 * performances in order, returning the first match. Date strings are parsed only when a getter
 * first needs them, and the resulting Calendar is cached in a private field. Performance builds
 * derived values such as min/max date, hour ranges, freshness, elapsed fraction and artist
 * follower totals on those caches, and offers static comparators that take an ascending flag. Area
 * adds map-marker anchors, location and public drawing-size fields.
 */
package com.bravelin.api.data;

import android.graphics.RectF;
import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.api.APIClient;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.CalendarUtils;
import com.bravelin.tools.Tools;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

public class Performances implements Serializable {
	private static final long serialVersionUID = -8794329877987290975L;

	public ArrayList<Performances.Area> areas = new ArrayList<>();
	public String start;
	public String end;

	/**
	 * Keeps the order of areas and returns every match, so duplicate area ids all appear. Null
	 * entries and null ids are skipped, and the result is never null. areaIds must be non-null
	 * whenever areas has entries.
	 */
	public ArrayList<Area> getAreas(Collection<Integer> areaIds) {
		ArrayList<Area> ret = new ArrayList<>();
		if (this.areas != null && !this.areas.isEmpty())
			for (Area a : this.areas)
				if (a != null && a.id != null && areaIds.contains(a.id))
					ret.add(a);
		return ret;
	}

	/**
	 * Wraps the id in a one-element list so getAreas does the filtering, and returns the first
	 * match in list order.
	 */
	public Area getArea(Integer areaId) {
		if (areaId == null)
			return null;
		ArrayList<Integer> list = new ArrayList<>();
		list.add(areaId);
		ArrayList<Area> l = getAreas(list);
		return (l != null && !l.isEmpty() ? l.get(0) : null);
	}

	/**
	 * Cache for getStartDate. If parsing fails, it keeps the Calendar from getInstance, which
	 * holds the current time, and no later parse is attempted.
	 */
	private Calendar start_date = null;

	public Calendar getStartDate() {
		if (start_date == null && !TextUtils.isEmpty(start)) {
			try {
				start_date = Calendar.getInstance();
				start_date.setTime(APIClient.DateTimeFormat.parse(start));
			} catch (ParseException e) {
			}
		}
		return start_date;
	}

	private Calendar end_date = null;

	public Calendar getEndDate() {
		if (end_date == null && !TextUtils.isEmpty(end)) {
			try {
				end_date = Calendar.getInstance();
				end_date.setTime(APIClient.DateTimeFormat.parse(end));
			} catch (ParseException e) {
			}
		}
		return end_date;
	}

	/**
	 * Unlike getAreas, this method does not skip null entries or null ids, so each area must carry
	 * an id.
	 */
	public String getAreaName(Integer areaId) {
		if (areaId == null)
			return null;
		if (areas == null || areas.isEmpty())
			return null;
		for (Area a : areas)
			if (a.id.intValue() == areaId.intValue())
				return a.name;
		return null;
	}

	/**
	 * performanceId, areas and every performance id must be non-null. The first area whose list
	 * holds the id wins.
	 */
	public Area getAreaByPerformanceId(Integer performanceId) {
		for (Area area : areas) {
			if (area == null || area.performances == null
					|| area.performances.isEmpty()) {
				continue;
			}
			for (Performance p : area.performances)
				if (p.id.intValue() == performanceId.intValue())
					return area;
		}
		return null;
	}

	/**
	 * Performance ids are unboxed for the comparison, and null ids are skipped.
	 */
	public Performance get(int event_id) {
		if (areas == null)
			return null;

		for (Area area : areas) {
			if (area == null || area.performances == null
					|| area.performances.isEmpty()) {
				continue;
			}
			for (Performance p : area.performances)
				if (p.id != null && p.id == event_id) {
					return p;
				}
		}

		return null;
	}

	/**
	 * A single scheduled item. Its date strings are parsed lazily like the outer class's, and the
	 * parsed Calendars feed the min/max, range and comparison helpers below.
	 */
	public static class Performance extends BaseResponse implements Serializable, HasId {
		private static final long serialVersionUID = 7339372007945359106L;
		public Integer id;
		public String name;
		public String description;
		public String category;
		public String start, end, created_at;
		private Calendar start_date = null;
		private Calendar end_date = null;
		private Calendar day_date = null;
		private Calendar created_at_date = null;
		private Calendar min_date = null;
		private Calendar max_date = null;
		public Integer area;
		public String areaName;
		public Integer event;
		public String photo, event_photo;
		public String event_name;
		public String day;
		public boolean hidden;
		public boolean isVisible;
		public boolean isSelectable;
		public Boolean isSelected;
		private String category_translated;
		public Boolean is_mc;
		public transient Event.LiveStream _live_stream;
		public ArrayList<Profile> artists=new ArrayList<>();

		public boolean hasLiveStream() {
			return _live_stream != null;
		}

		/**
		 * Copies identity, text, date strings, area and event ids, photo and live stream. Fields
		 * not copied keep their defaults: artists is an empty list, and areaName, event_photo,
		 * is_mc, the visibility and selection flags and every cached value are unset. The copy
		 * therefore re-parses its dates from the copied strings.
		 */
		public static Performance clone(Performance p) {
			Performance ret = new Performance();

			ret.id = p.id;
			ret.name = p.name;
			ret.description = p.description;
			ret.category = p.category;
			ret.start = p.start;
			ret.end = p.end;
			ret.created_at = p.created_at;
			ret.day = p.day;
			ret.area = p.area;
			ret.event = p.event;
			ret.event_name = p.event_name;
			ret.photo = p.photo;
			ret._live_stream = p._live_stream;

			return ret;
		}

		private Calendar getStartDate() {
			if (start_date == null && !TextUtils.isEmpty(start)) {
				try {
					start_date = Calendar.getInstance();
					start_date.setTime(APIClient.DateTimeFormat.parse(start));
				} catch (ParseException e) {
				}
			}
			return start_date;
		}

		private Calendar getEndDate() {
			if (end_date == null && !TextUtils.isEmpty(end)) {
				try {
					end_date = Calendar.getInstance();
					end_date.setTime(APIClient.DateTimeFormat.parse(end));
				} catch (ParseException e) {
				}
			}
			return end_date;
		}

		/**
		 * The day is parsed with the date-only format, so it starts at midnight. Adding one day
		 * and then removing one second moves it to 23:59:59 of the same day. A failed parse leaves
		 * the current time cached.
		 */
		public Calendar getDayDate() {
			if (day_date == null && !TextUtils.isEmpty(day)) {
				try {
					day_date = Calendar.getInstance();
					day_date.setTime(APIClient.DateFormat.parse(day));
					if (day_date != null) {
						// last second of the day
						day_date.add(Calendar.DAY_OF_MONTH, 1);
						day_date.add(Calendar.SECOND, -1);
					}
				} catch (ParseException e) {
				}
			}
			return day_date;
		}

		private Calendar getCreatedAtDate() {
			if (created_at_date == null && !TextUtils.isEmpty(created_at)) {
				try {
					created_at_date = Calendar.getInstance();
					created_at_date.setTime(APIClient.DateTimeFormat.parse(created_at));
				} catch (ParseException e) {

				}
			}
			return created_at_date;
		}

		public boolean hasDates() {
			return getStartDate() != null && getEndDate() != null;
		}

		/**
		 * Returns a clone of the earlier of start and end, so callers cannot change the parsed
		 * caches. If only one date exists, that one is used. When both dates are missing, the
		 * result is null and it is recomputed on every call.
		 */
		public Calendar getMinDate() {
			if (min_date == null) {
				Calendar end = getEndDate();
				Calendar start = getStartDate();
				if (end != null && start != null) {
					if (end.getTimeInMillis() > start.getTimeInMillis())
						min_date = (Calendar) start.clone();
					else
						min_date = (Calendar) end.clone();
				} else if (end != null)
					min_date = (Calendar) end.clone();
				else if (start != null)
					min_date = (Calendar) start.clone();
			}
			return min_date;
		}

		/**
		 * Mirror of getMinDate that takes the later date. When start and end are equal, either one
		 * gives the same instant.
		 */
		public Calendar getMaxDate() {
			if (max_date == null) {
				Calendar end = getEndDate();
				Calendar start = getStartDate();
				if (end != null && start != null) {
					if (end.getTimeInMillis() > start.getTimeInMillis())
						max_date = (Calendar) end.clone();
					else
						max_date = (Calendar) start.clone();
				} else if (end != null)
					max_date = (Calendar) end.clone();
				else if (start != null)
					max_date = (Calendar) start.clone();
			}
			return max_date;
		}

		/**
		 * allData must be non-null whenever no translation is cached. An empty translation is
		 * never cached, so it is looked up again on the next call.
		 */
		public String getCategoryTranslated(VariablesResponse allData) {
			if (TextUtils.isEmpty(category_translated))
				category_translated = allData.categories.getPerformanceTranslation(category, AppLanguage.getTwoLetter());
			return category_translated;
		}

		/**
		 * Yields "start - end" in HourMinuteFormat when both dates exist, otherwise the single
		 * available time, or null when neither exists.
		 */
		public String getHoursRange() {
			Calendar start = getStartDate();
			Calendar end = getEndDate();
			if (start != null && end != null)
				return String
						.format("%s - %s",
								BaseApplication.HourMinuteFormat.format(start
										.getTime()),
								BaseApplication.HourMinuteFormat.format(end
										.getTime()));
			else if (start != null)
				return BaseApplication.HourMinuteFormat.format(start.getTime());
			else if (end != null)
				return BaseApplication.HourMinuteFormat.format(end.getTime());
			else
				return null;
		}

		private Event.DateRangeInfo start_end_string = null;

		/**
		 * Built from the ordered min and max dates, so a start after its end still gives an
		 * increasing range. The result is cached only when both dates exist.
		 */
		public Event.DateRangeInfo getStartEndStrings() {
			if (start_end_string == null) {
				Calendar start = getMinDate();
				Calendar end = getMaxDate();
				if (start == null || end == null)
					return null;
				start_end_string = new Event.DateRangeInfo(start, end,
						BaseApplication.PlaneDateFormatShortMonth,
						BaseApplication.HourMinuteFormat);
			}
			return start_end_string;
		}


		/**
		 * Prefers the start time and falls back to the day's last second from getDayDate.
		 */
		public String getDayName() {
			Calendar dt = getStartDate();
			if (dt == null)
				dt = getDayDate();
			return dt == null ? null : BaseApplication.DayNameFormat.format(dt.getTime());
		}

		/**
		 * The ascending flag puts fresh items first and then higher follower totals first. For
		 * example, with ascending true, a fresh c1 and a stale c2 give Boolean.compare(false,
		 * true) = -1, so c1 sorts first.
		 */
		public static int compareByFreshThenByFollowersCount(boolean ascending, Performance c1, Performance c2) {
			int ret =ascending ? Boolean.compare(c2.isFresh(),c1.isFresh()): Boolean.compare(c1.isFresh(),c2.isFresh());
			if (ret != 0)
				return ret;
			return ascending ? Integer.compare(c2.getArtistsFollowersCount(),c1.getArtistsFollowersCount()):Integer.compare(c1.getArtistsFollowersCount(),c2.getArtistsFollowersCount());
		}
		/**
		 * Each side uses its start date, then its day date, then the shared CalendarUtils.MAX
		 * value. Calendar.compareTo compares the millisecond instants.
		 */
		public static int compareByDate(boolean ascending, Performance c1, Performance c2) {
			Calendar dt1 = c1.getStartDate();
			if (dt1 == null)
				dt1 = c1.getDayDate();
			if (dt1 == null)
				dt1 = CalendarUtils.MAX;
			Calendar dt2 = c2.getStartDate();
			if (dt2 == null)
				dt2 = c2.getDayDate();
			if (dt2 == null)
				dt2 = CalendarUtils.MAX;

			return (ascending ? dt1.compareTo(dt2) : dt2.compareTo(dt1));
		}

		/**
		 * Null area names compare as empty strings. Ties are always broken by ascending date,
		 * whatever the flag.
		 */
		public static int compareByArea(boolean ascending, Performance c1, Performance c2) {

			String n1 = c1.areaName == null ? "" : c1.areaName;
			String n2 = c2.areaName == null ? "" : c2.areaName;

			int ret = (ascending ? n1.compareTo(n2) : n2.compareTo(n1));

			if (ret != 0)
				return ret;

			return compareByDate(true, c1, c2);
		}

		/**
		 * A null isSelected counts as not selected. With ascending true, a selected c1 against an
		 * unselected c2 returns -1, so liked items come first. With ascending false they go last.
		 */
		public static int compareByLiked(boolean ascending, Performance c1, Performance c2) {
			if(!ascending) {
				if (Boolean.TRUE.equals(c1.isSelected) == Boolean.TRUE.equals(c2.isSelected))
					return 0;
				if (Boolean.TRUE.equals(c1.isSelected))
					return 1;
				return -1;
			}else{
				if (Boolean.TRUE.equals(c2.isSelected) == Boolean.TRUE.equals(c1.isSelected))
					return 0;
				if (Boolean.TRUE.equals(c2.isSelected))
					return 1;
				return -1;
			}
		}

		public String getUniqueId(){
			return (this.id!=null?String.valueOf(this.id):"");
		}
		public Profile getArtist(int index){
			return this.artists==null || this.artists.size()<=index?null:this.artists.get(index);
		}
		/**
		 * The ids go into a TreeSet of strings, so they sort as text and duplicates collapse. For
		 * example, ids 9, 10 and 9 become "10|9".
		 */
		public String getArtistIdsOrdered(){
			if(!hasArtists())return "";
			SortedSet<String> list=new TreeSet<>();
			for(Profile p:this.artists){
				if(p==null)continue;
				list.add(String.valueOf(p.getId()));
			}
			return Tools.join("|", list);
		}
		/**
		 * This can still return null when the first list entry itself is null.
		 */
		public Profile getFirstArtist(){
			if(!hasArtists())return null;
			return this.artists.get(0);
		}
		public String getFirstArtistPhoto(){
			if(!hasArtists())return null;
			for(Profile p:this.artists){
				if(p==null || TextUtils.isEmpty(p.photo))continue;
				return p.photo;
			}
			return null;
		}
		/**
		 * The follower total is cached, but only a total above zero counts as cached. A zero total
		 * is recounted on each call, and a changed artists list is not seen once a positive total
		 * is stored.
		 */
		private int followersCount=0;
		public int getArtistsFollowersCount(){
			if(followersCount>0)return followersCount;
			if(!hasArtists())return 0;
			int total=0;
			for(Profile p:this.artists){
				if(p==null || p.followers_count==null)continue;
				total+=p.followers_count;
			}
			followersCount=total;
			return total;
		}
		public boolean isSingleArtist(){
			return this.artists!=null && this.artists.size()==1;
		}
		public int sizeArtistsWithoutPlaceholder(){
			int ret=0;
			if(hasArtists())
			for(Profile p:this.artists)
				if(p!=null && !p.hasPlaceholderPhoto())
					ret++;
			return ret;
		}
		public ArrayList<Profile> getArtistsWithoutPlaceholder(){
			ArrayList<Profile> ret=new ArrayList<>();
			if(hasArtists())
				for(Profile p:this.artists)
					if(p!=null && !p.hasPlaceholderPhoto())
						ret.add(p);
			return ret;
		}
		/**
		 * Null entries are ignored, so a non-empty list that holds only nulls returns true.
		 */
		public boolean hasPlaceholderAllArtists(){
			if(!hasArtists())return false;
			for(Profile p:this.artists){
				if(p!=null && !p.hasPlaceholderPhoto())return false;
			}
			return true;
		}
		public boolean hasArtists(){
			return this.artists!=null && !this.artists.isEmpty();
		}
		public boolean isNow() {
			return BaseResponse.isNow(this.getMinDate(), this.getMaxDate());
		}

		public boolean isCancelled() {
			return false;
		}

		/**
		 * Returns a fraction, not a percentage, and it is not capped. For a 10:00 to 12:00 slot,
		 * now at 11:30 gives 90/120 = 0.75, and now at 13:00 gives 1.5. It returns 0 when a date
		 * is missing, the span is zero or negative, or the slot has not started.
		 */
		public float getTimePercentage() {
			Calendar start = this.getMinDate();
			Calendar end = this.getMaxDate();

			float percent = 0.0f;

			Calendar now = Calendar.getInstance();

			if (start != null && end != null) {
				long startTimeMs = start.getTimeInMillis();
				long endTimeMs = end.getTimeInMillis();
				long nowTimeMs = now.getTimeInMillis();

				//between start and end :
				long deltaMs = endTimeMs - startTimeMs;
				if (deltaMs <= 0)
					return 0;

				long timeSinceStart = nowTimeMs - startTimeMs;
				if (timeSinceStart <= 0)
					return 0;

				percent = (float) timeSinceStart / (float) deltaMs;
			}

			return percent;
		}

		/**
		 * Fresh means created strictly after the same moment three days ago. Something created two
		 * days ago is fresh, while an item with no parseable created_at is not.
		 */
		public boolean isFresh() {
			Calendar created = getCreatedAtDate();
			if (created == null)
				return false;

			Calendar day = Calendar.getInstance();
			day.add(Calendar.DAY_OF_MONTH, -3);

			return created.getTimeInMillis() > day.getTimeInMillis();
		}

		/**
		 * Null and the empty string count as the same day.
		 */
		public boolean isDay(String p_day) {
			return TextUtils.equals(day, p_day) || (TextUtils.isEmpty(p_day) && TextUtils.isEmpty(day));
		}

		public boolean hasDay() {
			return !TextUtils.isEmpty(day);
		}

		public String getPhoto() {
			if (TextUtils.isEmpty(photo))
				return this.getFirstArtistPhoto();

			return photo;
		}

		/**
		 * Whole minutes, truncated by integer division. A span of 90.5 minutes gives 90.
		 */
		public long getMinutes() {
			Calendar minTime = this.getMinDate();
			Calendar maxTime = this.getMaxDate();

			if (minTime == null || maxTime == null)
				return 0;

			return (maxTime.getTimeInMillis() - minTime.getTimeInMillis()) / (1000 * 60);
		}

		@Override
		public int getId() {
			return id == null ? 0 : id;
		}

		/**
		 * The field is nulled only around the serializer call and then restored, so hasLiveStream
		 * still answers true afterwards.
		 */
		@Override
		public String toJson() {
			// hack to remove live stream from the json
			Event.LiveStream ls = _live_stream;
			_live_stream = null;
			String json = super.toJson();
			_live_stream = ls;
			return json;
		}

		public boolean isMc() {
			return is_mc != null && is_mc;
		}
		/**
		 * Null or empty names come back unchanged, and anything else is trimmed.
		 */
		public String getAreaName(){
			return TextUtils.isEmpty(this.areaName)?this.areaName:this.areaName.trim();
		}
	}

	/**
	 * A venue area that owns its performances and supplies sponsor data, map placement, and cached
	 * or public values used when drawing its label.
	 */
	public static class Area implements Serializable, HasId, HasSponsor {
		private static final long serialVersionUID = -2995165441143751657L;

		public Integer id;
		public String name;
		public String sponsor_banner;
		public String sponsor_description;
		public String sponsor_button_text;
		public String sponsor_button_url;
		public String description;
		public AreaMarker event_map_image;
		public Double latitude;
		public Double longitude;
		public Float anchor_x;
		public Float anchor_y;
		private String nameToDraw;
		public ArrayList<Performance> performances = new ArrayList<Performance>();

		/**
		 * Caches the trimmed, upper-cased name. Because the default locale is used, the result can
		 * differ between device languages.
		 */
		public String getNameToDraw() {
			if (TextUtils.isEmpty(nameToDraw) && !TextUtils.isEmpty(name)) {
				nameToDraw = name.trim().toUpperCase(Locale.getDefault());
			}
			return nameToDraw;
		}

		public Integer height;
		public ArrayList<String> lines = new ArrayList<String>();
		public transient RectF _rect;

		public int width;
		public int height_without_padding;

		public int width_mc;
		public int width_mc_without_padding;
		public int height_mc;
		public int height_mc_offset;

		public int width_name;
		public int width_name_without_padding;
		public int height_name;
		public int height_name_offset;
		public String _mcsToDraw;
		public ArrayList<Profile> _mcs;

		public boolean hasAreaMarker() {
			return event_map_image != null && event_map_image.isValid();
		}

		/**
		 * A missing coordinate becomes 0.
		 */
		public LatLng toLatLng() {
			return new LatLng(this.latitude == null ? 0 : this.latitude, this.longitude == null ? 0 : this.longitude);
		}

		/**
		 * A latitude or longitude of exactly 0 counts as no location.
		 */
		public boolean hasLocation() {
			return this.latitude != null && this.latitude != 0 && this.longitude != null && this.longitude != 0;
		}

		/**
		 * Clamped to the range 0..1 and defaulting to 0.5, the horizontal centre. For example, 1.4
		 * becomes 1.0 and -0.2 becomes 0.0.
		 */
		public float getMarkerAnchorU() {
			if (this.anchor_x == null)
				return 0.5F;
			if (this.anchor_x < 0)
				return 0.0f;
			if (this.anchor_x > 1)
				return 1.0f;
			return anchor_x;
		}


		/**
		 * Clamped to the range 0..1 and defaulting to 1.0, the bottom edge of the marker image.
		 */
		public float getMarkerAnchorV() {
			if (this.anchor_y == null)
				return 1.0F;
			if (this.anchor_y < 0)
				return 0.0f;
			if (this.anchor_y > 1)
				return 1.0f;
			return anchor_y;
		}

		public static class AreaMarker implements Serializable {
			public String url;
			public Integer width;
			public Integer height;

			public boolean isValid() {
				return !TextUtils.isEmpty(url);
			}
		}

		public String getMcToDraw() {
			return _mcsToDraw;
		}

		public boolean hasMcs() {
			return this._mcs != null && !this._mcs.isEmpty();
		}

		public boolean isSingleMc() {
			return this._mcs != null && this._mcs.size() == 1;
		}

		public Profile getFirstMc() {
			if (this._mcs == null)
				return null;
			if (this._mcs.isEmpty())
				return null;
			return this._mcs.get(0);
		}

		/**
		 * Returns false whenever either id is null, so two null ids are never treated as equal.
		 */
		public boolean isId(Integer otherId) {
			if (this.id == null)
				return false;
			if (otherId == null)
				return false;
			return this.id.intValue() == otherId.intValue();
		}

		@Override
		public int getId() {
			return this.id == null ? 0 : this.id;
		}

		@Override
		public String getSponsorName() {
			return name;
		}

		@Override
		public String getSponsorBanner() {
			return sponsor_banner;
		}

		@Override
		public String getSponsorDescription() {
			return sponsor_description;
		}

		@Override
		public String getSponsorButtonText() {
			return sponsor_button_text;
		}

		@Override
		public String getSponsorButtonUrl() {
			return sponsor_button_url;
		}

	}
}
