/*
 * A paged list response whose results are Album items.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.Album;

public class AlbumsResponse extends BaseResponsePagedList<Album> {
}
