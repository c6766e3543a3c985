/*
 * Paged list of Photo entries, adding no members of its own.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.Photo;

public class NewVenuePhotosResponse extends BaseResponsePagedList<Photo> {
}
