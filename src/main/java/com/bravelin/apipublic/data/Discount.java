/*
 * Describes one discount option that costs loyalty points and carries a money amount. getPrice
 * turns it into a PriceV2, and getDefault builds a zero-point placeholder with the code "default".
 */
package com.bravelin.apipublic.data;

import android.text.TextUtils;

import com.bravelin.api.data.shop.v2.PriceV2;

import java.io.Serializable;
import java.math.BigDecimal;

public class Discount implements Serializable {
    public static final String CodeDefault = "default";

    public String       code;
    public BigDecimal   loyalty_points_amount;
    public BigDecimal   money_amount;
    public String       currency;

    public boolean hasCode() {
        return !TextUtils.isEmpty(code);
    }

    public boolean hasCode(String codeToCompare) {
        return TextUtils.equals(code, codeToCompare);
    }

    public boolean hasLoyaltyPointsAmount() {
        return loyalty_points_amount != null;
    }

    /**
     * A discount is usable only with a non-empty code and a non-null points amount; the result of
     * getDefault passes this check.
     */
    public boolean isValid() {
        return hasCode() && hasLoyaltyPointsAmount();
    }

    public boolean isDefault() {
        return TextUtils.equals(code, CodeDefault);
    }

    /**
     * The points amount is set on the price after construction, because the constructor takes only
     * the money amount and currency.
     */
    public PriceV2 getPrice() {
        PriceV2 result = new PriceV2(money_amount, currency);
        result.loyalty_points_amount = loyalty_points_amount;
        return result;
    }

    public static Discount getDefault() {
        Discount od = new Discount();
        od.code                   = CodeDefault;
        od.loyalty_points_amount  = BigDecimal.ZERO;
        return od;
    }
}
