/*
 * Request body that transfers a prize to an email address.
 */
package com.bravelin.api.contracts;

public class PrizeTransferByEmailContract extends BaseContract {
    public String email;

    public PrizeTransferByEmailContract(String email) {
        this.email = email;
    }
}
