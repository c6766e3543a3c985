/*
 * Maps variable names to Variable objects; getVariable is a plain get and returns null for an
 * unknown name.
 */
package com.bravelin.api.data;

import java.util.HashMap;

public class Variables
	extends HashMap<String, Variable>
{
	private static final long serialVersionUID = -3035621034252715485L;

	public Variable getVariable(String variable_name)
	{
		return get(variable_name);
	}
}
