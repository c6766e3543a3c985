/*
 * Resolves a picked photo's uri to a file path and checks that a decoded bitmap is large enough to
 * upload. getPath uses file uris and uris without a scheme as paths directly. For content uris it
 * asks the provider's DATA column. Any other scheme or a failed query gives null.
 */
package com.bravelin.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Checks and locates photos picked for upload.
 */
public class ImageUploadHelper {
    /**
     * Photos smaller than this on either side are refused.
     */
    private static final int MIN_SIZE_PX = 300;

    private final int titleResId;

    public ImageUploadHelper(int titleResId) {
        this.titleResId = titleResId;
    }

    /**
     * The file system path of a file uri, or of a media content uri; null when there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        // A uri with no scheme is treated as a plain path.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws when the provider has no DATA column; the catch
                    // below turns that into null.
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                }
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    public static boolean validateBitmap(Bitmap bitmap) {
        // Both sides must reach 300 px, so 300 by 1200 passes and 299 by 2000 fails; null fails
        // too.
        return bitmap != null && bitmap.getWidth() >= MIN_SIZE_PX && bitmap.getHeight() >= MIN_SIZE_PX;
    }
}
