/*
 * Holds a named date range whose two ends are kept as API-format strings and parsed to Calendar on
 * demand through BaseResponse.getDate. Setters take a Calendar, format it with
 * APIClient.DateFormat and clear the matching Calendar field. SearchPresetsResponse keeps a list
 * of these and matches them to a filter by comparing the from and to strings.
 */
package com.bravelin.api.contracts.search;

import com.bravelin.api.APIClient;
import com.bravelin.api.contracts.BaseResponse;

import java.io.Serializable;
import java.util.Calendar;

public class SearchDateRange implements Serializable {

  public String preset_name;
  public String date_from;
  public String date_to;

  private Calendar date_from_calendar = null;
  private Calendar date_to_calendar = null;

  public String getDateFrom() {
    return date_from;
  }

  public Calendar getDateFromCalendar() {
    return BaseResponse.getDate(date_from, date_from_calendar);
  }

  /**
   * A null date clears the end; otherwise use_default_time appends a midnight time part to the
   * formatted date.
   */
  public void setDateFrom(Calendar date, boolean use_default_time) {
    date_from =
        date == null
            ? null
            : APIClient.DateFormat.format(date.getTime()) + (use_default_time ? " 00:00:00" : "");
    date_from_calendar = null;
  }

  public String getDateTo() {
    return date_to;
  }

  public Calendar getDateToCalendar() {
    return BaseResponse.getDate(date_to, date_to_calendar);
  }

  public void setDateTo(Calendar date, boolean use_default_time) {
    date_to =
        date == null
            ? null
            : APIClient.DateFormat.format(date.getTime()) + (use_default_time ? " 00:00:00" : "");
    date_to_calendar = null;
  }
}
