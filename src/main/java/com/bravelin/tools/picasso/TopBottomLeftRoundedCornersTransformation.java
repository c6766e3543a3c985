/*
 * Fixes wasabeef's corner type to OTHER_BOTTOM_RIGHT and leaves only radius and margin to the
 * caller.
 */
package com.bravelin.tools.picasso;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

/**
 * Rounds both top corners and the bottom left one; the bottom right stays square.
 */
public class TopBottomLeftRoundedCornersTransformation extends RoundedCornersTransformation {
    public TopBottomLeftRoundedCornersTransformation(int radius, int margin) {
        super(radius, margin, CornerType.OTHER_BOTTOM_RIGHT);
    }
}
