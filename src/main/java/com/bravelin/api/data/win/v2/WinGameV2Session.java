/*
 * Holds one win game session as returned by the server: the current screen, the dealt cards, the
 * result, the prize and won tickets, deadlines, game over content and the game itself. Many
 * getters use the session's own value first and fall back to the same value on game, so a session
 * can override game defaults. Date strings are parsed lazily into cached Calendar fields, and the
 * video url is cached once found. orderTicketsForSharing reorders tickets in place, so later index
 * lookups see the new order.
 */
package com.bravelin.api.data.win.v2;

import android.net.Uri;
import android.text.TextUtils;

import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.data.HasUuid;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

import timber.log.Timber;

public class  WinGameV2Session extends BaseResponse implements Serializable, HasUuid {
    public String uuid;
    public String current_screen;

    /**
     * Card value at each position, compared against the Cards constants.
     */
    public ArrayList<String> cards = new ArrayList<>();

    public String result;
    private Calendar next_game_calendar = null;
    public String next_game;
    private Calendar claim_available_until_calendar = null;
    public String claim_available_until;
    private Calendar share_available_until_calendar = null;
    public String share_available_until;
    public Integer hours_for_sharing;

    public WinGameV2Prize result_prize;

    public ArrayList<WinGameV2Ticket> tickets = new ArrayList<>();

    public Integer game_over_action;
    public String game_over_image;
    public String game_over_url;
    public String game_over_text;
    public String game_over_button_text;

    public Boolean game_over_newsletter_contact_email_required;

    public WinGameV2Videos game_over_videos;
    /**
     * Cache for getVideoUrl; only a non-empty result sticks.
     */
    private String _video_url = null;

    public WinGameV2 game;

    public String game_uuid;

    public boolean hasGameUuid() {
        return !TextUtils.isEmpty(game_uuid);
    }

    /**
     * Prefers the explicit game_uuid and otherwise asks the embedded game.
     */
    public String getGameUuid() {
        if (hasGameUuid()) {
            return game_uuid;

        } else if (null != game) {
            return game.getUuid();

        } else {
            return null;
        }
    }

    public boolean isCurrentScreen(String screen) {
        return TextUtils.equals(screen, current_screen);
    }

    /**
     * Any index outside 0 to size minus one, or a null or empty list, gives null instead of
     * throwing.
     */
    public String getCardType(int index) {
        if (index < 0) { return null; }

        if (null == cards || cards.isEmpty()) { return null; }

        if (index >= cards.size()) { return null; }

        return cards.get(index);
    }

    /**
     * An empty or missing card never matches, so isCard with a null or empty card is false even at
     * an index that has no card.
     */
    public boolean isCard(String card, int index) {
        String index_card = getCardType(index);

        if (TextUtils.isEmpty(index_card)) { return false; }

        return TextUtils.equals(index_card, card);
    }

    public boolean isResult(String type) {
        return TextUtils.equals(result, type);
    }

    public boolean isResultLost() {
        return isResult(Cards.Lost);
    }

    public boolean isResultFirstPrize() {
        return isResult(Cards.FirstPrize);
    }

    public boolean isResultSecondPrize() {
        return isResult(Cards.SecondPrize);
    }

    /**
     * Goes through Cards.isWon, which also accepts result names beyond the first and second prize.
     */
    public boolean isResultWon() {
        return Cards.isWon(result);
    }

    public boolean isResultPlayAgain() {
        return isResult(Cards.PlayAgain);
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public int getTickets() {
        return null == tickets ? 0 : tickets.size();
    }

    /**
     * Counts non-null tickets whose ownership is neither "owner" nor "payment_required". Null
     * entries are skipped and are counted by none of the three count methods.
     */
    public int getTicketsNotOwnedCount() {
        int count = 0;

        if (!hasTickets()) { return count; }

        for (WinGameV2Ticket ticket : tickets) {
            if (null == ticket) { continue; }
            if (ticket.isTicketOwnershipOwnedOrPaymentRequired()) { continue; }

            count++;
        }

        return count;
    }

    public int getTicketsSharableCount() {
        int count = 0;

        if (!hasTickets()) { return count; }

        for (WinGameV2Ticket ticket : tickets) {
            if (null == ticket) { continue; }
            if (!ticket.isTicketOwnershipSharable()) { continue; }

            count++;
        }

        return count;
    }

    /**
     * For non-null tickets, this count and getTicketsSharableCount add up to the number of
     * non-null entries.
     */
    public int getTicketsNotSharableCount() {
        int count = 0;

        if (!hasTickets()) { return count; }

        for (WinGameV2Ticket ticket : tickets) {
            if (null == ticket) { continue; }
            if (ticket.isTicketOwnershipSharable()) { continue; }

            count++;
        }

        return count;
    }

    public WinGameV2Prize getPrizeByKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        if (null == game) { return null; }

        return game.getPrizeByKey(key);
    }

