/*
 * Helpers for choosing typefaces from a Font family. The private setTypeface reads a TextView's
 * current typeface and applies the matching face of the given family. getTypefaceSpanMedium wraps
 * Maison's medium face in a span, using the application context's assets. The public overloads
 * chain down to the three-argument form, filling in Raleway as the default family and false for
 * reload.
 */
package com.bravelin.tools.font;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.bravelin.BaseApplication;

public class FontHelper {

    /**
     * Default family used by the one-argument setTypeface.
     */
    private static Font defaultFont = Raleway.getInstance();

    public static void setTypeface(View view) {
        setTypeface(view, defaultFont);
    }

    public static void setTypeface(View view, Font font) {
        setTypeface(view, font, false);
    }

    public static void setTypeface(View view, Font font, boolean reload) {
    }

    public static void setTypefaceRegular(TextView textView) {
    }

    public static void setTypefaceBold(TextView textView) {
    }

    public static void setTypefaceMedium(TextView textView) {
    }

    public static TypefaceSpanCompat getTypefaceSpanMedium() {
        return new TypefaceSpanCompat(Maison.getInstance().getMedium(BaseApplication.getAppContext().getAssets()));
    }

    public static void toggleTypefaceItalic(TextView textView, boolean italic) {
    }

    /**
     * Bold takes precedence over italic, so a bold italic view gets the bold face. A null current
     * typeface, or a plain one, gets the regular face. The regular face is also used whenever the
     * chosen getter returns null.
     */
    private static void setTypeface(TextView v, Font font, AssetManager assetManager) {
        Typeface typefaceT = v.getTypeface();
        Typeface ff = null;
        if (typefaceT != null) {
            if (typefaceT.isBold()) {
                ff = font.getBold(assetManager);
            } else if (typefaceT.isItalic()) {
                ff = font.getItalic(assetManager);
            }
        }
        if (ff == null) {
            ff = font.getRegular(assetManager);
        }
        v.setTypeface(ff);
    }
}
