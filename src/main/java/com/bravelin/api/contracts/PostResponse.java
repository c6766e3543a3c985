package com.bravelin.api.contracts;

import com.bravelin.api.data.ArtistPost;

import java.util.ArrayList;

/**
 * Artist posts. The list starts empty rather than null.
 */
public class PostResponse extends BaseResponse {
    public ArrayList<ArtistPost> posts = new ArrayList<>();
}
