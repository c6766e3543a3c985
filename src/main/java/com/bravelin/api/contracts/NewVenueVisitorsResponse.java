/*
 * Paged list of Visitor entries, adding no members of its own.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.Visitor;

public class NewVenueVisitorsResponse extends BaseResponsePagedList<Visitor> {
}
