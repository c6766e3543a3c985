/*
 * Holds the filter state for a people search, built with defaults by the static factories and
 * optionally overridden from a deep link. Public fields and setters store raw values; the has
 * methods turn them into presence checks, and the display methods format distance and age for the
 * text built by setSearchSummary. It also carries location data through the ILocation accessors,
 * keeping the country code and the country name in separate fields.
 */
package com.bravelin.api.contracts;

import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.bravelin.R;
import com.bravelin.tools.DeepLinkHelper;
import com.bravelin.tools.ILocation;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ui.SpannableLabelValueList;
import com.bravelin.view.activity.BaseActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class SearchPeopleContract extends BaseContract implements Serializable, ILocation {
    /**
     * A fixed serialVersionUID keeps serialized instances readable across builds as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = -5416400837546927008L;
    private Double lon;
    /**
     * country holds the name returned by getCountry_name, and country_symbol the code returned by
     * getCountry.
     */
    private String country;
    private String country_symbol;

    public Double distance;
    public Integer age_min;
    public Integer age_max;
    public String music_style;
    public Integer gender;
    public String name;
    public boolean show_recommendations;

    private Double lat;
    private String city;

    private String music_styles_title;

    public static SearchPeopleContract getDefault(){
        // Default search radius is 50, in the unit getDistanceDisplay shows as km.
        return getDefault(50);
    }

    /**
     * Starts from the full age range defined in BaseActivity and GENDER_BOTH, leaving name and
     * music style null.
     */
    public static SearchPeopleContract getDefault(double distance){
        SearchPeopleContract request = new SearchPeopleContract();
        request.age_min = BaseActivity.AGE_MIN_VALUE;
        request.age_max = BaseActivity.AGE_MAX_VALUE;
        request.gender = NewVenueVisitorsRequest.GENDER_BOTH;
        request.distance = distance;

        return request;
    }

    /**
     * A null deep link gives the plain default. show_recommendations is true only for the exact
     * string "true", so "TRUE" or a missing parameter leaves it false; name and music style are
     * copied as given, including null.
     */
    public static SearchPeopleContract get(DeepLinkHelper.DeepLinkInfo deepLink){
        SearchPeopleContract contract = getDefault();
        if(deepLink != null) {
            contract.name = deepLink.queryParameterName;
            contract.music_style = deepLink.queryParameterMusicStyle;
            contract.show_recommendations = TextUtils.equals(deepLink.queryParameterShowRecommendations, "true");
        }

        return contract;
    }

    public String getName(){
        return name;
    }

    public void setName(String name){
        this.name = name;
    }

    public double getDistance(){
        return distance == null ? 0 : distance;
    }

    public void setDistance(Double distance){
        this.distance = distance;
    }

    @Override
    public Double getLat() {
        return lat;
    }

    @Override
    public void setLat(Double lat) {
        this.lat = lat;
    }

    @Override
    public Double getLon() {
        return lon;
    }

    @Override
    public void setLon(Double lon) {
        this.lon = lon;
    }

    @Override
    public String getCountry() {
        return country_symbol;
    }

    @Override
    public void setCountry(String country_symbol) {
        this.country_symbol = country_symbol;
    }

    @Override
    public String getCountry_name() {
        return country;
    }

    @Override
    public void setCountry_name(String country) {
        this.country = country;
    }

    @Override
    public String getCity() {
        return city;
    }

    @Override
    public void setCity(String city) {
        this.city = city;
    }

    public boolean hasLocation(){
        return lon != null && lat != null;
    }

    public boolean hasDistance(){
        return distance != null && distance > 0;
    }

    public boolean hasName(){
        return !TextUtils.isEmpty(name);
    }

    public boolean hasAgeMin(){
        // An age at or above the minimum counts as set, so the default minimum itself returns
        // true; null or a lower value returns false.
        return age_min != null && age_min >= BaseActivity.AGE_MIN_VALUE;
    }

    public boolean hasAgeMax(){
        // Mirrors hasAgeMin: any value at or below the maximum, including the default, counts as
        // set.
        return age_max != null && age_max <= BaseActivity.AGE_MAX_VALUE;
    }

    public boolean hasGender(){
        // GENDER_BOTH means no gender filter
        return gender != NewVenueVisitorsRequest.GENDER_BOTH;
    }

    public boolean hasCity(){
        return !TextUtils.isEmpty(city);
    }

    /**
     * Returns null without a context. The name, distance, age and gender rows use the caller's
     * strings, while the city row reads this object's city; rows are appended with city second,
     * after name.
     */
    public Spannable setSearchSummary(Context context, String title, final String name, String distance, String age, String gender) {
        if(context == null) return null;

        SpannableLabelValueList list = new SpannableLabelValueList(0.6F, ContextCompat.getColor(context, R.color.venue_teal), title);

        list.appendLabelValue(context.getString(R.string.search_prompt_name_label), name);
        list.appendLabelValue(context.getString(R.string.search_prompt_city_label), getCity());
        list.appendLabelValue(context.getString(R.string.search_prompt_distance_label), distance);
        list.appendLabelValue(context.getString(R.string.search_prompt_age_label), age);
        list.appendLabelValue(context.getString(R.string.search_prompt_gender_label), gender);

        list.finishAppending();

        return list;
    }

    public boolean hasShowRecommendations(){
        return show_recommendations;
    }

    public ArrayList<String> getMusicStylesArray(){
        if(TextUtils.isEmpty(music_style)){
            return null;
        }

        // Copied into a mutable ArrayList; "pop,rock" yields two styles, while "," yields none
        // because split drops trailing empty strings.
        return new ArrayList<>(Arrays.asList(music_style.split(",")));
    }

    public String getMusicStyles(){
        return music_style;
    }

    public void setMusicStyles(String music_styles){
        this.music_style = music_styles;
    }

    public boolean hasMusicStyles(){
        ArrayList<String> music_styles = getMusicStylesArray();
        return music_styles != null && !music_styles.isEmpty();
    }

    public String getDistanceDisplay(){
        // Same rules as the event search: an unset distance reads as 0 and shows "0 m", 0.5 gives
        // "500 m", 3.9 gives "3 km", negatives give null.
        double distance = getDistance();
        if(distance < 0) return null;

        String display = String.valueOf((int) distance) + " km";
        if(distance < 1){
            display = String.valueOf((int) (distance * 1000)) + " m";
        }

        return display;
    }

    public String getAgeDisplay(String separator){
        // Null bounds fall back to the BaseActivity limits before both ends are passed to
        // Tools.join with the separator; with age_max 30 and age_min null, the minimum limit and
        // "30" are joined.
        return Tools.join(separator, String.valueOf(age_min == null ? BaseActivity.AGE_MIN_VALUE : age_min), String.valueOf(age_max == null ? BaseActivity.AGE_MAX_VALUE : age_max));
    }

    public Integer getGender(){
        return gender;
    }

    public void setGender(Integer gender){
        this.gender = gender;
    }

    public void setMinAge(Integer age_min){
        this.age_min = age_min;
    }

    public void setMaxAge(Integer age_max){
        this.age_max = age_max;
    }

    public String getMusicStylesTitle(){
        return music_styles_title;
    }

    public void setMusicStylesTitle(String title){
        this.music_styles_title = title;
    }
}
