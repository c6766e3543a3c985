/*
 * Shop purchase record with a creation time, a status code, an amount, a linked Product and the
 * chosen Price. Status checks compare the code to the STATUS_ constants with null-safe
 * TextUtils.equals. The creation Calendar comes from created_at through the inherited getDate
 * helper.
 */
package com.bravelin.api.data.shop.v1;

import android.text.TextUtils;

import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.data.HasId;

import java.io.Serializable;
import java.util.Calendar;

public class Transaction extends BaseResponse implements Serializable, HasId {
    public static final String STATUS_CANCELLED = "cancelled";
    public static final String STATUS_COMPLETED = "completed";
    /**
     * Has a constant but no dedicated helper below; check it with is(STATUS_CONTRA).
     */
    public static final String STATUS_CONTRA = "contra_transaction";
    public static final String STATUS_PROCESSING = "processing";
    public static final String STATUS_PAYMENT_RECEIVED = "payment_received";

    public String created_at;
    private Calendar created_at_calendar;
    public String deeplink;
    public String description;
    public Float amount;
    public Integer id;
    public String photo;
    public String status;
    public Product product;
    public Price pricing_option;

    @Override
    public int getId() {
        // Returns -1 when id is null.
        if (id == null) {
            return -1;
        }
        return id;
    }

    public float getAmount() {
        if (amount == null) {
            return 0;
        }
        return amount;
    }

    public boolean hasDeeplink() {
        return !TextUtils.isEmpty(deeplink);
    }

    public boolean hasAmount() {
        // A null amount reads as 0 and gives false, while negative amounts give true.
        return getAmount() != 0;
    }

    public Calendar getCreatedAt() {
        // Reassigned from created_at on every call through the base helper, which also receives
        // the previous value.
        created_at_calendar = getDate(created_at, created_at_calendar);
        return created_at_calendar;
    }

    public boolean is(String key) {
        return TextUtils.equals(key, status);
    }

    public boolean isProcessing() {
        return is(STATUS_PROCESSING);
    }

    public boolean isCompleted() {
        return is(STATUS_COMPLETED);
    }

    public boolean isCancelled() {
        return is(STATUS_CANCELLED);
    }

    public boolean isPaymentReceived() {
        return is(STATUS_PAYMENT_RECEIVED);
    }
}
