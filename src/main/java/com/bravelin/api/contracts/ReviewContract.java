/*
 * Review request that inherits the rating fields and exposes its id through HasId.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.HasId;
import com.bravelin.api.data.Review;

import java.io.Serializable;

public class ReviewContract extends Review.Ratings implements Serializable, HasId {
    /**
     * Error codes the server can return when a review is rejected.
     */
    public static final String MAX_RATINGS_EXCEEDED = "combined_detailed_ratings_can_be_max_32";
    public static final String EVENT_TOO_OLD = "you_can_not_review_old_events";
    public static final String EVENT_ALREADY_REVIEWED = "event_is_already_reviewed";

    /**
     * Holds the id of the review; getId returns it unchanged.
     */
    public int id;

    @Override
    public int getId() {
         return id;
    }
}
