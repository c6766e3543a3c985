/*
 * Shows the prize a user won in a win-game session and lets them claim it or pass on it. The view
 * is bound in onCreateView, and setGameData and setCard fill the result card, long name and footer
 * from the shared mSession. A claim tap sends a claim request with mSessionUuid through mService;
 * on success the app opens the returned session's deeplink and closes the activity. A pass tap
 * goes through declineSession, which shows a confirmation dialog and then a reason dialog;
 * getReason turns the choice into a code, attemptDecline sends it, and a "declined" dialog leads
 * to the same deeplink exit. The claim button's progress state acts as the busy flag that blocks
 * repeated taps.
 */
package com.bravelin.view.fragment.wingamev2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.api.data.win.v2.WinGameV2Colors;
import com.bravelin.api.data.win.v2.WinGameV2Prize;
import com.bravelin.api.data.win.v2.WinGameV2Session;
import com.bravelin.tools.Connectivity;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.wingamev2.BaseWinGameV2Activity;
import com.bravelin.view.dialog.ConfirmDialog;
import com.bravelin.view.dialog.NoConnectionDialog;
import com.bravelin.view.dialog.PrizeDeclineDialog;
import com.bravelin.view.dialog.PrizeDeclinedDialog;
import com.bravelin.view.widget.ProgressButtonWidget;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Session data (mSession, mSessionUuid) and the request service mService are not declared here;
 * they come from BaseWinGameV2Fragment and are only read by this class.
 */
public class WinGameV2WonClaimFragment extends BaseWinGameV2Fragment implements View.OnClickListener {

    private ImageView mCloseButton;
    private TextView mTitle;
    private View mCard;
    private TextView mLongName;
    private TextView mFooter;
    private ProgressButtonWidget mButtonClaim;
    private TextView mButtonPass;

