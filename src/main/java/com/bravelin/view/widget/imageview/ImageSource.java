/*
 * Holds a subsampling-scale-image-view ImageSource behind this package's own type. The two
 * factories build the library source and wrap it.
 */
package com.bravelin.view.widget.imageview;

import android.graphics.Bitmap;

/**
 * Where SubsamplingScaleImageView gets its image from: a file path or URI, or a bitmap already in
 * memory. Wraps the ImageSource of davemorrissey's subsampling-scale-image-view.
 */
public final class ImageSource {
    /**
     * Package-private, so classes in this package can reach it but callers elsewhere cannot.
     */
    final com.davemorrissey.labs.subscaleview.ImageSource source;

    /**
     * Private, so instances come only from the factories.
     */
    private ImageSource(com.davemorrissey.labs.subscaleview.ImageSource source) {
        this.source = source;
    }

    /**
     * A URI, or a file path (taken as a file URI when it has no scheme).
     */
    public static ImageSource uri(String uri) {
        return new ImageSource(com.davemorrissey.labs.subscaleview.ImageSource.uri(uri));
    }

    public static ImageSource bitmap(Bitmap bitmap) {
        return new ImageSource(com.davemorrissey.labs.subscaleview.ImageSource.bitmap(bitmap));
    }
}
