package com.bravelin.tools;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bravelin.R;

public class Watermark {

    /**
     * Returns a new ARGB_8888 copy of source with the logo in the bottom-left corner; source
     * itself is left unchanged and not recycled.
     */
    public static Bitmap addWatermark(Resources resources, Bitmap source) {
        int w, h;
        Canvas c;
        Paint paint;
        Bitmap bmp, watermark;
        Matrix matrix;
        float scale;
        RectF r;

        w = source.getWidth();
        h = source.getHeight();

        // Create the new bitmap
        bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

        // Copy the original bitmap into the new one
        c = new Canvas(bmp);
        c.drawBitmap(source, 0, 0, paint);

        // Load the watermark
        watermark = BitmapFactory.decodeResource(resources, R.drawable.logo_white);

        // Scale the watermark to be approximately 10% of the source image height
        scale = (float) (h * 0.10 / (float) watermark.getHeight());

        // Create the matrix
        matrix = new Matrix();
        matrix.postScale(scale, scale);

        // Determine the post-scaled size of the watermark
        r = new RectF(0, 0, watermark.getWidth(), watermark.getHeight());
        matrix.mapRect(r);

        // Move the watermark to the bottom left corner
        float padding = scale * 50.0f;
        // Left padding scales with the logo (scale 0.5 gives 25 px); the bottom edge sits flush
        // with the image bottom.
        matrix.postTranslate(padding, h - r.height() - (scale * 0));

        // Draw the watermark
        c.drawBitmap(watermark, matrix, paint);

        // Free up the bitmap memory
        watermark.recycle();

        return bmp;
    }

}
