/*
 * Describes one tab with its highlighted events, mapping a missing id to 0 and a missing show flag
 * to false.
 */
package com.bravelin.api.data;

import java.io.Serializable;
import java.util.ArrayList;

public class TabDefinition
	implements Serializable, HasId
{
	public Integer id;
	public String name;
	public ArrayList<EventHighlighted> events = new ArrayList<EventHighlighted>();
	public Boolean show_highlighted_objects;

	@Override
	public int getId()
	{
		if (id == null)
			return 0;

		return id;
	}
	/**
	 * Returns false for both a null and an empty list.
	 */
	public boolean hasEvents()
	{
		return ((events != null) && !events.isEmpty());
	}
	public boolean showHighlightedObjects()
	{
		if (show_highlighted_objects == null)
			return false;

		return show_highlighted_objects;
	}
}
