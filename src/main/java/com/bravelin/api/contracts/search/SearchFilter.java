/*
 * Describes a user's search: result types, query text, distance, music styles, tags, location, a
 * date range, event ids and a session id. It is built empty, from one event id or from deep-link
 * parameters, then changed through setters. Each date setter also clears date_preset_name, and
 * ensureDatePresetName restores the name only when the from and to strings exactly match a preset
 * in SearchPresetsResponse. Location calls are passed to a SearchLocation that is created on the
 * first write. getSummaryItems turns the active criteria into display strings in a fixed order,
 * and getSummaryText joins those strings with spaces.
 */
package com.bravelin.api.contracts.search;

import android.content.Context;
import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.APIClient;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.tools.DeepLinkHelper;
import com.bravelin.tools.ILocation;
import com.bravelin.tools.Tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class SearchFilter extends BaseResponse implements Serializable, ILocation {

  public static final double DISTANCE_DEFAULT = 10d;

  public String preset_name;

  public String date_preset_name;

  public ArrayList<String> types = new ArrayList<>();

  public String search_phrase;

  public Double distance;

  public ArrayList<String> music_styles = new ArrayList<>();

  public ArrayList<String> tags = new ArrayList<>();

  public SearchLocation location;

  public String date_from;

  public String date_to;

  public String preset_icon;

  public ArrayList<Integer> event_ids = new ArrayList<>();

  private String session;

  private Calendar date_from_calendar = null;
  private Calendar date_to_calendar = null;

  private String _summaryTextForStoring;

  /**
   * Returns null for a null, zero or negative id, so callers must handle a missing filter.
   */
  public static SearchFilter fromEventId(Integer event_id) {
    if (event_id != null && event_id > 0) {
      SearchFilter filter = new SearchFilter();
      filter.event_ids.add(event_id);
      return filter;
    }
    return null;
  }

  /**
   * Only the six known type strings replace the types list; any other or empty type leaves it
   * empty. Tags and music styles go through Tools.removeEmpty, and the from and to strings are
   * stored unparsed through setFrom and setTo.
   */
  public static SearchFilter fromDeeplink(DeepLinkHelper.DeepLinkInfo deepLinkInfo) {
    SearchFilter filter = new SearchFilter();
    if (!TextUtils.isEmpty(deepLinkInfo.queryParameterType)) {
      if (TextUtils.equals("event", deepLinkInfo.queryParameterType)) {
        filter.types.clear();
        filter.types.add("event");
      } else if (TextUtils.equals("venue", deepLinkInfo.queryParameterType)) {
        filter.types.clear();
        filter.types.add("venue");
      } else if (TextUtils.equals("artist", deepLinkInfo.queryParameterType)) {
        filter.types.clear();
        filter.types.add("artist");
      } else if (TextUtils.equals("user", deepLinkInfo.queryParameterType)) {
        filter.types.clear();
        filter.types.add("user");
      } else if (TextUtils.equals("concept", deepLinkInfo.queryParameterType)) {
        filter.types.clear();
        filter.types.add("concept");
      } else if (TextUtils.equals("tickets", deepLinkInfo.queryParameterType)) {
        filter.types.clear();
        filter.types.add("tickets");
      }
    }
    if (!TextUtils.isEmpty(deepLinkInfo.queryParameterQuery)) {
      filter.setQuery(deepLinkInfo.queryParameterQuery.trim());
    }

    if (deepLinkInfo.queryParameterTags != null) {
      filter.tags.addAll(Tools.removeEmpty(deepLinkInfo.queryParameterTags, true));
    }
    if (deepLinkInfo.queryParameterMusicStyles != null) {
      filter.music_styles.addAll(Tools.removeEmpty(deepLinkInfo.queryParameterMusicStyles, true));
    }
    if (deepLinkInfo.queryParameterEvents != null) {
      filter.event_ids.addAll(Tools.asIntegers(deepLinkInfo.queryParameterEvents));
    }
    if (!TextUtils.isEmpty(deepLinkInfo.queryParameterFrom)) {
      filter.setFrom(deepLinkInfo.queryParameterFrom);
    }
    if (!TextUtils.isEmpty(deepLinkInfo.queryParameterTo)) {
      filter.setTo(deepLinkInfo.queryParameterTo);
    }
    return filter;
  }

  public String getDateFrom() {
    return date_from;
  }

  public Calendar getDateFromCalendar() {
    return BaseResponse.getDate(date_from, date_from_calendar);
  }

  /**
   * Clearing date_preset_name here means a hand-picked range never keeps an old preset label;
   * ensureDatePresetName can set it again if the new strings match a preset.
   */
  public void setDateFrom(Calendar date, boolean reset_time) {
    date_from =
        (date == null
            ? null
            : APIClient.DateFormat.format(date.getTime())
                + (reset_time ? " 00:00:00" : ""));
    date_from_calendar = null;
    date_preset_name = null;
  }

  public String getDateTo() {
    return date_to;
  }

  public Calendar getDateToCalendar() {
    return BaseResponse.getDate(date_to, date_to_calendar);
  }

  public void setDateTo(Calendar date, boolean reset_time) {
    date_to =
        (date == null
            ? null
            : APIClient.DateFormat.format(date.getTime())
                + (reset_time ? " 00:00:00" : ""));
    date_to_calendar = null;
    date_preset_name = null;
  }

  /**
   * Stores the string as given, with no reformatting. A preset can therefore only be found later
   * if this string has exactly the preset's format.
   */
  public void setFrom(String date_from) {
    this.date_from = date_from;
    date_from_calendar = null;
    date_preset_name = null;
  }

  public void setTo(String date_to) {
    this.date_to = date_to;
    date_to_calendar = null;
    date_preset_name = null;
  }

  /**
   * Reorders the range so that from is not after to. For example, from 10 June and to 3 June
   * become from 3 June and to 10 June. It returns early when either end is missing, so a one-sided
   * range is left unchanged.
   */
  public void fixDates() {
    Calendar f = getDateFromCalendar();
    Calendar t = getDateToCalendar();
    if (f == null || t == null) return;

    final Calendar min = BaseResponse.getMinDate(f, t);
    final Calendar max = BaseResponse.getMaxDate(f, t);

    setDateFrom(min, false); // false to not append a midnight time
    setDateTo(max, false); // false to not append a midnight time
  }

  /**
   * A null presets argument, or no exact string match on both ends, sets the name to null.
   */
  public void ensureDatePresetName(SearchPresetsResponse presets) {
    SearchDateRange day_preset = presets == null ? null : presets.findDatePreset(date_from, date_to);
    date_preset_name = day_preset != null ? day_preset.preset_name : null;
  }

  public boolean hasDate() {
    return getDateFromCalendar() != null || getDateToCalendar() != null;
  }

  /**
   * An unset distance reads as 0, and hasDistance treats 0 and negative values as no distance.
   */
  public double getDistance() {
    return distance != null ? distance : 0;
  }

  public void setDistance(Double distance) {
    this.distance = distance;
  }

  public boolean hasDistance() {
    return distance != null && distance > 0;
  }

  /**
   * The int cast truncates toward zero. For example, 0.4567 gives "456 m", 12.9 gives "12 km",
   * exactly 1 gives "1 km" and -2 gives null.
   */
  public static String getDistanceDisplay(double distance) {
    // negative -> no display; below 1 km -> meters
    return distance < 0
        ? null
        : (distance < 1 ? (((int) (distance * 1000)) + " m") : (((int) distance) + " km"));
  }

  public boolean hasIcon() {
    return !TextUtils.isEmpty(preset_icon);
  }

  /**
   * When both are set, the event ids are kept and only the query is dropped.
   */
  public void sanitizeShop() {
    // make sure we do not use a query together with event ids
    if (hasQuery() && hasEventId()) setQuery(null);
  }

  public String getQuery() {
    return search_phrase;
  }

  public void setQuery(String query) {
    // Null and "" are stored as they are. Other input is trimmed, so "  rock " becomes "rock", and
    // whitespace-only input becomes "", which hasQuery reports as no query.
    search_phrase = TextUtils.isEmpty(query) ? query : query.trim();
  }

  public boolean hasQuery() {
    return !TextUtils.isEmpty(search_phrase);
  }

  public boolean hasType() {
    return types != null && !types.isEmpty();
  }

  public boolean hasTag() {
    return tags != null && !tags.isEmpty();
  }

  /**
   * Removes the tag if it is present and adds it if it is missing, creating the list first if it
   * is null.
   */
  public void toggleTag(String tag) {
    if (tags == null) tags = new ArrayList<>();
    BaseResponse.collectionToggle(tags, tag, !BaseResponse.collectionContains(tags, tag), true);
  }

  public boolean hasTag(String tag) {
    return BaseResponse.collectionContains(tags, tag);
  }

  /**
   * Counts active filter groups, not entries. For example, three tags and a date give 2. Query,
   * event ids, types and distance are not counted.
   */
  public int getCount() {
    int count = 0;
    if (hasLocation()) count++;
    if (hasDate()) count++;
    if (hasMusicStyle()) count++;
    if (hasTag()) count++;
    return count;
  }

  /**
   * Unlike getCount, this also checks event ids and the query. Types and distance are still
   * ignored, so a filter with only a type counts as empty.
   */
  public boolean isEmpty() {
    return !hasLocation()
        && !hasDate()
        && !hasMusicStyle()
        && !hasEventId()
        && !hasTag()
        && !hasQuery();
  }

  // region ILocation

  @Override
  public Double getLat() {
    // Each getter returns null while there is no location, and each setter creates the
    // SearchLocation on first use.
    return location != null ? location.getLat() : null;
  }

  @Override
  public void setLat(Double lat) {
    if (location == null) location = new SearchLocation();
    location.setLat(lat);
  }

  @Override
  public Double getLon() {
    return location != null ? location.getLon() : null;
  }

  @Override
  public void setLon(Double lon) {
    if (location == null) location = new SearchLocation();
    location.setLon(lon);
  }

  @Override
  public String getCountry() {
    return location != null ? location.getCountry() : null;
  }

  @Override
  public void setCountry(String value) {
    if (location == null) location = new SearchLocation();
    location.setCountry(value);
  }

  @Override
  public String getCountry_name() {
    return location != null ? location.getCountry_name() : null;
  }

  @Override
  public void setCountry_name(String value) {
    if (location == null) location = new SearchLocation();
    location.setCountry_name(value);
  }

  @Override
  public String getCity() {
    return location != null ? location.getCity() : null;
  }

  @Override
  public void setCity(String value) {
    if (location == null) location = new SearchLocation();
    location.setCity(value);
  }

  public boolean hasCity() {
    return location != null && !TextUtils.isEmpty(location.getCity());
  }

  /**
   * Needs both coordinates. A city or country on its own does not count as a location here, and it
   * does not count toward getCount or isEmpty.
   */
  public boolean hasLocation() {
    return location != null && location.lon != null && location.lat != null;
  }

  // endregion

  public String getSummaryText(
      VariablesResponse vars, String language, SearchPresetsResponse presets, boolean sentence) {
    // With sentence set to true, the query moves to the end of the text; the items are never
    // abbreviated here.
    return Tools.join(
        " ", getSummaryItems(vars, language, presets, false /* abbr */, sentence /* query_last */));
  }

  /**
   * Item order is: the multiple-events label, quoted music styles, the query, the city, the date,
   * tag names, then the query again if query_last is set. Abbreviated mode drops the events label
   * and the early query, but the trailing query still appears when query_last is true.
   */
  public String[] getSummaryItems(
      VariablesResponse vars,
      String language,
      SearchPresetsResponse presets,
      boolean abbreviated,
      boolean query_last) {

    ArrayList<String> items = new ArrayList<>();
    // The label is skipped when no application context is available.
    if (!abbreviated && hasEventId()) {
      Context app_context = BaseApplication.getAppContext();
      if (app_context != null) items.add(app_context.getString(R.string.multiple_events));
    }

    if (hasMusicStyle()) {
      for (String music_style : getMusicStylesTranslated(vars, language, music_styles)) {
        if (TextUtils.isEmpty(music_style)) continue;
        items.add("'" + music_style + "'");
      }
    }

    if (!query_last && !abbreviated && hasQuery()) items.add(getQuery());

    if (hasLocation()) items.add(getCity());

    if (hasDate()) {
      // Side effect: this overwrites date_preset_name from presets, or with null when presets is
      // null.
      ensureDatePresetName(presets);
      if (!TextUtils.isEmpty(date_preset_name)) {
        items.add(date_preset_name);
      } else {
        Calendar from = getDateFromCalendar();
        Calendar to = getDateToCalendar();

        // The range text is null when either end is missing. In that case the ends that are
        // present are formatted on their own, and if both format to the same day, that day is
        // shown once.
        String range = SearchResult.getStartEndDateRangeText(from, to);
        if (!TextUtils.isEmpty(range)) {
          items.add(range);
        } else if (from != null || to != null) {
          String f = from == null ? null : BaseApplication.PlaneDateFormat.format(from.getTime());
          String t = to == null ? null : BaseApplication.PlaneDateFormat.format(to.getTime());
          if (TextUtils.equals(f, t)) {
            items.add(f);
          } else {
            if (!TextUtils.isEmpty(f)) items.add(f);
            if (!TextUtils.isEmpty(t)) items.add(t);
          }
        }
      }
    }

    // Tag keys with no matching preset tag are skipped. Without presets, no tags are shown at all.
    if (hasTag() && presets != null) {
      for (String tag_key : tags) {
        SearchTag tag = presets.findTag(tag_key);
        if (tag == null || TextUtils.isEmpty(tag.key)) continue;
        items.add(tag.getDisplayName());
      }
    }

    if (query_last && hasQuery()) items.add(getQuery());

    return items.toArray(new String[0]);
  }

  /**
   * Takes a snapshot in sentence form. Later changes to the filter are not reflected until this is
   * called again, and the getter returns null before the first call.
   */
  public void ensureSummaryTextForStoring(
      VariablesResponse vars, String language, SearchPresetsResponse presets) {
    this._summaryTextForStoring = getSummaryText(vars, language, presets, true);
  }

  public String getSummaryTextForStoring() {
    return this._summaryTextForStoring;
  }

  public boolean hasEventId() {
    return event_ids != null && !event_ids.isEmpty();
  }

  public boolean hasSingleEventId() {
    return event_ids != null && event_ids.size() == 1;
  }

  /**
   * Always replaces the list with a new one, so a null or empty argument leaves an empty list
   * rather than null. setTypes and setType follow the same pattern.
   */
  public void setEventIds(ArrayList<Integer> ids) {
    event_ids = new ArrayList<>();
    if (ids != null && !ids.isEmpty()) {
      event_ids.addAll(ids);
    }
  }

  public void setTypes(List<String> types) {
    this.types = new ArrayList<>();
    if (types != null) {
      this.types.addAll(types);
    }
  }

  public void setType(String type) {
    types = new ArrayList<>();
    if (TextUtils.isEmpty(type)) return;
    types.add(type);
  }

  public int typesCount() {
    if (types == null) return 0;
    return types.size();
  }

  public boolean hasType(String type) {
    return BaseResponse.collectionContains(types, type);
  }

  public boolean hasTypeEvent() {
    return BaseResponse.collectionContains(types, Types.Event);
  }

  public boolean hasTypeVenue() {
    return BaseResponse.collectionContains(types, Types.Venue);
  }

  public boolean hasTypeArtist() {
    return BaseResponse.collectionContains(types, Types.Artist);
  }

  /**
   * People maps to the "user" string, the same value that fromDeeplink accepts.
   */
  public boolean hasTypePage() {
    return BaseResponse.collectionContains(types, Types.People);
  }

  public boolean hasTypeTicket() {
    return BaseResponse.collectionContains(types, Types.Ticket);
  }

  /**
   * Concepts has no entry here and falls through to R.string.empty, like any unknown type.
   */
  public int getTypeTranslation(String type) {
    if (TextUtils.equals(type, Types.Event)) {
      return R.string.search_categories_events;
    } else if (TextUtils.equals(type, Types.Venue)) {
      return R.string.search_categories_venues;
    } else if (TextUtils.equals(type, Types.Artist)) {
      return R.string.search_categories_artists;
    } else if (TextUtils.equals(type, Types.People)) {
      return R.string.search_categories_people;
    } else if (TextUtils.equals(type, Types.Ticket)) {
      return R.string.search_categories_tickets;
    } else {
      return R.string.empty;
    }
  }

  public boolean hasMusicStyle(String style) {
    return BaseResponse.collectionContains(music_styles, style);
  }

  public boolean hasMusicStyle() {
    return music_styles != null && !music_styles.isEmpty();
  }

  public String getSession() {
    return session;
  }

  /**
   * Replaces any earlier session with a new random UUID and returns it.
   */
  public String startSession() {
    return (session = UUID.randomUUID().toString());
  }

  public void setSession(String session) {
    this.session = session;
  }

  public boolean hasSession() {
    return !TextUtils.isEmpty(session);
  }

  /**
   * These values are the same strings that fromDeeplink matches against.
   */
  public static class Types {
    public static final String Event = "event";
    public static final String People = "user";
    public static final String Ticket = "tickets";
    public static final String Venue = "venue";
    public static final String Artist = "artist";
    public static final String Concepts = "concept";
  }
}
