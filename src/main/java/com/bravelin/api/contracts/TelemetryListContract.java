/*
 * Batch of telemetry records, each a date string, a key and how many milliseconds something stayed
 * visible.
 */
package com.bravelin.api.contracts;

import java.io.Serializable;
import java.util.ArrayList;

public class TelemetryListContract implements Serializable {

  public ArrayList<TelemetryListRecord> records = new ArrayList<>();

  public static class TelemetryListRecord implements Serializable {
    public String date;
    public long time_visible_ms;
    public String key;
  }

}
