/*
 * Extends a base variable with a control string and a map of named options; getOption returns null
 * for an unknown name.
 */
package com.bravelin.api.data;

import java.util.HashMap;

public class Variable
	extends BaseVariable
{
	public HashMap<String, BaseVariable> options = new HashMap<String, BaseVariable>();

	public String control;

	public Variable() {}

	public BaseVariable getOption(String option)
	{
		return options.get(option);
	}
}
