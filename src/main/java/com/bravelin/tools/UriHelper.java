/*
 * Static helpers that rebuild or inspect android.net.Uri objects: dropping one query key,
 * appending one, or reading the leftmost host label.
 */
package com.bravelin.tools;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Set;

public class UriHelper {
    public static Uri removeUriParameter(Uri uri, String key) {
        final Set<String> params = uri.getQueryParameterNames();
        final Uri.Builder newUri = uri.buildUpon().clearQuery();
        // Each name appears once in the set and getQueryParameter returns only its first value, so
        // ?a=1&b=2&a=3 with key b becomes ?a=1.
        for (String param : params) {
            if (!param.equals(key)) {
                newUri.appendQueryParameter(param, uri.getQueryParameter(param));
            }
        }

        return newUri.build();
    }

    public static Uri addUriParameter(Uri uri, String key, String value) {
        if (uri == null) return uri;
        // The value is appended, not replaced, so an existing key ends up repeated; a null uri is
        // returned as null.
        return uri.buildUpon().appendQueryParameter(key, value).build();
    }

    public static String getFirstSubdomain(Uri uri) {
        if (uri == null) return null;
        String url = uri.getHost();
        if (TextUtils.isEmpty(url)) return null;
        String[] parts = url.split("\\.");
        if (parts.length > 2) {
            return parts[0];
        }
        return null;
    }
}
