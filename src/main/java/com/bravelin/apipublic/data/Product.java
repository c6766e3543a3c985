/*
 * Represents one product in a shopping cart summary, with its price, quantity, total and lock
 * flag.
 */
package com.bravelin.apipublic.data;

import com.bravelin.api.data.HasUuid;

import java.io.Serializable;
import java.math.BigDecimal;

public class Product implements Serializable, HasUuid {
    public BigDecimal   amount;
    public String       currency;
    public String       event_name;
    public Boolean      is_locked;
    public Long         quantity;
    public BigDecimal   total;
    public String       title;
    public String       uuid;

    @Override
    public String getUuid() {
        return uuid;
    }

    /**
     * Treats a null is_locked as unlocked, so a missing flag never reports the product as locked.
     */
    public boolean isLocked() {
        return is_locked != null && is_locked;
    }
}
