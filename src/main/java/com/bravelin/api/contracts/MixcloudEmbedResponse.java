/*
 * Response holding the image, html and title of a Mixcloud embed.
 */
package com.bravelin.api.contracts;

public class MixcloudEmbedResponse extends BaseResponse {
    public String image, html, title;
}
