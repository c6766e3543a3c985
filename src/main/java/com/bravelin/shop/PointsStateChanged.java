/*
 * Immutable holder for a float total and four int counts. The constructor fixes all five values,
 * the getters read them, and toString joins them with single spaces.
 */
package com.bravelin.shop;

public class PointsStateChanged {
    private final float total;
    private final int shop;
    private final int shopTickets;
    private final int shopBarDeals;
    private final int shopOther;

    public PointsStateChanged(float total, int shop, int shopTickets, int shopBarDeals, int shopOther) {
        this.total = total;
        this.shop = shop;
        this.shopTickets = shopTickets;
        this.shopBarDeals = shopBarDeals;
        this.shopOther = shopOther;
    }

    public float getTotal() {
        return total;
    }

    public int getShop() {
        return shop;
    }

    public int getShopTickets() {
        return shopTickets;
    }

    public int getShopBarDeals() {
        return shopBarDeals;
    }

    public int getShopOther() {
        return shopOther;
    }

    @Override
    public String toString() {
        // %f always prints six decimals in the default locale, so a total of 2.5 with counts 1, 2,
        // 3, 4 gives "2.500000 1 2 3 4" in English, and some locales use a comma separator
        // instead.
        return String.format("%f %d %d %d %d", total, shop, shopTickets, shopBarDeals, shopOther);
    }
}
