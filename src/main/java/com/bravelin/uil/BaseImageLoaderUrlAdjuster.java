/*
 * No-op URL adjuster. It reports every URI as not adjustable and returns it unchanged, so
 * SmartImageLoader.displayImage passes URIs straight to the base loader.
 */
package com.bravelin.uil;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;

@SuppressWarnings("unused,deprecation")
public class BaseImageLoaderUrlAdjuster implements SmartImageLoader.ImageLoaderUrlAdjuster {

    public String getUri(String originalUri, ImageSize imageSize, ViewScaleType scaleType) {
        return originalUri;
    }

    public boolean isAdjustable(String originalUri) {
        return false;
    }

    public boolean isOnlySizeAdjust() {
        return false;
    }
}
