/*
 * Paged list response whose items are Favourite records; paging comes from the base class.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.Favourite;

public class FavouritesResponse extends BaseResponsePagedList<Favourite> {
}
