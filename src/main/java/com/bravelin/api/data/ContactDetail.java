/*
 * Serializable pair of a contact detail name and its value.
 */
package com.bravelin.api.data;

import java.io.Serializable;

public class ContactDetail implements Serializable
{
	private static final long serialVersionUID = 3251077845697111269L;

	public String detail;

	public String value;
}
