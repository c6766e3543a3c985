/*
 * Shop item as received from the API, with type and status codes, pricing options, an optional
 * location, an optional relation to an event, venue or artist, and an expiry string. Status, type
 * and relation checks compare codes with null-safe TextUtils.equals. The expiry Calendar is
 * derived from expire_at through the inherited getDate helper and drives isExpired,
 * getExpirePeriod and NewOnTopComparator. The best price comes from an embedded object or from a
 * lookup by id in pricing_options.
 */
package com.bravelin.api.data.shop.v1;

import android.text.TextUtils;

import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.data.HasId;
import com.bravelin.tools.DateHelper;
import com.bravelin.tools.LocationHelper;
import com.bravelin.tools.Tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;

public class Product extends BaseResponse implements Serializable, HasId {

    /**
     * Link to a related entity; type selects event, venue or artist, and a null type matches none
     * of them.
     */
    public static class Relation implements Serializable, HasId {
        public static final String TYPE_EVENT = "event";
        public static final String TYPE_VENUE = "venue";
        public static final String TYPE_ARTIST = "artist";

        public Integer id;
        public String type;

        public boolean isEvent() {
            return is(TYPE_EVENT);
        }

        public boolean isVenue() {
            return is(TYPE_VENUE);
        }

        public boolean isArtist() {
            return is(TYPE_ARTIST);
        }

        /**
         * Null-safe comparison, so is(null) is true only when type is also null.
         */
        public boolean is(String value) {
            return TextUtils.equals(value, type);
        }

        @Override
        public int getId() {
            // Returns -1 when id is null.
            if (id == null) {
                return -1;
            }
            return id;
        }
    }

    public static final String STATUS_AVAILABLE = "available";

    public static final String TYPE_TICKET_MOBILE = "mobile_ticket";
    public static final String TYPE_TICKET = "ticket";
    public static final String TYPE_BAR_DEAL = "bar_deal";
    public static final String TYPE_GUEST_LIST = "guest_list";
    public static final String TYPE_PROMO_CODE = "promotion_code";
    public static final String TYPE_MERCHANDISE = "merchandise";
    public static final String TYPE_OTHER = "other";

    public Integer id;
    public String title;
    public String thumbnail;
    public String photo;
    public String description;
    public String status;
    public String product_type;
    public Price original_price;
    public ArrayList<Price> pricing_options = new ArrayList<>();
    public Price best_pricing_option;
    public Integer best_pricing_option_id;
    public boolean is_new;
    public Integer instances_available;
    public Integer pricing_options_count;
    public String location;
    public Double location_latitude;
    public Double location_longitude;
    public Double distance;
    public Relation relation;
    public String expire_at;
    /**
     * Holds the value derived from expire_at and is reassigned on every getExpireAt call.
     */
    private Calendar expire_at_calendar;
    public int min_age;
    public int reorder_time_seconds;

    public Float countDistance(Double latitude, Double longitude) {
        // Delegates to LocationHelper with this item's stored coordinates as the first point;
        // hasLocation tells whether those coordinates are set.
        return LocationHelper.distanceBetween(location_latitude, location_longitude, latitude, longitude);
    }

    public boolean hasLocation() {
        return location_latitude != null && location_longitude != null;
    }

    public boolean isType(String productType) {
        return TextUtils.equals(productType, product_type);
    }

    public boolean isBarDeal() {
        return isType(TYPE_BAR_DEAL);
    }

    public Calendar getExpireAt() {
        expire_at_calendar = getDate(expire_at, expire_at_calendar);
        return expire_at_calendar;
    }

    public boolean isExpired() {
        // No expiry means never expired, and an expiry equal to the current millisecond already
        // counts as expired.
        Calendar expireAt = getExpireAt();
        if (expireAt == null) {
            return false;
        }
        return expireAt.getTimeInMillis() <= Calendar.getInstance().getTimeInMillis();
    }

    public Price getBestPricingOption() {
        // An embedded best_pricing_option wins even if best_pricing_option_id names another
        // option; otherwise the id is looked up in pricing_options.
        if (best_pricing_option != null) {
            return best_pricing_option;
        }
        return getPrice(best_pricing_option_id);
    }

