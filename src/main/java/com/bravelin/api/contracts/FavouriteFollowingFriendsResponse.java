/*
 * Response carrying two lists of people, split into interested and going, each starting as an
 * empty list.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.PersonBase;

import java.util.ArrayList;

public class FavouriteFollowingFriendsResponse extends BaseResponse {
    public ArrayList<PersonBase> interested = new ArrayList<>();
    public ArrayList<PersonBase> going = new ArrayList<>();
}
