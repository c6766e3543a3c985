// Replaces Universal Image Loader (com.nostra13.universalimageloader): the served 1.9.5 lacks what
// the code calls (FailReason.getHttpStatusCode, MemoryCache.NONE, download.HttpException, a
// configuration its subclass SmartImageLoader can read), so the library is replaced by this small
// loader written from the app's calls. This file: shows the bitmap as it is.
package com.nostra13.universalimageloader.core.display;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public class SimpleBitmapDisplayer implements BitmapDisplayer {
    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        imageAware.setImageBitmap(bitmap);
    }
}