    public Price getPrice(Integer id) {
        // Null or negative ids and an empty list give null. The scan then skips null entries and
        // entries without an id and returns the first match: for id 7 and options with ids 3 and
        // 7, the second one.
        if (id == null || id < 0 || !hasPricingOptions()) {
            return null;
        }
        for (Price price : pricing_options) {
            if (price != null && price.id != null) {
                if (price.getId() == id) {
                    return price;
                }
            }
        }
        return null;
    }

    public boolean hasOriginalPrice() {
        return original_price != null && original_price.isValid();
    }

    public boolean hasPricingOptions() {
        return pricing_options != null && !pricing_options.isEmpty();
    }

    public boolean hasOneFreePricingOption() {
        // True only for exactly one non-null option that Price.isFree accepts.
        if (!hasPricingOptions()) return false;
        if (pricing_options.size() != 1) return false;
        Price price = pricing_options.get(0);
        if (price == null) return false;
        return price.isFree();
    }

    public boolean isSoldOut() {
        // Unknown stock (null) is not sold out, while 0 or any negative count is.
        return instances_available != null && instances_available < 1;
    }

    public boolean isNew() {
        return is_new;
    }

    public boolean hasMorePrices() {
        // Reads the server count, not the size of pricing_options, so it can differ from the
        // loaded list.
        return pricing_options_count != null && pricing_options_count > 1;
    }

    public boolean isStatus(String value) {
        return TextUtils.equals(status, value);
    }

    public boolean isAvailable() {
        return isStatus(STATUS_AVAILABLE);
    }

    @Override
    public int getId() {
        if (id == null) {
            return -1;
        }
        return id;
    }

    public DateHelper.Period getExpirePeriod() {
        // Passes whatever getExpireAt returns, including null when expire_at yields no date, as
        // the end of the period starting now.
        return DateHelper.Period.get(Calendar.getInstance(), getExpireAt());
    }

    public boolean hasDescription() {
        return !TextUtils.isEmpty(description);
    }

    public boolean hasBestPricingOptionId() {
        return best_pricing_option_id != null;
    }

    public boolean hasThumbnail() {
        return !TextUtils.isEmpty(thumbnail);
    }

    public String getLocation() {
        return location;
    }

    public boolean isRelationEvent() {
        return relation != null && relation.isEvent();
    }

    public boolean isRelationVenue() {
        return relation != null && relation.isVenue();
    }

    public boolean isRelationArtist() {
        return relation != null && relation.isArtist();
    }

    public int getMinAge() {
        return min_age;
    }

    public int getReorderMinutes() {
        // Integer division rounds down: 150 seconds gives 2 minutes, and 59 seconds gives 0.
        return reorder_time_seconds / 60;
    }

    /**
     * Orders by three keys in turn. Newness comes first, with the result negated so that new items
     * come first as the existing note says. Expiry time comes next, where a missing expiry or a
     * null product uses Long.MAX_VALUE, the largest possible time. Id comes last, with the result
     * negated, where null products use Integer.MAX_VALUE. Null products also count as not new.
     */
    public static class NewOnTopComparator implements Comparator<Product> {
        @Override
        public int compare(Product o1, Product o2) {
            int compare;
            boolean isNew1 = o1 != null && o1.isNew();
            boolean isNew2 = o2 != null && o2.isNew();
            compare = -Tools.compare(isNew1, isNew2); // new is on top
            if (compare == 0) {
                Calendar expire1 = o1 == null ? null : o1.getExpireAt();
                Calendar expire2 = o2 == null ? null : o2.getExpireAt();
                long expire1Time = expire1 == null ? Long.MAX_VALUE : expire1.getTimeInMillis();
                long expire2Time = expire2 == null ? Long.MAX_VALUE : expire2.getTimeInMillis();
                compare = Tools.compare(expire1Time, expire2Time);
            }
            if (compare == 0) {
                int id1 = o1 == null ? Integer.MAX_VALUE : o1.getId();
                int id2 = o2 == null ? Integer.MAX_VALUE : o2.getId();
                compare = -Tools.compare(id1, id2);
            }
            return compare;
        }
    }
}
