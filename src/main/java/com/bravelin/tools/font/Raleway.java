/*
 * Default font family for FontHelper: four typefaces read from asset files under fonts/. Each is
 * created with Typeface.createFromAsset on first request and kept in its own field of a shared
 * singleton. Later calls reuse the cached face no matter which AssetManager is passed, until clear
 * empties every field.
 */
package com.bravelin.tools.font;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public class Raleway implements Font {

    private static Raleway THIS;

    /**
     * A null field means the face is not loaded yet, or was cleared.
     */
    private Typeface tfRegular = null;
    private Typeface tfMedium = null;
    private Typeface tfBold = null;

    private Typeface tfItalic = null;

    private Raleway() {
    }

    /**
     * Lazily creates the single instance that every caller shares, so loaded faces are reused
     * app-wide.
     */
    public static Font getInstance() {
        if (THIS == null) {
            THIS = new Raleway();
        }

        return THIS;
    }

    @Override
    public Typeface getRegular(AssetManager assetManager) {
        if (tfRegular == null) {
            tfRegular = Typeface.createFromAsset(assetManager, "fonts/Raleway-Regular.ttf");
        }
        return tfRegular;
    }

    @Override
    public Typeface getMedium(AssetManager assetManager) {
        if (tfMedium == null) {
            tfMedium = Typeface.createFromAsset(assetManager, "fonts/Raleway-Medium.ttf");
        }
        return tfMedium;
    }

    @Override
    public Typeface getBold(AssetManager assetManager) {
        if (tfBold == null) {
            tfBold = Typeface.createFromAsset(assetManager, "fonts/Raleway-Bold.ttf");
        }
        return tfBold;
    }

    @Override
    public void clear() {
        tfRegular = null;
        tfMedium = null;
        tfBold = null;
        tfItalic = null;
    }

    @Override
    public Typeface getItalic(AssetManager assets) {
        if (tfItalic == null) {
            tfItalic = Typeface.createFromAsset(assets, "fonts/Raleway-Italic.ttf");
        }
        return tfItalic;
    }
}
