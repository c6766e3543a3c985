/*
 * Paged reviews plus the current user's own review, if there is one.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.Review;

public class ReviewsResponse extends BaseResponsePagedList<Review> {
    public Review user_review;

    /**
     * A user review counts only when it is present and its id is above zero.
     */
    public boolean hasUserReview() {
        return user_review != null && user_review.getId() > 0;
    }
}
