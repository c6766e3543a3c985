/*
 * Font family backed by Android font resources rather than asset files. On first request, each of
 * the four styles is loaded through ResourcesCompat with the application context and cached in its
 * own field of one shared instance. The AssetManager arguments satisfy the Font contract but are
 * not read. clear empties all four fields, so the next getter call reloads from resources.
 */
package com.bravelin.tools.font;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.bravelin.BaseApplication;
import com.bravelin.R;

public class Maison implements Font {

    private static Maison THIS;

    /**
     * Each field stays null until its getter first runs, and becomes null again after clear.
     */
    private Typeface tfRegular = null;
    private Typeface tfMedium = null;
    private Typeface tfBold = null;

    private Typeface tfItalic = null;

    private Maison() {
    }

    /**
     * Creates the shared instance on the first call and reuses it afterwards, so the cached faces
     * persist across callers.
     */
    public static Font getInstance() {
        if (THIS == null) {
            THIS = new Maison();
        }

        return THIS;
    }

    @Override
    public Typeface getRegular(AssetManager assetManager) {
        if (tfRegular == null) {
            tfRegular = ResourcesCompat.getFont(BaseApplication.getAppContext(), R.font.maisonneue_book);
        }
        return tfRegular;
    }

    @Override
    public Typeface getMedium(AssetManager assetManager) {
        if (tfMedium == null) {
            tfMedium = ResourcesCompat.getFont(BaseApplication.getAppContext(), R.font.maisonneue_medium);
        }
        return tfMedium;
    }

    @Override
    public Typeface getBold(AssetManager assetManager) {
        if (tfBold == null) {
            tfBold = ResourcesCompat.getFont(BaseApplication.getAppContext(), R.font.maisonneue_bold);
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
            tfItalic = ResourcesCompat.getFont(BaseApplication.getAppContext(), R.font.maisonneue_bookitalic);
        }
        return tfItalic;
    }
}
