/*
 * Loyalty balance response extended with a timestamp and counts of new shop items per category.
 * Each getter maps a missing (null) count to 0, so callers can use plain ints.
 */
package com.bravelin.api.contracts.shop;

public class GetPointsCountResponse extends TransactionsResponse.Balance {

    public String timestamp;
    public Integer shop_new_products;
    public Integer shop_new_tickets;
    public Integer shop_new_bar_deals;
    public Integer shop_new_other;

    /**
     * Example: a response without shop_new_products gives 0 here rather than throwing on unboxing.
     */
    public int getShopNewProducts() {
        if(shop_new_products == null) return 0;
        return shop_new_products;
    }

    public int getShopNewTickets() {
        if(shop_new_tickets == null) return 0;
        return shop_new_tickets;
    }

    public int getShopNewBarDeals() {
        if(shop_new_bar_deals == null) return 0;
        return shop_new_bar_deals;
    }

    public int getShopNewOther() {
        if(shop_new_other == null) return 0;
        return shop_new_other;
    }
}
