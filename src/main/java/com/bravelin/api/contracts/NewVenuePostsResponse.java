/*
 * Paged list of VenuePost entries, adding no members of its own.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.VenuePost;

public class NewVenuePostsResponse extends BaseResponsePagedList<VenuePost> {

}
