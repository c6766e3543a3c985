/*
 * Paged list of visitor profiles with a friends count, where a missing count reads as 0.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.Profile;

public class EventVisitorsResponse extends BaseResponsePagedList<Profile> {

    public Integer friends_count;


    public int getFriendsCount() {
        return (friends_count == null) ? 0 : friends_count;
    }

    public int getTotalCount() {
        return getCount();
    }

}
