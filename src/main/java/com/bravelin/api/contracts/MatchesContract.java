/*
 * Contract for a list of matches, with page, filter and sort values.
 */
package com.bravelin.api.contracts;

public class MatchesContract extends BaseContract {
    public Integer page;
    public String filter;
    public String sort;
}
