/*
 * A named preference with an integer value and constants for the opinion levels -100, 0, 50 and
 * 100. Its display name is looked up lazily from server variables.
 */
package com.bravelin.api.data;

import android.text.TextUtils;

import com.bravelin.api.contracts.VariablesResponse;

public class Preference {
    public static final int HATE_IT = -100;
    public static final int NO_OPINION = 0;
    public static final int LIKE_IT = 50;
    public static final int LOVE_IT = 100;

    public String name;
    public String name_display;
    public Integer value;

    /**
     * Translates only when name_display is empty and every input is present. The option is always
     * looked up under "variable_music_style", and the translation found is stored so later calls
     * return it directly. If a lookup fails, the current name_display is returned, which may be
     * null.
     */
    public String getDisplayName(VariablesResponse variables, String language) {
        if(TextUtils.isEmpty(name_display)
                && !TextUtils.isEmpty(name)
                && variables != null
                && variables.variables != null
                && !TextUtils.isEmpty(language)){
            //  => GET TRANSLATION
            Variable preferences = variables.variables.getVariable("variable_music_style");
            if(preferences != null){
                BaseVariable preference = preferences.getOption(name);
                if(preference != null){
                    name_display = preference.getTranslation(language);
                }
            }
        }

        return name_display;
    }
}
