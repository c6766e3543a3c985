package com.bravelin.view.widget.imageview.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Interface for image decoding classes, allowing the default {@link android.graphics.BitmapFactory} decoder
 * to be replaced with a custom class.
 */
public interface ImageDecoder {
    /**
     * Decodes the whole image at uri. Any failure is thrown, not returned as null.
     */
    Bitmap decode(Context context, Uri uri) throws Exception;
}
