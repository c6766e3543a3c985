/*
 * Copies an image given as a content uri into a JPEG file in the cache, limited in size and turned
 * upright. The uri is opened three times because each stream is consumed: once for the bounds,
 * once for the pixels and once for the EXIF tags. The returned file is not deleted here; the
 * caller owns it.
 */
package com.bravelin.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

/**
 * Images shared into the app arrive as content uris; they are copied to JPEG files in the cache.
 */
public class ShareTargetHelper {

    /**
     * Decodes the image no larger than maxSize on its longer side, turns it upright as its EXIF
     * orientation says and writes it as JPEG at the given quality. Null when it cannot be read.
     */
    public static File saveContentUriToJPEGWithEXIF(Context context, Uri uri, int maxSize, int quality) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Reads only the dimensions, allocating no pixels; zero or negative sizes mean the
            // stream is not a decodable image.
            bounds.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size while the halved image would still reach maxSize, so the
            // decoded image is never smaller than maxSize: 4000 px with maxSize 1000 stops at 4
            // (1000 px), 3000 px stops at 2 (1500 px).
            while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= maxSize) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) return null;

            int orientation;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                // A missing tag counts as normal orientation.
                orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            }
            Matrix matrix = new Matrix();
            // Only the three rotations are applied; other orientation values leave the image as
            // decoded.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) matrix.postRotate(90);
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) matrix.postRotate(180);
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) matrix.postRotate(270);
            // Scales the sampled image down to exactly maxSize on its longer side, never up: 1500
            // px with maxSize 1000 gives 0.667, 1000 px gives 1.
            float scale = Math.min(1f, (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            matrix.postScale(scale, scale);
            // Rotation and scale happen in one copy, filtered for smoother scaling.
            Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            // createTempFile gives a unique name in the cache directory.
            File file = File.createTempFile("shared_", ".jpg", context.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                if (!upright.compress(Bitmap.CompressFormat.JPEG, quality, out)) return null;
            }
            return file;
        } catch (IOException | RuntimeException e) {
            // I/O and runtime failures, such as a uri the app may not read, are logged and give
            // null.
            Timber.e(e, "Saving shared image %s", uri);
            return null;
        }
    }
}
