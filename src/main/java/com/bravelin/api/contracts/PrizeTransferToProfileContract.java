/*
 * Request body that transfers a prize to the profile with this id.
 */
package com.bravelin.api.contracts;

public class PrizeTransferToProfileContract extends BaseContract {
    public int profile_id;

    public PrizeTransferToProfileContract(int profileId) {
        this.profile_id = profileId;
    }
}