    /**
     * Delegates to the base factory, passing the launching intent and a fresh instance of this
     * fragment.
     */
    public static BaseWinGameV2Fragment instance(Intent intent) {
        return BaseWinGameV2Fragment.instance(intent, new WinGameV2WonClaimFragment());
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setCheckSession(true);
        View view = inflater.inflate(R.layout.fragment_win_game_v2_won_claim, container, false);
        mCloseButton = view.findViewById(R.id.action_close_icon);
        mTitle = view.findViewById(R.id.title);
        mCard = view.findViewById(R.id.card_result);
        mLongName = view.findViewById(R.id.long_name);
        mFooter = view.findViewById(R.id.footer);
        // The widget is given this fragment along with the claim_button view, and clicks with that
        // id are handled in onClick.
        mButtonClaim = new ProgressButtonWidget(view.findViewById(R.id.claim_button), this);
        mButtonPass = view.findViewById(R.id.pass_button);

        // When the base helper returns false, the view is returned without a listener on the pass
        // button.
        if (!onCreateViewHelper(view)) {
            return view;
        }

        // Only the pass button is registered here; the claim button is wired through its widget.
        ViewHelper.setClickListener(this, mButtonPass);

        return view;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void setEventData() {

    }

    /**
     * Does nothing without a session or an attached context; context is needed to format the
     * additional prize and the footer string.
     */
    @Override
    protected void setGameData() {
        if (mSession == null) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        setCard(mCard, mSession.result, mSession.result_prize);
        // The long name is hidden when there is no prize or the prize is points, since a points
        // card already shows its value on the face.
        ViewHelper.setOrHide(mLongName, mSession.result_prize == null || mSession.result_prize.isPrizeTypePoints() ? null : mSession.result_prize.prize_title);
        String additionalPrize = mSession.result_prize != null ? mSession.result_prize.formatAdditionalPrize(context) : null;
        // When there is no additional prize, an empty string is passed, so setOrHide receives no
        // text for the footer.
        String footer = TextUtils.isEmpty(additionalPrize) ? "" : context.getString(R.string.game_won_claim_footer_format, additionalPrize);
        ViewHelper.setOrHide(mFooter, footer);
    }

    /**
     * The base colors are applied first; a null or default palette then stops here, so only custom
     * palettes tint the close icon and recolor the claim button.
     */
    @Override
    protected void setColors(WinGameV2Colors colors) {
        super.setColors(colors);

        if (colors == null || colors.isDefault()) {
            return;
        }

        ViewHelper.setTintInt(mCloseButton, colors.getPrimaryTextColor());

        mButtonClaim.setBackgroundTintInt(colors.getPrimaryColor());
        mButtonClaim.setTextColorInt(colors.getPrimaryTextColor());
    }

    /**
     * Builds the card face from the session result and optional prize. The card is not shown when
     * there is no session, or when the result is empty or equals "hidden". With no prize, the
     * title and icon come from WinGameV2CardsFragment by result. A points prize shows the fixed
     * points title, the logo and the formatted value, with no icon. Any other prize shows its
     * short title and either its image or the result's fallback icon.
     */
    private void setCard(View card, String result, @Nullable WinGameV2Prize prize) {

        if (card == null) {
            return;
        }

        if (mSession == null) {
            ViewHelper.setVisibleOrInvisible(card, false);
            return;
        }

        if (TextUtils.isEmpty(result) || TextUtils.equals(result, "hidden")) {
            ViewHelper.setVisibleOrInvisible(card, false);
            return;
        }

        View face = card.findViewById(R.id.card_face);
        TextView faceTitle = card.findViewById(R.id.card_face_title);
        ImageView faceIcon = card.findViewById(R.id.card_face_icon);
        View facePointsLogo = card.findViewById(R.id.card_face_points_logo);
        TextView facePointsValue = card.findViewById(R.id.card_face_points_value);

        // Points logo and value are hidden together here because there is no prize whose points
        // could be shown.
        if (prize == null) {
            ViewHelper.setVisible(false, facePointsLogo, facePointsValue);
            ViewHelper.setOrHide(faceTitle, WinGameV2CardsFragment.getCardTitle(result));
            ViewHelper.setOrHide(faceIcon, WinGameV2CardsFragment.getCardIcon(result));
        } else {
            ViewHelper.setVisible(facePointsLogo, prize.isPrizeTypePoints());
            String title = prize.prize_title_short;
            if (prize.isPrizeTypePoints()) {
                ViewHelper.setOrHide(faceTitle, R.string.game_card_title_points);
            } else {
                ViewHelper.setOrHide(faceTitle, title);
            }

            ViewHelper.setOrHide(facePointsValue, prize.isPrizeTypePoints() ? prize.formatAppicPoints() : null);
            if (prize.isPrizeTypePoints()) {
                ViewHelper.setVisible(faceIcon, false);
            } else {
                // An empty prize_image falls back to the icon for the result string, the same icon
                // used when there is no prize.
                if (TextUtils.isEmpty(prize.prize_image)) {
                    ViewHelper.setOrHide(faceIcon, WinGameV2CardsFragment.getCardIcon(result));
                } else {
                    ViewHelper.setVisible(faceIcon, true);
                    ViewHelper.setPicasso(faceIcon, getPrizeImageRequest(prize.prize_image), false);
                }
            }
        }

        // The face is shown if its title or icon is visible, and the card only if the face is.
        // Example: a points prize hides the icon but sets the title, so both face and card show.
        ViewHelper.setVisible(face, ViewHelper.anyVisible(faceTitle, faceIcon));
        ViewHelper.setVisibleOrInvisible(card, ViewHelper.anyVisible(face));
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The close icon, the claim button and the pass button are told apart by view id; any
        // other id is ignored.
        final int id = view.getId();
        if (id == R.id.action_close_icon) {
            BaseWinGameV2Activity.finish(activity, mSession);
        }

        else if (id == R.id.claim_button) {
            // A claim already in flight keeps the button in progress, so a second tap is dropped
            // instead of sending another claim.
            if (isProgress()) {
                return;
            }
            attemptClaim(new DoneHandler<WinGameV2Session>() {
                @Override
                public void onDone(WinGameV2Session session) {

                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }

                    // The deeplink comes from the session returned by the claim call, not from
                    // mSession. Opening it before finishing keeps the navigation going, and
                    // setNone removes the exit transition.
                    BaseActivity.startActivityFromUri(activity, session.getDeeplink());
                    activity.finish();
                    TransitionsHelper.setNone(activity);
                }
                @Override
                public void onFailure(Throwable throwable) {}
            });
        }

        else if (id == R.id.pass_button) {
            // Decline runs in three steps: confirm and reason dialogs, then the decline request,
            // then the declined dialog.
            declineSession(activity, this, mSession, new DoneHandler<String>() {
                @Override
                public void onDone(String reason) {
                    attemptDecline(reason, new DoneHandler<WinGameV2Session>() {
                        @Override
                        public void onDone(WinGameV2Session session) {
                            FragmentActivity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            // The success and failure callbacks of this dialog run the same code,
                            // so any way of leaving the dialog opens the session deeplink and
                            // finishes the activity.
                            PrizeDeclinedDialog dialog = new PrizeDeclinedDialog(activity);
                            dialog.setListener(new SuccessHandler() {
                                @Override
                                public void onSuccess() {
                                    Activity activity = getActivity();
                                    if (activity == null) {
                                        return;
                                    }
                                    BaseActivity.startActivityFromUri(activity, session.getDeeplink());
                                    activity.finish();
                                    TransitionsHelper.setNone(activity);
                                }

                                @Override
                                public void onFailure() {
                                    Activity activity = getActivity();
                                    if (activity == null) {
                                        return;
                                    }
                                    BaseActivity.startActivityFromUri(activity, session.getDeeplink());
                                    activity.finish();
                                    TransitionsHelper.setNone(activity);
                                }
                            });
                            dialog.show();
                        }
                        @Override
                        public void onFailure(Throwable throwable) {}
                    });
                }
                @Override
                public void onFailure(Throwable throwable) {}
            });
        }
    }

