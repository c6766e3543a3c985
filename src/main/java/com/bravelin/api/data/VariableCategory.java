/*
 * Extends a base variable with two lists of names: its variables and its ratings.
 */
package com.bravelin.api.data;

import java.util.ArrayList;

public class VariableCategory extends BaseVariable
{
	public ArrayList<String> variables = new ArrayList<String>();
	public ArrayList<String> ratings = new ArrayList<String>();
}
