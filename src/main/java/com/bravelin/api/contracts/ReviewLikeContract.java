/*
 * Like or dislike vote on one review of an event, together with a token.
 */
package com.bravelin.api.contracts;

import java.io.Serializable;

public class ReviewLikeContract extends BaseContract implements Serializable {
    /**
     * All fields are final, so a new contract is needed for each vote.
     */
    public final int eventId;
    public final int reviewId;
    public final boolean like;
    public final String token;

    public ReviewLikeContract(String token, int eventId, int reviewId, boolean like) {
        this.token = token;
        this.eventId = eventId;
        this.reviewId = reviewId;
        this.like = like;
    }
}
