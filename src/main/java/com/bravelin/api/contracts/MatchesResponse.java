/*
 * Response holding a list of matches, initialised empty instead of null.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.Match;

import java.util.ArrayList;

public class MatchesResponse extends BaseResponse {
    public ArrayList<Match> profiles = new ArrayList<>();
}
