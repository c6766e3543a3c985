// Replaces Universal Image Loader (com.nostra13.universalimageloader): the served 1.9.5 lacks what
// the code calls (FailReason.getHttpStatusCode, MemoryCache.NONE, download.HttpException, a
// configuration its subclass SmartImageLoader can read), so the library is replaced by this small
// loader written from the app's calls. This file: how far a decoded image is scaled down. NONE keeps the full size, NONE_SAFE halves
// it only while it is larger than the screen, EXACTLY halves it while it stays at least the
// target size.
package com.nostra13.universalimageloader.core.assist;

/**
 * Has only three values; Universal Image Loader also has IN_SAMPLE_POWER_OF_2, IN_SAMPLE_INT and
 * EXACTLY_STRETCHED.
 */
public enum ImageScaleType {
    NONE,
    NONE_SAFE,
    EXACTLY
}
