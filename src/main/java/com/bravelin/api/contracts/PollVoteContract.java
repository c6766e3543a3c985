/*
 * Contract holding the set of poll answer uuids to vote for.
 */
package com.bravelin.api.contracts;

import android.text.TextUtils;

import com.bravelin.api.data.community.Post;

import java.util.ArrayList;
import java.util.HashSet;

public class PollVoteContract extends BaseContract {
    /**
     * A set, so passing the same answer twice yields one vote.
     */
    public HashSet<String> votes = new HashSet<>();

    public PollVoteContract() { }
    public PollVoteContract(ArrayList<Post.Poll.PollAnswer> answers) {
        // A null or empty list leaves votes empty, and null answers or empty uuids are skipped.
        if (answers != null && !answers.isEmpty()) {
            for (Post.Poll.PollAnswer answer : answers) {
                // Put each answer uuid into the votes set
                if (answer != null && !TextUtils.isEmpty(answer.getUuid())) {
                    votes.add(answer.getUuid());
                }
            }
        }
    }
}
