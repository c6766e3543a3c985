/*
 * Holds the filter state for an event or venue search and turns it into summary text and a count
 * of active filters. Setters store raw values, and the has and is methods read them back as
 * presence checks, so a null or empty field means that filter is off. The date is kept as a
 * formatted string beside a transient Calendar cache, and the category beside a cached
 * translation; setDate and setCategory reset those caches. The mode string decides which filters
 * getCount and the isModeWith methods consider, and an empty mode counts as the events mode.
 */
package com.bravelin.api.contracts;

import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.APIClient;
import com.bravelin.tools.ILocation;
import com.bravelin.tools.ui.SpannableLabelValueList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

/**
 * Contract for searching events or venues.
 */
public class SearchEventVenueContract extends BaseContract implements Serializable, ILocation {
    /**
     * Only exposed as a constant; getDistance returns 0, not this value, when no distance is set.
     */
    public static final double DISTANCE_DEFAULT = 10.0;

    public static final String MODE_EVENTS = "events";
    public static final String MODE_CITIES = "cities";

    /**
     * Duration values compared by isDuration, isDurationOneDay and isDurationMultipleDays.
     */
    public static final String DURATION_ONE_DAY = "one_day";
    public static final String DURATION_MULTIPLE_DAYS = "multiple_days";
    private String category;
    private String city;
    private String date;
    private Double distance;
    private String duration;
    private Double latitude;
    /**
     * Three states: null includes live streams, false excludes them, true shows only them, as read
     * by isLiveStreamsInclude, isLiveStreamsExclude and isLiveStreamsOnly.
     */
    private Boolean liveStreams;
    private Double longitude;
    private String musicStyles;
    private String name;
    private String session;
    private boolean lastChangeName;
    private String category_translated; // cached translation of category
    /**
     * Transient, so it is dropped on serialization and the date string alone carries the value
     * across.
     */
    private transient Calendar date_cal = null; // cached
    private boolean withoutUserInteraction;
    private String mode;

    public SearchEventVenueContract(){
        super();
    }

    public SearchEventVenueContract(String mode){
        super();
        this.mode = mode;
    }

     public String getSession(){
        return session;
    }

    /**
     * Replaces any previous session with a new random UUID and returns it, so hasSession is true
     * afterwards.
     */
    public String startSession(){
        session = UUID.randomUUID().toString();
        return session;
    }

    public void setSession(String session){
        this.session = session;
    }

    public boolean hasSession(){
        return !TextUtils.isEmpty(session);
    }

    public void setDate(Calendar date, boolean full_day){
        // With full_day true, " 00:00:00" is appended to the formatted day; a null Calendar clears
        // the filter so hasDate becomes false. date_cal is reset so the calendar of the previous
        // date isn't passed to BaseResponse.getDate.
        this.date = date == null ? null : APIClient.DateFormat.format(date.getTime()) + (full_day ? " 00:00:00" : "");
        this.date_cal = null;
    }

    public void setDate(Calendar date){
        // Defaults to a full-day date.
        setDate(date, true);
    }

    public Calendar getDateCalendar(){
        return BaseResponse.getDate(date, date_cal);
    }

    public String getDate(){
        return date;
    }

    public boolean hasDate() {
        return !TextUtils.isEmpty(date);
    }

    /**
     * An unset distance reads as 0, which hasDistance treats as no filter.
     */
    public double getDistance(){
        return distance == null ? 0 : distance;
    }

    public void setDistance(Double distance){
        this.distance = distance;
    }

    public String getName(){
        return name;
    }

    public void setName(String name){
        // Non-empty names are trimmed, so a whitespace-only name such as "  " becomes "" and
        // hasName then reports false; null stays null.
        this.name = !TextUtils.isEmpty(name) ? name.trim() : name;
    }

    public String getCategory(){
        return category;
    }

    public void setCategory(String category){
        this.category = category;
        // Clearing the cached translation keeps the old category's translation from being passed
        // back into the lookup.
        category_translated = null;
    }

