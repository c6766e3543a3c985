/*
 * Holds a community post's raw fields and turns them into null-safe values for display. Boxed
 * counts and flags become 0 or false when absent. Type checks compare the `type` string against
 * PostType codes, and player checks compare `content.player_type` against PlayerType codes.
 * PostContentBase carries the payload for every post type and lazily caches parsed times, days and
 * currency. Poll works out its voting window on the device clock by subtracting a server clock
 * difference measured against the moment the Poll object was created.
 */
package com.bravelin.api.data.community;

import android.content.Context;
import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.adapters.PostAddTabsPagerAdapter;
import com.bravelin.api.APIClient;
import com.bravelin.api.contracts.BaseJson;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.data.HasUuid;
import com.bravelin.api.data.Photo;
import com.bravelin.api.data.shop.v1.Price;
import com.bravelin.tools.DateHelper;
import com.bravelin.tools.ReflectionHelper;
import com.bravelin.tools.Tools;
import com.bravelin.view.widget.recyclerview.AnimatorScrollListener;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import timber.log.Timber;

/**
 * Most fields are boxed and may be null, so callers should read them through the getters, which
 * turn null into 0 or false. `_animated` backs the ItemAnimated methods.
 */
public class Post extends BaseJson implements Serializable, HasUuid, AnimatorScrollListener.ItemAnimated {
    /**
     * Codes matched by isPlayerType against `content.player_type`, never against the post's own
     * `type`.
     */
    public static class PlayerType {
        public static final String Mixcloud = "mixcloud";
        public static final String SoundCloud = "soundcloud";
        public static final String Spotify = "spotify";
        public static final String YouTube = "youtube";
    }

    /**
     * Codes matched by isType against `type`. getHeadline, getTitle, isInterestable and the bed
     * and seat groupings all branch on them.
     */
    public static class PostType {
        public static final String Airbnb = "airbnb";
        public static final String Bus = "partybus";
        public static final String CarPoolingFind = "carpooling_request";
        public static final String CarPoolingOffer = "carpooling_offer";
        public static final String CouchSurfingFind = "couchsurfing_request";
        public static final String CouchSurfingOffer = "couchsurfing_offer";
        public static final String Instagram = "instagram";
        public static final String Music = "music";
        public static final String News = "news";
        public static final String Photos = "photos";
        public static final String Poll = "poll";
        public static final String Private = "private";
        public static final String Text = "text";
        public static final String TicketFind = "ticket_sought";
        public static final String TicketOffer = "sell_ticket";
        public static final String TravelSolo = "solo_traveller";
        public static final String Videos = "videos";

        // filled with the values of all String constants above
        public static final HashSet<String> Known = new HashSet<>();
        static {
            // If reflection throws, the error is only logged, and Known may then be missing codes.
            // In that case isTypeKnown returns false for those types.
            try {
                ReflectionHelper.loadStaticFieldValues(PostType.class, String.class, Known);
            } catch (IllegalAccessException e) {
                Timber.e(e);
            }
        }
    }

    public String uuid;
    public String type;
    public String language;
    public String created_at;
    /**
     * Parsed form of `created_at`, filled on the first getCreatedAt call.
     */
    private Calendar created_at_calendar;

    public PostContentBase content;

    public Integer likes;
    public Integer comments_count;
    public Integer groups_count;

    public Boolean is_liked;
    public Boolean is_owned;
    public Boolean is_pinned;
    public String deeplink;
    public Boolean is_muted;
    public Boolean comments_enabled;

    public String destination_uuid;
    public Page destination;
    public LinkedHashSet<String> visible_in = new LinkedHashSet<>();

    public Page created_by;

    /**
     * Parses `created_at` once and reuses the result. If parsing yields null, the cache stays null
     * and the next call parses again.
     */
    public Calendar getCreatedAt() {
        if (created_at_calendar == null) {
            created_at_calendar = BaseResponse.getDate(created_at, created_at_calendar);
        }

        return created_at_calendar;
    }

    /**
     * A missing like count reads as 0. getComments and getDestinationsCount treat their counts the
     * same way.
     */
    public int getLikes() {
        if (likes == null) {
            return 0;
        }

        return likes;
    }

    public int getComments() {
        if (comments_count == null) {
            return 0;
        }

        return comments_count;
    }

    public boolean isLiked() {
        if (is_liked == null) {
            return false;
        }

        return is_liked;
    }

    public boolean isOwned() {
        if (is_owned == null) {
            return false;
        }

        return is_owned;
    }

