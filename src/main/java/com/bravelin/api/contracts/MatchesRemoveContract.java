/*
 * Contract holding only the id of the match to remove.
 */
package com.bravelin.api.contracts;

public class MatchesRemoveContract extends BaseContract {
    public Integer id;
}
