/*
 * Models a shop product by extending PriceV2 with event, venue, availability and pricing fields.
 * These arrive as strings and are parsed on demand into Calendar values through getDate, each kept
 * in a private cache field. Availability getters feed isFuture, isOngoing, isPast and
 * NewOnTopComparator. Display pricing goes through cached PriceV2 copies from getAsPrice,
 * getOriginalPrice and getBestPrice, which setPriceMoney discards after changing the money amount.
 * formatDates and Android's DateUtils turn day lists and event ranges into readable text.
 * PriceV2Future supplies fallback start dates.
 */
package com.bravelin.api.data.shop.v2;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.bravelin.BaseApplication;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.data.HasUuid;
import com.bravelin.tools.DateHelper;
import com.bravelin.tools.Tools;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProductV2 extends PriceV2 implements Serializable, HasUuid {
    /**
     * Shared day-name and short-month formatters that formatDates uses for every product.
     */
    private static final SimpleDateFormat DAY_FORMAT = BaseApplication.DayNameFormat;
    private static final SimpleDateFormat MONTH_FORMAT = BaseApplication.MonthShortFormat;

    /**
     * Product UUID
     */
    public String uuid;

    /**
     * Product name
     */
    public String title;

    /**
     * Event name
     */
    public String event_name;

    /**
     * Venue name
     */
    public String venue;

    /**
     * City
     */
    public String city;

    /**
     * Product description
     */
    public String description;

    /**
     * Shop description related
     */
    public String shop_description;

    /**
     * Event id related
     */
    public Integer event_id;

    /**
     * Product photo url
     */
    public String photo_url;

    /**
     * First day of event timetable
     */
    public String event_start_day;

    /**
     * Last day of event timetable
     */
    public String event_end_day;

    /**
     * Event start
     */
    public String event_start;

    /**
     * Event end
     */
    public String event_end;

    /**
     * Sold out
     */
    public Boolean sold_out;

    /**
     * Service Fee
     */
    public BigDecimal service_fee;

    /**
     * Flag to mark a product as new
     */
    public boolean is_new;

    /**
     * Available from
     */
    public String available_from;

    /**
     * Start, used when {@link ProductV2#available_from} is empty
     */
    public String start;

    /**
     * Parsed start of availability. getAvailableFrom fills it once and does not reparse while it
     * is non-null.
     */
    private Calendar available_from_calendar;

    /**
     * Available to
     */
    public String available_to;

    /**
     * End, used when {@link ProductV2#available_to} is empty
     */
    public String end;
    /**
     * Entries whose dates give getAvailableFrom a fallback start when neither available_from nor
     * start yields a date.
     */
    public ArrayList<PriceV2Future> future_prices = new ArrayList<>();
    private Calendar available_to_calendar;

    /**
     * Price from
     */
    public PriceV2 discounted_price;

    /**
     * Original price
     */
    public BigDecimal original_price;
    public ArrayList<String> product_days = new ArrayList<>();

    /**
     * Backing caches for getAsPrice, getOriginalPrice and getBestPrice. setPriceMoney clears all
     * three so they are rebuilt from the new amount.
     */
    private PriceV2 price_as_price = null;
    private PriceV2 price_original_internal = null;
    private PriceV2 price_best_internal = null;

    /**
     * Transient, so a deserialized product parses product_days again on its first getDays call.
     */
    private transient ArrayList<Calendar> _product_days = null;

    public String product_name;
    public Boolean is_sold_out;

    public String music_style;
    public String _music_style_translated;

    private Calendar event_start_calendar = null;
    private Calendar event_end_calendar = null;

    private Calendar event_start_day_calendar = null;
    private Calendar event_end_day_calendar = null;

    /**
     * Cached text from getEventStartEndString. It stays null, and is recomputed on each call,
     * while no usable dates exist.
     */
    private String event_start_end_string = null;
    public String sealed_until;

    private Calendar sealed_until_calendar = null;

    /**
     * Gets the UUID of a product.
     *
     * @return UUID of a product.
     */
    @Override
    public String getUuid() {
        return uuid;
    }

    public boolean hasUuid() {
        return !TextUtils.isEmpty(uuid);
    }

    public String getMusicStyleTranslated(VariablesResponse variables) {
        // The previous translation is passed back in each time and the returned value replaces it.
        _music_style_translated = getMusicStylesTranslated(Collections.singletonList(music_style), _music_style_translated, variables, null);
        return _music_style_translated;
    }

    public int getOrder() {
        return 0;
    }

    /**
     * Is it a new product.
     *
     * @return is it newly added to a shop.
     */
    public boolean isNew() {
        return is_new;
    }

    /**
     * Is it a bar deal.
     *
     * @return is it a product from a bar shop.
     */
    public boolean isBarDeal() {
        return false;
    }

    /**
     * Expiration period.
     *
     * @return expiration period.
     */
    public DateHelper.Period getExpirePeriod() {
        // Measured from the current time to getAvailableTo, with no offset applied.
        return DateHelper.Period.get(Calendar.getInstance(), getAvailableTo());
    }

    /**
     * End of availability.
     *
     * @return until when it's available.
     */
    public Calendar getAvailableTo() {
        // available_to wins, and end is used only when available_to is null or empty. Both
        // branches share one cache field.
        if (!TextUtils.isEmpty(available_to)) {
            available_to_calendar = getDate(available_to, available_to_calendar);
        } else {
            available_to_calendar = getDate(end, available_to_calendar);
        }
        return available_to_calendar;
    }

    public Calendar getAvailableTo(int offset) {
        final Calendar _available_to = getAvailableTo();
        if (_available_to == null) return _available_to;
        // Clones before shifting so the cached calendar stays unchanged. An offset of 2000 moves
        // the result two seconds earlier.
        final Calendar available_to = (Calendar) _available_to.clone();
        available_to.add(Calendar.MILLISECOND, -offset);
        return available_to;
    }

    public DateHelper.Period getAvailableToPeriod(Calendar start, int offset) {
        return DateHelper.Period.get(start, getAvailableTo(offset));
    }

    /**
     * Start of availability. Falls back to the earliest future price date.
     *
     * @return from when it's available.
     */
    public Calendar getAvailableFrom() {
        // Unlike getAvailableTo, a non-null cache is returned without calling getDate again, so
        // later edits to available_from or start are not picked up.
        if (!TextUtils.isEmpty(available_from)) {
            if (available_from_calendar == null)
                available_from_calendar = getDate(available_from, available_from_calendar);
        } else if (available_from_calendar == null) {
            available_from_calendar = getDate(start, available_from_calendar);
        }
        // With no parsed start, takes the earliest date among the future prices, skipping null
        // entries and entries without a date. If none has a date, the cache stays null and the
        // scan reruns on the next call.
        if (available_from_calendar == null && future_prices != null && !future_prices.isEmpty()) {
            Calendar first = null;

            for (PriceV2Future future_price : future_prices) {
                if (future_price == null) continue;

                final Calendar future_date = future_price.getAvailableFrom();
                if (future_date == null) continue;

                if (first == null) first = future_date;
                else if (future_date.getTimeInMillis() < first.getTimeInMillis())
                    first = (Calendar) future_date.clone();
            }

            available_from_calendar = first;
        }
        return available_from_calendar;
    }

    public Calendar getAvailableFrom(int offset) {
        final Calendar _available_from = getAvailableFrom();
        if (_available_from == null) return _available_from;
        // Same cloning and millisecond shift as getAvailableTo(int).
        final Calendar available_from = (Calendar) _available_from.clone();
        available_from.add(Calendar.MILLISECOND, -offset);
        return available_from;
    }

    public boolean isFuture(Calendar now, int offset) {
        final Calendar from = getAvailableFrom(offset);
        // Without a known start the product is never treated as future.
        if (from == null) return false;

        return now.before(from);
    }

    public boolean isOngoing(Calendar now, int offset) {
        Calendar to = getAvailableTo(offset);
        // A missing end becomes one year from now and a missing start one year ago, so a product
        // with neither is ongoing. Both bounds are strict, so a now equal to either bound is not
        // ongoing.
        if (to == null) {
            to = Calendar.getInstance();
            to.add(Calendar.YEAR, 1);
        }
        Calendar from = getAvailableFrom(offset);
        if (from == null) {
            from = Calendar.getInstance();
            from.add(Calendar.YEAR, -1);
        }

        return now.after(from) && now.before(to);
    }

    public boolean isPast(Calendar now, int offset) { //when it's expired
        final Calendar to = getAvailableTo(offset);
        // Without a known end the product never counts as expired.
        if (to == null) return false;

        return now.after(to);
    }

    /**
     * Gets 'sold out' flag.
     *
     * @return 'sold out' flag.
     */
    public boolean isSoldOut() {
        // Either sold-out flag being true is enough, and null flags count as false.
        return is_sold_out != null && is_sold_out || sold_out != null && sold_out;
    }

    public boolean hasPhoto() {
        return !TextUtils.isEmpty(photo_url);
    }

    public boolean hasDescription() {
        return !TextUtils.isEmpty(description);
    }

    public boolean hasShopDescription() {
        return !TextUtils.isEmpty(shop_description);
    }

    public boolean hasServiceFee() {
        // Uses compareTo rather than equals, so 0.00 counts as no fee just like 0.
        return service_fee != null && BigDecimal.ZERO.compareTo(service_fee) != 0;
    }

    @Override
    public String formatPointsToGain(boolean compact) {
        // Delegates to the plain PriceV2 copy, so the base implementations run there instead of
        // these overrides. Because the copy is cached, field edits show only after setPriceMoney
        // clears it.
        PriceV2 asPrice = getAsPrice();
        if (asPrice == null || !asPrice.hasPointsToGain()) return null;

        return asPrice.formatPointsToGain(compact);
    }

    @Override
    public String formatMoneyAmount() {
        PriceV2 asPrice = getAsPrice();
        if (asPrice == null) return null;

        return asPrice.formatMoneyAmount();
    }

    @Override
    public boolean hasPointsToGain() {
        PriceV2 asPrice = getAsPrice();
        return asPrice != null && asPrice.hasPointsToGain();
    }

    private boolean hasDiscountedPrice() {
        return discounted_price != null;
    }

    /**
     * This product as a plain price.
     *
     * @return a cached price copy of this product.
     */
    public PriceV2 getAsPrice() {
        if (price_as_price == null) {
            price_as_price = new PriceV2(this);
        }
        return price_as_price;
    }

    /**
     * The original price for this product, the higher of {@link PriceV2#price} and
     * {@link ProductV2#original_price}, or null when they are equal and there's no discount.
     *
     * @return original product price.
     */
    public PriceV2 getOriginalPrice() {
        // The locals are named crosswise: original_price holds this.price and price holds
        // this.original_price, each null read as 0. With price 80 and original_price 100 the copy
        // carries 100. With both at 50 and no discounted_price the result is null, and since
        // nothing is cached the check repeats on each call.
        if (price_original_internal == null) {
            //the price
            BigDecimal original_price;
            original_price = this.price;
            if (original_price == null) original_price = BigDecimal.ZERO;
            BigDecimal price = this.original_price;
            if (price == null) price = BigDecimal.ZERO;

            if (price.compareTo(original_price) != 0 || hasDiscountedPrice()) { //check if there's a different price or a discount
                price_original_internal = new PriceV2(this);
                price_original_internal.price = original_price.max(price); //return the one that's higher
            }
        }
        return price_original_internal;
    }

    /**
     * The best price for this product, will return {@link ProductV2#discounted_price}
     * if it is not null or {@link ProductV2#price} otherwise.
     *
     * @return best product price.
     */
    public PriceV2 getBestPrice() {
        if (price_best_internal == null) {
            // Copies discounted_price when present, otherwise this product's own price fields.
            price_best_internal = new PriceV2(hasDiscountedPrice() ? discounted_price : this);
        }
        return price_best_internal;
    }

    public void setPriceMoney(BigDecimal money) {
        // Writes into discounted_price when one exists, since that is the source getBestPrice
        // copies from.
        if (hasDiscountedPrice())
            discounted_price.price = money;
        else
            this.price = money;

        // Clearing the three caches makes the next price getters build fresh copies holding the
        // new amount.
        price_best_internal = null;
        price_original_internal = null;
        price_as_price = null;
    }

    public String getTitle() {
        // When event_name is set it takes the title slot and title moves to getSubtitle. Otherwise
        // title is shown with no subtitle.
        return TextUtils.isEmpty(event_name) ? title : event_name;
    }

    public String getSubtitle() {
        return TextUtils.isEmpty(event_name) ? null : title;
    }

    public int getEventId() {
        // A null event_id is reported as 0.
        return event_id == null ? 0 : event_id;
    }

    public ArrayList<Calendar> getDays() {
        // Parses each entry with no cache, skips entries that fail to parse and sorts ascending.
        // The list is cached only when product_days is non-null, so a null product_days returns
        // null every time.
        if (_product_days == null) {
            final ArrayList<Calendar> days = new ArrayList<>();

            if (product_days != null) {
                for (String product_day : product_days) {
                    Calendar cal = getDate(product_day, null);

                    if (cal == null) continue;

                    days.add(cal);
                }

                Collections.sort(days);

                _product_days = days;
            }
        }
        return _product_days;
    }

    public String getDaysFormatted() {
        return formatDates(getDays());
    }

    /**
     * Walks the sorted days, grouping each run of consecutive calendar days into one piece, and
     * joins the pieces with " & ".
     */
    public static String formatDates(ArrayList<Calendar> days) {
        if (days == null || days.isEmpty()) return null;

        final List<String> pieces = new ArrayList<>();

        for (int i = 0, daysSize = days.size(); i < daysSize; i++) {
            Calendar day = days.get(i);
            List<String> daysCommaSeparated = new ArrayList<>();
            daysCommaSeparated.add(DAY_FORMAT.format(day.getTime()));
            Calendar end = day;
            // The inner loop advances i past each following day that is exactly one calendar day
            // later, so the outer loop resumes after the run. A duplicate day is not a next day
            // and starts its own piece.
            while (i + 1 < daysSize && isNextDay(end, days.get(i + 1))) {
                i++;
                end = days.get(i);
                daysCommaSeparated.add(DAY_FORMAT.format(end.getTime()));
            }

            String start = String.valueOf(day.get(Calendar.DAY_OF_MONTH));
            String monthStart = MONTH_FORMAT.format(day.getTime());
            String yearStart = String.valueOf(day.get(Calendar.YEAR));
            String endStr = String.valueOf(end.get(Calendar.DAY_OF_MONTH));
            String monthEnd = MONTH_FORMAT.format(end.getTime());
            String yearEnd = String.valueOf(end.get(Calendar.YEAR));

            // A one-day run leaves end as the same object as day. For example, days 5, 6 and 7 of
            // one month plus day 9 give "<names of 5, 6, 7> 5 <month> - 7 <month> <year> & <name
            // of 9> 9 <month> <year>". A run crossing a year end shows both years.
            if (day.equals(end)) { //this day
                pieces.add(daysCommaSeparated.get(0) + " " + start + " " + monthStart + " " + yearStart);
            } else if (yearStart.equals(yearEnd)) { //same year
                pieces.add(String.join(", ", daysCommaSeparated) + " " + start + " " + monthStart + " - " + endStr + " " + monthEnd + " " + yearStart);
            } else { //not the same year
                pieces.add(String.join(", ", daysCommaSeparated) + " " + start + " " + monthStart + " " + yearStart + " - " + endStr + " " + monthEnd + " " + yearEnd);
            }
        }

        return String.join(" & ", pieces);
    }

    private static boolean isNextDay(Calendar previous, Calendar next) {
        // Works on a clone so previous is not moved, and compares only year, month and day. Times
        // of day are ignored, and month and year ends roll over through Calendar.add.
        final Calendar day = (Calendar) previous.clone();
        day.add(Calendar.DAY_OF_MONTH, 1);

        return day.get(Calendar.YEAR) == next.get(Calendar.YEAR)
                && day.get(Calendar.MONTH) == next.get(Calendar.MONTH)
                && day.get(Calendar.DAY_OF_MONTH) == next.get(Calendar.DAY_OF_MONTH);
    }

    public Calendar getEventStart() {
        event_start_calendar = getDate(event_start, event_start_calendar);
        return event_start_calendar;
    }

    public Calendar getEventEnd() {
        event_end_calendar = getDate(event_end, event_end_calendar);
        return event_end_calendar;
    }

    public Calendar getFirstTimetableDay() {
        event_start_day_calendar = getDate(event_start_day, event_start_day_calendar);
        return event_start_day_calendar;
    }

    public Calendar getLastTimetableDay() {
        event_end_day_calendar = getDate(event_end_day, event_end_day_calendar);
        return event_end_day_calendar;
    }

    public String getEventStartEndString() {
        // Prefers the timetable first and last days. If either is missing, both come from
        // event_start and event_end instead, never a mix of the two.
        if (event_start_end_string == null) {
            Calendar eventFrom = getFirstTimetableDay();
            Calendar eventTo = getLastTimetableDay();

            if (eventFrom == null || eventTo == null) {
                eventFrom = getEventStart();
                eventTo = getEventEnd();
            }

            event_start_end_string = getStartEndDateRangeText(eventFrom, eventTo);
        }
        return event_start_end_string;
    }

    public static String getStartEndDateRangeText(Calendar startCal, Calendar endCal) {
        if (startCal == null || endCal == null) return null;

        // The end is stretched to the end of its day via DateHelper.getEndOfDay. Formatting uses
        // abbreviated weekday and month, with the year shown.
        return DateUtils.formatDateRange(
                BaseApplication.getAppContext(), startCal.getTimeInMillis(), DateHelper.getEndOfDay(endCal).getTimeInMillis(),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);
    }

    public Calendar getSealedUntil() {
        sealed_until_calendar = getDate(sealed_until, sealed_until_calendar);
        return sealed_until_calendar;
    }

    public static class NewOnTopComparator implements Comparator<ProductV2> {
        @Override
        public int compare(ProductV2 o1, ProductV2 o2) {
            // The isNew comparison is negated, reversing Tools.compare's order for this key. A
            // null product counts as not new.
            int nwCmp = -Tools.compare(o1 != null && o1.isNew(), o2 != null && o2.isNew());
            if (nwCmp == 0) {
                Calendar availableTo1 = o1 == null ? null : o1.getAvailableTo();
                Calendar availableTo2 = o2 == null ? null : o2.getAvailableTo();
                // Ties fall to the end of availability, compared as epoch milliseconds. A missing
                // end or a null product stands in as Long.MAX_VALUE.
                nwCmp = Tools.compare(availableTo1 == null ? Long.MAX_VALUE : availableTo1.getTimeInMillis(), availableTo2 == null ? Long.MAX_VALUE : availableTo2.getTimeInMillis());
            }
            if (nwCmp == 0) { //if dates are the same compare our internal ordinal too
                // The last key is getOrder, also negated. It returns 0 in this class, and
                // Integer.MAX_VALUE stands in for a null product.
                return -Tools.compare(o1 == null ? Integer.MAX_VALUE : o1.getOrder(), o2 == null ? Integer.MAX_VALUE : o2.getOrder());
            }
            return nwCmp;
        }
    }

    /**
     * Future price entry whose start date getAvailableFrom reads when the product has no start of
     * its own. The parsed date is cached in available_from_calendar.
     */
    public static class PriceV2Future implements Serializable {
        /**
         * Available from
         */
        public String available_from;

        private Calendar available_from_calendar;

        public Calendar getAvailableFrom() {
            available_from_calendar = BaseResponse.getDate(available_from, available_from_calendar);
            return available_from_calendar;
        }
    }
}
