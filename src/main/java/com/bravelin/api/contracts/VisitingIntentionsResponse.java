/*
 * Response listing visiting intentions under check_ins, which starts as an empty list.
 */
package com.bravelin.api.contracts;

import com.bravelin.api.data.VisitingIntention;

import java.util.ArrayList;

public class VisitingIntentionsResponse extends BaseResponse {
    public ArrayList<VisitingIntention> check_ins = new ArrayList<>();
}
