/*
 * Feedback request with a status string and a free-text comment; status defaults to the dislike
 * value, one of the three strings in Statuses.
 */
package com.bravelin.api.contracts;

import java.io.Serializable;

public class FeedbackContract extends BaseContract implements Serializable {
    public static class Statuses {
        public static final String Dislike = "dislike";
        public static final String NoAnswer = "no_answer";
        public static final String Like = "like";
    }

    public String status = "dislike";
    public String comment;
}
