package com.bravelin.view.widget.imageview.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

/**
 * Interface for image decoding classes, allowing the default {@link android.graphics.BitmapRegionDecoder}
 * to be replaced with a custom class.
 */
public interface ImageRegionDecoder {
    /**
     * Prepares the decoder for uri. Call this before decodeRegion, and check isReady first.
     */
    Point init(Context context, Uri uri) throws Exception;
    Bitmap decodeRegion(Rect sRect, int sampleSize);
    boolean isReady();
    /**
     * Releases the decoder's resources. It is not ready after this call.
     */
    void recycle();
}
