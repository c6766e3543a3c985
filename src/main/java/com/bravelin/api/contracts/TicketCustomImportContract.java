/*
 * Request body for importing a ticket by hand; ticket_type takes a Types value, such as one
 * produced by TicketAddSession.getTicketType.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.APIClient;

import java.util.Calendar;

public class TicketCustomImportContract {
  // ticket_type
  public static class Types {
    public static final String Ean13 = "ean13";
    public static final String QR = "qr";
    public static final String Code128 = "code128";
    public static final String Code39 = "code39";
  }
  public Integer event_id;
  public String ticket_type;
  public String event_name;
  public String event_date;
  public String ticket_title;
  public String ticket_code;
  /**
   * Formats with APIClient.DateTimeFormat; passing null clears the date.
   */
  public void setEventDate (Calendar date) {
    this.event_date = date == null ? null : APIClient.DateTimeFormat.format (
    date.getTime ());
  }
}
