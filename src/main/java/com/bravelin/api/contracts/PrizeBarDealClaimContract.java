/*
 * Contract carrying the claimed_at string passed to its constructor.
 */
package com.bravelin.api.contracts;

public class PrizeBarDealClaimContract extends BaseContract {

    public String claimed_at;
    public PrizeBarDealClaimContract(String claimed_at) { this.claimed_at = claimed_at; }
}
