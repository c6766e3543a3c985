/*
 * A paged list response whose results are ArtistNew items.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.ArtistNew;

public class ArtistsNewResponse extends BaseResponsePagedList<ArtistNew> {
}