    /**
     * Static, and takes the fragment explicitly, so it reads and sets progress only through that
     * fragment. It returns at once if the fragment is busy. Progress is switched on while the
     * dialogs are built and switched off after show() returns. The handler receives the reason
     * string only after both dialogs are accepted.
     */
    public static void declineSession(Activity activity, BaseWinGameV2Fragment fragment, WinGameV2Session session, DoneHandler<String> handler) {
        if (fragment.isProgress()) {
            return;
        }

        fragment.toggleProgress(true);

        String type = session == null || session.result_prize == null ? null : session.result_prize.prize_type;
        // A missing prize type is treated as "free_ticket", both for the reason dialog's content
        // and for the reason code mapping.
        type = TextUtils.isEmpty(type) ? "free_ticket" : type;
        // Copied into a separate variable because the anonymous listeners below may only capture
        // effectively final locals, and type is reassigned above.
        String finalType = type;

        ConfirmDialog dialog = new ConfirmDialog(activity, activity.getString(R.string.game_decline_confirm_title), "");
        dialog.setOkButton(R.string.game_decline_confirm_ok);
        dialog.setCancelButton(R.string.game_decline_confirm_cancel);
        dialog.setOnCreatedListener(new SuccessHandler() {
            @Override
            public void onSuccess() {
                // Gravity is set in the created listener, after the dialog has built its views.
                dialog.setTextGravity(Gravity.CENTER_HORIZONTAL);
            }
        });
        dialog.setListener(new SuccessHandler() {
            @Override
            public void onSuccess() {
                if (activity == null) {
                    return;
                }
                PrizeDeclineDialog prizeDeclineDialog = new PrizeDeclineDialog(activity, finalType);
                prizeDeclineDialog.setOnCreatedListener(new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        prizeDeclineDialog.setTextGravity(Gravity.CENTER_HORIZONTAL);
                    }
                });
                prizeDeclineDialog.setListener(new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        int selection = prizeDeclineDialog.getSelection();
                        // Choosing option_5 never produces a reason, and neither does confirming
                        // while the fragment is busy. For an unknown prize type getReason returns
                        // null, and that null still reaches the handler.
                        if (selection != R.id.option_5 && !fragment.isProgress()) {
                            if (handler != null) {
                                handler.onDone(getReason(selection, finalType));
                            }
                        }
                    }
                });
                prizeDeclineDialog.show();
            }
            @Override
            public void onFailure() {}
        });
        dialog.show();

        fragment.toggleProgress(false);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void toggleProgress(boolean progress) {
        super.toggleProgress(progress);

        if (mButtonClaim != null) {
            mButtonClaim.toggleProgress(progress);
        }
    }

    /**
     * While the claim button exists, its state decides; the base state is used only before the
     * views are bound.
     */
    @Override
    protected boolean isProgress() {
        if (mButtonClaim != null) {
            return mButtonClaim.isProgress();
        }

        return super.isProgress();
    }

    // Maps the selected decline option and prize type to the reason code sent to the server
    private static String getReason(int selection, String type) {
        // Each prize type owns a block of four codes, options 1 to 4 in order. Example: "product"
        // with option_3 gives "2", "free_ticket" with option_1 gives "4". Any other option or type
        // falls through to null.
        if (TextUtils.equals(type, "product")) {
            switch (selection) {
                case R.id.option_1:
                    return "0";
                case R.id.option_2:
                    return "1";
                case R.id.option_3:
                    return "2";
                case R.id.option_4:
                    return "3";
            }
        }

        else if (TextUtils.equals(type, "free_ticket")) {
            switch (selection) {
                case R.id.option_1:
                    return "4";
                case R.id.option_2:
                    return "5";
                case R.id.option_3:
                    return "6";
                case R.id.option_4:
                    return "7";
            }
        }

        else if (TextUtils.equals(type, "appic_points")) {
            switch (selection) {
                case R.id.option_1:
                    return "8";
                case R.id.option_2:
                    return "9";
                case R.id.option_3:
                    return "10";
                case R.id.option_4:
                    return "11";
            }
        }

        return null;
    }

    /**
     * Checks run in order: attached activity, session uuid, connectivity. A missing activity
     * returns without calling the handler; a missing uuid or no connection calls onFailure with a
     * null throwable, and the latter also shows the no-connection dialog.
     */
    private void attemptClaim(final DoneHandler<WinGameV2Session> handler) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (TextUtils.isEmpty(mSessionUuid)) {
            if (handler != null) {
                handler.onFailure(null);
            }
            return;
        }

        if (!Connectivity.hasAny(activity)) {
            NoConnectionDialog dialog = new NoConnectionDialog(activity);
            dialog.show();

            if (handler != null) {
                handler.onFailure(null);
            }

            return;
        }

        // Progress is switched on only once every check has passed, just before the request is
        // queued; the queued call's result is passed, together with the handler, to
        // handleSessionResponse or handleSessionFailure.
        toggleProgress(true);

        mService.gameSessionClaim(mSessionUuid).enqueue(new Callback<WinGameV2Session>() {
            @Override
            public void onResponse(Call<WinGameV2Session> call, Response<WinGameV2Session> response) {
                handleSessionResponse(response, handler);
            }
            @Override
            public void onFailure(Call<WinGameV2Session> call, Throwable throwable) {
                handleSessionFailure(call, throwable, handler);
            }
        });
    }

    /**
     * Follows the same checks and order as attemptClaim, but sends the decline endpoint the reason
     * code from getReason, which may be null.
     */
    private void attemptDecline(String reason, final DoneHandler<WinGameV2Session> handler) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (TextUtils.isEmpty(mSessionUuid)) {
            if (handler != null) {
                handler.onFailure(null);
            }
            return;
        }

        if (!Connectivity.hasAny(activity)) {
            NoConnectionDialog dialog = new NoConnectionDialog(activity);
            dialog.show();

            if (handler != null) {
                handler.onFailure(null);
            }

            return;
        }

        toggleProgress(true);

        mService.gameSessionDecline(mSessionUuid, reason).enqueue(new Callback<WinGameV2Session>() {
            @Override
            public void onResponse(Call<WinGameV2Session> call, Response<WinGameV2Session> response) {
                handleSessionResponse(response, handler);
            }
            @Override
            public void onFailure(Call<WinGameV2Session> call, Throwable throwable) {
                handleSessionFailure(call, throwable, handler);
            }
        });
    }
}
