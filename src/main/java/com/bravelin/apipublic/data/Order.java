/*
 * Represents an order returned by the server, with its status, payment status, fees, totals, buyer
 * and order lines. Both status and payment_status are compared against the same status constants,
 * and fixStatusWithPaymentStatus uses payment_status to move a still-processing order to
 * cancelled. The product helpers read order_lines, look only at lines with a non-empty
 * product_uuid, and take the first such line as the order's product.
 */
package com.bravelin.apipublic.data;

import android.text.TextUtils;

import com.bravelin.api.data.HasUuid;
import com.bravelin.api.data.shop.v2.PriceV2;
import com.bravelin.apipublic.contracts.BaseResponse;
import com.bravelin.tools.Tools;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

public class Order extends BaseResponse implements Serializable, HasUuid {
    /**
     * These values are compared with both status and payment_status, and the comparison is exact
     * and case-sensitive.
     */
    public static final String StatusProcessing = "processing";
    public static final String StatusPaid       = "paid";
    public static final String StatusDelivered  = "delivered";
    public static final String StatusCancelled  = "cancelled";
    public static final String StatusExpired    = "expired";
    public static final String StatusFailed     = "failed";

    public BigDecimal       discount_amount;
    public String           discount_currency;
    public String           payment_status;
    public String           shopping_cart_uuid;
    public String           payment_url;
    public String           status;
    public String           uuid;
    public BigDecimal       total_amount;
    public String           total_currency;
    public BigDecimal       transaction_fee_amount;
    public String           transaction_fee_currency;
    public BigDecimal       service_fee_amount;
    public String           service_fee_currency;
    public BigDecimal       total_loyalty_points_to_gain;
    public Buyer            buyer;
    public ArrayList<OrderLine> order_lines;
    public String           deeplink;
    public String           warning;

    public boolean isStatus(String statusToCheck) {
        return TextUtils.equals(statusToCheck, status);
    }

    public boolean isStatusProcessing() {
        return isStatus(StatusProcessing);
    }

    public boolean isStatusPaid() {
        return isStatus(StatusPaid);
    }

    public boolean isStatusDelivered() {
        return isStatus(StatusDelivered);
    }

    public boolean isStatusCancelled() {
        return isStatus(StatusCancelled);
    }

    public boolean isStatusExpired() {
        return isStatus(StatusExpired);
    }

    public boolean isStatusFailed() {
        return isStatus(StatusFailed);
    }

    public boolean isPaymentStatus(String statusToCheck) {
        return TextUtils.equals(statusToCheck, payment_status);
    }

    public boolean isPaymentStatusCancelled() {
        return isPaymentStatus(StatusCancelled);
    }

    public boolean isPaymentStatusExpired() {
        return isPaymentStatus(StatusExpired);
    }

    public boolean isPaymentStatusFailed() {
        return isPaymentStatus(StatusFailed);
    }

    public boolean hasBuyer() {
        return buyer != null;
    }

    /**
     * False for a null list as well as an empty one, so the product helpers below can iterate
     * without their own null check.
     */
    public boolean hasOrderLines() {
        return order_lines != null && !order_lines.isEmpty();
    }

    public boolean hasWarning() {
        return !TextUtils.isEmpty(warning);
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public boolean hasPaymentUrl() {
        return !TextUtils.isEmpty(payment_url);
    }

    public boolean hasDeeplink() {
        return !TextUtils.isEmpty(deeplink);
    }

    /**
     * Sums quantity over the lines whose product_uuid equals that of the first line with a
     * non-empty product_uuid, skipping null lines and null quantities. Example: lines A×2, B×5,
     * A×1 give 3. If the first A line had a null quantity, it would still fix A as the product,
     * and the result would be 1.
     */
    public long getProductQuantity() {
        if (!hasOrderLines()) {
            return 0;
        }

        String firstProductUuid = null;
        long result = 0L;
        for (OrderLine orderLine: order_lines) {
            if (orderLine == null || TextUtils.isEmpty(orderLine.product_uuid)) {
                continue;
            }

            if (TextUtils.isEmpty(firstProductUuid)) {
                firstProductUuid = orderLine.product_uuid;
            }

            if (orderLine.quantity == null || !TextUtils.equals(orderLine.product_uuid, firstProductUuid)) {
                continue;
            }

            result += orderLine.quantity;
        }

        return result;
    }

    public String getProductFullName() {
        if (!hasOrderLines()) {
            return null;
        }

        for (OrderLine orderLine: order_lines) {
            if (orderLine == null || TextUtils.isEmpty(orderLine.product_uuid)) {
                continue;
            }

            // Joins the event name and product name of the first line that carries a product_uuid,
            // separated by " - ".
            return Tools.join(" - ", new String[]{orderLine.event_name, orderLine.product_name});
        }

        return null;
    }

    public PriceV2 getPrice() {
        return new PriceV2(total_amount, total_currency);
    }

    /**
     * Uses the same first-line rule as getProductQuantity and getProductFullName, so all three
     * describe the same product.
     */
    public String getProductUuid() {
        if (!hasOrderLines()) {
            return null;
        }

        for (OrderLine orderLine: order_lines) {
            if (orderLine == null || TextUtils.isEmpty(orderLine.product_uuid)) {
                continue;
            }

            return orderLine.product_uuid;
        }

        return null;
    }

    /**
     * Only a processing order is changed: a payment status of cancelled, failed or expired each
     * sets status to cancelled. Expired or failed payments therefore never produce StatusExpired
     * or StatusFailed here. Any other status, including null, is left as it is.
     */
    public void fixStatusWithPaymentStatus() {
        if (!isStatusProcessing()) {
            return;
        }

        if (isPaymentStatusCancelled()) {
            status = StatusCancelled;
            return;
        }

        if (isPaymentStatusFailed()) {
            status = StatusCancelled;
            return;
        }

        if (isPaymentStatusExpired()) {
            status = StatusCancelled;
        }
    }
}
