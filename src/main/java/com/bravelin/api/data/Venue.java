/*
 * Adds a postal address, flags, pages, hours and photos to the shared base, and builds a display
 * address.
 */
package com.bravelin.api.data;

import android.text.TextUtils;

import com.bravelin.tools.Tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Venue
	extends EventVenueBase
	implements Serializable
{
	private static final long serialVersionUID = 8653397933211154818L;

	public String city;
	public String country;
	public Boolean is_claimed;
	public Boolean is_public;
	public String mobile_page;
	public String slug;
	public String street;
	public String web_page;
	public String zip_code;

	public List<String> hours = new ArrayList<String>();
	public List<String> photos = new ArrayList<String>();

	private String display_address;

	/**
	 * Joins the zip code and city with a space and adds the country after a comma, then puts the
	 * street and that line on separate lines via Tools.getNewLine. The text is cached while
	 * non-empty, so edits to the address fields after the first call do not show.
	 */
	public String getDisplayAddress()
	{
		if (TextUtils.isEmpty(display_address))
		{
			display_address = Tools.join(Tools.getNewLine(),
				new String[]
				{
					street,
					Tools.join(", ", new String[] { Tools.join(" ", new String[] { zip_code, city }), country }),
				});
		}

		return display_address;
	}
}
