/*
 * Contract for a font family that supplies regular, medium, bold and italic typefaces and can drop
 * whatever it has loaded.
 */
package com.bravelin.tools.font;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public interface Font {
    Typeface getRegular(AssetManager assets);

    Typeface getMedium(AssetManager assets);

    Typeface getBold(AssetManager assets);

    Typeface getItalic(AssetManager assets);

    void clear();
}
