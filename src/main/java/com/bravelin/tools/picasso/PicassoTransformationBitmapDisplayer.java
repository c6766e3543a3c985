/*
 * Adapts a Picasso Transformation for Universal Image Loader's display step. The loaded bitmap
 * passes through the transformation, when one is set, and the result is placed on the target view.
 */
package com.bravelin.tools.picasso;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.squareup.picasso.Transformation;

public class PicassoTransformationBitmapDisplayer implements BitmapDisplayer {

    private final Transformation transformation;

    public PicassoTransformationBitmapDisplayer(Transformation transformation) {
        this.transformation = transformation;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        // With a null transformation the bitmap is shown unchanged, and the recycle branch below
        // is skipped.
        Bitmap displayed = transformation == null ? bitmap : transformation.transform(bitmap);
        imageAware.setImageBitmap(displayed);
        // Only the replaced source may be recycled, never the bitmap being shown
        if (displayed != bitmap) {
            bitmap.recycle();
        }
    }
}
