/*
 * Paged list of Movie items.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.Movie;

public class VideosResponse extends BaseResponsePagedList<Movie> {
}
