/*
 * Loads three bundled JSON assets on first use, keeps each parsed result in a static field and
 * returns it on later calls; it also looks up string resources by name. The variables getter
 * without a parameter uses the application context, so it works before any activity exists.
 */
package com.bravelin.tools;

import android.content.Context;

import androidx.annotation.Nullable;

import com.bravelin.BaseApplication;
import com.bravelin.api.contracts.CountriesResponse;
import com.bravelin.api.contracts.PreferencesResponse;
import com.bravelin.api.contracts.VariablesResponse;

import java.io.IOException;

public class AssetsManager {

    public static VariablesResponse getVariablesSafe() {
        return getVariablesSafe(BaseApplication.getAppContext());
    }

    public static VariablesResponse getVariablesSafe(Context context) {
        // Parsing happens once. If reading fails, the field stays null, null is returned, and the
        // next call tries again.
        if (variables == null) {
            try {
                variables = VariablesResponse.fromJsonAsset(context, VARIABLES_PATH, VariablesResponse.class);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return variables;
    }

    public static PreferencesResponse getPreferencesSafe(Context context) {
        if (preferences == null) {
            try {
                preferences = PreferencesResponse.fromJsonAsset(context, PREFERENCES_PATH, PreferencesResponse.class);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return preferences;
    }

    public static CountriesResponse getCountriesSafe(Context context) {
        if (countries == null) {
            try {
                countries = CountriesResponse.fromJsonAsset(context, COUNTRIES_PATH, CountriesResponse.class);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return countries;
    }

    public static int getStringIdentifierByName(Context context, String name) {
        // getIdentifier returns 0 when no string resource with that name exists in this package.
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    @Nullable
    public static String getStringByName(Context context, String name) {
        int stringId = getStringIdentifierByName(context, name);
        // A 0 id means the name was not found, so null is returned instead of a resource-not-found
        // exception.
        if (stringId > 0) {
            return context.getString(stringId);
        }
        return null;
    }

    private static final String VARIABLES_PATH = "variables.json";
    private static final String PREFERENCES_PATH = "preferences.json";
    private static final String COUNTRIES_PATH = "countries.json";

    /**
     * Static caches shared by every caller for the life of the process; null means not yet loaded,
     * or the last load failed.
     */
    private static VariablesResponse variables;
    private static PreferencesResponse preferences;
    private static CountriesResponse countries;
}
