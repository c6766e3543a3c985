/*
 * Like and dislike counts returned after a vote.
 */
package com.bravelin.api.contracts;

public class ReviewLikeResponse extends BaseResponse {

    /**
     * Boxed, so the counts are null when the reply leaves them out.
     */
    public Integer likes;
    public Integer dislikes;

}
