/*
 * Wraps the list of city suggestions, and the list starts out empty rather than null.
 */
package com.bravelin.apigeocoder.contracts;

import java.util.ArrayList;

public class AutocompleteCityResponse {

    public ArrayList<AutocompleteCityEntry> data = new ArrayList<>();
}
