/*
 * Holds a money price in a currency code, plus an optional loyalty-point cost and the points the
 * purchase earns. All three amounts are nullable BigDecimal fields, and the get*Amount and
 * getPointsToGain getters turn null into zero. The format methods build display text from those
 * getters. Money uses a currency formatter when getCurrency resolves the code, otherwise a plain
 * number formatter. A positive point cost is joined after the money with " + ".
 */
package com.bravelin.api.data.shop.v2;

import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.tools.NumberFormatAppic;
import com.bravelin.tools.Tools;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Currency;

public class PriceV2 extends BaseResponse implements Serializable {
    /**
     * Price
     */
    public BigDecimal price;

    /**
     * Cost in loyalty points
     */
    public BigDecimal loyalty_points_amount;

    /**
     * Currency
     */
    public String currency;

    /**
     * Loyalty points the purchase would accrue to the user
     */
    public BigDecimal loyalty_points_to_gain;

    /**
     * Cache for getCurrency, passed back into getCurrency together with the code string on each
     * call.
     */
    private Currency currency_definition;

    public PriceV2() {

    }

    public PriceV2(BigDecimal price, String currency) {
        this.price = price;
        this.currency = currency;
    }

    /**
     * Copies money, currency and both point fields but not the cached Currency, which the copy
     * resolves again on its first getCurrency call.
     */
    public PriceV2(PriceV2 parent) {
        this(parent.price, parent.currency);
        this.loyalty_points_to_gain = parent.loyalty_points_to_gain;
        this.loyalty_points_amount = parent.loyalty_points_amount;
    }

    public BigDecimal getPointsAmount() {
        return loyalty_points_amount == null ? BigDecimal.ZERO : loyalty_points_amount;
    }

    public BigDecimal getMoneyAmount() {
        return price == null ? BigDecimal.ZERO : price;
    }

    public BigDecimal getPointsToGain() {
        return loyalty_points_to_gain == null ? BigDecimal.ZERO : loyalty_points_to_gain;
    }

    /**
     * The points slot is formatted only when the point cost is above zero. A cost of 0 or null
     * puts null in that slot instead.
     */
    public String format(boolean compact) {
        return Tools.join(" + ", new String[]{formatMoneyAmount(),
                getPointsAmount().compareTo(BigDecimal.ZERO) > 0 ? formatPoints(this.loyalty_points_amount, compact) : null});
    }

    public Currency getCurrency() {
        currency_definition = getCurrency(currency, currency_definition);

        return currency_definition;
    }

    public static String formatPoints(BigDecimal points, boolean compact) {
        if (points == null) return null;

        // When compact is true, a fixed suffix string follows the formatted number.
        return String.format("%s%s", NumberFormatAppic.getNumberInstance().format(
                points), compact ? " \ub4bb" : "");
    }

    public String formatPointsAmount(boolean compact) {
        return formatPoints(loyalty_points_amount, compact);
    }

    public String formatPointsToGain(boolean compact) {
        return formatPoints(loyalty_points_to_gain, compact);
    }

    public boolean hasPointsToGain() {
        return getPointsToGain().compareTo(BigDecimal.ZERO) != 0;
    }

    public String formatMoneyAmount() {
        final BigDecimal money = getMoneyAmount();
        if (money == null) return null;

        Currency currency = getCurrency();

        return (currency != null ? NumberFormatAppic.getCurrencyInstance(currency) : NumberFormatAppic.getNumberInstance()).format(money);
    }

    /**
     * True when the point cost is at most the given balance, with a null cost counting as 0. For
     * example, cost 100 with 150 points is true, and with 99 points it is false.
     */
    public boolean hasEnoughPoints(float points) {
        return getPointsAmount().compareTo(new BigDecimal(points)) <= 0;
    }

    public boolean isFree() {
        return BigDecimal.ZERO.compareTo(getMoneyAmount()) == 0 && BigDecimal.ZERO.compareTo(getPointsAmount()) == 0;
    }
}
