/*
 * Response with one page of photos plus a next value for further pages; isEmpty covers both a null
 * and an empty results list.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.Photo;

import java.io.Serializable;
import java.util.ArrayList;

public class InstagramPhotosResponse extends BaseResponse implements Serializable {
    private static final long serialVersionUID = -6419659905091166679L;
    public ArrayList<Photo> results = new ArrayList<>();
    public String next;

    public boolean isEmpty() {
        return null == results || results.isEmpty();
    }
}
