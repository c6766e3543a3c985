/*
 * Fetches a video's metadata through APIVimeoClient and reports its thumbnail URL to a
 * DoneHandler, and also opens video links with a view intent. The response handler is wrapped in
 * APIClientResponseHandler before the request is sent. Results arrive later through onFailure or
 * onSuccess, never as a return value.
 */
package com.bravelin.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.APIVimeoClient;
import com.bravelin.api.contracts.VimeoEmbedResponse;
import com.bravelin.tools.handler.DoneHandler;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class VimeoHelper {
    /**
     * handler may be null; the request is still sent, but its result is dropped.
     */
    public static void getThumbnailUrl(Context context, String url, final DoneHandler<String> handler) {
        APIVimeoClient.getVideo(context,
                url,
                new APIClientResponseHandler(new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        if (handler != null) handler.onFailure(throwable);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {

                        VimeoEmbedResponse result;
                        try {
                            // The response body is parsed as JSON into VimeoEmbedResponse, and
                            // only its thumbnail_url is passed on.
                            result = VimeoEmbedResponse.fromJson(responseString, VimeoEmbedResponse.class);
                        } catch (JsonSyntaxException e) {
                            // Malformed JSON is reported to handler as a failure.
                            if (handler != null) handler.onFailure(e);
                            return;
                        }

                        if (handler != null) handler.onDone(result.thumbnail_url);
                    }
                }));
    }

    public static void startActivity(Context context, String videoUrl) {
        // Any launch exception, such as ActivityNotFoundException, propagates to the caller.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl)));
    }
}
