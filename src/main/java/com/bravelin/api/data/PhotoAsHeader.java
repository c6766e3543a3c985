package com.bravelin.api.data;

/**
 * A Photo with an added type string; everything else is inherited from Photo.
 */
public class PhotoAsHeader extends Photo {
	public String type;

	public PhotoAsHeader() {}
}
