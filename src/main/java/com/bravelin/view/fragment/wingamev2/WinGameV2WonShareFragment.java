/*
 * Shows the tickets won in a game session and lets the player pick how many to keep before sharing
 * the rest with friends or declining. setGameData and setEventData rebuild the header, countdown
 * title, top prize card, one row per ticket not yet owned or awaiting payment, and a status line.
 * bindState then derives a TicketsState from the session and the count stored per session in
 * default SharedPreferences, and uses it to show rows and dim the footer counter and Continue
 * button. Counter taps write the new count and rebind; dropping to zero starts the decline flow.
 * Continue sends the prizes, and both server calls end by opening the returned session's deeplink
 * and finishing the activity.
 */
package com.bravelin.view.fragment.wingamev2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.api.data.win.v2.WinGameV2Colors;
import com.bravelin.api.data.win.v2.WinGameV2Prize;
import com.bravelin.api.data.win.v2.WinGameV2Session;
import com.bravelin.api.data.win.v2.WinGameV2Ticket;
import com.bravelin.tools.Connectivity;
import com.bravelin.tools.DateHelper;
import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.ui.ElapsedTimer;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.wingamev2.BaseWinGameV2Activity;
import com.bravelin.view.dialog.InviteDialog;
import com.bravelin.view.dialog.NoConnectionDialog;
import com.bravelin.view.dialog.PrizeDeclinedDialog;
import com.bravelin.view.dialog.info.GameShareContinueErrorInfoDialog;
import com.bravelin.view.widget.ProgressButtonWidget;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.HashSet;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WinGameV2WonShareFragment extends BaseWinGameV2Fragment
        implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Snapshot of the ticket counter built by getState: total is the session's ticket count, count
     * is the clamped stored selection, min is the clamped number of tickets that can't be shared,
     * and visible holds the ids of ticket rows to show.
     */
    private static class TicketsState {
        public int total;
        public int count;
        public int min;
        public HashSet<Integer> visible;

        public TicketsState() {
            visible = new HashSet<>();
        }

        /**
         * The counter can only go down while it stays above min; at min the minus button is dimmed
         * to 0.3.
         */
        public boolean isDecrementActive() {
            return count > min;
        }

        public boolean isIncrementActive() {
            return count < total;
        }

        /**
         * Continue is only active when the selection equals min exactly, e.g. min 2 and count 3
         * leaves the button dimmed and a tap shows the error dialog.
         */
        public boolean isContinueActive() {
            return min == count;
        }
    }

    /**
     * Persists the selected ticket count under a key made from the prefix and the session uuid, so
     * each session keeps its own count across view rebuilds.
     */
    private static class SelectedCountManager {
        private static final String KEY_SELECTED_PREFIX = "KEY_PRIZES_SELECTED_";

        private SharedPreferences prefs;
        private String key;

        /**
         * With a null context the fields stay null; ensureSelectedManager only builds this with a
         * non-null context.
         */
        public SelectedCountManager(Context context, String sessionUuid) {
            if (context == null) return;
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            key = KEY_SELECTED_PREFIX + sessionUuid;
        }

        /**
         * The session's total is the fallback, so a session with no stored count starts with every
         * ticket selected (later clamped in getState).
         */
        public Integer get(int total) {
            return prefs.getInt(key, total);
        }

        public void set(int count) {
            // commit writes synchronously, so a getState call right after this (as bindState does)
            // reads the new value.
            prefs.edit().putInt(key, count).commit();
        }
    }

    public static BaseWinGameV2Fragment instance(Intent intent) {
        return BaseWinGameV2Fragment.instance(intent, new WinGameV2WonShareFragment());
    }

    private ImageView mButtonClose;
    private ProgressButtonWidget mButtonAction;

    private TextView mTitle;
    private TextView mSubtitle;
    private TextView mPrizesTitle;
    private ElapsedTimer mPrizesTitleTimer;
    /**
     * Set once the countdown expires so the session is refetched only one time for this fragment
     * instance; nothing resets it.
     */
    private boolean mSessionRefreshedDueToTime;

    private View mPrizeTop;

    private View mPrizesContainerUpper;
    private ViewGroup mPrizesContainer;
    private TextView mPrizesSubtitle;

    private TextView mStatus;

    private View mFooterContainer;
    private TextView mFooterText;
    private ImageView mFooterDecrement;
    private TextView mFooterCurrentAmount;
    private ImageView mFooterIncrement;

    private LayoutInflater mInflater;

    private SelectedCountManager mSelected;

    /**
     * The order matters: views must be found before onCreateViewHelper runs, and if it returns
     * false the root is returned without the close and counter click listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setup
        setCheckSession(true);
        setNeedsEvent(true);

        // context
        Context context = inflater.getContext();

        // inflate
        mInflater = inflater;
        View root = inflater.inflate(R.layout.fragment_win_game_v2_won_share, container, false);

        // pull to refresh
        mPullRefreshView = (SwipeRefreshLayout) root;
        mPullRefreshView.setOnRefreshListener(this);
        mPullRefreshView.setColorSchemeColors(ContextCompat.getColor(context, R.color.appic), Color.BLACK);
        mPullRefreshView.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(context, R.color.appic_toolbar_bg));

        // findViews
        mButtonClose = root.findViewById(R.id.action_close_icon);

        mTitle = root.findViewById(R.id.title);
        mSubtitle = root.findViewById(R.id.subtitle);
        mPrizesTitle = root.findViewById(R.id.prizes_title);
        mPrizesTitleTimer = new ElapsedTimer();

        mPrizeTop = root.findViewById(R.id.prize_top_container);

        mPrizesContainerUpper = root.findViewById(R.id.game_prizes_upper_container);
        mPrizesContainer = root.findViewById(R.id.game_prizes_container);
        mPrizesSubtitle = root.findViewById(R.id.prizes_subtitle);

        mStatus = root.findViewById(R.id.status);

        mFooterContainer = root.findViewById(R.id.footer);
        mFooterText = root.findViewById(R.id.footer_text);
        mFooterDecrement = root.findViewById(R.id.decrement);
        mFooterCurrentAmount = root.findViewById(R.id.current_amount);
        mFooterIncrement = root.findViewById(R.id.increment);

        // The widget is given this fragment as listener, so taps on the action button reach
        // onClick under R.id.action_button.
        mButtonAction = new ProgressButtonWidget(root.findViewById(R.id.action_button), this);

        // onCreateViewHelper
        if (!super.onCreateViewHelper(root)) return root;

        // clicks
        ViewHelper.setClickListener(this
                , mButtonClose
                , mFooterDecrement
                , mFooterIncrement);

        return root;
    }

    /**
     * Pull to refresh just refetches the session; the refresh flows back through setGameData.
     */
    @Override
    public void onRefresh() {
        attemptGetSession();
    }

    /**
     * Binding order: text first, then the top card (always drawn with a null ticket, so it shows
     * as owned), then the ticket rows, and bindState last because it toggles visibility on the
     * rows bindPrizes has just inflated.
     */
    @Override
    protected void setGameData() {
        // check
        if (mSession == null) return;

        bindSubtitle();
        bindPrizesTitle();

        bindPrize(mPrizeTop, mSession.result_prize, null);
        bindPrizes();

        bindStatus();

        bindState();
    }

    // mark: section state

    private boolean ensureSelectedManager() {
        if (mSelected == null && !TextUtils.isEmpty(mSessionUuid)) {
            Context context = getContext();
            if (context != null) {
                mSelected = new SelectedCountManager(context, mSessionUuid);
            }
        }
        return mSelected != null;
    }

    /**
     * Returns null when there is no session or preference helper yet. Otherwise count is clamped
     * into 1..total and min raised to at least 1, e.g. total 5, stored 7, 0 non-sharable gives
     * count 5, min 1. With getVisible, ticket ids are collected until there are count - 1 of them.
     */
    private TicketsState getState(boolean getVisible) {
        // session
        if (mSession == null) return null;

        // manager
        if (!ensureSelectedManager()) return null;

        // setup
        int total = mSession.getTickets();
        int count = mSelected.get(total);
        int min = mSession.getTicketsNotSharableCount();

        // min/max
        if (count < 1) count = 1;
        if (count > total) count = total;
        if (min < 1) min = 1;

        // state
        TicketsState state = new TicketsState();
        state.total = total;
        state.count = count;
        state.min = min;

        // visibility
        if (getVisible) {
            // count 1 gives minimum 0, so both loops break at once and no ticket row is shown.
            int minimum = state.count - 1;
            // First pass takes tickets that are neither owned/payment-required nor sharable, in
            // session order, stopping at minimum.
            for (int index = 0; index < total; index++) {
                if (state.visible.size() >= minimum) break;

                WinGameV2Ticket ticket = mSession.getTicket(index);
                if (ticket == null) continue;
                if (ticket.isTicketOwnershipOwnedOrPaymentRequired()) continue;
                if (ticket.isTicketOwnershipSharable()) continue;

                state.visible.add(ticket.getId());
            }
            // Second pass tops up from sharable tickets. Example: count 3 (minimum 2) over tickets
            // owned, A plain, B sharable, D plain picks A and D in the first pass, so this pass
            // breaks at once and B stays hidden.
            if (state.visible.size() < count) {
                for (int index = 0; index < total; index++) {
                    if (state.visible.size() >= minimum) break;

                    WinGameV2Ticket ticket = mSession.getTicket(index);
                    if (ticket == null) continue;
                    if (ticket.isTicketOwnershipOwnedOrPaymentRequired()) continue;
                    if (!ticket.isTicketOwnershipSharable()) continue;

                    state.visible.add(ticket.getId());
                }
            }
        }

        return state;
    }

    /**
     * Applies a fresh TicketsState to the screen: each row is shown only if its tag id is in the
     * visible set, and the counter, minus, plus and Continue alphas follow the state checks.
     */
    private void bindState() {
        // session
        if (mSession == null) return;

        // get
        TicketsState state = getState(true);
        if (state == null) return;

        // tickets
        int count = mPrizesContainer == null ? 0 : mPrizesContainer.getChildCount();
        for (int index = 0; index < count; index++) {
            View view = mPrizesContainer.getChildAt(index);
            // Rows carry their ticket id as a tag set in bindPrizes; -1 is the fallback for an
            // untagged view.
            Integer id = ViewHelper.getTagInt(view, -1);
            ViewHelper.setVisible(view, state.visible.contains(id));
        }

        // footer
        ViewHelper.set(mFooterCurrentAmount, String.valueOf(state.count));
        ViewHelper.setAlpha(mFooterDecrement, state.isDecrementActive() ? 1.0f : 0.3f);
        ViewHelper.setAlpha(mFooterIncrement, state.isIncrementActive() ? 1.0f : 0.3f);
        mButtonAction.setAlpha(state.isContinueActive() ? 1.0f : 0.3f);
    }

    // mark: section colors

    @Override
    protected void setColors(WinGameV2Colors colors) {
        super.setColors(colors);

        if (colors == null || colors.isDefault()) return;

        colors.setBackground(mRoot);

        ViewHelper.setTintInt(mButtonClose, colors.getPrimaryTextColor());

        // The second refresh spinner color stays black, matching the setup in onCreateView.
        if (mPullRefreshView != null) {
            mPullRefreshView.setColorSchemeColors(colors.getPrimaryColor(), Color.BLACK);
        }

        ViewHelper.setTextColorInt(mTitle, colors.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mSubtitle, colors.getBackgroundTextColor());

        setColorsForPrizes(colors);
        ViewHelper.setTextColorInt(mPrizesSubtitle, colors.getBackgroundTextColor());

        ViewHelper.setTextColorInt(mStatus, colors.getBackgroundTextColor());

        ViewHelper.setBackgroundColorInt(mFooterContainer, colors.getBackgroundColor());
        ViewHelper.setTextColorInt(mFooterText, colors.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mFooterCurrentAmount, colors.getBackgroundTextColor());

        setFooterButtonColors(colors);

        mButtonAction.setBackgroundTintInt(colors.getPrimaryColor());
        mButtonAction.setTextColorInt(colors.getPrimaryTextColor());
    }

    /**
     * Minus uses the background text color while plus uses the primary color.
     */
    private void setFooterButtonColors(WinGameV2Colors colors) {
        // colors
        if (colors == null) return;

        ViewHelper.setTintInt(mFooterDecrement, colors.getBackgroundTextColor());
        ViewHelper.setTintInt(mFooterIncrement, colors.getPrimaryColor());
    }

    /**
     * Called both from setColors and after bindPrizes, because rows inflated later would otherwise
     * keep the layout's default tint.
     */
    private void setColorsForPrizes(WinGameV2Colors colors) {
        if (colors == null || colors.isDefault()) return;

        // prizes
        int count = mPrizesContainer == null ? 0 : mPrizesContainer.getChildCount();

        for (int index = 0; index < count; index++) {
            View view = mPrizesContainer.getChildAt(index);
            if (view == null) continue;

            // bind
            ViewHelper.setTintInt((ImageView) view.findViewById(R.id.prize_icon_share), colors.getPrimaryColor());
            ViewHelper.setTintInt((ImageView) view.findViewById(R.id.prize_icon_shared), colors.getPrimaryColor());
        }
    }

    // mark: section event

    @Override
    protected void setEventData() {
        // event
        if (mEvent == null) return;

        bindSubtitle();
        bindPrize(mPrizeTop, mSession.result_prize, null);
        bindPrizes();
        bindState();
    }

    // mark: section header

    private void bindSubtitle() {
        // context
        Context context = getContext();
        if (context == null) return;

        // strings
        String prizeName = context.getString(mSession == null || mSession.result_prize == null
                ? R.string.ticket_type_ticket
                : mSession.result_prize.getTypeName(false)).toLowerCase();
        String prizesName = context.getString(mSession == null || mSession.result_prize == null
                ? R.string.ticket_type_tickets
                : mSession.result_prize.getTypeName(true)).toLowerCase();

        // set
        ViewHelper.setOrHide(mSubtitle, R.string.game_won_accepted_subtitle_format, prizeName);
        ViewHelper.setOrHide(mPrizesSubtitle, R.string.game_won_prizes_subtitle_format, prizesName, prizeName);
        ViewHelper.setOrHide(mFooterText, R.string.game_won_footer_amount_of_tickets_format, prizesName);
    }

    /**
     * The countdown is stopped first so its callback no longer updates the title or triggers a
     * session refresh after the view is gone.
     */
    @Override
    public void onDestroyView() {
        mPrizesTitleTimer.stop();
        super.onDestroyView();
    }

    /**
     * Without a share deadline the plain title is shown; otherwise a countdown runs against the
     * deadline using the game's server time difference and rewrites the title on each tick.
     */
    private void bindPrizesTitle() {
        // get
        Calendar availableUntil = mSession == null ? null : mSession.getShareAvailableUntilCalendar();

        // timer
        mPrizesTitleTimer.stop();
        if (availableUntil == null) {
            ViewHelper.setOrHide(mPrizesTitle, R.string.game_prizes_title);
        } else {
            mPrizesTitleTimer.start(mSession.game.getServerTimeDifference(), availableUntil, true, new DoneHandler<DateHelper.Period>() {
                @Override
                public void onDone(DateHelper.Period value) {
                    String timeString;
                    // Once the deadline passes the timer stops, the session is refetched at most
                    // once per fragment, and the title shows 00:00 in place of a negative time.
                    if (value.isNegative()) {
                        mPrizesTitleTimer.stop();
                        if (!mSessionRefreshedDueToTime) {
                            mSessionRefreshedDueToTime = true;
                            setCheckSession(true);
                            attemptGetSession();
                        }
                        timeString = "00:00";
                    } else {
                        timeString = value.format(1);
                    }
                    ViewHelper.setTextOccurrence(mPrizesTitle
                            , R.color.text_light
                            , R.dimen.text_size_semi
                            , true
                            , false
                            , R.string.game_prizes_title_timer_format
                            , timeString);
                }

                @Override
                public void onFailure(Throwable e) {
                    // nothing to do
                }
            });
        }
    }

    // mark: section prizes

    private void bindPrizes() {
        // session
        if (mSession == null) return;

        // views
        mPrizesContainer.removeAllViews();

        // prizes
        boolean hasShow = false;
        // Rows need a result prize; without one, or with no tickets, the whole upper prizes
        // container is hidden.
        if (mSession.result_prize != null && mSession.hasTickets()) {
            int count = mSession.tickets.size();
            for (int index = 0; index < count; index++) {
                WinGameV2Ticket ticket = mSession.getTicket(index);
                if (ticket == null) continue;
                if (ticket.isTicketOwnershipOwnedOrPaymentRequired()) continue;
                View prizeView = mInflater.inflate(R.layout.list_view_row_game_won_accept_prize, mPrizesContainer, false);
                bindPrize(prizeView, mSession.result_prize, ticket);
                ViewHelper.setTag(ticket.getId(), prizeView);
                ViewHelper.setClickListener(prizeView, this);
                mPrizesContainer.addView(prizeView);
                hasShow = true;
            }

            // Uses the stored colors so new rows get the same tint as a full setColors pass.
            setColorsForPrizes(mColors);
        }

        // show/hide
        ViewHelper.setVisible(mPrizesContainerUpper, hasShow);
    }

    /**
     * Fills either the top prize card (ticket null) or a ticket row. owned is true for a null
     * ticket or any non-sharable one; a sharable ticket dims the title to 0.3 and swaps the shared
     * status and icon for the share icon.
     */
    private void bindPrize(View rootView, WinGameV2Prize prize, WinGameV2Ticket ticket) {
        // check
        if (rootView == null) return;

        // owned
        boolean owned = !(ticket != null && ticket.isTicketOwnershipSharable());

        // photo
        ImageView ivPhoto = rootView.findViewById(R.id.prize_photo);
        // The photo is the same for every card, coming from the session's game and the current
        // event, not from the ticket.
        String photo = getTicketPhoto(mSession == null ? null : mSession.game, mEvent);
        if (TextUtils.isEmpty(photo)) {
            ViewHelper.setOrHide(ivPhoto, R.drawable.ic_empty_prize);
        } else {
            // Images are resized to an 80dp square with 15dp rounded corners, and the empty-prize
            // drawable covers loading, errors and a missing photo.
            int size = Tools.dpToPx(80);
            int margin = Tools.dpToPx(15);
            ViewHelper.setPicasso(ivPhoto, Picasso.get()
                    .load(Resizer.resizeSquare250(photo))
                    .noFade()
                    .resize(size, size)
                    .centerInside()
                    .placeholder(R.drawable.ic_empty_prize)
                    .error(R.drawable.ic_empty_prize)
                    .transform(new RoundedCornersTransformation(margin, 0)), false);
        }

        // title
        TextView tvTitle = rootView.findViewById(R.id.prize_title);
        ViewHelper.setOrHide(tvTitle, prize == null ? null
                : !TextUtils.isEmpty(prize.ticket_title)
                ? prize.ticket_title
                : prize.prize_title);
        ViewHelper.setAlpha(tvTitle, owned ? 1.0f : 0.3f);

        // subtitle
        TextView tvSubtitle = rootView.findViewById(R.id.prize_subtitle);
        String ownerName = getString(prize == null ? R.string.empty : prize.getTypeName(false)).toLowerCase();
        if (tvSubtitle != null) {
            int icon = prize == null ? R.drawable.empty : prize.getTypeIcon();
            ViewHelper.setOrHide(tvSubtitle, R.string.game_prize_your_format, ownerName);
            // The type icon and its 4dp padding are only set when the subtitle is visible; with
            // the empty drawable the padding drops to 0.
            if (ViewHelper.anyVisible(tvSubtitle)) {
                int margin = Tools.dpToPx(4);
                tvSubtitle.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
                tvSubtitle.setCompoundDrawablePadding(icon != R.drawable.empty ? margin : 0);
            }
        }

        // status
        TextView tvStatusShare = rootView.findViewById(R.id.prize_status_share);
        // An owned card gets an empty string as the format argument; a sharable one gets the
        // lowercased prize type name.
        ViewHelper.setOrHide(tvStatusShare, R.string.game_prize_owner_share_format, owned ? "" : ownerName);
        ViewHelper.setVisible(rootView.findViewById(R.id.prize_status_shared), owned);
        ViewHelper.setVisible(rootView.findViewById(R.id.prize_icon_share), !owned);
        ViewHelper.setVisible(rootView.findViewById(R.id.prize_icon_shared), owned);
    }

    // mark: section status

    private void bindStatus() {
        // context
        Context context = getContext();
        if (context == null) return;

        // setup
        int count = mSession == null ? 0 : mSession.getTicketsNotOwnedCount();
        int hours = mSession == null ? 12 : mSession.getHoursToClaimByOthers();

        // Chooses the empty string for zero, "friend" for one and "friends" otherwise, e.g. 3
        // gives "3 friends".
        String name = context.getString(count < 1 ? R.string.empty : (count == 1 ? R.string.friend : R.string.friends)).toLowerCase();

        // set
        ViewHelper.setOrHide(mStatus, R.string.game_won_status_format, (count + " " + name), hours);
    }

    // mark: section interaction

    @Override
    public void onClick(View view) {
        // context
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        // id
        switch (view.getId()) {
            // A tapped ticket row is looked up by its tag id; only sharable tickets open the
            // invite dialog, and both dialog outcomes refetch the session so the rows reflect the
            // transfer.
            case R.id.item_ticket: {
                if (mSession == null) return;
                if (!mSession.hasTickets()) return;

                Integer id = ViewHelper.getTagInt(view, -1);
                if (id == null || id < 0) return;

                WinGameV2Ticket ticket = mSession.getTicketById(id);
                if (ticket == null) return;
                if (!ticket.isTicketOwnershipSharable()) return;

                InviteDialog dialog = new InviteDialog(activity);
                dialog.setSharingContext("ticket_transfer");
                dialog.setObjectId(ticket.getId());
                dialog.setListener(new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        attemptGetSession();
                    }

                    @Override
                    public void onFailure() {
                        attemptGetSession();
                    }
                });
                dialog.show();
            }
            break;

            // Decrement works on a fresh state without visibility. A count of 1 always becomes 0
            // and starts the decline flow whatever min is; otherwise the new count is stored only
            // if it stays at or above min, e.g. min 2 and count 2 does nothing.
            case R.id.decrement: {
                // state
                TicketsState state = getState(false);
                if (state == null) return;

                // update
                state.count--;
                if (!ensureSelectedManager()) return;

                // decline
                if (state.count < 1) {
                    // The claim fragment's decline step yields a string that is passed on as the
                    // decline request's given value; after a successful decline the declined
                    // dialog leads to the new session's deeplink either way.
                    WinGameV2WonClaimFragment.declineSession(activity, this, mSession, new DoneHandler<String>() {
                        @Override
                        public void onDone(String value) {
                            attemptDecline(value, new DoneHandler<WinGameV2Session>() {
                                @Override
                                public void onDone(final WinGameV2Session session) {
                                    // context
                                    FragmentActivity activity = getActivity();
                                    if (activity == null) return;

                                    // prize declined
                                    PrizeDeclinedDialog declinedDialog = new PrizeDeclinedDialog(activity);
                                    declinedDialog.setListener(new SuccessHandler() {
                                        @Override
                                        public void onSuccess() {
                                            Activity activity = getActivity();
                                            if (activity == null) return;
                                            // The activity is finished with no transition
                                            // animation after starting the deeplink target.
                                            BaseActivity.startActivityFromUri(activity, session.getDeeplink());
                                            activity.finish();
                                            TransitionsHelper.setNone(activity);
                                        }

                                        @Override
                                        public void onFailure() {
                                            Activity activity = getActivity();
                                            if (activity == null) return;
                                            BaseActivity.startActivityFromUri(activity, session.getDeeplink());
                                            activity.finish();
                                            TransitionsHelper.setNone(activity);
                                        }
                                    });
                                    declinedDialog.show();
                                }

                                @Override
                                public void onFailure(Throwable e) {
                                    // nothing to do
                                }
                            });
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            // nothing to do
                        }
                    });
                }

                // count
                else {
                    if (state.min > state.count) return;
                    mSelected.set(state.count);
                    bindState();
                }
            }
            break;

            // Increment stops at total, e.g. total 4 and count 4 gives 5 and returns without
            // storing.
            case R.id.increment: {
                // state
                TicketsState state = getState(false);
                if (state == null) return;

                // increment
                state.count++;
                if (state.count > state.total) return;
                if (!ensureSelectedManager()) return;
                mSelected.set(state.count);
                bindState();
            }
            break;

            case R.id.action_close_icon:
                BaseWinGameV2Activity.finish(activity, mSession);
                break;

            // Continue is ignored while a request is running and only sends the prizes when the
            // selection equals min; any other selection shows the continue error dialog.
            case R.id.action_button: {
                // valid
                if (mSession == null) return;
                if (isProgress()) return;

                // state
                TicketsState state = getState(false);
                if (state == null) return;

                // action
                SuccessHandler confirmation = new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        if (getActivity() == null) return;
                        // Checked again in case a request started after the outer check.
                        if (isProgress()) return;

                        // send
                        attemptPrizesSent(new DoneHandler<WinGameV2Session>() {
                            @Override
                            public void onDone(WinGameV2Session session) {
                                // context
                                Activity activity = getActivity();
                                if (activity == null) return;

                                // next
                                BaseActivity.startActivityFromUri(activity, session.getDeeplink());
                                activity.finish();
                                TransitionsHelper.setNone(activity);
                            }

                            @Override
                            public void onFailure(Throwable e) {
                                // nothing to do
                            }
                        });
                    }
                };

                // dialog
                if (state.isContinueActive()) {
                    confirmation.onSuccess();
                } else {
                    new GameShareContinueErrorInfoDialog(activity, null).show();
                }
            }
            break;

            default:
                break;
        }
    }

    // mark: section async

    @Override
    protected void toggleProgress(boolean toggle) {
        super.toggleProgress(toggle);
        if (mButtonAction != null) mButtonAction.toggleProgress(toggle);
    }

    @Override
    protected boolean isProgress() {
        return mButtonAction != null ? mButtonAction.isProgress() : super.isProgress();
    }

    /**
     * Returns with no callback if the fragment has no activity. A missing session uuid or no
     * connection calls handler.onFailure with a null throwable, the latter also showing the
     * no-connection dialog. Otherwise progress turns on before the call is enqueued, and the
     * result goes through the shared session response and failure handlers.
     */
    private void attemptPrizesSent(final DoneHandler<WinGameV2Session> handler) {
        // context
        Activity activity = getActivity();
        if (activity == null) return;

        // id
        if (TextUtils.isEmpty(mSessionUuid)) {
            if (handler !=  null) handler.onFailure(null);
            return;
        }

        // connection
        if (!Connectivity.hasAny(activity)) {
            new NoConnectionDialog(activity).show();
            if (handler !=  null) handler.onFailure(null);
            return;
        }

        toggleProgress(true);

        Call<WinGameV2Session> call = mService.gameSessionPlaySendPrizes(mSessionUuid);
        call.enqueue(new Callback<WinGameV2Session>() {
            @Override
            public void onResponse(Call<WinGameV2Session> call, Response<WinGameV2Session> response) {
                handleSessionResponse(response, handler);
            }

            @Override
            public void onFailure(Call<WinGameV2Session> call, Throwable t) {
                handleSessionFailure(call, t, handler);
            }
        });
    }

    /**
     * Same guards and flow as attemptPrizesSent, but the decline request also sends the given
     * value from the decline step.
     */
    private void attemptDecline(String given, final DoneHandler<WinGameV2Session> handler) {
        // context
        Activity activity = getActivity();
        if (activity == null) return;

        // id
        if (TextUtils.isEmpty(mSessionUuid)) {
            if (handler !=  null) handler.onFailure(null);
            return;
        }

        // connection
        if (!Connectivity.hasAny(activity)) {
            new NoConnectionDialog(activity).show();
            if (handler !=  null) handler.onFailure(null);
            return;
        }

        toggleProgress(true);

        Call<WinGameV2Session> call = mService.gameSessionDecline(mSessionUuid, given);
        call.enqueue(new Callback<WinGameV2Session>() {
            @Override
            public void onResponse(Call<WinGameV2Session> call, Response<WinGameV2Session> response) {
                handleSessionResponse(response, handler);
            }

            @Override
            public void onFailure(Call<WinGameV2Session> call, Throwable t) {
                handleSessionFailure(call, t, handler);
            }
        });
    }
}
