/*
 * Inert adjuster: isAdjustable always answers false and getUri returns its input as given, so
 * SmartImageLoader never rewrites a URI through it.
 */
package com.bravelin.uil;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;

@SuppressWarnings("unused,deprecation")
public class CloudinaryImageLoaderUrlAdjusterMock extends BaseImageLoaderUrlAdjuster {

    @Override
    public String getUri(String originalUri, ImageSize imageSize, ViewScaleType scaleType) {
        return originalUri;
    }

    @Override
    public boolean isAdjustable(String originalUri) {
        return false;
    }

    /**
     * True would let an already cached image skip adjustment, but displayImage only reaches this
     * check after isAdjustable returns true.
     */
    @Override
    public boolean isOnlySizeAdjust() {
        return true;
    }

    private static boolean isCloudinary(String uri) {
        return false;
    }

    private static String getCloudinaryIdentifier(String uri) {
        return null;
    }
}
