/*
 * Holds one slider image with an optional id and size; hasSize needs both width and height
 * present, and zero still counts as present.
 */
package com.bravelin.api.data;

import java.io.Serializable;

public class Slider
	implements Serializable
{
	private static final long serialVersionUID = -4598917107080948791L;

	public Integer id;
	public String photo;
	public Integer width;
	public Integer height;

	public boolean hasSize()
	{
		return ((width != null) && (height != null));
	}
}
