/*
 * Price option for a shop item: an optional money amount held as a string with a currency code,
 * plus loyalty point amounts to pay or to gain. The parsed money value and the Currency are kept
 * in private fields that are refreshed through inherited BaseResponse helpers. Null-safe getters
 * feed the has/is checks and the formatting methods. format joins the money text with the points
 * text, and the static formatters also serve callers that have no Price.
 */
package com.bravelin.api.data.shop.v1;

import android.text.TextUtils;

import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.data.HasId;
import com.bravelin.tools.NumberFormatAppic;
import com.bravelin.tools.Tools;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class Price extends BaseResponse implements Serializable, HasId {
    public Integer id;
    public String currency;
    public String money_amount;
    public Float loyalty_points_amount;
    public Float loyalty_points_to_gain;
    /**
     * Set by getCurrency from the currency code through the inherited helper, which also receives
     * the previous value.
     */
    private Currency currency_definition;
    /**
     * Holds the result of parsing money_amount and is reassigned on each getMoneyAmountFloat call.
     */
    private Float money_amount_float;

    /**
     * Maps a points total to one of several fixed strings by ascending thresholds with inclusive
     * upper bounds: 1000 falls in the second band and 1000.5 in the third. NaN fails every
     * comparison and reaches the final branch.
     */
    public static String getMoodForPoints(float points) {
        if (points <= 0) {
            return "\uD83E\uDD15";
        } else if (points <= 1000) {
            return "\uD83D\uDE41";
        } else if (points <= 4000) {
            return "\uD83E\uDD14";
        } else if (points <= 8000) {
            return "\uD83E\uDD2D";
        } else if (points <= 12000) {
            return "\uD83D\uDE0B";
        } else if (points <= 16000) {
            return "\uD83E\uDD73";
        } else if (points <= 25_000) {
            return "\uD83D\uDE0E";
        } else if (points <= 35_000) {
            return "\uD83E\uDD29";
        } else if (points > 35_000) {
            return "\uD83E\uDD11";
        } else {
            return "\uD83D\uDE42";
        }
    }

    public float getPointsAmount() {
        // A null amount reads as 0, so the checks and comparisons below never unbox null.
        if (loyalty_points_amount == null) {
            return 0;
        }
        return loyalty_points_amount;
    }

    public float getPointsToGain() {
        if (loyalty_points_to_gain == null) {
            return 0;
        }
        return loyalty_points_to_gain;
    }

    public boolean hasMoney() {
        return !TextUtils.isEmpty(money_amount);
    }

    /**
     * Also true for negative amounts, while format only shows points above zero.
     */
    public boolean hasPointsAmount() {
        return getPointsAmount() != 0;
    }

    public boolean hasPointsToGain() {
        return getPointsToGain() != 0;
    }

    public boolean hasCurrency() {
        return !TextUtils.isEmpty(currency);
    }

    @Override
    public int getId() {
        // Returns -1 when id is null.
        if (id == null) {
            return -1;
        }
        return id;
    }

    public boolean isValid() {
        // Valid when there is any money text or any non-zero points amount.
        return hasMoney() || hasPointsAmount() || hasPointsToGain();
    }

    /**
     * Money text comes first; points are passed as null unless positive, so money 10 with 0 points
     * hands Tools.join only the money part to join with " + ".
     */
    public String format(boolean shortCurrency) {
        final String sep = " + ";
        return Tools.join(sep
                , formatMoneyAmount()
                , getPointsAmount() > 0 ? formatPoints(loyalty_points_amount, shortCurrency) : null
        );
    }

    public Currency getCurrency() {
        currency_definition = getCurrency(currency, currency_definition);
        return currency_definition;
    }

    public static String formatPrice(Double value) {
        // Uses the currency of the default locale.
        return formatPrice(value, Currency.getInstance(Locale.getDefault()));

    }

    public static String formatPrice(Double value, Currency currency) {
        return formatPrice(value, currency, null);
    }

    public static String formatPrice(Double value, Currency currency, String currencyFallback) {
        // Without a Currency the plain number format is used, and a non-empty fallback is appended
        // after a space, for example the number followed by " EUR".
        NumberFormat format = currency == null ? NumberFormatAppic.getNumberInstance() : NumberFormatAppic.getCurrencyInstance(currency);
        String result = format.format(value);
        if (currency == null && !TextUtils.isEmpty(currencyFallback)) {
            result += " " + currencyFallback;
        }
        return result;
    }

    /**
     * Puts the points marker and a space before the number, whereas formatPoints puts a space and
     * the marker after it; null input gives null.
     */
    public static String formatPointsV2(Float value, boolean shortCurrency) {
        if( value == null ) {
            return null;
        }
        return String.format(
                "%s%s"
                , shortCurrency ? "\ub4bb " : ""
                , NumberFormatAppic.getNumberInstance().format(value)
        );
    }

    public static String formatPoints(Float value, boolean shortCurrency) {
        if( value == null ) {
            return null;
        }
        return String.format(
                "%s%s"
                , NumberFormatAppic.getNumberInstance().format(value)
                , shortCurrency ? " \ub4bb" : ""
        );
    }

    public String formatPointsAmount(boolean shortCurrency) {
        return formatPoints(loyalty_points_amount, shortCurrency);
    }
    public String formatPointsToGain(boolean shortCurrency) {
        return formatPoints(loyalty_points_to_gain, shortCurrency);
    }

    public String formatMoneyAmount() {
        // Returns null when money_amount yields no parsed value; otherwise it uses the currency
        // format when a Currency is available and the plain number format when it is not.
        Float amount = getMoneyAmountFloat();
        if( amount == null ) {
            return null;
        }
        Currency currency = getCurrency();
        NumberFormat format = currency != null ? NumberFormatAppic.getCurrencyInstance(currency) : NumberFormatAppic.getNumberInstance();
        return format.format(amount);
    }

    public Float getMoneyAmountFloat() {
        money_amount_float = getFloat(money_amount, money_amount_float);
        return money_amount_float;
    }

    public boolean hasEnoughPoints(float balance) {
        // A price of 500 points fails against a balance of 499, and a price of 0 points passes for
        // any balance of 0 or more.
        return getPointsAmount() <= balance;
    }

    public boolean isFree() {
        Float amount = getMoneyAmountFloat();
        // Free only when the parsed money is absent or zero and no points are required: 0 money
        // with 100 points is not free.
        return (amount == null || amount == 0) && getPointsAmount() == 0;
    }
}
