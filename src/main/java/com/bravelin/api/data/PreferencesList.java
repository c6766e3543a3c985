/*
 * A serializable list of preference key strings with constants for three meeting-up preferences.
 * Its contains takes a String and delegates to ArrayList.
 */
package com.bravelin.api.data;

import java.util.ArrayList;

public class PreferencesList extends ArrayList<String> {
	private static final long serialVersionUID = 3731819497617295294L;
	
	public static final String PREF_DATING = "meeting_up__dating";
	public static final String PREF_BUSINESS = "meeting_up__business";
	public static final String PREF_CASUAL = "meeting_up__casual";
	
	public PreferencesList() {}
	
	public boolean contains(String object) {
		return super.contains(object);
    }
}
