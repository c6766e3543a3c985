/*
 * Serializable prize description, filled field by field from server data, with helpers that
 * classify the prize and turn its money and point amounts into display text. Nullable amounts read
 * as zero through the get methods. The has methods report whether an amount is present and
 * non-zero, and the format methods pick a currency or plain number format depending on whether the
 * currency code resolves. getTypeName and getTypeIcon map ticket_type to string and drawable
 * resources, falling back to the prize type for tickets.
 */
package com.bravelin.api.data.win.v2;

import android.content.Context;
import android.text.TextUtils;

import com.bravelin.R;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.tools.NumberFormatAppic;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;

public class WinGameV2Prize implements Serializable {
    public String prize_key;
    public String prize_type;
    public String prize_title;
    public String prize_title_short;
    public String prize_image;
    public Integer prize_order;
    public String ticket_type;
    public String ticket_title;

    public BigDecimal paid_amount;
    public BigDecimal paid_service_fee;
    public BigDecimal paid_total;
    public String paid_currency;
    public BigDecimal appic_points;

    private Currency paid_currency_definition;

    /**
     * A missing order maps to Integer.MAX_VALUE, so in an ascending sort unordered prizes land
     * after every ordered one.
     */
    public int getOrder() {
        if (null == prize_order) {
            return Integer.MAX_VALUE;
        } else {
            return prize_order;
        }
    }

    public boolean isKey(String key) {
        return TextUtils.equals(prize_key, key);
    }

    public boolean isPrizeType(String type) {
        return TextUtils.equals(prize_type, type);
    }

    public boolean isPrizeTypeProduct() {
        return isPrizeType(PrizeTypes.Product);
    }

    public boolean isPrizeTypeTicket() {
        return isPrizeType(PrizeTypes.Ticket);
    }

    public boolean isPrizeTypePoints() {
        return isPrizeType(PrizeTypes.Points);
    }

    /**
     * The cached Currency is passed back into BaseResponse.getCurrency and replaced by whatever it
     * returns, so the resolved value stays on this object between calls.
     */
    public Currency getPaidCurrency() {
        paid_currency_definition = BaseResponse.getCurrency(paid_currency, paid_currency_definition);

        return paid_currency_definition;
    }

    public BigDecimal getPaidAmount() {
        return null == paid_amount ? BigDecimal.ZERO : paid_amount;
    }

    public BigDecimal getPaidServiceFeeAmount() {
        return null == paid_service_fee ? BigDecimal.ZERO : paid_service_fee;
    }

    public BigDecimal getPaidTotal() {
        return null == paid_total ? BigDecimal.ZERO : paid_total;
    }

    public BigDecimal getAppicPoints() {
        return null == appic_points ? BigDecimal.ZERO : appic_points;
    }

    /**
     * When no currency resolves, this falls back to a plain number instance, so the amount is
     * formatted without a currency format.
     */
    public String formatPaidAmount() {
        BigDecimal amount = getPaidAmount();
        if (null == amount) { return null; }

        Currency currency = getPaidCurrency();
        NumberFormat format =
                null == currency
                        ? NumberFormatAppic.getNumberInstance()
                        : NumberFormatAppic.getCurrencyInstance(currency);

        return format.format(amount);
    }

    public String formatPaidServiceFeeAmount() {
        BigDecimal fee_amount = getPaidServiceFeeAmount();
        if (null == fee_amount) { return null; }

        Currency currency = getPaidCurrency();
        NumberFormat format =
                null == currency
                        ? NumberFormatAppic.getNumberInstance()
                        : NumberFormatAppic.getCurrencyInstance(currency);

        return format.format(fee_amount);
    }

    public String formatPaidTotal() {
        BigDecimal total_amount = getPaidTotal();
        if (null == total_amount) { return null; }

        Currency currency = getPaidCurrency();
        NumberFormat format =
                null == currency
                        ? NumberFormatAppic.getNumberInstance()
                        : NumberFormatAppic.getCurrencyInstance(currency);

        return format.format(total_amount);
    }

    public boolean hasPaidAmount() {
        return null != paid_amount && isNotZero(paid_amount);
    }

    public boolean hasPaidServiceFee() {
        return null != paid_service_fee && isNotZero(paid_service_fee);
    }