    public WinGameV2Prize getDefaultPrize() {
        if (null == game) { return null; }

        return game.getDefaultPrize();
    }

    /**
     * Passes the cached Calendar back into BaseResponse.getDate and stores what it returns, so the
     * parsed date stays on the session between calls. The two getters below follow the same
     * pattern.
     */
    public Calendar getNextGameCalendar() {
        next_game_calendar = BaseResponse.getDate(next_game, next_game_calendar);

        return next_game_calendar;
    }

    public Calendar getClaimAvailableUntilCalendar() {
        claim_available_until_calendar =
                BaseResponse.getDate(claim_available_until, claim_available_until_calendar);

        return claim_available_until_calendar;
    }

    public Calendar getShareAvailableUntilCalendar() {
        share_available_until_calendar =
                BaseResponse.getDate(share_available_until, share_available_until_calendar);

        return share_available_until_calendar;
    }

    public void setServerTime(String date) {
        if (TextUtils.isEmpty(date)) { return; }

        if (null == game) { return; }

        game.setServerTime(date);
    }

    /**
     * A value containing ':' is treated as a complete uri and parsed as it is. Otherwise a game
     * uuid is required, and the uri becomes the v2/win scheme prefix plus game uuid and screen.
     * For example, game "g1" and screen "wingame_cards_dealt" end in
     * v2/win/g1/wingame_cards_dealt. An empty screen or a missing game uuid gives null.
     */
    public Uri getDeeplink() {
        String screen = current_screen;

        if (TextUtils.isEmpty(screen)) {
            return null;

        } else if (screen.contains(":")) {
            // Already a complete uri

        } else if (TextUtils.isEmpty(getGameUuid())) {
            return null;

        } else {
            screen = "beappic://v2/win/"
                    + getGameUuid()
                    + "/" + current_screen;
        }

        // Any parse failure is logged with Timber and turned into a null result.
        try {
            return Uri.parse(screen);

        } catch (Throwable throwable) {
            Timber.e(throwable);
            return null;
        }
    }

    public int getMinAge() {
        return null == game ? 0 : game.getMinAge();
    }

    public boolean hasTickets() {
        return null != tickets && !tickets.isEmpty();
    }

    /**
     * Sorts in place with the sharing comparator, which changes the ticket getTicket returns for
     * each index.
     */
    public void orderTicketsForSharing() {
        if (!hasTickets()) { return; }

        tickets.sort(new WinGameV2Ticket.OrderTicketsForSharingComparator());
    }

    public WinGameV2Ticket getTicket(int index) {
        if (index < 0) { return null; }

        if (null == tickets || tickets.isEmpty()) { return null; }

        if (index >= tickets.size()) { return null; }

        return tickets.get(index);
    }

    /**
     * Negative ids return null. A ticket with no id reports 0, so getTicketById(0) finds the first
     * such ticket.
     */
    public WinGameV2Ticket getTicketById(int id) {
        if (id < 0) { return null; }

        if (null == tickets || tickets.isEmpty()) { return null; }

        for (WinGameV2Ticket ticket : tickets) {
            if (null == ticket) { continue; }

            if (id != ticket.getId()) { continue; }

            return ticket;
        }

        return null;
    }

    public boolean hasShopDeeplink() {
        return null != game && !TextUtils.isEmpty(game.shop_deeplink);
    }