    public boolean isMuted() {
        return is_muted != null && is_muted;
    }

    public boolean isPinned() {
        return is_pinned != null && is_pinned;
    }

    /**
     * Writes only the local flag, so isPinned reflects this value from then on.
     */
    public void setPinned(boolean value) {
        is_pinned = value;
    }

    public boolean isCommentingEnabled() {
        if (comments_enabled == null) {
            return false;
        }

        return comments_enabled;
    }

    public boolean hasCreatedBy() {
        return created_by != null;
    }

    public boolean hasEvent() {
        return hasContent()
            && content.event != null;
    }

    /**
     * Passes the boxed count unchanged, so a null count reaches getSI as null rather than as the 0
     * that getLikes would return.
     */
    public String getLikesSI() {
        return BaseResponse.getSI(likes, true);
    }

    public String getCommentsSI() {
        return BaseResponse.getSI(comments_count, true);
    }

    /**
     * The price type takes priority over the amount. Best offer and negotiable return their labels
     * even when a price is set. Otherwise a null price gives null, exactly 0.0 gives freeLabel,
     * and any other value is formatted with the content's currency. For example, price_type
     * "negotiable" with price 20.0 returns negotiableLabel, while "fixed_price" with 0.0 returns
     * freeLabel.
     */
    public String getPrice(String freeLabel,
                           String negotiableLabel,
                           String bestOfferLabel) {
        if (!hasContent()) {
            return null;
        }

        if (content.isPriceTypeBestOffer()) {
            return bestOfferLabel;
        }

        if (content.isPriceTypeNegotiable()) {
            return negotiableLabel;
        }

        if (content.price == null) {
            return null;
        }

        if (content.price == 0.0) {
            return freeLabel;
        }

        return content.getPriceFormatted();
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    /**
     * Checks both the author and its thumbnail before dereferencing `profile_photo`, so a missing
     * author or a missing photo both give null.
     */
    public String getCreatedByPhoto() {
        if (created_by == null) {
            return null;
        }

        if (!created_by.hasProfilePhotoThumbnail()) {
            return null;
        }

        return created_by.profile_photo.getThumbnail();
    }

    public String getCreatedByName() {
        if (created_by == null) {
            return null;
        }

        return created_by.name;
    }

    public String getCreatedByUuid() {
        if (created_by == null) {
            return null;
        }

        return created_by.getUuid();
    }

    /**
     * `&&` binds tighter than `||`, so the commenting check applies only to the poll and photos
     * terms. The other listed types always count. For example, a photos post whose
     * `comments_enabled` is null counts as interestable, because isCommentingEnabled treats null
     * as false.
     */
    public boolean isInterestable() {
        return isTypePrivate()
            || isTypeTravelSolo()
            || isTypeCouchSurfingFind()
            || isTypeCouchSurfingOffer()
            || isTypeCarPoolingFind()
            || isTypeCarPoolingOffer()
            || isTypeAirbnb()
            || isTypePoll() && !isCommentingEnabled()
            || isTypePhotos() && !isCommentingEnabled();
    }

    /**
     * Hides the destination when there is no destination object, when the page being viewed is the
     * destination, or when the destination has no name. Otherwise it is shown if the post sits in
     * two or more groups, or if the destination is not the author's own page. Example: an author
     * posting to its own page with `groups_count` 1 gets false, and with `groups_count` 3 gets
     * true.
     */
    public boolean shouldShowDestinations(Page currentPage) {
        if (!hasDestination()) {
            return false;
        }

        if (isDestination(currentPage)) {
            return false;
        }

        if (TextUtils.isEmpty(destination.name)) {
            return false;
        }

        return getDestinationsCount() >= 2
            || !isDestination(created_by);
    }

    public int getDestinationsCount() {
        if (groups_count == null) {
            return 0;
        }

        return groups_count;
    }

    public boolean hasDestination() {
        return destination != null;
    }

    public boolean hasDestinationUuid() {
        return !TextUtils.isEmpty(destination_uuid);
    }

    /**
     * Compares only the raw `destination_uuid`, unlike isDestination, which prefers the
     * destination object's uuid.
     */
    public boolean isDestinationUuid(Page page) {
        if (page == null) {
            return false;
        }

        return isDestinationUuid(page.getUuid());
    }

    public boolean isDestinationUuid(String uuid) {
        return TextUtils.equals(destination_uuid, uuid);
    }

    /**
     * Returns false whenever the destination object is absent, even if `destination_uuid` would
     * match the page. The String overload does not require the object.
     */
    public boolean isDestination(Page page) {
        if (page == null) {
            return false;
        }

        if (destination == null) {
            return false;
        }

        return isDestination(page.getUuid());
    }

    /**
     * Uses the destination object's uuid when it is set, and otherwise falls back to
     * `destination_uuid`. TextUtils.equals treats two nulls as equal, so a null uuid matches when
     * no destination uuid is known.
     */
    public boolean isDestination(String uuid) {
        return TextUtils.equals(uuid, destination == null
            ? destination_uuid : destination.getUuid());
    }

    /**
     * Keeps `destination_uuid` in step with the object. Passing null clears both fields.
     */
    public void setDestination(Page destionation) {
        this.destination = destionation;
        this.destination_uuid = destination == null ? null : this.destination.getUuid();
    }

    /**
     * Ticket posts need content and a positive amount. The unit is chosen by count and lowercased,
     * then passed with the amount into the find or offer template. For example, amount 1 selects
     * R.string.ticket and amount 3 selects R.string.tickets. The seat, bed and solo-travel types
     * return fixed strings, and every other type returns null.
     */
    public String getHeadline(Context context) {
        if (isTypeTicketFind() || isTypeTicketOffer()) {
            if (!hasContent()) {
                return null;
            }

            int amount = content.getAmount();
            if (amount <= 0) {
                return null;
            }

            String unit = context.getString(amount == 1 ? R.string.ticket : R.string.tickets).toLowerCase();
            int resourceId = isTypeTicketFind()
                ? R.string.post_headline_ticket_find : R.string.post_headline_ticket_offer;
            return context.getString(resourceId, amount, unit);
        }

        if (isTypeBus()) {
            return context.getString(R.string.post_headline_bus);
        }

        if (isTypeCarPoolingOffer()) {
            return context.getString(R.string.post_headline_carpool_offer);
        }

        if (isTypeCarPoolingFind()) {
            return context.getString(R.string.post_headline_carpool_find);
        }

        if (isTypeCouchSurfingOffer()) {
            return context.getString(R.string.post_headline_couchsurfing_offer);
        }

        if (isTypeCouchSurfingFind()) {
            return context.getString(R.string.post_headline_couchsurfing_find);
        }

        if (isTypeAirbnb()) {
            return context.getString(R.string.post_headline_airbnb);
        }

        if (isTypeTravelSolo()) {
            return context.getString(R.string.post_headline_travel_solo);
        }

        return null;
    }

    /**
     * Exposes `content.title` only for solo travel, news, private and text posts. Every other type
     * returns null, even if a title is present.
     */
    public String getTitle() {
        if (isTypeTravelSolo()) {
            if (hasContent()) {
                return content.title;
            }

            return null;
        }

        if (isTypeNews()) {
            if (hasContent()) {
                return content.title;
            }

            return null;
        }

        if (isTypePrivate()) {
            if (hasContent()) {
                return content.title;
            }

            return null;
        }

        if (isTypeText()) {
            if (hasContent()) {
                return content.title;
            }
        }

        return null;
    }

    /**
     * When the page that changed is the current destination, the first non-empty visible page
     * becomes the new destination and the rest stay in `visible_in`. Only `destination_uuid` and
     * `visible_in` change; the `destination` object is left as it was.
     */
    public void fixDestinationIf(String changedPageId) {
        if (TextUtils.isEmpty(changedPageId)) {
            return;
        }

        if (!TextUtils.equals(destination_uuid, changedPageId)) {
            return;
        }

        // With nothing else visible there is no page to promote, so the destination is kept.
        if (visible_in == null || visible_in.isEmpty()) {
            return;
        }

        LinkedHashSet<String> visibles = new LinkedHashSet<>();
        if (visible_in != null) {
            visibles.addAll(visible_in);
        }

        // LinkedHashSet keeps insertion order and ignores duplicates, so the old destination goes
        // to the end unless it is already listed. Example: destination "A" with visible_in [B, C]
        // becomes [B, C, A], giving destination B and visible_in [C, A].
        if (!TextUtils.isEmpty(destination_uuid)) {
            visibles.add(destination_uuid);
        }

        ArrayList<String> newVisibles = new ArrayList<>();
        for (String visible : visibles) {
            if (TextUtils.isEmpty(visible)) {
                continue;
            }

            newVisibles.add(visible);
        }

        // Empty entries were filtered out above, so this returns only when every entry was empty.
        if (newVisibles.size() < 1) {
            return;
        }

        destination_uuid = newVisibles.get(0);

        newVisibles.remove(0);
        visible_in = new LinkedHashSet<>(newVisibles);
    }

    public boolean hasPoll() {
        return hasContent()
            && content.poll != null;
    }

    /**
     * Per-instance flag for the scroll animator. It starts false and changes only through
     * setAnimated.
     */
    private boolean _animated = false;
    @Override
    public boolean wasAnimated() {
        return _animated;
    }

    @Override
    public void setAnimated(boolean value) {
        _animated = value;
    }

    /**
     * With no content, null is compared against a non-null code, which gives false.
     */
    private boolean isPlayerType(String playerType) {
        return TextUtils.equals(content == null ? null : content.player_type, playerType);
    }

    private boolean isType(String type) {
        return TextUtils.equals(this.type, type);
    }

    public boolean isTypeCarPoolingOffer() {
        return isType(PostType.CarPoolingOffer);
    }

    public boolean isTypeCarPoolingFind() {
        return isType(PostType.CarPoolingFind);
    }

    public boolean isTypeCouchSurfingOffer() {
        return isType(PostType.CouchSurfingOffer);
    }

    public boolean isTypeCouchSurfingFind() {
        return isType(PostType.CouchSurfingFind);
    }

    public boolean isTypeMixcloud() {
        return isPlayerType(PlayerType.Mixcloud);
    }

    public boolean isTypeBus() {
        return isType(PostType.Bus);
    }

    public boolean isTypePhotos() {
        return isType(PostType.Photos);
    }

    public boolean isTypeNews() {
        return isType(PostType.News);
    }

    /**
     * News posts split on whether the content has a non-empty url: with a url they are links, and
     * without one they are composed posts.
     */
    public boolean isTypeNewsLink() {
        return isTypeNews()
            && hasUrl();
    }

    public boolean isTypeNewsCompose() {
        return isTypeNews()
            && !hasUrl();
    }

    public boolean isTypePrivate() {
        return isType(PostType.Private);
    }

    public boolean isTypeTravelSolo() {
        return isType(PostType.TravelSolo);
    }

    public boolean isTypeSoundCloud() {
        return isPlayerType(PlayerType.SoundCloud);
    }

    public boolean isTypeSpotify() {
        return isPlayerType(PlayerType.Spotify);
    }

    public boolean isTypeText() {
        return isType(PostType.Text);
    }

    public boolean isTypePoll() {
        return isType(PostType.Poll);
    }

    public boolean isTypeTicketFind() {
        return isType(PostType.TicketFind);
    }

    public boolean isTypeTicketOffer() {
        return isType(PostType.TicketOffer);
    }

    public boolean isTypeVideos() {
        return isType(PostType.Videos);
    }

    public boolean isTypeMusic() {
        return isType(PostType.Music);
    }

    public boolean isTypeYoutube() {
        return isPlayerType(PlayerType.YouTube);
    }

    public boolean isTypeAirbnb() {
        return isType(PostType.Airbnb);
    }

    public boolean isTypeInstagram() {
        return isType(PostType.Instagram);
    }

    /**
     * Membership in PostType.Known, which the static block fills.
     */
    public boolean isTypeKnown() {
        if (type == null) {
            return false;
        }

        return PostType.Known.contains(type);
    }

    /**
     * Lookup order: the two news variants use fixed icons, then the type code is looked up, then
     * the player type. If every lookup returns null, the empty drawable is used, so the result is
     * never 0 from this method.
     */
    public int getTypeIconForList() {
        if (isTypeNewsLink()) {
            return R.drawable.ic_post_category_news_link;
        }

        if (isTypeNewsCompose()) {
            return R.drawable.ic_post_category_news_compose;
        }

        Integer icon = null;
        if (!TextUtils.isEmpty(type)) {
            icon = PostAddTabsPagerAdapter.getTypeIconByType(type);
        }

        if (icon == null && !TextUtils.isEmpty(content == null ? null : content.player_type)) {
            icon = PostAddTabsPagerAdapter.getTypeIconByType(content.player_type);
        }

        if (icon == null) {
            return R.drawable.empty;
        }

        return icon;
    }

    /**
     * Types that carry bed counts: the two couch-surfing types and the rental type.
     */
    public boolean isTypeWithBeds() {
        return isTypeCouchSurfingFind()
            || isTypeCouchSurfingOffer()
            || isTypeAirbnb();
    }

    /**
     * Types that carry seat counts: both car-pooling types and the bus.
     */
    public boolean isTypeWithSeats() {
        return isTypeCarPoolingFind()
            || isTypeCarPoolingOffer()
            || isTypeBus();
    }

    public boolean hasEventId() {
        return hasContent()
            && content.event_id != null;
    }

    public boolean hasUrl() {
        return hasContent()
            && content.hasUrl();
    }

    public boolean hasPhotos() {
        return hasContent()
            && content.hasPhotos();
    }

    /**
     * hasPhotos guarantees `content.photos` is non-null and non-empty. Null or out-of-range
     * indexes return null instead of throwing.
     */
    public Photo getPhotoByIndex(Integer index) {
        if (!hasPhotos()) {
            return null;
        }

        if (index == null) {
            return null;
        }

        if (index < 0 || index >= content.photos.size()) {
            return null;
        }

        return content.photos.get(index);
    }

    public boolean hasContent() {
        return content != null;
    }

    public int getPhotosCount() {
        if (content == null) {
            return 0;
        }

        if (content.photos == null) {
            return 0;
        }

        return content.photos.size();
    }

    /**
     * One payload shape for every post type. Only the fields for the post's type are expected to
     * be set, grouped under the section comments below. `_currency` and `_event_days` are
     * transient and come back null after deserialization, so they are rebuilt on demand.
     */
    public static class PostContentBase implements Serializable {
        /**
         * Codes compared against `price_type` by isPriceType.
         */
        public static class PriceTypes {
            public static final String Fixed = "fixed_price";
            public static final String BestOffer = "best_offer";
            public static final String Negotiable = "negotiable";
        }

        /* text */
        public String text;

        /* photos */
        public ArrayList<Photo> photos = new ArrayList<>();
        public ArrayList<Integer> photo_ids = new ArrayList<>();

        public String getPollUuid() {
            return poll_uuid;
        }

        public boolean hasPhotos() {
            return photos != null
                && !photos.isEmpty();
        }

        public boolean hasPhotoIds() {
            return photo_ids != null
                && !photo_ids.isEmpty();
        }

        /* news */
        public String url;

        public boolean hasUrl() {
            return !TextUtils.isEmpty(url);
        }

        public String getUrl() {
            return url;
        }

        public String title;
        public String url_title;
        public String url_domain;
        public String author_name;
        public String author_url;

        public boolean hasAuthorName() {
            return !TextUtils.isEmpty(author_name);
        }

        public String getAuthorName() {
            return author_name;
        }

        public boolean hasAuthorUrl() {
            return !TextUtils.isEmpty(author_url);
        }

        public String getAuthorUrl() {
            return author_url;
        }

        /* linked type */
        public String player_type;

        /* Ticket */
        public Integer amount;

        /**
         * A missing amount reads as 0, which getHeadline treats as having no headline.
         */
        public int getAmount() {
            if (amount == null) {
                return 0;
            }

            return amount;
        }

        /* Travel */
        public String location;
        public String time;

        public String getTime() {
            return time;
        }

        private Calendar _time_calendar = null;
        /**
         * Parses `time` once. A null parse result is retried on the next call.
         */
        public Calendar getTimeCalendar() {
            if (_time_calendar == null) {
                _time_calendar = BaseResponse.getTime(getTime());
            }

            return _time_calendar;
        }

        public Double latitude;
        public Double longitude;

        /* event */
        public Page event;
        public Integer event_id;

        /* poll */
        public String poll_uuid;
        public Poll poll;

        /* common */
        public Photo thumbnail;

        public boolean hasThumbnail() {
            return thumbnail != null;
        }

        public Double price;
        public String price_type;

        public boolean isPriceType(String type) {
            return TextUtils.equals(price_type, type);
        }

        public boolean isPriceTypeFixed() {
            return isPriceType(PriceTypes.Fixed);
        }

        public boolean isPriceTypeBestOffer() {
            return isPriceType(PriceTypes.BestOffer);
        }

        public boolean isPriceTypeNegotiable() {
            return isPriceType(PriceTypes.Negotiable);
        }

        /**
         * Passes both the resolved Currency, which may be null, and the raw code to
         * Price.formatPrice.
         */
        public String getPriceFormatted() {
            return Price.formatPrice(price, getCurrency(), currency);
        }

        public String currency;

        private transient Currency _currency = null;
        /**
         * Currency.getInstance throws for codes it does not recognise. The error is caught and
         * logged, the cache stays null, and the lookup is retried on the next call.
         */
        public Currency getCurrency() {
            if (_currency == null && !TextUtils.isEmpty(currency)) {
                try {
                    _currency = Currency.getInstance(currency);
                } catch (Throwable t) {
                    Timber.e(t);
                }
            }

            return _currency;
        }

        public ArrayList<String> event_days = new ArrayList<>();
        private transient ArrayList<Calendar> _event_days = null;

        /**
         * Parses each entry of `event_days`, drops the ones that fail to parse, and sorts the rest
         * chronologically. The list is cached, so later changes to `event_days` are not reflected.
         * If `event_days` is null, nothing is cached and null is returned.
         */
        public ArrayList<Calendar> getDays() {
            if (_event_days == null) {
                ArrayList<Calendar> days = new ArrayList<>();

                if (event_days != null) {
                    for (String string : event_days) {
                        Calendar day = BaseResponse.getDate(string, null);
                        if (day == null) {
                            continue;
                        }

                        days.add(day);
                    }

                    Collections.sort(days);

                    _event_days = days;
                }
            }

            return _event_days;
        }

        /**
         * Builds strings such as "3, 5 M Y & 1 N Y", where each group joins the day numbers of one
         * month and year. Groups follow the sorted day order, and a repeated day within a month
         * appears once. An empty or missing day list gives null.
         */
        public String getDaysFormatted() {
            ArrayList<Calendar> days = getDays();
            if (days == null || days.isEmpty()) {
                return null;
            }

            // groups the day numbers by "month year"
            LinkedHashMap<String, LinkedHashSet<String>> dates = new LinkedHashMap<>();
            for (Calendar day : days) {
                if (day == null) {
                    continue;
                }

                String year = String.valueOf(day.get(Calendar.YEAR));
                String month = BaseApplication.MonthShortFormat.format(day.getTime());
                String number = String.valueOf(day.get(Calendar.DATE));

                String key = month + " " + year;

                LinkedHashSet<String> numbers = dates.get(key);

                if (numbers == null) {
                    numbers = new LinkedHashSet<>();
                    dates.put(key, numbers);
                }

                if (numbers.contains(number)) {
                    continue;
                }

                numbers.add(number);
            }

            ArrayList<String> parts = new ArrayList<>();
            for (Map.Entry<String, LinkedHashSet<String>> pair : dates.entrySet()) {
                // A group with no numbers is skipped so that no bare month label is produced.
                String numbers = "" + Tools.join(", ", pair.getValue());
                if (TextUtils.isEmpty(numbers)) {
                    continue;
                }

                parts.add(numbers + " " + pair.getKey());
            }

            return Tools.join(" & ", parts);
        }
    }

    /**
     * `selected` holds the uuids of the chosen answers. The voting window strings are parsed
     * lazily and shifted onto the device clock using the server time difference before any
     * comparison with now.
     */
    public static class Poll implements Serializable, HasUuid {
        public static class PollAnswer implements Serializable, HasUuid {
            public String uuid;

            @Override
            public String getUuid() {
                return uuid;
            }

            public String text;
            public Integer votes;

            public int getVotes() {
                if (votes == null) {
                    return 0;
                }

                return votes;
            }

            public String percent;
            private BigDecimal percent_decimal;

            /**
             * Passes the previous value to BaseResponse.getBigDecimal on every call and stores
             * whatever it returns.
             */
            public BigDecimal getPercent() {
                percent_decimal = BaseResponse.getBigDecimal(percent, percent_decimal);
                return percent_decimal;
            }

            private String percent_formatted;
            /**
             * `percent` is on a 0 to 100 scale, and the percent formatter multiplies by 100, hence
             * the division. Dividing by 100 always terminates, so divide needs no rounding mode.
             * Example: "12.5" becomes 0.125 and is formatted as 12.5% in the default locale, with
             * at most two fraction digits. The result is cached once it is non-empty.
             */
            public String getPercentFormatted() {
                if (TextUtils.isEmpty(percent_formatted)) {
                    NumberFormat decimalFormat = DecimalFormat.getPercentInstance();
                    decimalFormat.setMinimumFractionDigits(0);
                    decimalFormat.setMaximumFractionDigits(2);

                    percent_formatted = decimalFormat.format(getPercent().divide(new BigDecimal(100)));
                }

                return percent_formatted;
            }

            /**
             * True only when this answer's uuid is in the given set. A null or empty set gives
             * false.
             */
            public boolean isSelected(HashSet<String> selected) {
                if (selected == null || selected.isEmpty()) {
                    return false;
                }

                return selected.contains(uuid);
            }
        }

        public String uuid;

        @Override
        public String getUuid() {
            return uuid;
        }

        public String question;

        public ArrayList<String> choices = new ArrayList<>();
        public ArrayList<PollAnswer> answers = new ArrayList<>();

        /**
         * setVoted keeps this set to at most one uuid.
         */
        public HashSet<String> selected = new HashSet<>();

        /**
         * Returns the answers whose uuid is in `selected`, never null. The order follows HashSet
         * iteration first and then the answer list, not the answer order alone.
         */
        public ArrayList<PollAnswer> getSelected() {
            if (selected == null || selected.isEmpty()) {
                return new ArrayList<>();
            }

            if (answers == null || answers.isEmpty()) {
                return new ArrayList<>();
            }

            ArrayList<PollAnswer> result = new ArrayList<>();

            for (Object uuidObj : selected) {
                String uuid = (String) uuidObj;
                if (TextUtils.isEmpty(uuid)) {
                    continue;
                }

                for (PollAnswer answer : answers) {
                    if (answer == null) {
                        continue;
                    }

                    if (TextUtils.isEmpty(answer.uuid)) {
                        continue;
                    }

                    if (!TextUtils.equals(answer.uuid, uuid)) {
                        continue;
                    }

                    result.add(answer);
                }
            }

            return result;
        }

        public Boolean voted;
        public Boolean voting_active;

        public String server_time;
        private Calendar server_time_calendar = null;
        /**
         * Cached offset, used in milliseconds by the real voting times. 0 means it has not been
         * computed yet.
         */
        public int server_time_difference = 0;

        public Calendar getServerTime() {
            server_time_calendar = BaseResponse.getDate(server_time, server_time_calendar);
            return server_time_calendar;
        }

        /**
         * Computed from the server time and this Poll's creation moment. The value is cached only
         * when it is positive, so a zero or negative difference is recomputed on every call.
         */
        public int getServerTimeDifference() {
            if (server_time_difference > 0) {
                return server_time_difference;
            }

            server_time_difference = DateHelper.getServerDifference(getServerTime(), create);

            return server_time_difference;
        }

        /**
         * Resets all three fields together, so the next getServerTimeDifference call works from a
         * new `server_time`.
         */
        public void clearServerTime() {
            server_time = null;
            server_time_calendar = null;
            server_time_difference = 0;
        }

        public String voting_start;
        private Calendar voting_start_calendar = null;
        public String voting_end;
        private Calendar voting_end_calendar = null;

        /**
         * Passes the current cache to BaseResponse.getDate and stores the result. getVotingEnd
         * follows the same pattern.
         */
        public Calendar getVotingStart() {
            voting_start_calendar = BaseResponse.getDate(voting_start, voting_start_calendar);
            return voting_start_calendar;
        }

        public Calendar getVotingEnd() {
            voting_end_calendar = BaseResponse.getDate(voting_end, voting_end_calendar);
            return voting_end_calendar;
        }

        /**
         * Drops the cached calendar so the next getVotingStart parses the newly formatted string.
         * null clears the start.
         */
        public void setVotingStart(Calendar date) {
            voting_start_calendar = null;
            voting_start = date == null
                ? null : APIClient.DateTimeFormat.format(date.getTime());
        }

        public void setVotingEnd(Calendar date) {
            voting_end_calendar = null;
            voting_end = date == null
                ? null : APIClient.DateTimeFormat.format(date.getTime());
        }

        /**
         * The cached calendar is cloned so that the shift does not change it. Example: with a
         * difference of 60000, a start at server time T becomes T minus one minute on the device
         * clock.
         */
        public Calendar getRealVotingStart() {
            Calendar result = getVotingStart();
            if (result == null) {
                return result;
            }

            Calendar clone = (Calendar) result.clone();
            clone.add(Calendar.MILLISECOND, -getServerTimeDifference());

            return clone;
        }

        public Calendar getRealVotingEnd() {
            Calendar result = getVotingEnd();
            if (result == null) {
                return result;
            }

            Calendar clone = (Calendar) result.clone();
            clone.add(Calendar.MILLISECOND, -getServerTimeDifference());

            return clone;
        }

        /**
         * A poll with no end time is never past.
         */
        public boolean isPast(Calendar controlNow) {
            Calendar end = getRealVotingEnd();
            if (end == null) {
                return false;
            }

            return controlNow.after(end);
        }

        /**
         * A missing end or start is replaced by one year from, or before, the current device
         * moment rather than `controlNow`. The after and before checks are strict, so instants
         * exactly on a boundary do not count as ongoing.
         */
        public boolean isOngoing(Calendar controlNow) {
            Calendar end = getRealVotingEnd();
            if (end == null) {
                end = Calendar.getInstance();
                end.add(Calendar.YEAR, 1);
            }

            Calendar start = getRealVotingStart();
            if (start == null) {
                start = Calendar.getInstance();
                start.add(Calendar.YEAR, -1);
            }

            return controlNow.after(start) && controlNow.before(end);
        }

        /**
         * A poll with no start time is never in the future.
         */
        public boolean isFuture(Calendar controlNow) {
            Calendar start = getRealVotingStart();
            if (start == null) {
                return false;
            }

            return controlNow.before(start);
        }

        /**
         * Shows a timer only when an end exists and has not passed on the current device clock.
         */
        public boolean shouldShowTimer() {
            return !isPast(Calendar.getInstance())
                && getVotingEnd() != null;
        }

        public boolean isVotingActive() {
            return voting_active != null && voting_active;
        }

        public boolean isVoted() {
            return voted != null && voted;
        }

        public boolean hasAnswers() {
            return answers != null && !answers.isEmpty();
        }

        /**
         * Returns null when there are no answers or when the index is at or beyond the list size.
         */
        public PollAnswer getAnswer(int index) {
            if (!hasAnswers()) {
                return null;
            }

            if (answers.size() <= index) {
                return null;
            }

            return answers.get(index);
        }

        // selecting the already selected answer clears the selection
        public void setVoted(PollAnswer selectedAnswer) {
            if (selected == null) {
                selected = new HashSet<>();
            }

            // Computed before the clear, because clearing first would make every answer look
            // unselected. Example: with {a} selected, choosing a leaves the set empty, choosing b
            // gives {b}, and choosing null empties it.
            boolean oldVote = selectedAnswer != null && selectedAnswer.isSelected(selected);

            selected.clear();

            if (!oldVote && selectedAnswer != null && !TextUtils.isEmpty(selectedAnswer.getUuid())) {
                selected.add(selectedAnswer.getUuid());
            }
        }

        /**
         * Set only through toggleProgress and read through isProgress. This class never sets it
         * itself.
         */
        private boolean _progress;
        public void toggleProgress(boolean value) {
            _progress = value;
        }

        public boolean isProgress() {
            return _progress;
        }

        /**
         * Shared single instance, created on the first instance() call. A null answer counts as 0
         * percent.
         */
        public static class AnswersByResultsComparator implements Comparator<PollAnswer> {
            private static AnswersByResultsComparator THIS = null;
            public static AnswersByResultsComparator instance() {
                if (THIS == null) {
                    THIS = new AnswersByResultsComparator();
                }

                return THIS;
            }

            private AnswersByResultsComparator() {
                // singleton
            }

            // highest percent first, then by text
            @Override
            public int compare(PollAnswer left, PollAnswer right) {
                BigDecimal leftPercent = left == null ? BigDecimal.ZERO : left.getPercent();
                BigDecimal rightPercent = right == null ? BigDecimal.ZERO : right.getPercent();

                // Right is compared to left so that higher percentages come first.
                // BigDecimal.compareTo ignores scale, so "50" and "50.0" tie and fall through to a
                // case-insensitive comparison of the text.
                int compare = rightPercent.compareTo(leftPercent);
                if (compare != 0) {
                    return compare;
                }

                String leftText = (left.text == null) ? "" : left.text;
                String rightText = (right.text == null) ? "" : right.text;

                return leftText.compareToIgnoreCase(rightText);
            }
        }

        private boolean _sorted;
        /**
         * Sorts `answers` in place the first time only. `_sorted` is never reset, so answers added
         * or changed later are not re-sorted.
         */
        public void sortAnswersByResults() {
            if (_sorted) {
                return;
            }

            if (answers != null) {
                Collections.sort(answers, AnswersByResultsComparator.instance());
            }

            _sorted = true;
        }

        /**
         * Moment this Poll was constructed. It serves as the local reference point when measuring
         * the server time difference.
         */
        private final Calendar create;
        public Poll() {
            create = Calendar.getInstance();
        }

        /**
         * Votable means ongoing at `controlNow` and not yet voted, where a null `voted` counts as
         * not voted.
         */
        public boolean isVotable(Calendar controlNow) {
            return isOngoing(controlNow) && !isVoted();
        }
    }
}
