/*
 * Maps keys to base variables; getTranslation returns null for an absent key, otherwise that
 * variable's translation for the language.
 */
package com.bravelin.api.data;

import java.util.HashMap;

public class VariableRatings
	extends HashMap<String, BaseVariable>
{
	private static final long serialVersionUID = 4056842489610207144L;

	public String getTranslation(String key, String language_code)
	{
		if (containsKey(key))
			return get(key).getTranslation(language_code);

		return null;
	}
}