    public boolean hasDistance(){
        return distance != null && distance > 0;
    }

    public boolean hasLocation(){
        return longitude != null && latitude != null;
    }

    public boolean hasName(){
        return !TextUtils.isEmpty(name);
    }

    public boolean hasCategory(){
        return !TextUtils.isEmpty(category);
    }

    public boolean hasLiveStreams() {
        // Same result as isLiveStreamsOnly: true only when liveStreams is explicitly true.
        return liveStreams != null && liveStreams;
    }

    public boolean isLiveStreamsEmpty() {
        return liveStreams == null;
    }

    public void setLiveStreams(Boolean liveStreams) {
        this.liveStreams = liveStreams;
    }

    @Override
    public Double getLat() {
        return latitude;
    }

    @Override
    public void setLat(Double lat) {
        this.latitude = lat;
    }

    @Override
    public Double getLon() {
        return longitude;
    }

    @Override
    public void setLon(Double lon) {
        this.longitude = lon;
    }

    /**
     * The country getters return null and the setters ignore their input; this contract keeps only
     * city and coordinates.
     */
    @Override
    public String getCountry() {
        return null;
    }

    @Override
    public String getCountry_name() {
        return null;
    }

    @Override
    public void setCountry(String countryCode) {

    }

    @Override
    public void setCountry_name(String countryName) {

    }

    @Override
    public String getCity() {
        return city;
    }

    @Override
    public void setCity(String city) {
        this.city = city;
    }

    public String getCategoryTranslated(VariablesResponse variables) {
        // Passes the current cached value into BaseResponse.getCategoryTranslated and stores
        // whatever it returns back into the cache field.
        return category_translated = BaseResponse.getCategoryTranslated(category, variables, category_translated);
    }

    /**
     * Returns null without a context. The name, city and distance rows use the caller's
     * preformatted strings, not this object's fields, while the date and category rows come from
     * getDateDisplay and getCategoryTranslated. Rows are appended in the order city, distance,
     * name, date, category, and finishAppending runs before the list is returned.
     */
    public Spannable setSearchSummary(Context context, String title, final String name, String city, String distance, VariablesResponse variables) {
        if (context == null) return null;

        SpannableLabelValueList list = new SpannableLabelValueList(0.6F, ContextCompat.getColor(context, R.color.venue_teal), title);

        list.appendLabelValue(context.getString(R.string.search_prompt_city_label), city);
        list.appendLabelValue(context.getString(R.string.search_prompt_distance_label), distance);
        list.appendLabelValue(context.getString(R.string.search_prompt_name_label), name);
        list.appendLabelValue(context.getString(R.string.search_prompt_date_label), getDateDisplay("> "));
        list.appendLabelValue(context.getString(R.string.search_prompt_category_label), getCategoryTranslated(variables));

        list.finishAppending();

        return list;
    }

    public boolean hasCity(){
        return !TextUtils.isEmpty(city);
    }

    /**
     * Negative distances give null. Below 1 the value is shown in whole metres, otherwise in
     * truncated kilometres: 0.25 gives "250 m", 12.7 gives "12 km", 0 gives "0 m".
     */
    public static String getDistanceDisplay(double distance){
        if(distance < 0) return null;

        String display = String.valueOf((int) distance) + " km";

        if(distance < 1){
            display = String.valueOf((int) (distance * 1000)) + " m";
        }

        return display;
    }

    public String getDistanceDisplay(){
        return getDistanceDisplay(getDistance());
    }

    public String getDateDisplay(String prefix){
        Calendar date = getDateCalendar();
        // Without a date the result is null, so the prefix is only added when there is something
        // to show.
        if(date == null){
            return null;
        }

        return prefix + BaseApplication.PlaneDateFormat.format(date.getTime());
    }

