/*
 * Picasso transformation that crops an image to its centered square and draws it as a circle
 * inside a stroked ring of the configured width and color. The source bitmap is recycled after
 * drawing. key() encodes the width and color, so Picasso can tell apart cached results from
 * differently configured instances.
 */
package com.bravelin.tools.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

import java.util.Locale;

public class CropCircleWithBorderTransformation implements Transformation {

    private final Paint borderPaint = new Paint();

    public CropCircleWithBorderTransformation(int borderWidth, int borderColor) {
        super();
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(borderWidth);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // Example: a 400x300 source gives size 300, x = 50 and y = 0, so the shader is shifted 50
        // px left to center the crop.
        int size = Math.min(source.getWidth(), source.getHeight());

        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        if (x != 0 || y != 0) {
            Matrix matrix = new Matrix();
            matrix.setTranslate(-x, -y);
            shader.setLocalMatrix(matrix);
        }

        paint.setShader(shader);
        paint.setAntiAlias(true);

        float r = size / 2f;
        float borderWidthDividedByTwo = borderPaint.getStrokeWidth() / 2f;
        // A stroke is centered on its path, so radius r - w/2 keeps the whole ring inside the
        // bitmap, and the image circle shrinks by a full w to sit inside it. Example: size 100 and
        // border 4 give a ring radius of 48 and an image radius of 46.
        canvas.drawCircle(r, r, r - borderWidthDividedByTwo, borderPaint);
        canvas.drawCircle(r, r, r - (borderWidthDividedByTwo * 2), paint);

        // Picasso requires the source to be recycled when a transformation returns a new bitmap.
        source.recycle();

        return output;
    }

    @Override
    public String key() {
        return String.format(Locale.US, "CropCircleWithBorderTransformation(%f, %d)", borderPaint.getStrokeWidth(), borderPaint.getColor());
    }
}
