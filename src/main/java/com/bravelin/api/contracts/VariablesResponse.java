/*
 * Reply with reference data: categories, ratings, variables and named groups, plus two constant
 * keys.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.VariableCategories;
import com.bravelin.api.data.VariableGroup;
import com.bravelin.api.data.VariableRatings;
import com.bravelin.api.data.Variables;

import java.util.HashMap;

public class VariablesResponse extends BaseResponse {

  public static final String GROUP_ALL = "group_all";
  public static final String MUSIC_STYLE_ALL = "music_all";

  public VariableCategories categories;
  public VariableRatings ratings;
  public Variables variables;

  public HashMap<String, VariableGroup> groups = new HashMap<> ();
  
  /**
   * Fills each field with an empty object, so a new instance starts with non-null categories,
   * ratings and variables.
   */
  public VariablesResponse () {
    this.variables = new Variables ();
    this.ratings = new VariableRatings ();
    this.categories = new VariableCategories ();
  }

}
