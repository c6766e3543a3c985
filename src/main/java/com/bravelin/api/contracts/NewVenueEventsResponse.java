/*
 * Paged list of VenueNew.Event entries, adding no members of its own.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.VenueNew;

public class NewVenueEventsResponse extends BaseResponsePagedList<VenueNew.Event> {

}
