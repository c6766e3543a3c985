/*
 * Extends a base variable with the list of category names it groups.
 */
package com.bravelin.api.data;

import java.util.ArrayList;

public class VariableGroup extends BaseVariable
{
	public ArrayList<String> categories = new ArrayList<String>();
}
