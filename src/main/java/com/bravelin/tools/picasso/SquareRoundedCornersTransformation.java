/*
 * Scales radius and margin from the reference width to each incoming bitmap's width, then hands
 * the drawing to wasabeef's RoundedCornersTransformation.
 */
package com.bravelin.tools.picasso;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

/**
 * Rounded corners given for an image of size px across: a bitmap of another width gets its
 * radius and margin scaled to match, so the corners look the same whatever size arrives.
 */
public class SquareRoundedCornersTransformation implements Transformation {

    /**
     * Every name must exist in wasabeef's CornerType, because transform maps by name with valueOf;
     * a name missing there throws IllegalArgumentException.
     */
    public enum CornerType {
        ALL, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, TOP, OTHER_BOTTOM_LEFT
    }

    private final int radius;
    private final int margin;
    private final int size;
    private final CornerType cornerType;

    public SquareRoundedCornersTransformation(int radius, int margin, int size, CornerType cornerType) {
        this.radius = radius;
        this.margin = margin;
        this.size = size;
        this.cornerType = cornerType;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // For size 100 and a bitmap 300 wide, scale is 3, so radius 10 becomes 30. A size of zero
        // or less turns scaling off.
        float scale = size > 0 ? (float) source.getWidth() / size : 1f;
        return new RoundedCornersTransformation(Math.round(radius * scale), Math.round(margin * scale),
                RoundedCornersTransformation.CornerType.valueOf(cornerType.name())).transform(source);
    }

    @Override
    public String key() {
        // Every field goes into the key, so Picasso caches the output of differently configured
        // instances separately.
        return "SquareRoundedCornersTransformation(radius=" + radius + ", margin=" + margin + ", size=" + size
                + ", cornerType=" + cornerType.name() + ")";
    }
}
