/*
 * Models one map point of an event from parsed public fields and works out what the map needs:
 * whether the point shows for a day, time and date, which marker layout and anchor to draw, its
 * popup text and its stacking order. Date strings become Calendar objects through
 * BaseResponse.getDateAlsoISO on first request and stay cached once parsing gives a non-null
 * result. The day set and the anchors are cached the same way, so later edits to the public fields
 * are not seen after a first read. Only "poi" points are filtered by day and range; other types
 * pass that check.
 */
package com.bravelin.api.data;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.bravelin.R;
import com.bravelin.api.contracts.BaseResponse;
import com.google.android.gms.maps.model.LatLng;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

public class EventPOI implements
        HasUuid,
        Serializable,
        HasUpdatedAt,
        HasSponsor {
    /**
     * The sponsor name is the point's own name field, so both always match.
     */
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

    /**
     * Type strings that the type field is compared against; Known holds both values as a set.
     */
    public static class Types {
        public static final String Poi = "poi";
        public static final String Partybus = "partybus";
        public static final HashSet<String> Known = new HashSet<>(Lists.newArrayList(Poi, Partybus));
    }
    public ArrayList<String> days = new ArrayList<>();
    public ArrayList<EventPOIRange> ranges = new ArrayList<>();

    /**
     * A time window tied to one day string, with from and to parsed into calendars on demand.
     */
    public static class EventPOIRange implements Serializable {
        public String day;
        public String from;
        public String to;

        private Calendar _startCalendar;
        private Calendar _endCalendar;

        public Calendar getStart() {
            if (_startCalendar != null) return _startCalendar;
            // The cache is set only when parsing gives non-null, so a string that fails to parse
            // is parsed again on every call.
            return _startCalendar = BaseResponse.getDateAlsoISO(from, _startCalendar);
        }
        public Calendar getEnd() {
            if (_endCalendar != null) return _endCalendar;
            return _endCalendar = BaseResponse.getDateAlsoISO(to, _endCalendar);
        }

        /**
         * The window is open at the start and closed at the end: a time equal to from is outside,
         * a time equal to to is inside. A missing bound leaves that side unbounded, and with both
         * missing any non-null time is in.
         */
        public boolean isIn(Calendar cal) {
            if (cal == null) return false;
            Calendar calMin = from == null ? null : getStart();
            Calendar calMax = to == null ? null : getEnd();

            if (calMin == null && calMax == null) return true;

            // Copies are compared so the cached calendars are left as they are.
            if (calMin != null) calMin = (Calendar)calMin.clone();
            if (calMax != null) calMax = (Calendar)calMax.clone();

            if (calMin != null && calMax != null) {
                // Reversed bounds are swapped, so from 18:00 and to 10:00 on the same date act as
                // the window after 10:00 up to 18:00.
                if (calMin.getTimeInMillis() > calMax.getTimeInMillis()) {
                    Calendar tempCal = calMin;
                    calMin = calMax;
                    calMax = tempCal;
                }
            }

            if (calMin != null && calMax != null) {
                return calMin.getTimeInMillis() < cal.getTimeInMillis() &&
                        cal.getTimeInMillis() <= calMax.getTimeInMillis();
            }
            if (calMin != null) {
                return calMin.getTimeInMillis() < cal.getTimeInMillis();
            }
            // Only the upper bound is left here, because the case with both bounds missing
            // returned earlier.
            return calMax != null &&
                    cal.getTimeInMillis() <= calMax.getTimeInMillis();
        }
    }
    /**
     * May be null; getAreaId maps that to -1.
     */
    public Integer area_id;
    // type = partybus / poi
    public String type;
    public String group;
    public String name;
    public String point_uuid;
    public String sponsor_banner;
    public String sponsor_description;
    public String sponsor_button_text;
    public String sponsor_button_url;
    public String start;
    public String end;
    public String updated_at;
    public String photo;
    /**
     * Nullable coordinates; toLatLng uses 0 for a missing one, and hasLocation treats 0 as
     * missing.
     */
    public Double latitude;
    public Double longitude;
    /**
     * Raw marker anchors, used only for a poi with a photo and clamped to 0..1 by getMarkerAnchorU
     * and getMarkerAnchorV.
     */
    public Float anchor_x;
    public Float anchor_y;

    @Override
    public String getUuid() {
        return point_uuid;
    }

    public boolean isUuid(String uuid) {
        return TextUtils.equals(point_uuid, uuid);
    }

    public boolean isType(String type) {
        // The field is qualified because the parameter has the same name and hides it.
        return TextUtils.equals(type, EventPOI.this.type);
    }

    public boolean isGroup(String group) {
        return TextUtils.equals(group, EventPOI.this.group);
    }

    public String getName() {
        return name;
    }

    private Calendar _updatedAtCalendar;

    public boolean hasName() {
        return !TextUtils.isEmpty(getName());
    }

    public LatLng toLatLng() {
        return new LatLng(latitude == null ? 0.0d : latitude, longitude == null ? 0.0d : longitude);
    }
    public boolean hasLocation() {
        // A coordinate of exactly 0 counts as absent, so a point on the equator or the prime
        // meridian reports no location.
        return latitude != null && latitude != 0d && longitude != null && longitude != 0d;
    }

    @Override
    public Calendar getUpdatedAtCalendar() {
        if (_updatedAtCalendar != null) return _updatedAtCalendar;
        return _updatedAtCalendar = BaseResponse.getDateAlsoISO(updated_at, _updatedAtCalendar);
    }

    private Calendar _startCalendar;
    private Calendar _endCalendar;

    public Calendar getStart() {
        if (_startCalendar != null) return _startCalendar;
        return _startCalendar = BaseResponse.getDateAlsoISO(start, _startCalendar);
    }
    public Calendar getEnd() {
        if (_endCalendar != null) return _endCalendar;
        return _endCalendar = BaseResponse.getDateAlsoISO(end, _endCalendar);
    }

    /**
     * Built from days on the first containsDay call and not rebuilt afterwards.
     */
    private HashSet<String> _daysHashSet = null;

    private void ensureDaysHashSet() {
        // With days null the set stays null and containsDay returns false; an empty list gives an
        // empty set.
        if (days == null || _daysHashSet != null) return;
        _daysHashSet = new HashSet<>();
        if (days.isEmpty()) return;
        for(String day : days) {
            if (TextUtils.isEmpty(day)) continue;
            _daysHashSet.add(day);
        }
    }

    public boolean containsDay(String day) {
        if (TextUtils.isEmpty(day)) return false;
        ensureDaysHashSet();
        return _daysHashSet != null && _daysHashSet.contains(day);
    }

    /**
     * A non-poi point, such as a partybus, is visible on any day. A poi needs evtDay's day in days
     * and then must pass containsRange for startCal.
     */
    public boolean isVisibleByDay(Event.EventMapDay evtDay, Calendar startCal) {
        if (!isType(Types.Poi)) return true;
        if (evtDay == null) return false;
        boolean containsDay = containsDay(evtDay.day);
        boolean containsRange = containsDay && containsRange(evtDay, startCal);
        return containsDay && containsRange;
    }

    /**
     * With no ranges the answer is true. Only the first non-null range whose day equals evtDay.day
     * decides. Example: ranges Sat 20:00–23:00 and Sat 23:00–02:00 with a Saturday time of 00:30
     * check only the first range. If no range names that day, the answer is true.
     */
    public boolean containsRange(Event.EventMapDay evtDay, Calendar startCal) {
        if (evtDay == null || TextUtils.isEmpty(evtDay.day)) return false;
        if (ranges == null || ranges.isEmpty()) return true;
        for(EventPOIRange range : ranges) {
            if (range == null) continue;
            if (!TextUtils.equals(range.day, evtDay.day)) continue;
            return range.isIn(startCal);
        }
        return true;
    }

    /**
     * Both ends are inclusive here, unlike EventPOIRange.isIn. A missing start or end leaves that
     * side open, and a null date is always visible.
     */
    public boolean isVisibleByDate(Calendar evDate) {
        if (evDate == null) return true;
        Calendar startDate = getStart();
        Calendar endDate = getEnd();
        boolean startVisible =
                (startDate == null) ||
                        (evDate.getTimeInMillis() >= startDate.getTimeInMillis());
        boolean endVisible =
                (endDate == null) ||
                        (evDate.getTimeInMillis() <= endDate.getTimeInMillis());
        return startVisible && endVisible;
    }

    public String getNameOrDefault(String defaultName) {
        String result = getName();
        if (TextUtils.isEmpty(result)) return defaultName;
        return result;
    }

    /**
     * Only partybus has a fallback name from resources; any other type gets null.
     */
    public static String getDefaultName(Context context, String type) {
        return
                TextUtils.equals("partybus", type) ?
                        context.getString(R.string.event_map_partybus_name) : null;
    }

    /**
     * Uses the name, or the type's default when the name is empty, and parses it as HTML. Gives
     * null when neither exists, as for a poi with no name.
     */
    public Spanned getMarkerPopupText(Context context) {
        String markerPopup = getNameOrDefault(getDefaultName(context, type));

        if (TextUtils.isEmpty(markerPopup)) return null;
        return Html.fromHtml(markerPopup);
    }

    /**
     * Partybus uses the bus marker. A poi uses the photo marker if it has a photo, the area marker
     * if it only has a name, and otherwise the empty row layout. Any other type also gets the
     * empty row layout.
     */
    public int getMarkerPinLayout() {
        return
                isType(Types.Partybus) ?
                        R.layout.marker_bus :
                        (
                                isType(Types.Poi) ?
                                        (
                                                hasPhoto() ?
                                                        R.layout.marker_poi :
                                                        (
                                                                hasName() ?
                                                                        R.layout.marker_area :
                                                                        R.layout.list_view_row_empty
                                                        )
                                        ) :
                                        R.layout.list_view_row_empty
                        );
    }

    /**
     * Anchors resolved once by the getters below and reused.
     */
    private Float _anchor_x;
    private Float _anchor_y;

    /**
     * Defaults to 0.5 (horizontal centre). Only a poi with a photo uses anchor_x, clamped so 1.4
     * becomes 1 and -0.2 becomes 0.
     */
    public float getMarkerAnchorU() {
        if (_anchor_x == null) {
            if (anchor_x == null) _anchor_x = 0.5F;
            else {
                if (isType(Types.Poi) && hasPhoto()) {
                    if (anchor_x < 0) _anchor_x = 0F;
                    else if (anchor_x > 1) _anchor_x = 1F;
                    else _anchor_x = anchor_x;
                }
                else _anchor_x = 0.5F;
            }
        }
        return _anchor_x;
    }
    public float getMarkerAnchorV() {
        if (_anchor_y == null) {
            // Without a usable anchor_y, poi and partybus markers sit on their bottom edge (1) and
            // other types are centred (0.5).
            if (anchor_y == null) _anchor_y = isType(Types.Partybus) || isType(Types.Poi) ? 1F : 0.5F;
            else {
                if (isType(Types.Poi) && hasPhoto()) {
                    if (anchor_y < 0) _anchor_y = 0F;
                    else if (anchor_y > 1) _anchor_y = 1F;
                    else _anchor_y = anchor_y;
                }
                else _anchor_y = isType(Types.Partybus) || isType(Types.Poi) ? 1F : 0.5F;
            }
        }
        return _anchor_y;
    }

    public boolean hasPhoto() {
        return !TextUtils.isEmpty(photo);
    }

    public int getAreaId() {
        return area_id == null ? -1 : area_id;
    }

    public static class Notification {
        public Integer event_id;
    }

    /**
     * Partybus markers get z-index 1 so they draw above points at 0.
     */
    public float getZIndex() {
        return isType(Types.Partybus) ? 1F : 0F;
    }
}
