/*
 * Report sent after a share link is opened, with the sharing uuid, device identifiers, install
 * flags and attribution; platform defaults to "android".
 */
package com.bravelin.api.contracts;

import java.io.Serializable;

public class ShareLinkReportContract implements Serializable {
  private static final String PLATFORM = "android";
  public String sharing_uuid;
  public String token;
  public String platform = PLATFORM;
  public String ad_id;
  public String app_id;
  public boolean is_new_install;
  public boolean is_new_user;
  public String install_source;
  public String install_source_other;
  public String install_reason;
  public String install_reason_other;
}
