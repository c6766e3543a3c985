/*
 * Rating overview of an event, with flags for an existing review and for rating data.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.Review;

public class ReviewsOverviewResponse extends Review.Ratings {
    public boolean is_already_reviewed;
    public boolean has_festivalchart_ratings;
}
