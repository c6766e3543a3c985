/*
 * Paged list of loyalty transactions that may also carry a Balance with total, current and spent
 * points. Balance is a public static nested BaseResponse that GetPointsCountResponse extends, and
 * each of its getters turns a null field into 0.
 */
package com.bravelin.api.contracts.shop;

import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.BaseResponsePagedList;
import com.bravelin.api.data.shop.v1.Transaction;

public class TransactionsResponse extends BaseResponsePagedList<Transaction> {


    public static class Balance extends BaseResponse {

        public Float loyalty_points_total;

        public Float loyalty_points_balance;

        public Float loyalty_points_spent;

        /**
         * Leaves all three fields null, so every getter returns 0 until they are set.
         */
        public Balance() {

        }

        /**
         * Any argument may be null, and the matching getter then reports 0.
         */
        public Balance(Float loyalty_points_total, Float loyalty_points_balance, Float loyalty_points_spent) {
            this.loyalty_points_total = loyalty_points_total;
            this.loyalty_points_balance = loyalty_points_balance;
            this.loyalty_points_spent = loyalty_points_spent;
        }

        public float getTotal() {
            if(loyalty_points_total == null) return 0;
            return loyalty_points_total;
        }

        public float getBalance() {
            if(loyalty_points_balance == null) return 0;
            return loyalty_points_balance;
        }

        public float getSpent() {
            if(loyalty_points_spent == null) return 0;
            return loyalty_points_spent;
        }
    }

    public Balance balance;

    /**
     * balance is null when the response has none, so check this before reading it.
     */
    public boolean hasBalance() {
        return balance != null;
    }

}