    public boolean hasPaidTotal() {
        return null != paid_total && isNotZero(paid_total);
    }

    public boolean hasAppicPoints() {
        return null != appic_points && isNotZero(appic_points);
    }

    /**
     * compareTo ignores scale, so 0.00 counts as zero here, where BigDecimal.equals would not.
     */
    private static boolean isNotZero(BigDecimal number) {
        return 0 != BigDecimal.ZERO.compareTo(number);
    }

    /**
     * Builds extra text for a paid prize from the total and the service fee. The total is used
     * only when the paid amount is non-zero, and the fee only when the fee is non-zero. A null
     * context gives an empty string.
     */
    public String formatAdditionalPrize(Context context) {
        if (null == context) { return ""; }

        String total = hasPaidAmount() ? formatPaidTotal() : null;
        String fee = hasPaidServiceFee() ? formatPaidServiceFeeAmount() : null;

        String formatted;

        // There are four cases. Both present gives the total followed by the including-fee string,
        // fee alone gives the fee string, total alone gives just the total, and neither gives an
        // empty string. For example, a total of 10 and a fee of 1 yield the formatted 10, a space,
        // then the including-fee text built around the formatted 1.
        if (!TextUtils.isEmpty(total) && !TextUtils.isEmpty(fee)) {
            formatted = total + " " + context.getString(R.string.game_including_service_fee_format, fee);

        } else if (TextUtils.isEmpty(total) && !TextUtils.isEmpty(fee)) {
            formatted = context.getString(R.string.game_service_fee_format, fee);

        } else if (!TextUtils.isEmpty(total) && TextUtils.isEmpty(fee)) {
            formatted = total;

        } else {
            formatted = "";
        }

        return formatted.trim();
    }

    public String formatAppicPoints() {
        BigDecimal points = getAppicPoints();
        if (null == points) { return null; }

        NumberFormat format = NumberFormatAppic.getNumberInstance();

        return format.format(points);
    }

    /**
     * An empty or null short title falls back to the full title, which may itself be null.
     */
    public String getTitleShort() {
        if (TextUtils.isEmpty(prize_title_short)) {
            return prize_title;
        } else {
            return prize_title_short;
        }
    }

    public boolean isTicketType(String ticket_type) {
        return TextUtils.equals(ticket_type, this.ticket_type);
    }

    /**
     * count picks the plural string, while guest list uses one string for both. bar_deal and
     * promotion_code are checked before the ticket branch, so the free_ticket prize type only
     * decides the result when ticket_type matches neither of them.
     */
    public int getTypeName(boolean count) {
        if (isTicketType("bar_deal")) {
            return count ? R.string.ticket_type_bar_deals : R.string.ticket_type_bar_deal;

        } else if (isTicketType("promotion_code")) {
            return count ? R.string.ticket_type_promo_codes : R.string.ticket_type_promo_code;

        } else if (isTicketType("ticket") || isTicketType("mobile_ticket") || isPrizeTypeTicket()) {
            return count ? R.string.ticket_type_tickets : R.string.ticket_type_ticket;

        } else if (isTicketType("guest_list")) {
            return R.string.ticket_type_guest_list_win_game;

        } else {
            return R.string.empty;
        }
    }

    /**
     * The ticket branch comes first here, so a free_ticket prize gets the ticket icon whatever its
     * ticket_type. bar_deal has no branch and falls through to the empty drawable.
     */
    public int getTypeIcon() {
        if (isTicketType("ticket") || isTicketType("mobile_ticket") || isPrizeTypeTicket()) {
            return R.drawable.ic_wallet_ticket_20dp;

        } else if (isTicketType("promotion_code")) {
            return R.drawable.ic_wallet_promocode_20dp;

        } else if (isTicketType("guest_list")) {
            return R.drawable.ic_wallet_guestlist_20dp;

        } else if (isTicketType("other")) {
            return R.drawable.ic_wallet_other_20dp;

        } else {
            return R.drawable.empty;
        }
    }

    /**
     * Values of prize_type recognised by the isPrizeType helpers.
     */
    public static class PrizeTypes {
        public static final String Product = "product";
        public static final String Ticket = "free_ticket";
        public static final String Points = "appic_points";
    }
}
