/*
 * Search response whose results are Place entries.
 */
package com.bravelin.api.tomtom.contracts;

import com.bravelin.api.tomtom.data.Place;

public class SearchResponse extends BaseResponseArray<Place> {
}
