/*
 * Per-page notification settings: feed visibility, upcoming events within a distance, and
 * per-category post flags held in a PostsMap. The wrapper fields may be null, and the getters read
 * null as false or 0.
 */
package com.bravelin.api.contracts.community;

import com.bravelin.api.contracts.BaseResponse;

import java.io.Serializable;

public class PageNotificationsContract
        extends BaseResponse
        implements Serializable {

    public Boolean show_posts_in_user_feed;
    public boolean showPostsUserFeed() { return show_posts_in_user_feed == null ? false : show_posts_in_user_feed; }

    public Boolean upcoming_events;
    public boolean isUpcomingEvents() { return upcoming_events == null ? false : upcoming_events; }

    public Double upcoming_events_distance_km;
    public double getDistance() { return upcoming_events_distance_km == null ? 0 : upcoming_events_distance_km; }
    public void setDistance(double value) { this.upcoming_events_distance_km = value; }

    public PostsMap<Boolean> posts = new PostsMap<>();
    public boolean hasPosts() { return this.posts != null; }
    /**
     * Requires posts to be non-null, which hasPosts checks. For example, anyPosts(true) asks
     * whether any category is switched on.
     */
    public boolean anyPosts(boolean target) { return this.posts.any(target); }

    /**
     * Transient, so Java serialization skips this flag.
     */
    public transient boolean _is_unfollow;

    /**
     * Sets only feed posts to on; the other settings stay null and read as false or 0, and posts
     * keeps all seven categories null.
     */
    public static PageNotificationsContract buildDefault() {

        PageNotificationsContract item = new PageNotificationsContract();

        item.show_posts_in_user_feed = true;

        return item;
    }

    /**
     * Fills in every setting: feed posts on, upcoming events off with a 20 km distance, and all
     * seven post categories off.
     */
    public static PageNotificationsContract buildDefaultToFollowUnattended() {

        PageNotificationsContract item = new PageNotificationsContract();

        item.show_posts_in_user_feed = true;
        item.upcoming_events = false;
        item.upcoming_events_distance_km = 20.0;
        item.posts = new PostsMap<>();
        item.posts.setAll(false);

        return item;
    }
}
