/*
 * Models a shopping cart returned by the server: its status, timestamps, shop, a price summary
 * with products, discounts and reservations, and the discounts still available. Most getters go
 * through summary and pick the first non-null entry of a list, so the cart is treated as holding
 * one current product and one current discount. Timestamp strings are parsed by
 * BaseResponse.getDate into Calendar fields, and the local construction time is compared with the
 * server time. The summary accessors return null, zero or false when summary or its list is
 * missing.
 */
package com.bravelin.apipublic.data;

import android.text.TextUtils;

import com.bravelin.api.data.HasUuid;
import com.bravelin.apipublic.contracts.BaseResponse;
import com.bravelin.tools.DateHelper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;

public class ShoppingCart extends BaseResponse implements Serializable, HasUuid {
    public static final String  StatusActive    = "active";
    public static final String  StatusOrdered   = "ordered";
    public static final String  StatusCancelled = "cancelled";
    public static final String  StatusExpired   = "expired";

    public String                   created_at;
    public String                   reserved_until;
    public String                   server_time;
    public Summary                  summary;
    public String                   uuid;
    public String                   shop_uuid;
    public String                   status;
    public ShoppingCartDiscounts    available_discounts;

    /**
     * Parsed forms of the timestamp strings, fed back into BaseResponse.getDate on each call.
     */
    private Calendar    created_atCalendar      = null;
    private Calendar    reserved_untilCalendar  = null;
    private Calendar    server_timeCalendar     = null;
    /**
     * Captured when the object is constructed and used as the local reference time in
     * getServerTimeDifference.
     */
    private final Calendar      create          = Calendar.getInstance();

    public boolean isStatusActive() {
        return isStatus(StatusActive);
    }

    public boolean isStatusOrdered() {
        return isStatus(StatusOrdered);
    }

    public boolean isStatusCancelled() {
        return isStatus(StatusCancelled);
    }

    public boolean isStatusExpired() {
        return isStatus(StatusExpired);
    }

    public boolean isStatus(String statusToCheck) {
        return TextUtils.equals(statusToCheck, status);
    }

    public boolean hasAvailableDiscounts() {
        return available_discounts != null;
    }

    /**
     * True as soon as any "other" discount exists, whatever productUuid is. Otherwise it is true
     * only if getProductDiscounts yields at least one discount for this product.
     */
    public boolean hasAvailableDiscounts(String productUuid) {
        if (!hasAvailableDiscounts()) {
            return false;
        }

        return available_discounts.hasOtherDiscounts() || available_discounts.hasProductDiscounts(productUuid);
    }

    public boolean hasSummary() {
        return summary != null;
    }

    public Calendar getCreatedAt() {
        created_atCalendar = BaseResponse.getDate(created_at, created_atCalendar);
        return created_atCalendar;
    }

    public Calendar getReserverUntil() {
        reserved_untilCalendar = BaseResponse.getDate(reserved_until, reserved_untilCalendar);
        return reserved_untilCalendar;
    }

    public Calendar getServerTime() {
        server_timeCalendar = BaseResponse.getDate(server_time, server_timeCalendar);
        return server_timeCalendar;
    }

