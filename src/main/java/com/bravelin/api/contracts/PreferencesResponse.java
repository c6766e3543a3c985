/*
 * Array response of PreferenceGroup entries that can flatten its entries into music style names.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.Preference;
import com.bravelin.api.data.PreferenceGroup;

import java.util.ArrayList;

public class PreferencesResponse extends BaseResponseArray<PreferenceGroup> {

    /**
     * Iterates the groups in order and adds each name from getDisplayPreferences(settings). Groups
     * returning null are skipped, and duplicate names across groups are kept, since the result is
     * a plain list.
     */
    public ArrayList<String> getAllMusicStyles(SettingsContract settings) {
        ArrayList<String> result = new ArrayList<>();
        for(PreferenceGroup group : this) {
            ArrayList<Preference> subpref = group.getDisplayPreferences(settings);
            if (subpref == null) continue;
            for(Preference pref : subpref) {
                result.add(pref.name);
            }
        }
        return result;
    }

}
