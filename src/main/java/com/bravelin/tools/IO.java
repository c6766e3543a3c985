/*
 * Answers the name, size and MIME type for a uri. It asks the content provider through queryString
 * first, and for names falls back on the uri's last path segment. Every failed query reads as
 * null, so callers get null or 0 rather than an exception.
 */
package com.bravelin.tools;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.util.Locale;

public class IO {
    /**
     * The last path segment of the uri.
     */
    public static String getFileName(Uri uri) {
        return uri == null ? null : uri.getLastPathSegment();
    }

    /**
     * The display name the content provider gives, else the last path segment.
     */
    public static String getFileName(Context context, Uri uri) {
        // A non-content uri or a refused query gives null here, and then the path segment is used.
        String name = queryString(context, uri, OpenableColumns.DISPLAY_NAME);
        return name != null ? name : getFileName(uri);
    }

    /**
     * The size the content provider gives, or 0 when unknown.
     */
    public static long getFileSize(Context context, Uri uri) {
        // Read as a string and parsed, so a missing or non-numeric size gives 0.
        String size = queryString(context, uri, OpenableColumns.SIZE);
        try {
            return size == null ? 0 : Long.parseLong(size);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String getMimeFromFileName(String fileName) {
        if (fileName == null) return null;
        // Only the text after the last dot counts, so "photo.backup.JPG" looks up "jpg"; a name
        // without a dot returns null.
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) return null;
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    private static String queryString(Context context, Uri uri, String column) {
        if (context == null || uri == null) return null;
        // Only the one column is projected, so it is read at index 0. A null cursor is allowed by
        // the check below, and try-with-resources closes the cursor otherwise.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // not a content uri, or the provider refused
        }
        return null;
    }
}
