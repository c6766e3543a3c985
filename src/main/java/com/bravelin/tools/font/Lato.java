/*
 * Single-face font family: one regular typeface, loaded lazily from the app's assets and cached,
 * is returned for every style, so medium, bold and italic all render as regular.
 */
package com.bravelin.tools.font;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public class Lato implements Font {

    private static Lato THIS;

    private Typeface tfRegular = null;

    private Lato() {
    }

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static Font getInstance() {
        if (THIS == null) {
            THIS = new Lato();
        }

        return THIS;
    }

    public Typeface getRegular(AssetManager assetManager) {
        if (tfRegular == null) {
            tfRegular = Typeface.createFromAsset(assetManager, "fonts/Lato-Regular-Appic.ttf");
        }
        return tfRegular;
    }

    public Typeface getMedium(AssetManager assetManager) {
        return getRegular(assetManager);
    }

    @Override
    public Typeface getBold(AssetManager assets) {
        return getRegular(assets);
    }

    /**
     * Only drops the cached face; the next getRegular call loads it again from assets.
     */
    public void clear() {
        tfRegular = null;
    }

    @Override
    public Typeface getItalic(AssetManager assets) {
        return getRegular(assets);
    }
}
