/*
 * Embed reply holding only a thumbnail address.
 */
package com.bravelin.api.contracts;

public class VimeoEmbedResponse extends BaseResponse {
  public String thumbnail_url;
}