    /**
     * Each game over getter returns the session value when non-empty, otherwise the game's value,
     * or null when there is no game.
     */
    public String getGameOverImage() {
        if (!TextUtils.isEmpty(game_over_image)) {
            return game_over_image;

        } else if (null != game) {
            return game.game_over_image;

        } else {
            return null;
        }
    }

    public String getGameOverUrl() {
        if (!TextUtils.isEmpty(game_over_url)) {
            return game_over_url;

        } else if (null != game) {
            return game.game_over_url;

        } else {
            return null;
        }
    }

    public String getGameOverText() {
        if (!TextUtils.isEmpty(game_over_text)) {
            return game_over_text;

        } else if (null != game) {
            return game.game_over_text;

        } else {
            return null;
        }
    }

    public String getGameOverButtonText() {
        if (!TextUtils.isEmpty(game_over_button_text)) {
            return game_over_button_text;

        } else if (null != game) {
            return game.game_over_button_text;

        } else {
            return null;
        }
    }

    /**
     * Uses null, not emptiness, to decide the fallback, so a session action of 0 is kept and not
     * replaced by the game's action.
     */
    private Integer getGameOverAction() {
        if (null != game_over_action) {
            return game_over_action;

        } else if (null != game) {
            return game.game_over_action;

        } else {
            return null;
        }
    }

    public boolean isGameOverAction(int action) {
        Integer game_over_action = getGameOverAction();

        return null != game_over_action && game_over_action == action;
    }

    /**
     * An action counts as known when it is present and contained in WinGameV2.GameOverAction.All.
     */
    public boolean isGameOverActionKnown() {
        Integer game_over_action = getGameOverAction();

        return null != game_over_action && WinGameV2.GameOverAction.All.contains(game_over_action.intValue());
    }

    /**
     * Action codes used below: 0 Instagram, 1 TikTok, 2 newsletter, 3 custom.
     */
    public boolean isGameOverActionInstagram() {
        return isGameOverAction(0);
    }

    public boolean isGameOverActionTiktok() {
        return isGameOverAction(1);
    }

    public boolean isGameOverActionNewsletter() {
        return isGameOverAction(2);
    }

    public boolean isGameOverActionCustom() {
        return isGameOverAction(3);
    }

    /**
     * A null flag reads as false.
     */
    public boolean isGameOverNewsletterContactEmailRequired() {
        return null != game_over_newsletter_contact_email_required && game_over_newsletter_contact_email_required;
    }

    public boolean hasVideo() {
        return !TextUtils.isEmpty(getVideoUrl());
    }

    private WinGameV2Videos getGameOverVideos() {
        if (null != game_over_videos) {
            return game_over_videos;

        } else if (null != game) {
            return game.game_over_videos;

        } else {
            return null;
        }
    }

    /**
     * While no url is cached, each call asks the effective videos (session first, then game) for
     * getBest. Once a non-empty url is found, it is returned on every later call even if the
     * videos change.
     */
    public String getVideoUrl() {
        if (TextUtils.isEmpty(_video_url)) {
            WinGameV2Videos game_over_videos = getGameOverVideos();

            if (null != game_over_videos) {
                _video_url = game_over_videos.getBest();
            }
        }

        return _video_url;
    }

    /**
     * Defaults to 12 hours when the server sends no value.
     */
    public int getHoursToClaimByOthers() {
        return null == hours_for_sharing ? 12 : hours_for_sharing;
    }

    /**
     * Values held in cards entries and in result.
     */
    public static class Cards {
        public static final String Hidden = "hidden";
        public static final String FirstPrize = "first_prize";
        public static final String SecondPrize = "second_prize";
        public static final String Lost = "lost";
        public static final String PlayAgain = "play_again";

        /**
         * Null or empty is not a win. first_prize, second_prize and any other value ending in
         * "_prize", such as "third_prize", count as won, while "lost" and "play_again" do not.
         */
        public static boolean isWon(String result) {
            if (TextUtils.isEmpty(result)) {
                return false;

            } else if (TextUtils.equals(result, FirstPrize)) {
                return true;

            } else if (TextUtils.equals(result, SecondPrize)) {
                return true;

            } else if (result.endsWith("_prize")) {
                return true;

            } else {
                return false;
            }
        }
    }
}
