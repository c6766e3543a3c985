/*
 * Empty serializable class that holds only a fixed serialVersionUID.
 */
package com.bravelin.api.data;

import java.io.Serializable;

public class DetailValue implements Serializable
{
	private static final long serialVersionUID = 5830652138982704671L;
}
