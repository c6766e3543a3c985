/*
 * A search tag with a key, an optional display name and a color string. The color is parsed once
 * into an int and cached in a transient field, so it is parsed again after deserialization.
 */
package com.bravelin.api.contracts.search;

import android.text.TextUtils;

import com.bravelin.api.data.UITheme;

import java.io.Serializable;

public class SearchTag implements Serializable {

    public static final int UNSET = 0;
    public static final int DEFAULT_COLOR = 0xFF000000;

    public String key;
    public String name;

    public String color;
    private transient int _color_int = UNSET;

    /**
     * UNSET (0) means "not parsed yet", so a color that parses to 0 is parsed again on every call.
     */
    public int getColorInt() {
        if(_color_int == UNSET)
            _color_int = UITheme.parseColor(color, DEFAULT_COLOR);
        return _color_int;
    }

    /**
     * Falls back to key when name is null or empty.
     */
    public String getDisplayName() {
        if(TextUtils.isEmpty(name))
            return key;
        return name;
    }
}
