/*
 * Response holding followed pages, unfollowed strings and a last_update string; both lists start
 * empty.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.community.Page;

import java.util.ArrayList;

public class PagesFollowedResponse extends BaseResponse {
    public String last_update;
    public ArrayList<Page> followed = new ArrayList<Page>();
    public ArrayList<String> unfollowed = new ArrayList<>();
}
