/*
 * Opens URLs in the browser through Tools.openBrowser, optionally adding a token query parameter,
 * and reads single query values from URL strings. Every exception is logged with Timber instead of
 * being thrown.
 */
package com.bravelin.tools;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import timber.log.Timber;

public class UrlWithTokenHelper {
    private static final String QUERY_TOKEN_KEY = "token";

    public static void openUrl(Context context, String urlWithToken) {
        openUrl(context, urlWithToken, null);
    }

    public static void openUrl(Context context, String url, String token) {
        if (context == null || TextUtils.isEmpty(url)) return;
        // isSuccess becomes true only when the token URL opened without throwing; in every other
        // case, including an empty token, the plain url is opened instead.
        boolean isSuccess = false;
        try {
            if (!TextUtils.isEmpty(token)) {
                Tools.openBrowser(context, Uri.parse(url).buildUpon()
                        .appendQueryParameter(QUERY_TOKEN_KEY, token)
                        .build()
                        .toString());
                isSuccess = true;
            }
        } catch (Throwable t) {
            Timber.e(t);
        }

        if (!isSuccess) {
            try {
                Tools.openBrowser(context, url);
            } catch (Throwable t) {
                Timber.e(t);
            }
        }
    }

    public static String getQueryParameter(String url, String key) {
        if (TextUtils.isEmpty(url)) return null;
        if (TextUtils.isEmpty(key)) return null;
        try {
            // Opaque URIs such as mailto: make getQueryParameter throw
            // UnsupportedOperationException, which ends here as null.
            return Uri.parse(url).getQueryParameter(key);
        } catch (Throwable t) {
            Timber.e(t);
            return null;
        }
    }
}
