/*
 * Paged venue list with an extra list of suggested venues.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.VenueHighlighted;

import java.util.ArrayList;

@SuppressWarnings("UnusedDeclaration")
public class VenuesHighlightedPagedResponse extends BaseResponsePagedList<VenueHighlighted> {

  public ArrayList<VenueHighlighted> suggestions = new ArrayList<> ();

  /**
   * False for a null or empty list.
   */
  public boolean hasSuggestions () {
    return suggestions != null && ! suggestions.isEmpty ();
  }
  
}
