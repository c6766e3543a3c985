/*
 * Reverse-geocoding response whose results are ReverseGeocoding entries.
 */
package com.bravelin.api.tomtom.contracts;

import com.bravelin.api.tomtom.data.ReverseGeocoding;

public class ReverseGeocodingResponse extends BaseResponseArray<ReverseGeocoding> {
}
