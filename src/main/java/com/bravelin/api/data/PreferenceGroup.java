/*
 * A translatable group of preference names. On first request it builds Preference objects that
 * carry each name and its value read from the settings.
 */
package com.bravelin.api.data;

import android.text.TextUtils;

import com.bravelin.api.contracts.SettingsContract;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.tools.AppLanguage;

import java.io.Serializable;
import java.util.ArrayList;

public class PreferenceGroup extends BaseVariable implements Serializable {
	private static final long serialVersionUID = -7311201253960067991L;
	public ArrayList<String> preferences = new ArrayList<>();

    private String name_display;
	/**
	 * Marked transient, so it is rebuilt after deserialization. Once built, it is not refreshed
	 * when the settings change.
	 */
	private transient ArrayList<Preference> preferences_display = null;
	
	/**
	 * Takes the translation for the app's current two-letter language from the inherited
	 * translations and caches it in name_display.
	 */
	public String getDisplayName(VariablesResponse variables) {
		if(TextUtils.isEmpty(name_display)
			&& translations != null){
			name_display = getTranslation(AppLanguage.getTwoLetter());
		}

		return name_display;
	}

	public ArrayList<Preference> getDisplayPreferences(SettingsContract settings) {
		if(preferences_display == null
			&& !preferences.isEmpty()
			&& settings != null){
			preferences_display = new ArrayList<>();

			for(String pref: preferences){
				Preference p = new Preference();
				p.name = pref;
                p.value = settings.getPreferenceValue(p.name);
				preferences_display.add(p);
			}
		}

		// Returns a new empty list when nothing was built, for example when there are no names or
		// settings is null. A later call with settings can still build the list.
		if(preferences_display == null){
			return new ArrayList<>();
		}

		return preferences_display;
	}
}
