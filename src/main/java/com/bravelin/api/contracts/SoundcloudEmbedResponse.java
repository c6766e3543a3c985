/*
 * Embed reply holding the player HTML and a thumbnail address.
 */
package com.bravelin.api.contracts;

public class SoundcloudEmbedResponse extends BaseResponse {
  public String html;
  public String thumbnail_url;
}
