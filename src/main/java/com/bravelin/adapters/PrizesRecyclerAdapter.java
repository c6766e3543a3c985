/*
 * Turns a list of Prize records into RecyclerView rows. getItemViewType picks a plain prize row or
 * a payment row with a countdown, based on whether the prize is inactive and on two display flags.
 * onBindViewHolder gives the chosen holder the prize at that position plus one shared Settings
 * object, which loads pixel sizes, alpha values, colors and string templates from the context once
 * per adapter. Holders pass their row position to ViewHelper.setTag for their clickable views,
 * which all report to the one click listener given to the adapter. A preference-backed singleton
 * records downloaded prize IDs, and SwipeLogic holds static enabled/hidden checks for row swipe
 * actions.
 */
package com.bravelin.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.data.Prize;
import com.bravelin.tools.DateHelper;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.SlidingBuffer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.preferences.PreferenceCustom;
import com.bravelin.tools.ui.ElapsedTimer;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class PrizesRecyclerAdapter extends BaseRecyclerAdapter<Prize> {

    private final View.OnClickListener listener;
    private final Settings settings;

    /**
     * Both flags start false; while both stay false, every non-null item falls through to the base
     * class view type. Changing them does not refresh the list by itself.
     */
    private boolean showExpired;
    private boolean showUpcoming;

    public void toggleExpired(boolean flag) {
        showExpired = flag;
    }

    public boolean isShowExpired() {
        return showExpired;
    }

    public void toggleUpcoming(boolean flag) {
        showUpcoming = flag;
    }

    /**
     * Sorts the backing list in place and makes no notify call, so the caller must refresh the
     * list afterwards; an empty adapter returns before touching data.
     */
    public void sort(Comparator<? super Prize> comparator) {
        if (isEmpty()) {
            return;
        }

        data.sort(comparator);
    }

    public PrizesRecyclerAdapter(Context context, View.OnClickListener listener) {
        super(context);

        this.listener = listener;
        this.settings = new Settings(context);
    }

    @Override
    public int getItemViewType(int position) {
        Prize item = getItem(position);
        if (item == null) {
            return super.getItemViewType(position);
        }

        // An explicit archived flag, when set, overrides expiry: a prize with archived set to
        // false counts as active even if isExpired() is true.
        boolean isInactive = item.isArchivedSet() ? item.isArchived() : item.isExpired();
        // An inactive item with showExpired off falls through to the base type even when
        // showUpcoming is on, because the second branch only accepts active items.
        if (showExpired && isInactive) {
            return PrizeViewHolder.TYPE;
        } else if (showUpcoming && !isInactive) {
            // The payment row is used only while payment is required and its deadline has not
            // passed; otherwise an upcoming prize gets the plain row.
            if (item.isTicketOwnershipPaymentRequired() && !item.isPaymentDeadlineExpired()) {
                return PrizePaymentViewHolder.TYPE;
            } else {
                return PrizeViewHolder.TYPE;
            }
        }

        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case PrizeViewHolder.TYPE: return new PrizeViewHolder(inflater.inflate(R.layout.list_view_row_game_prize, parent, false), listener);
            // The payment holder also gets this adapter so its countdown can ask for a full rebind
            // once the deadline passes.
            case PrizePaymentViewHolder.TYPE: return new PrizePaymentViewHolder(inflater.inflate(R.layout.list_view_row_game_prize_with_payment, parent, false), listener, this);
        }

        // Any type not handled here, including the base class fallback types from getItemViewType,
        // is created by the base adapter.
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The payment holder must be tested first because it extends PrizeViewHolder, so the
        // second instanceof would match it too. Holders of other types are not bound here.
        if (holder instanceof PrizePaymentViewHolder) {
            ((PrizePaymentViewHolder) holder).bind(position, data.get(position), settings, false);
        } else if (holder instanceof PrizeViewHolder) {
            // Plain rows are dimmed by prize.isGreyedOut(), not by the archived/expired test used
            // to choose the view type.
            Prize prize = data.get(position);
            ((PrizeViewHolder) holder).bind(position, prize, settings, prize.isGreyedOut());
        }
    }

    /**
     * Lazily created singleton that uses the application context. It reads the stored buffer once
     * at construction and then serves contains checks from memory, starting an empty buffer when
     * nothing is stored yet.
     */
    public static class DownloadedLocalStore {
        /**
         * Passed to SlidingBuffer as its first constructor argument, together with the integer
         * comparator.
         */
        final private static int TOP = 100000;
        /**
         * Preference key for the stored buffer; IDs saved under another key are not read by this
         * class.
         */
        final private static String KEY = "com.bravelin.tickets.downloaded.v1";
        private static DownloadedLocalStore THIS;

        public static DownloadedLocalStore instance() {
            if (THIS == null) {
                THIS = new DownloadedLocalStore();
            }

            return THIS;
        }

        private final PreferenceCustom<DownloadedPrizes> pref;
        private DownloadedPrizes list;

        private DownloadedLocalStore() {
            pref = new PreferenceCustom<>(BaseApplication.getAppContext(), KEY, DownloadedPrizes.class);
            list = pref.get();

            if (list == null) {
                list = new DownloadedPrizes();
            }
        }

        /**
         * Writes the whole buffer back after each addition, so every call persists at once rather
         * than in a batch.
         */
        public void add(int prizeId) {
            list.add(prizeId);
            pref.set(list);
        }

        // in list means downloaded
        public boolean exists(int prizeId) {
            return list.contains(prizeId);
        }

        public static class DownloadedPrizes extends SlidingBuffer<Integer> {
            DownloadedPrizes() {
                super(TOP, new IntComparator());
            }
        }

        /**
         * Natural ascending order of the boxed values; unboxing a null element would throw a
         * NullPointerException here.
         */
        public static class IntComparator implements Comparator<Integer> {
            @Override
            public int compare(Integer o1, Integer o2) {
                return o1.compareTo(o2);
            }
        }
    }

    /**
     * View type 0. Holds the row views shared by both row layouts, and its bind fills photo,
     * title, subtitle, share info and personalization text for one prize.
     */
    public static class PrizeViewHolder extends RecyclerView.ViewHolder {
        final static public int TYPE = 0;

        final public ImageView mPhoto;
        final public TextView mTitle;
        final public TextView mSubtitle;

        final public TextView mPersonalizeWarning;
        final public TextView mPersonalizeInfo;

        final public TextView mShareInfo;

        final public ImageView mMore;

        public PrizeViewHolder(View view, View.OnClickListener listener) {
            super(view);

            mPhoto = view.findViewById(R.id.photo);
            mTitle = view.findViewById(R.id.title);
            mSubtitle = view.findViewById(R.id.subtitle);
            mPersonalizeWarning = view.findViewById(R.id.personalize_warning);
            mPersonalizeInfo = view.findViewById(R.id.personalize_info);
            mShareInfo = view.findViewById(R.id.share_info);
            mMore = view.findViewById(R.id.more);

            // The row itself, the personalization warning and the more button all report to the
            // same listener.
            ViewHelper.setClickListener(listener, view, mPersonalizeWarning, mMore);
        }

        public void setTag(int position) {
            ViewHelper.setTag(position, itemView, mMore, mPersonalizeWarning);
        }

        /**
         * The first matching prize kind decides the label and icon. When none matches, the empty
         * string and empty drawable are kept. For both ticket kinds, a win-game source without
         * required payment takes precedence over uploaded, then imported (labelled inactive when
         * inactive), and anything else counts as paid.
         */
        public void bindSubtitle(Prize prize, boolean isInactive, Settings settings) {
            @StringRes int type = R.string.empty;
            @DrawableRes int icon = R.drawable.empty;
            // Bar deals get a label but keep the empty drawable as their icon.
            if (prize.isBarDeal()) {
                type = R.string.ticket_type_bar_deal;
            } else if (prize.isPromoCode()) {
                type = R.string.ticket_type_promo_code;
                icon = R.drawable.ic_wallet_promocode_20dp;
            } else if (prize.isTicket()) {
                icon = R.drawable.ic_wallet_ticket_20dp;
                if (prize.isSourceWinGame() && !prize.isTicketOwnershipPaymentRequired()) {
                    type = R.string.ticket_type_pdf_win_game;
                } else if (prize.isProviderUploaded()) {
                    type = R.string.ticket_type_pdf_uploaded;
                } else if (prize.isProviderImported()) {
                    if (!isInactive) {
                        type = R.string.ticket_type_pdf_imported;
                    } else {
                        type = R.string.ticket_type_inactive;
                    }
                } else {
                    type = R.string.ticket_type_pdf_paid;
                }
            } else if (prize.isTicketMobile()) {
                icon = R.drawable.ic_wallet_ticket_20dp;
                if (prize.isSourceWinGame() && !prize.isTicketOwnershipPaymentRequired()) {
                    type = R.string.ticket_type_mobile_win_game;
                } else if (prize.isProviderUploaded()) {
                    type = R.string.ticket_type_mobile_uploaded;
                } else if (prize.isProviderImported()) {
                    if (!isInactive) {
                        type = R.string.ticket_type_mobile_imported;
                    } else {
                        type = R.string.ticket_type_inactive;
                    }
                } else {
                    type = R.string.ticket_type_mobile_paid;
                }
            } else if (prize.isGuestList()) {
                // Guest list labels ignore payment state, unlike the ticket branches.
                if (prize.isSourceWinGame()) {
                    type = R.string.ticket_type_guest_list_win_game;
                } else {
                    type = R.string.ticket_type_guest_list_paid;
                }

                icon = R.drawable.ic_wallet_guestlist_20dp;
            } else if (prize.isOther()) {
                type = R.string.ticket_type_other;
                icon = R.drawable.ic_wallet_other_20dp;
            }

            ViewHelper.setOrHide(mSubtitle, type);

            // The icon is only applied when the subtitle ended up visible.
            if (ViewHelper.anyVisible(mSubtitle)) {
                mSubtitle.setCompoundDrawablesWithIntrinsicBounds(icon, 0,0,0);
                // Zero padding when there is no icon keeps the text from being pushed right by an
                // invisible drawable.
                mSubtitle.setCompoundDrawablePadding(icon == R.drawable.empty ? 0 : settings.subtitleDrawablePadding);
            }
        }

        /**
         * Sets the row's position tags first, then fills each view. The isInactive argument only
         * controls alpha (0.5 versus 1.0 from Settings) and the imported-ticket subtitle.
         */
        public void bind(int position, Prize prize, Settings settings, boolean isInactive) {
            setTag(position);

            // Without a thumbnail the placeholder drawable is set directly and Picasso is skipped.
            if (TextUtils.isEmpty(prize.thumbnail)) {
                mPhoto.setImageResource(settings.photoEmpty);
            } else {
                // Loads a resized 250 square URL, scaled into an 80dp square with centerInside and
                // rounded by a 15dp corner radius. The same empty-prize drawable serves as
                // placeholder and error image.
                RequestCreator request = Picasso.get()
                        .load(Resizer.resizeSquare250(prize.thumbnail))
                        .noFade()
                        .resize(settings.dp80, settings.dp80)
                        .centerInside()
                        .placeholder(settings.photoEmpty)
                        .error(settings.photoEmpty)
                        .transform(new RoundedCornersTransformation(settings.dp15, 0));
                ViewHelper.setPicasso(mPhoto, request, false);
            }

            ViewHelper.setAlpha(mPhoto, isInactive ? settings.alphaOff : settings.alphaOn);

            ViewHelper.setOrHide(mTitle, prize.title);
            ViewHelper.setAlpha(mTitle, isInactive ? settings.alphaOff : settings.alphaOn);

            bindSubtitle(prize, isInactive, settings);
            ViewHelper.setAlpha(mSubtitle, isInactive ? settings.alphaOff : settings.alphaOn);

            bindShareInfo(prize, settings);

            // A prize error takes precedence over the generic personalization text; when neither
            // applies an empty string is passed.
            String personalizeWarning = "";
            if (prize.hasPrizeError()){
                personalizeWarning = prize.getPrizeError();
            } else if (prize.isPersonalizationRequired()) {
                personalizeWarning = settings.personalizeWarningDefault;
            }

            ViewHelper.setOrHide(mPersonalizeWarning, personalizeWarning);

            bindPersonalizeInfo(prize, settings);
        }

        /**
         * The template comes from actionTexts keyed by ticket_ownership. States without a
         * template, such as owner or cancelled, hide the line and return early.
         */
        private void bindShareInfo(Prize prize, Settings settings) {
            String shareInfoText = TextUtils.isEmpty(prize.ticket_ownership) ? null : settings.actionTexts.get(prize.ticket_ownership);
            if (TextUtils.isEmpty(shareInfoText)) {
                ViewHelper.setVisible(mShareInfo, false);
                return;
            }

            ViewHelper.setVisible(mShareInfo, true);

            String toColorText = null;
            String toColorDate = null;
            @ColorInt int toColor = 0;
            // Each known state picks a status word and its color. Pending transfers reuse the
            // pending word and color, and declined transfers use the declined word with the denied
            // color.
            if (prize.isTicketOwnership("awaiting_share")) {
                toColorText = settings.statusAwaiting;
                toColor = settings.statusPendingColor;
            } else if (prize.isTicketOwnership("share_pending")) {
                toColorText = settings.statusPending;
                toColor = settings.statusPendingColor;
                Calendar deadline = prize.getActionDeadline();
                if (deadline != null) {
                    // Only pending shares with a deadline get the date template appended, so the
                    // formatted deadline becomes the second format argument.
                    shareInfoText += " " + settings.statusDate;
                    toColorDate = BaseApplication.PlaneDateTimeFormat.format(deadline.getTime());
                }
            } else if (prize.isTicketOwnership("shared")) {
                toColorText = settings.statusActive;
                toColor = settings.statusActiveColor;
            } else if (prize.isTicketOwnership("share_declined")) {
                toColorText = settings.statusDenied;
                toColor = settings.statusDeniedColor;
            } else if (prize.isTicketOwnership("transfer_pending")) {
                toColorText = settings.statusPending;
                toColor = settings.statusPendingColor;
            } else if (prize.isTicketOwnership("transfer_declined")) {
                toColorText = settings.statusDeclined;
                toColor = settings.statusDeniedColor;
            }

            // With no status word the line is hidden. Every key in actionTexts has a branch above,
            // so this only happens if a status string resource is empty.
            if (!TextUtils.isEmpty(toColorText)) {
                ViewHelper.setVisible(mShareInfo, true);
                // The template is formatted with one or two arguments, depending on whether a date
                // was added. Only the occurrences of the status word are recolored.
                String oneRow = TextUtils.isEmpty(toColorDate) ? String.format(shareInfoText, toColorText) : String.format(shareInfoText, toColorText, toColorDate);
                ViewHelper.setTextOccurrencesColorInt(mShareInfo, toColor, R.dimen.text_size_semi, true, false, oneRow, toColorText);
            } else {
                ViewHelper.setVisible(mShareInfo, false);
            }
        }

        /**
         * Uses ownerTexts keyed by ticket_ownership; states missing from that map, such as
         * awaiting_share or share_pending, hide the line.
         */
        private void bindPersonalizeInfo(Prize prize, Settings settings) {
            String info = TextUtils.isEmpty(prize.ticket_ownership) ? null : settings.ownerTexts.get(prize.ticket_ownership);

            if (TextUtils.isEmpty(info)) {
                ViewHelper.setVisible(mPersonalizeInfo, false);
                return;
            }

            String owner;
            if (prize.isTicketOwnership("owner")) {
                // For the owner state the name is dropped when the prize has an error or the owner
                // status was skipped, which hides the line below.
                owner = prize.hasPrizeError() || prize.isOwnerStatusSkipped() ? null : prize.getOwnerName();
            } else {
                // For every other state the recipient is shown, with "-" standing in for an empty
                // one, so those rows are never hidden for lack of a name.
                owner = prize.action_recipient;
                if (TextUtils.isEmpty(owner)) {
                    owner = "-";
                }
            }

            if (TextUtils.isEmpty(owner)) {
                ViewHelper.setVisible(mPersonalizeInfo, false);
                return;
            }

            int defaultColor = settings.statusRegularColor;
            int ownerColor = settings.statusRegularColor;
            // A cancelled state colors the whole text with the cancelled color, while the name
            // inside it is recolored with the regular color.
            int textColor = prize.isTicketOwnership("cancelled") ? settings.statusCancelledColor : defaultColor;

            ViewHelper.setVisible(mPersonalizeInfo, true);
            ViewHelper.setTextColorInt(mPersonalizeInfo, textColor);
            ViewHelper.setTextOccurrencesColorInt(mPersonalizeInfo, ownerColor, 0,true, false, String.format(info, owner), owner);
        }
    }

    /**
     * View type 1. Adds a countdown to the payment deadline and decline and pay buttons on top of
     * the plain row.
     */
    public static class PrizePaymentViewHolder extends PrizeViewHolder {
        final static public int TYPE = 1;

        /**
         * Kept only so the countdown can trigger a full rebind when the deadline passes.
         */
        final private PrizesRecyclerAdapter mAdapter;
        final public ElapsedTimer mTimer;
        final public TextView mTimerText;
        final public View mDecline;
        final public View mPay;

        public PrizePaymentViewHolder(View view, View.OnClickListener listener, PrizesRecyclerAdapter adapter) {
            super(view, listener);
            mAdapter = adapter;
            mTimer = new ElapsedTimer();
            mTimerText = view.findViewById(R.id.timer);
            mDecline = view.findViewById(R.id.action_decline);
            mPay = view.findViewById(R.id.action_pay);

            // Decline and pay report to the same listener as the rest of the row.
            ViewHelper.setClickListener(listener, mDecline, mPay);
        }

        @Override
        public void setTag(int position) {
            super.setTag(position);
            // The extra buttons get the same position tag as the row so the listener can map their
            // clicks to a prize.
            ViewHelper.setTag(position, mDecline, mPay);
        }

        @Override
        public void bind(int position, Prize prize, Settings settings, boolean isInactive) {
            // Payment rows are always bound at full alpha, ignoring the passed flag.
            super.bind(position, prize, settings, false);

            bindTimer(prize);

            // Visible-or-invisible keeps the decline button's layout space when the prize has no
            // cancel action.
            ViewHelper.setVisibleOrInvisible(mDecline, prize.hasActionCancel());

            // Both buttons dim to half alpha together while _payment_inactive is set.
            ViewHelper.setAlpha(mPay, prize._payment_inactive ? 0.5f : 1.0f);
            ViewHelper.setAlpha(mDecline, !prize._payment_inactive ? 1.0f : 0.5f);
        }

        /**
         * Stops any running countdown before starting a new one, so a recycled holder does not
         * keep ticking for the prize it showed before. The start time is offset by the prize's
         * server time difference.
         */
        public void bindTimer(Prize prize) {
            Calendar deadline = prize.getPaymentDeadline();
            mTimer.stop();
            mTimer.start(prize.getServerTimeDifference(), deadline, false, new DoneHandler<DateHelper.Period>() {
                @Override
                public void onDone(DateHelper.Period period) {
                    String value = null;
                    // A non-negative period is formatted and its " : " separators are squeezed to
                    // ":", e.g. "01 : 05 : 30" becomes "01:05:30".
                    if (!period.isNegative()) {
                        value = period.format();
                        if (!TextUtils.isEmpty(value)) {
                            value = value.replace(" : ", ":");
                        }
                    } else {
                        // deadline passed, rebind so the row switches to the regular type
                        if (mAdapter != null) {
                            // Rebinding the whole list makes getItemViewType run again, and a
                            // prize whose isPaymentDeadlineExpired() is now true gets the plain
                            // row type. The value stays null here, so the timer text is hidden.
                            mAdapter.notifyDataSetChanged();
                        }
                    }

                    ViewHelper.setVisible(mTimerText, !TextUtils.isEmpty(value));
                    ViewHelper.setTextOccurrence(mTimerText, R.color.text_light, R.dimen.text_size_semi, true, false, R.string.wallet_prize_timer_format, value);
                }

                @Override
                public void onFailure(Throwable throwable) {

                }
            });
        }
    }

    /**
     * Built once per adapter and shared by every holder it binds. The alpha fields are public and
     * non-final, so a new value applies to rows bound afterwards. The two maps are keyed by the
     * same ticket_ownership strings that bindShareInfo and bindPersonalizeInfo compare against.
     */
    public static class Settings {
        final public int dp15;
        final public int dp80;
        final public int subtitleDrawablePadding;
        final public @DrawableRes
        int photoEmpty;
        final public String personalizeWarningDefault;

        public float alphaOn;
        public float alphaOff;

        final public HashMap<String, String> actionTexts;
        final public HashMap<String, String> ownerTexts;

        final public String statusAwaiting;
        final public String statusPending;
        final public String statusActive;
        final public String statusDenied;
        final public String statusDeclined;
        final public int statusActiveColor;
        final public int statusPendingColor;
        final public int statusDeniedColor;
        final public int statusCancelledColor;
        final public int statusRegularColor;
        final public String statusDate;

        public Settings(Context context) {
            // Pixel sizes for the photo's corner radius and square size and for the subtitle's
            // icon padding.
            dp15 = Tools.dpToPx(15);
            dp80 = Tools.dpToPx(80);
            subtitleDrawablePadding = Tools.dpToPx(4);
            photoEmpty = R.drawable.ic_empty_prize;
            personalizeWarningDefault = context.getString(R.string.personalize_ticket);

            alphaOn = 1.0f;
            alphaOff = 0.5f;

            // Six keys, each matching a branch in bindShareInfo; a key added here without a branch
            // would get a hidden line.
            actionTexts = new HashMap<>();
            actionTexts.put("awaiting_share", context.getString(R.string.ticket_awaiting_share_format));
            actionTexts.put("share_pending", context.getString(R.string.ticket_share_pending_format));
            actionTexts.put("shared", context.getString(R.string.ticket_shared_format));
            actionTexts.put("share_declined", context.getString(R.string.ticket_share_declined_format));
            actionTexts.put("transfer_pending", context.getString(R.string.ticket_transfer_pending_format));
            actionTexts.put("transfer_declined", context.getString(R.string.ticket_transfer_declined_format));

            // Eight keys. The owner and cancelled entries drive special handling in
            // bindPersonalizeInfo, and the others all show the recipient.
            ownerTexts = new HashMap<>();
            ownerTexts.put("owner", context.getString(R.string.owner_format));
            ownerTexts.put("received_share", context.getString(R.string.ticket_received_share_owner));
            ownerTexts.put("received_transfer", context.getString(R.string.ticket_received_transfer_owner));
            ownerTexts.put("shared", context.getString(R.string.ticket_shared_owner));
            ownerTexts.put("share_declined", context.getString(R.string.ticket_share_declined_owner));
            ownerTexts.put("transferred", context.getString(R.string.ticket_transferred_owner));
            ownerTexts.put("transfer_declined", context.getString(R.string.ticket_transfer_declined_owner));
            ownerTexts.put("cancelled", context.getString(R.string.ticket_cancelled_format));

            statusAwaiting = context.getString(R.string.ticket_status_awaiting);
            statusPending = context.getString(R.string.ticket_status_pending);
            statusActive = context.getString(R.string.ticket_status_active);
            statusDenied = context.getString(R.string.ticket_status_denied);
            statusDeclined = context.getString(R.string.ticket_status_declined);

            statusActiveColor = ContextCompat.getColor(context, R.color.ticket_status_active);
            statusPendingColor = ContextCompat.getColor(context, R.color.ticket_status_pending);
            statusDeniedColor = ContextCompat.getColor(context, R.color.ticket_status_denied);
            statusCancelledColor = ContextCompat.getColor(context, R.color.ticket_status_cancelled);
            // Used both as the default text color and as the highlight color for the owner name.
            statusRegularColor = ContextCompat.getColor(context, R.color.gray_22);

            statusDate = context.getString(R.string.ticket_status_date_format);
        }
    }

    /**
     * Pairs of enabled and hidden checks for swipe actions. Every enabled check returns false for
     * a null prize. The three personalization hidden checks negate their enabled check and so
     * return true for null, while the other hidden checks return false for null.
     */
    public static class SwipeLogic {
        public static boolean isPersonalizeAddEnabled(Prize prize) {
            return prize != null && prize.hasActionPersonalizationAdd();
        }

        public static boolean isPersonalizeAddHidden(Prize prize) {
            return !isPersonalizeAddEnabled(prize);
        }

        public static boolean isPersonalizeEditEnabled(Prize prize) {
            return prize != null && prize.hasActionPersonalizationEdit();
        }

        public static boolean isPersonalizeEditHidden(Prize prize) {
            return !isPersonalizeEditEnabled(prize);
        }

        public static boolean isPersonalizeViewEnabled(Prize prize) {
            return prize != null && prize.hasActionPersonalizationView();
        }

        public static boolean isPersonalizeViewHidden(Prize prize) {
            return !isPersonalizeViewEnabled(prize);
        }

        public static boolean isEmailEnabled(Prize prize) {
            return prize != null && prize.hasActionEmail();
        }

        /**
         * Hiding depends only on prize kind and uploaded provider, not on hasActionEmail, so an
         * action can be shown yet disabled.
         */
        public static boolean isEmailHidden(Prize prize) {
            if (prize == null) {
                return false;
            }

            return prize.isGuestList() || prize.isPromoCode() || prize.isBarDeal() || prize.isOther() || prize.isProviderUploaded();
        }

        public static boolean isTransferEnabled(Prize prize) {
            return prize != null && prize.hasActionTransfer();
        }

        public static boolean isTransferHidden(Prize prize) {
            if (prize == null) {
                return false;
            }

            return prize.isPromoCode() || prize.isBarDeal() || prize.isOther();
        }

        public static boolean isShareEnabled(Prize prize) {
            return prize != null && prize.hasActionShare();
        }

        /**
         * Share follows exactly the same hiding rule as transfer.
         */
        public static boolean isShareHidden(Prize prize) {
            if (prize == null) {
                return false;
            }

            return isTransferHidden(prize);
        }

        public static boolean isCancelEnabled(Prize prize) {
            if (prize == null) {
                return false;
            }

            if (!prize.hasActionCancel()) {
                return false;
            }

            // Cancelling needs the cancel action and a win-game source. Ticket kinds must also not
            // be downloaded, while guest lists skip the download check.
            return (prize.isTicketMobile() && prize.isSourceWinGame() && !prize.isTicketDownloaded())
                    || (prize.isTicket() && prize.isSourceWinGame() && !prize.isTicketDownloaded())
                    || (prize.isGuestList() && prize.isSourceWinGame());
        }

        public static boolean isCancelHidden(Prize prize) {
            if (prize == null) {
                return false;
            }

            // Shop-sourced, non-ticket kinds and imported or uploaded prizes hide the cancel
            // action whatever isCancelEnabled returns.
            return prize.isSourceShop()
                    || prize.isPromoCode()
                    || prize.isBarDeal()
                    || prize.isOther()
                    || prize.isProviderImported()
                    || prize.isProviderUploaded();
        }

        /**
         * Enabled exactly when a non-null prize has the archive action.
         */
        public static boolean isArchiveEnabled(Prize prize) {
            if (prize == null) {
                return false;
            }

           if (!prize.hasActionArchive()) {
               return false;
           }

           return true;
        }

        public static boolean isArchiveHidden(Prize prize) {
            if (prize == null) {
                return false;
            }

            // With null already handled above, this is the plain negation of the enabled check.
            return !isArchiveEnabled(prize);
        }

        public static boolean isRemoveEnabled(Prize prize) {
            return prize != null && prize.hasActionRemove();
        }

        public static boolean isRemoveHidden(Prize prize) {
            if (prize == null) {
                return false;
            }

            // Remove stays hidden unless the prize was uploaded or imported, independent of
            // hasActionRemove.
            return !prize.isProviderUploaded() && !prize.isProviderImported();
        }
    }
}
