/*
 * Bundles an event with its review overview and reviews, with a default for a missing count and a
 * per-profile review lookup.
 */
package com.bravelin.api.data;

import com.bravelin.api.contracts.BaseResponse;

import java.io.Serializable;
import java.util.ArrayList;

public class ReviewEvent
	extends BaseResponse
	implements Serializable
{
	public EventNew	event;
	public Review.Ratings overview;
	public ArrayList<Review> reviews = new ArrayList<Review>();
	public Integer	review_count;

	/**
	 * Transient, so Java serialization drops it and a deserialized copy reads false.
	 */
	public transient boolean is_current;

	public int getReviewCount()
	{
		if (review_count == null)
			return 0;

		return review_count;
	}
	public boolean hasReviewCount()
	{
		return (getReviewCount() > 0);
	}
	/**
	 * Uses the overview's recommend score unless it is null or negative; with an overview
	 * recommend of -1 and an argument of 4.5, the result is 4.5.
	 */
	public Float getRecommendRating(Float recommend)
	{
		Float value = recommend;

		if ((overview != null) && (overview.recommend != null))
			if (!(overview.recommend < 0))
				value = overview.recommend;

		return value;
	}

	public boolean hasReviewBy(int profile_id)
	{
		if (reviews == null)
			return false;

		if (reviews.isEmpty())
			return false;

		for (Review review : reviews)
		{
			if (review == null)
				continue;

			if (review.isBy(profile_id))
				return true;
		}

		return false;
	}
}
