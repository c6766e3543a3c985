/*
 * Paged list of follower pages with a helper that gathers their thumbnail photos.
 */
package com.bravelin.api.contracts.community;

import com.bravelin.api.contracts.BaseResponsePagedList;
import com.bravelin.api.data.community.Page;

import java.io.Serializable;
import java.util.ArrayList;

public class FollowersResponse
        extends BaseResponsePagedList<Page>
        implements Serializable {

    /**
     * Walks results in order, skipping null pages and pages without a thumbnail, and stops once
     * count are gathered. With count 3 and five pages that have thumbnails, it returns the first
     * three. The size is checked only after an add, so a count of 0 or below never matches and
     * every thumbnail is returned.
     */
    public ArrayList<String> getPhotos(int count) {

        ArrayList<String> all = new ArrayList<>();

        if (this.results != null && !this.results.isEmpty()) {

            for (Page item : this.results) {

                if (item == null || !item.hasProfilePhotoThumbnail())
                    continue;

                all.add(item.profile_photo.getThumbnail());

                if (all.size() == count)
                    return all;
            }
        }

        return all;
    }
}
