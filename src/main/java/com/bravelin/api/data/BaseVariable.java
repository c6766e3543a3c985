/*
 * Holds per-language translations of one value and picks the requested language, falling back to
 * English.
 */
package com.bravelin.api.data;

import java.util.HashMap;

public class BaseVariable
{
	public HashMap<String, String> translations = new HashMap<>();
	
	public String getTranslation(String lang)
	{
		// Returns the exact language first, then "en", then null; for example, with only "en"
		// present, a request for "fr" gets the English text.
		if(translations==null)
			return null;
		if(translations.containsKey(lang))
			return translations.get(lang);
		if(translations.containsKey("en"))
			return translations.get("en");
		return null;
	}
}
