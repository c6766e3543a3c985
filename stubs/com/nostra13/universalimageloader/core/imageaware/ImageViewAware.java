// Replaces Universal Image Loader (com.nostra13.universalimageloader): the served 1.9.5 lacks what
// the code calls (FailReason.getHttpStatusCode, MemoryCache.NONE, download.HttpException, a
// configuration its subclass SmartImageLoader can read), so the library is replaced by this small
// loader written from the app's calls. This file: an ImageView as a load target, held weakly.
package com.nostra13.universalimageloader.core.imageaware;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;

import java.lang.ref.WeakReference;

public class ImageViewAware implements ImageAware {
    private final WeakReference<ImageView> viewRef;
    private final boolean checkActualViewSize;

    public ImageViewAware(ImageView imageView, boolean checkActualViewSize) {
        this.viewRef = new WeakReference<>(imageView);
        this.checkActualViewSize = checkActualViewSize;
    }

    /** The laid-out width when asked to check it, else the layout width; 0 when unknown. */
    @Override
    public int getWidth() {
        ImageView view = viewRef.get();
        if (view == null) {
            return 0;
        }
        // Unlike Universal Image Loader, the laid-out size is used even for wrap_content, and an
        // unknown side does not fall back to the ImageView's maximum width or height.
        if (checkActualViewSize && view.getWidth() > 0) {
            return view.getWidth();
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return params != null && params.width > 0 ? params.width : 0;
    }

    @Override
    public int getHeight() {
        ImageView view = viewRef.get();
        if (view == null) {
            return 0;
        }
        if (checkActualViewSize && view.getHeight() > 0) {
            return view.getHeight();
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        return params != null && params.height > 0 ? params.height : 0;
    }

    @Override
    public ViewScaleType getScaleType() {
        ImageView view = viewRef.get();
        return view == null ? ViewScaleType.CROP : ViewScaleType.fromImageView(view);
    }

    @Override
    public View getWrappedView() {
        return viewRef.get();
    }

    @Override
    public boolean isCollected() {
        return viewRef.get() == null;
    }

    @Override
    public int getId() {
        ImageView view = viewRef.get();
        return view == null ? super.hashCode() : view.hashCode();
    }

    @Override
    public boolean setImageDrawable(Drawable drawable) {
        ImageView view = viewRef.get();
        if (view == null) {
            return false;
        }
        // No main-thread check here; Universal Image Loader's view targets return false without
        // touching the view when called off the main thread.
        view.setImageDrawable(drawable);
        return true;
    }

    @Override
    public boolean setImageBitmap(Bitmap bitmap) {
        ImageView view = viewRef.get();
        if (view == null) {
            return false;
        }
        view.setImageBitmap(bitmap);
        return true;
    }
}
