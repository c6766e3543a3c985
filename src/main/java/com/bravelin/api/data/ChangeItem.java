/*
 * Flat changelog entry that carries both its own text and the fields of the group it belongs to.
 * Its main logic is screen matching: group_screens is a comma-separated list, turned on first use
 * into a lower-case set. After that, lookups ignore case.
 */
package com.bravelin.api.data;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;

public class ChangeItem implements Serializable, HasId
{
	private HashSet<String> group_screens_set = null;
	private static final String SCREENS_SEPARATOR = ",";
	public int id;
	public int order;
	public String title;
	public String text;
	public String lang;
	public String image;
	public String movie;
	public int group_id;
	public Date group_from;
	public Date group_to;
	public int group_min_version;
	public int group_max_version;
	public String group_tags;
	public String group_screens;
	public boolean group_new_install;
	public boolean group_login_required;
	public boolean group_update_required;
	public Date group_updated;
	
	@Override
	public int getId()
	{
		return this.id;
	}
	
	/**
	 * A null or empty screen, or an empty screen list, gives false before the set is built.
	 * Otherwise both sides are compared in lower case, so "Home" matches a list of
	 * "home,settings".
	 */
	public boolean containsScreen(String screen)
	{
		if(TextUtils.isEmpty(screen))
			return false;
		if(TextUtils.isEmpty(this.group_screens))
			return false;
		String[] group_scréens_array = TextUtils.split(group_screens, SCREENS_SEPARATOR);
		ensureGroupScreens();
		return this.group_screens_set.contains(screen.toLowerCase());
	}

	/**
	 * Builds the set only once, so changes to group_screens after the first lookup are not seen.
	 * Empty pieces are skipped, so "a,,b" gives {"a","b"}.
	 */
	private void ensureGroupScreens()
	{
		if(this.group_screens_set==null)
		{
			this.group_screens_set = new HashSet<String>();
			if(!TextUtils.isEmpty(this.group_screens))
			{
				String[] group_scréens_array = group_screens.split(SCREENS_SEPARATOR);
				for(String s: group_scréens_array)
				{
					if(TextUtils.isEmpty(s))
						continue;
					this.group_screens_set.add(s.toLowerCase());
				}
			}
		}
	}
}
