/*
 * Wraps the base tiled image view so callers can use this package's ImageSource and listener
 * types. setImage passes the given ImageSource's source field to the base setImage.
 * setOnImageEventListener adapts the local listener to the base view's listener, forwarding each
 * event and its exception unchanged within the same call.
 */
package com.bravelin.view.widget.imageview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Zoomable full-screen image view that decodes large images in tiles; the view itself is
 * davemorrissey's subsampling-scale-image-view.
 */
public class SubsamplingScaleImageView extends com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView {

    /**
     * Image load events, on the main thread.
     */
    public interface OnImageEventListener {
        /**
         * The image dimensions are known and the view can be scaled and drawn.
         */
        void onReady();

        /**
         * The full image (or its base layer of tiles) is loaded and shown.
         */
        void onImageLoaded();

        /**
         * The preview image failed to load; the exception is the one the base view reported.
         */
        void onPreviewLoadError(Exception e);

        /**
         * The full image failed to load; the base view's exception is forwarded unchanged.
         */
        void onImageLoadError(Exception e);

        /**
         * Decoding a tile failed; the exception is forwarded as it came.
         */
        void onTileLoadError(Exception e);
    }

    public SubsamplingScaleImageView(Context context) {
        super(context);
    }

    public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reads the source field of imageSource, so a null imageSource throws NullPointerException
     * here.
     */
    public final void setImage(ImageSource imageSource) {
        setImage(imageSource.source);
    }

    public void setOnImageEventListener(final OnImageEventListener listener) {
        // A null listener clears the base view's listener rather than being wrapped, since a
        // wrapper around null would throw on the first event.
        if (listener == null) {
            super.setOnImageEventListener(null);
            return;
        }
        super.setOnImageEventListener(new com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView.OnImageEventListener() {
            @Override
            public void onReady() {
                listener.onReady();
            }

            @Override
            public void onImageLoaded() {
                listener.onImageLoaded();
            }

            @Override
            public void onPreviewLoadError(Exception e) {
                listener.onPreviewLoadError(e);
            }

            @Override
            public void onImageLoadError(Exception e) {
                listener.onImageLoadError(e);
            }

            @Override
            public void onTileLoadError(Exception e) {
                listener.onTileLoadError(e);
            }

            // The local interface has no counterpart for this event, so it is dropped.
            @Override
            public void onPreviewReleased() {
            }
        });
    }
}
