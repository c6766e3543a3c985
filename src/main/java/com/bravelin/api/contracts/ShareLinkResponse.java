/*
 * Server reply to a share-link request, carrying the link, its text and uuid.
 */
package com.bravelin.api.contracts;

public class ShareLinkResponse extends BaseResponse {
  public String link;
  public String text;
  public String uuid;
}
