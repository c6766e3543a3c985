/*
 * Fetches Mixcloud embed data through APIMixcloudClient and opens Mixcloud links in a viewer.
 * getEmbed parses the HTTP response into a MixcloudEmbedResponse and reports either the object or
 * the error to an optional DoneHandler.
 */
package com.bravelin.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.APIMixcloudClient;
import com.bravelin.api.contracts.MixcloudEmbedResponse;
import com.bravelin.tools.handler.DoneHandler;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class MixcloudHelper {

    /**
     * Results arrive asynchronously. If the JSON cannot be parsed, onFailure is called.
     */
    public static void getEmbed(Context c, String item, final DoneHandler<MixcloudEmbedResponse> doneHandler) {
        APIMixcloudClient.getVideo(c, item, new APIClientResponseHandler(new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String input) {
                MixcloudEmbedResponse output;
                try {
                    output = MixcloudEmbedResponse.fromJson(input, MixcloudEmbedResponse.class);
                } catch (JsonSyntaxException e) {
                    if (doneHandler != null) doneHandler.onFailure(e);
                    return;
                }
                // With a null handler the response is still parsed, then dropped.
                if (doneHandler != null) {
                    doneHandler.onDone(output);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // HTTP failures pass the HTTP library's throwable straight through to the handler.
                if (doneHandler != null) {
                    doneHandler.onFailure(throwable);
                }
            }
        }));
    }

    public static void startActivity(Context context, String url) {
        if (context == null) return;
        // The link goes through Tools.fixLink with the https scheme and mixcloud.com host, and
        // nothing opens when the result is empty.
        final String url_new = Tools.fixLink("https://", "mixcloud.com", url);
        if (TextUtils.isEmpty(url_new)) return;
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url_new)));
    }
}
