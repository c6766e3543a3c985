/*
 * Paged list of VenueNewLight entries, adding no members of its own.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.VenueNewLight;

public class NewVenuesLightResponse extends BaseResponsePagedList<VenueNewLight> {
}
