/*
 * Fetches Vimeo oEmbed data for a link. getVideo appends the URL-encoded link to the oembed.json
 * path, and get sends it asynchronously through one shared client with a JSON Content-Type header.
 */
package com.bravelin.api;

import android.content.Context;
import android.net.Uri;

import com.loopj.android.http.AsyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.util.ArrayList;

import timber.log.Timber;

public class APIVimeoClient {
	private static final String API_VIMEO = "https://vimeo.com/api/";
	private static final String CONTENT_TYPE = "application/json";
	private static final AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

	public static void getVideo(Context context, String url, APIClientResponseHandler response) {
		// Only the encoded link is sent, with no player options; Uri.encode keeps its ? and &
		// inside the parameter.
		String method = "oembed.json?url=" + Uri.encode(url);

		get(context, method, response);
	}

	private static void get(Context context, String method, APIClientResponseHandler response) {
		// A null context is logged as -1 but is still passed on to the handler and the client.
		Timber.i("GET Vimeo: %s (Context: %d)", method, context == null ? -1 : context.hashCode());

		if (response != null) {
			response.setContext(context);
		}

		ArrayList<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Content-Type", CONTENT_TYPE));

		client.get(context, getAbsoluteUrl(method), headers.toArray(new Header[headers.size()]), null, response);
	}

	private static String getAbsoluteUrl(String relativeUrl) {
		return API_VIMEO + relativeUrl;
	}
}