    /**
     * Hands the parsed server time and the construction time to DateHelper.getServerDifference.
     */
    public int getServerTimeDifference() {
        return DateHelper.getServerDifference(getServerTime(), create);
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    /**
     * Returns the first summary product whose uuid equals productUuid; a null or empty productUuid
     * returns null before the summary is read.
     */
    public Product getCurrentProduct(String productUuid) {
        if (TextUtils.isEmpty(productUuid)) {
            return null;
        }

        if (!hasSummary()) {
            return null;
        }

        if (!summary.hasProducts()) {
            return null;
        }

        for (Product p: summary.products) {
            if (p == null) {
                continue;
            }

            String currentUuid = p.getUuid();
            if (!TextUtils.equals(currentUuid, productUuid)) {
                continue;
            }

            return p;
        }

        return null;
    }

    /**
     * Takes the first non-null product in the summary as the current one; isLocked and
     * Transaction.ensureProductUUID depend on this choice.
     */
    public Product getCurrentProduct() {
        if (!hasSummary()) {
            return null;
        }

        if (!summary.hasProducts()) {
            return null;
        }

        for (Product p: summary.products) {
            if (p == null) {
                continue;
            }

            return p;
        }

        return null;
    }

    /**
     * Returns 0 when no matching product exists, but returns null when the product is found and
     * its quantity is null.
     */
    public Long getSelectedQuantity(String productUuid) {
        Product currentProduct = getCurrentProduct(productUuid);
        if (currentProduct == null) {
            return 0L;
        }

        return currentProduct.quantity;
    }

    public Long getSelectedQuantity() {
        Product currentProduct = getCurrentProduct();
        if (currentProduct == null) {
            return 0L;
        }

        return currentProduct.quantity;
    }

    /**
     * Adds up loyalty_points_amount over the summary discounts, skipping null amounts. Example:
     * amounts 10, null and 5 give 15.
     */
    public BigDecimal getTotalPoints() {
        if (!hasSummary()) {
            return BigDecimal.ZERO;
        }

        if (!summary.hasDiscounts()) {
            return BigDecimal.ZERO;
        }

        BigDecimal result = BigDecimal.ZERO;
        for (Discount od: summary.discounts) {
            if (od.loyalty_points_amount == null) {
                continue;
            }

            result = result.add(od.loyalty_points_amount);
        }

        return result;
    }

    /**
     * Returns the uuid of Summary.getOldestReservation, which takes list order as age.
     */
    public String getOldestReservation() {
        if (!hasSummary()) {
            return null;
        }

        Reservation r = summary.getOldestReservation();
        if (r == null) {
            return null;
        }

        return r.getUuid();
    }

    /**
     * Takes the first non-null summary discount as the one currently applied.
     */
    public Discount getCurrentDiscount() {
        if (!hasSummary()) {
            return null;
        }

        if (!summary.hasDiscounts()) {
            return null;
        }

        for (Discount od: summary.discounts) {
            if (od == null) {
                continue;
            }

            return od;
        }

        return null;
    }

    /**
     * compareTo ignores scale, so a total of 0.00 counts as zero, which equals would not. A cart
     * with no summary gives false rather than true.
     */
    public boolean isTotalZero() {
        if (!hasSummary()) {
            return false;
        }

        return BigDecimal.ZERO.compareTo(summary.total_amount) == 0;
    }

    /**
     * Reads the lock flag of the current product only, so a cart without products is reported as
     * not locked.
     */
    public boolean isLocked() {
        Product p = getCurrentProduct();
        if (p == null) {
            return false;
        }

        return p.isLocked();
    }

    public boolean isShop(String shopUuidToCheck) {
        return TextUtils.equals(shopUuidToCheck, shop_uuid);
    }

    /**
     * The cart's price summary: totals in one currency, plus the product, discount and reservation
     * lists, each of which may be null or empty.
     */
    public static class Summary implements Serializable {
        public String                       currency;
        public ArrayList<Discount>          discounts;
        public BigDecimal                   total_loyalty_points_to_gain;
        public BigDecimal                   total_amount;
        public BigDecimal                   total_discount;
        public BigDecimal                   total_transaction_fee;
        public BigDecimal                   total_service_fee;
        public ArrayList<Product>           products;
        public ArrayList<Reservation>       reservations;

        public boolean hasProducts() {
            return products != null && !products.isEmpty();
        }

        public boolean hasReservations() {
            return reservations != null && !reservations.isEmpty();
        }

        public boolean hasDiscounts() {
            return discounts != null && !discounts.isEmpty();
        }

        /**
         * Returns the first non-null reservation, relying on list order; created_at is not
         * compared.
         */
        public Reservation getOldestReservation() {
            if (!hasReservations()) {
                return null;
            }

            for (Reservation r: reservations) {
                if (r == null) {
                    continue;
                }

                return r;
            }

            return null;
        }
    }
}