    public ArrayList<String> getMusicStylesArray(){
        if(TextUtils.isEmpty(musicStyles)){
            return null;
        }

        // Arrays.asList is fixed-size, so it is copied into an ArrayList callers can change.
        // Example: "rock,jazz" gives [rock, jazz], while "," gives an empty list because split
        // drops trailing empty strings.
        return new ArrayList<>(Arrays.asList(musicStyles.split(",")));
    }

    public String getMusicStyles(){
        return musicStyles;
    }

    public void setMusicStyles(String music_styles){
        this.musicStyles = music_styles;
    }

    public boolean hasMusicStyles(){
        // Checks the split list rather than the raw string, so a value made only of commas counts
        // as no music styles.
        ArrayList<String> music_styles = getMusicStylesArray();
        return music_styles != null && !music_styles.isEmpty();
    }

    public boolean isDuration(String duration){
        // Null-safe comparison; two nulls are equal here, so isDuration(null) is true when no
        // duration is set.
        return TextUtils.equals(duration, this.duration);
    }

    public boolean isDurationOneDay(){
        return isDuration(DURATION_ONE_DAY);
    }

    public boolean isDurationMultipleDays(){
        return isDuration(DURATION_MULTIPLE_DAYS);
    }

    public boolean hasDuration(){
        return !TextUtils.isEmpty(duration);
    }

    public String getDuration(){
        return duration;
    }

    public void setDuration(String duration){
        this.duration = duration;
    }

    public void setMode(String mode){
        this.mode = mode;
    }

    public String getMode(){
        return mode;
    }

    public boolean isMode(String mode){
        return TextUtils.equals(mode, this.mode);
    }

    public boolean isModeCities(){
        return isMode(MODE_CITIES);
    }

    public boolean isModeEvents(){
        // A null or empty mode is treated as events mode.
        return TextUtils.isEmpty(mode) || isMode(MODE_EVENTS);
    }

    public static boolean isModeCities(String mode){
        return TextUtils.equals(MODE_CITIES, mode);
    }

    public static boolean isModeEvents(String mode){
        return TextUtils.isEmpty(mode) || TextUtils.equals(MODE_EVENTS, mode);
    }

    /**
     * Counts active filter groups, at most five. Example: mode "event" with a date, a city and
     * liveStreams false gives 3. The location group also counts whenever a distance above 0 is
     * set, whatever the mode.
     */
    public int getCount(){
        int count = 0;
        if(isModeWithMusicStyles() && hasMusicStyles()) ++count;
        if(isModeWithDate() && hasDate()) ++count;
        if((isModeWithLocation() && hasCity()) || hasDistance()) ++count;
        if(isModeWithDuration() && hasDuration()) ++count;
        if(isModeWithLiveStreams() && !isLiveStreamsEmpty()) ++count;

        return count;
    }

    public void setLastChangeName(boolean lastChangeName){
        this.lastChangeName = lastChangeName;
    }

    public boolean getLastChangeName(){
        return lastChangeName;
    }

    public void setWithoutUserInteraction(boolean withoutUserInteraction){
        this.withoutUserInteraction = withoutUserInteraction;
    }

    public boolean isWithoutUserInteraction(){
        return withoutUserInteraction;
    }

    public boolean isModeWithDate(){
        // Date, duration and live-stream filters only apply when the mode equals the literal
        // "event".
        return isMode("event");
    }

    public boolean isModeWithDuration(){
        return isMode("event");
    }

    public boolean isModeWithLiveStreams(){
        return isMode("event");
    }

    public boolean isModeWithMusicStyles() {
        return isMode("artist") || isMode("venue") || isMode("concept") || isMode("event") || isMode("category");
    }

    public boolean isModeWithLocation() {
        return isMode("venue") || isMode("user") || isMode("event");
    }

    public boolean isLiveStreamsInclude() {
        // Null means no live-stream filter, so live streams are included with other results.
        return liveStreams == null;
    }

    public boolean isLiveStreamsExclude() {
        return liveStreams != null && !liveStreams;
    }

    public boolean isLiveStreamsOnly() {
        return liveStreams != null && liveStreams;
    }
}
