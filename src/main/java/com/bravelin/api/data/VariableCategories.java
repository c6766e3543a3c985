/*
 * Holds category definitions in four maps, for venues, events, artists and performances, and looks
 * up a category's translation or rating names across them.
 */
package com.bravelin.api.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class VariableCategories
{
	public HashMap<String, VariableCategory> venue = new HashMap<String, VariableCategory>();
	public HashMap<String, VariableCategory> event = new HashMap<String, VariableCategory>();
	public HashMap<String, VariableCategory> artist = new HashMap<String, VariableCategory>();
	public HashMap<String, VariableCategory> performance = new HashMap<String, VariableCategory>();

	public VariableCategories()
	{
		super();
	}

	/**
	 * Searches venue, event, artist and performance in that order and returns the first non-empty
	 * translation; an empty string from an earlier map does not stop the search. If no map yields
	 * text, the last value found is returned, which may be empty or null.
	 */
	public String getTranslation(String category_name, String language_code)
	{
		String result = null;

		if (venue.containsKey(category_name))
			result = venue.get(category_name).getTranslation(language_code);

		if (!TextUtils.isEmpty(result))
			return result;

		if (event.containsKey(category_name))
			result = event.get(category_name).getTranslation(language_code);

		if (!TextUtils.isEmpty(result))
			return result;

		if (artist.containsKey(category_name))
			result = artist.get(category_name).getTranslation(language_code);

		if (!TextUtils.isEmpty(result))
			return result;

		if (performance.containsKey(category_name))
			result = performance.get(category_name).getTranslation(language_code);

		return result;
	}
	public String getPerformanceTranslation(String category_name, String language_code)
	{
		String result = null;
		if (!TextUtils.isEmpty(result))
			return null;

		if (performance.containsKey(category_name))
			result = performance.get(category_name).getTranslation(language_code);

		return result;
	}

	/**
	 * Checks only venue, then event; a venue category with an empty but non-null ratings list is
	 * returned and ends the search.
	 */
	public ArrayList<String> getRatings(String category_name)
	{
		ArrayList<String> result = null;

		if (venue.containsKey(category_name))
			result = venue.get(category_name).ratings;

		if (result != null)
			return result;

		if (event.containsKey(category_name))
			result = event.get(category_name).ratings;

		return result;
	}
}
