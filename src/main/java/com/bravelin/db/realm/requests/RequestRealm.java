/*
 * Realm record of one logged HTTP exchange, keyed by uuid. The start time and tag are indexed
 * because records are filtered by tag and sorted by start. getCopyString turns a record into a
 * plain-text block, and the response section appears only once a response code is set.
 */
package com.bravelin.db.realm.requests;

import com.bravelin.api.data.HasUuid;

import io.realm.RealmModel;
import io.realm.annotations.Ignore;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

@RealmClass
public class RequestRealm implements Serializable, HasUuid, RealmModel {
  @PrimaryKey
  public String uuid;
  @Index
  public Date start;
  @Index
  public String tag;
  public String method;
  public String url;
  public String requestHeaders;
  public String requestBody;
  public Date finish;
  public Integer responseCode;
  public String responseHeaders;
  public String responseBody;
  @Ignore
  public boolean expanded;

  @Override
  public String getUuid() {
    return uuid;
  }

  /**
   * Formats with Locale.US so that the %d code prints the same digits on every device. A null
   * field prints as the text null; for example, a GET with no body gives a "null" line under the
   * request headers.
   */
  public String getCopyString() {
    // A null responseCode marks a request with no recorded response, so the RESPONSE section and
    // the response headers and body are left out.
    if (responseCode != null) {
      return String.format(Locale.US, " \n" +
              "---------------------\n" +
              "%s %s\n" + // method, url
              "%s\n" + // reqHeaders
              "%s\n" + // reqBody
              "RESPONSE: %d\n" + // responseCode
              "%s\n" + // respHeaders
              "%s\n" + // responseBody
              "---------------------",
            method,
            url, requestHeaders, requestBody, responseCode, responseHeaders, responseBody);
    } else {
      return String.format(Locale.US, " \n" +
              "---------------------\n" +
              "%s %s\n" + // method, url
              "%s\n" + // reqHeaders
              "%s\n" + // reqBody
              "---------------------",
            method,
            url, requestHeaders, requestBody);
    }

  }

  /**
   * Getters under accessor-style names that return the public fields directly.
   */
  public String realmGet$method() {
    return method;
  }

  public String realmGet$url() {
    return url;
  }

  public Integer realmGet$responseCode() {
    return responseCode;
  }

  public String realmGet$requestHeaders() {
    return requestHeaders;
  }

  public String realmGet$requestBody() {
    return requestBody;
  }

  public String realmGet$responseHeaders() {
    return responseHeaders;
  }

  public String realmGet$responseBody() {
    return responseBody;
  }
}
