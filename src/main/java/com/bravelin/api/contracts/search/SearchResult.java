/*
 * Represents one search hit, such as an event, with its times and location, and can combine its
 * ticket products into one product for display. The date strings are parsed through
 * BaseResponse.getDate into Calendar fields that the getters store and pass back on later calls.
 * The display range prefers the timetable days and falls back to start and end. getCombined builds
 * the combined product once from the products that are not past and keeps the result.
 */
package com.bravelin.api.contracts.search;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.bravelin.BaseApplication;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.data.HasUuid;
import com.bravelin.api.data.shop.v2.ProductV2;
import com.bravelin.tools.DateHelper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class SearchResult implements Serializable, HasUuid {

  public Integer source_id;

  public String name;

  public String venue;

  public String thumbnail;

  public Boolean is_liked;

  public String end_day;

  public String start_day;

  public String end;

  public String start;

  public String type;

  public String main_music_style;

  public SearchLocation location;

  public String uuid;

  public ArrayList<ProductV2> products = new ArrayList<>();

  /**
   * Transient fields are dropped when the object is serialized, so the combined product is rebuilt
   * after deserialization.
   */
  public transient boolean _showAsProduct;
  private transient ProductV2 _combinedProduct;

  private Calendar start_calendar = null;
  private Calendar end_calendar = null;
  private Calendar start_day_calendar = null;
  private Calendar end_day_calendar = null;
  private String start_end_string = null;

  @Override
  public String getUuid() {
    return uuid;
  }

  public boolean hasLocation() {
    return location != null;
  }

  /**
   * The parsed Calendar is written back to the field so later calls pass it to getDate.
   */
  public Calendar getStart() {
    start_calendar = BaseResponse.getDate(start, start_calendar);
    return start_calendar;
  }

  public Calendar getEnd() {
    end_calendar = BaseResponse.getDate(end, end_calendar);
    return end_calendar;
  }

  /**
   * A result with no parsable end time is treated as past.
   */
  public boolean isPast() {
    Calendar end = getEnd();
    return end == null || Calendar.getInstance().after(end);
  }

  public boolean isLiked() {
    return is_liked != null && is_liked;
  }

  public String getPhoto() {
    return thumbnail;
  }

  public String getCity() {
    return location == null ? null : location.getCity();
  }

  public Calendar getFirstTimetableDay() {
    start_day_calendar = BaseResponse.getDate(start_day, start_day_calendar);
    return start_day_calendar;
  }

  public Calendar getLastTimetableDay() {
    end_day_calendar = BaseResponse.getDate(end_day, end_day_calendar);
    return end_day_calendar;
  }

  /**
   * Only a non-null string is kept, so a range that cannot be built is recomputed on every call.
   * Both timetable days must be present; otherwise start and end are used.
   */
  public String getStartEndString() {
    if (start_end_string == null) {
      Calendar start = getFirstTimetableDay();
      Calendar end = getLastTimetableDay();
      if (start == null || end == null) {
        start = getStart();
        end = getEnd();
      }
      start_end_string = getStartEndDateRangeText(start, end);
    }
    return start_end_string;
  }

  /**
   * The end is passed through DateHelper.getEndOfDay before formatting. Weekday and month are
   * abbreviated and the year is shown.
   */
  public static String getStartEndDateRangeText(Calendar start_calendar, Calendar end_calendar) {
    return start_calendar == null || end_calendar == null
        ? null
        : DateUtils.formatDateRange(
            BaseApplication.getAppContext(),
            start_calendar.getTimeInMillis(),
            DateHelper.getEndOfDay(end_calendar).getTimeInMillis(),
            DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_ABBREV_WEEKDAY
                | DateUtils.FORMAT_ABBREV_MONTH);
  }

  public boolean isType(String type) {
    return TextUtils.equals(this.type, type);
  }

  public boolean isTypeEvent() {
    return isType("event");
  }

  public boolean hasId() {
    return source_id != null;
  }

  public void showAsProduct(boolean show) {
    this._showAsProduct = show;
  }

  /**
   * now and timezone_offset_minutes only matter for the first non-null build; after that the
   * stored product is returned whatever arguments are passed.
   */
  public ProductV2 getCombined(Calendar now, int timezone_offset_minutes) {
    if (_combinedProduct == null) _combinedProduct = buildCombined(now, timezone_offset_minutes);
    return _combinedProduct;
  }

  public ProductV2 buildCombined(Calendar now, int timezone_offset_minutes) {
    if (products == null) return null;
    if (products.isEmpty()) return null;

    SortedSet<BigDecimal> prices = new TreeSet<>();
    ArrayList<Boolean> sellout_values = new ArrayList<>();
    SortedSet<String> names = new TreeSet<>();
    SortedSet<String> day_values = new TreeSet<>();

    ProductV2 product;
    ArrayList<ProductV2> future_products = new ArrayList<>();
    for (Iterator<ProductV2> iter = products.iterator(); iter.hasNext(); ) {
      product = iter.next();
      // Null and past products are skipped, so every aggregate below covers only the remaining
      // products.
      if (product == null || product.isPast(now, timezone_offset_minutes)) {
        continue;
      }
      future_products.add(product);
      if (product.product_days != null) day_values.addAll(product.product_days);
      if (product.price != null) prices.add(product.price);
      if (product.isSoldOut()) sellout_values.add(true);
      if (!TextUtils.isEmpty(product.title)) names.add(product.title);
    }

    // A single remaining product is copied through a JSON round trip, so filling in the defaults
    // does not change the entry in products.
    if (future_products.size() == 1) {
      ProductV2 one =
          ProductV2.fromJson(future_products.get(0).toJson(), ProductV2.class); // create a copy
      if (TextUtils.isEmpty(one.photo_url)) one.photo_url = this.getPhoto();
      if (TextUtils.isEmpty(one.currency)) one.currency = "EUR";
      if (TextUtils.isEmpty(one.event_name)) one.event_name = this.name;
      if (one.event_id == null) one.event_id = this.source_id;
      return one;
    }

    // With no titled remaining products, including the case of none at all, there is nothing to
    // combine.
    if (names.isEmpty()) return null;

    ProductV2 combined = new ProductV2();
    combined.photo_url = this.getPhoto();
    // TreeSet ordering makes first() the lowest price. For example, prices of 20, 15 and 30 give
    // 15.
    combined.price = prices.isEmpty() ? null : prices.first();
    combined.currency = "EUR";
    combined.product_days = new ArrayList<>(day_values);
    // True only when every remaining product is sold out. For example, two of three sold out gives
    // false.
    combined.sold_out = sellout_values.size() == future_products.size();
    combined.event_name = this.name;
    combined.event_id = this.source_id;
    return combined;
  }
}
