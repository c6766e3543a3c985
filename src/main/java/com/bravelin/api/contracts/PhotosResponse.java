/*
 * Serializable paged list of Photo entries, adding no members of its own.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.Photo;

import java.io.Serializable;

public class PhotosResponse extends BaseResponsePagedList<Photo> implements Serializable {
}
