// Replaces Universal Image Loader (com.nostra13.universalimageloader): the served 1.9.5 lacks what
// the code calls (FailReason.getHttpStatusCode, MemoryCache.NONE, download.HttpException, a
// configuration its subclass SmartImageLoader can read), so the library is replaced by this small
// loader written from the app's calls. This file: target sizes.
package com.nostra13.universalimageloader.utils;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public final class ImageSizeUtils {

    /** The view's size; a side the view does not know yet takes the maximum size's side. */
    public static ImageSize defineTargetSizeForView(ImageAware imageAware, ImageSize maxImageSize) {
        int width = imageAware.getWidth();
        int height = imageAware.getHeight();
        return new ImageSize(width > 0 ? width : maxImageSize.getWidth(), height > 0 ? height : maxImageSize.getHeight());
    }
}
