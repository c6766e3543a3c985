/*
 * Paged list of posts plus an admin flag, with category key strings in a nested holder.
 */
package com.bravelin.api.contracts.community;

import com.bravelin.api.contracts.BaseResponsePagedList;
import com.bravelin.api.data.community.Post;

import java.io.Serializable;

public class Feed
        extends BaseResponsePagedList<Post>
        implements Serializable {

    public Boolean admin_permission;
    /**
     * A null admin_permission counts as not admin.
     */
    public boolean isAdmin() { return admin_permission == null ? false : admin_permission; }

    /**
     * Plain string category keys; they match the PostsMap field names, except other, which has no
     * PostsMap field.
     */
    public static class Categories {
        public final static String Media = "media";
        public final static String Music = "music";
        public final static String Events = "events";
        public final static String Tickets = "tickets";
        public final static String Travel = "travel";
        public final static String Community = "community";
        public final static String Other = "other";
        public final static String News = "news";
    }
}
