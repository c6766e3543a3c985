/*
 * Runs a nine-card pick game screen: cards can be dealt out from a pile, the player taps one card,
 * confirms it on an overlay, and the server's answer flips that card and then shows every card
 * before the screen closes. setGameData picks the entry step from the session's current screen:
 * either the deal animation, which ends in a shuffle request, or the pick step directly. Which
 * step is active is never stored in a field; it is read back from the visibility of the confirm
 * overlay, the pick title and the confirm button. mSession, mColors, mRoot and mService come from
 * the base fragment and are shared by every step, and both server calls route their answers
 * through the base fragment's session handlers.
 */
package com.bravelin.view.fragment.wingamev2;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SizeF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.vectordrawable.graphics.drawable.AnimatorInflaterCompat;

import com.bravelin.R;
import com.bravelin.api.contracts.WinGameV2InitRequest;
import com.bravelin.api.contracts.WinGameV2PickRequest;
import com.bravelin.api.data.win.v2.WinGameV2Colors;
import com.bravelin.api.data.win.v2.WinGameV2Prize;
import com.bravelin.api.data.win.v2.WinGameV2Session;
import com.bravelin.tools.Connectivity;
import com.bravelin.tools.Tools;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.wingamev2.BaseWinGameV2Activity;
import com.bravelin.view.dialog.NoConnectionDialog;
import com.bravelin.view.widget.ProgressButtonWidget;
import com.google.common.collect.Lists;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Each card index 0 to 8 has two views, one in the pick container and one in the confirm overlay,
 * both found by the same child ids. The index is also the card_index sent to the server.
 */
public class WinGameV2CardsFragment extends BaseWinGameV2Fragment implements View.OnClickListener {
    /**
     * Time the view was created. It seeds mRandom and is the start point for shake_time_ms in
     * attemptShuffle.
     */
    private long mOpenMs;
    /**
     * Seeded from mOpenMs and used only for the tilt of dealt cards, so the tilt pattern depends
     * on the open time.
     */
    private Random mRandom;
    /**
     * Pick-step container. moveToBottomCenter also makes it the direct parent of every dealt card.
     */
    private ViewGroup mStep1Pick;
    /**
     * Confirm overlay. Its visibility, together with the confirm button's, decides isStepConfirm
     * and isStepResult.
     */
    private View mStep2Confirm;
    /**
     * Part of the overlay that fades in through revealContainer each time the confirm step is
     * shown.
     */
    private View mStep2ConfirmAnimate;
    private ImageView mCloseButton;

    /**
     * Must be visible for isStepPick to be true, so hiding it blocks card taps.
     */
    private TextView mTitlePick;
    private View mCard0Pick;
    private View mCard1Pick;
    private View mCard2Pick;
    private View mCard3Pick;
    private View mCard4Pick;
    private View mCard5Pick;
    private View mCard6Pick;
    private View mCard7Pick;
    private View mCard8Pick;
    /**
     * Deck icons of the pick cards. bindDeck loads the same image request into all of them.
     */
    private ImageView mCard0PickDeck;
    private ImageView mCard1PickDeck;
    private ImageView mCard2PickDeck;
    private ImageView mCard3PickDeck;
    private ImageView mCard4PickDeck;
    private ImageView mCard5PickDeck;
    private ImageView mCard6PickDeck;
    private ImageView mCard7PickDeck;
    private ImageView mCard8PickDeck;

    /**
     * Title of the overlay: a weighted random prompt during confirm, the result text after a pick.
     */
    private TextView mTitleConfirm;
    private View mCard0Confirm;
    private View mCard1Confirm;
    private View mCard2Confirm;
    private View mCard3Confirm;
    private View mCard4Confirm;
    private View mCard5Confirm;
    private View mCard6Confirm;
    private View mCard7Confirm;
    private View mCard8Confirm;
    private ImageView mCard0ConfirmDeck;
    private ImageView mCard1ConfirmDeck;
    private ImageView mCard2ConfirmDeck;
    private ImageView mCard3ConfirmDeck;
    private ImageView mCard4ConfirmDeck;
    private ImageView mCard5ConfirmDeck;
    private ImageView mCard6ConfirmDeck;
    private ImageView mCard7ConfirmDeck;
    private ImageView mCard8ConfirmDeck;

    /**
     * Confirm action of the overlay. It also carries the progress state that isProgress and
     * toggleProgress read and write.
     */
    private ProgressButtonWidget mConfirmButton;

    /**
     * Screen y of the pick container. It is subtracted from card screen positions so that target y
     * values are relative to the container.
     */
    private int mRootTop;
    /**
     * Index i holds the {x, y} target of card i, with y relative to mRootTop. It is filled by
     * setStepDeal after layout.
     */
    private final ArrayList<int[]> mTargetLocations = new ArrayList<>(9);
    /**
     * Card size measured after layout. moveToBottomCenter uses it for the layout params it gives
     * each reparented card.
     */
    private int mCardWidth;
    private int mCardHeight;

    /**
     * Flip animators shared by every card. reveal retargets them per card. Both are null if
     * inflating them threw.
     */
    private AnimatorSet mFlipCardFrontAnimator;
    private AnimatorSet mFlipCardBackAnimator;
    /**
     * Computed card size, cached so calculateCardSize runs only once per fragment instance.
     */
    private SizeF mCardSize;

    /**
     * Hands a new instance and the intent to the base factory.
     */
    public static BaseWinGameV2Fragment instance(Intent intent) {
        return instance(intent, new WinGameV2CardsFragment());
    }

    /**
     * Order matters here. The views are looked up and sized before the base helper runs, and the
     * confirm overlay's click listener is attached only when that helper returns true.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_win_game_v2_cards, container, false);

        // One timestamp serves as both the random seed and the start of the shake timer.
        mOpenMs = System.currentTimeMillis();
        mRandom = new Random(mOpenMs);
        // If inflation fails for either animator, both are cleared together, so they are either
        // both set or both null.
        try {
            mFlipCardFrontAnimator = (AnimatorSet) AnimatorInflaterCompat.loadAnimator(getContext(), R.animator.flip_card_front_animator);
            mFlipCardBackAnimator = (AnimatorSet) AnimatorInflaterCompat.loadAnimator(getContext(), R.animator.flip_card_back_animator);
        } catch (final Throwable error) {
            mFlipCardFrontAnimator = null;
            mFlipCardBackAnimator = null;
        }

        // The close icon is tinted in setColors and handled in onClick.
        mCloseButton = view.findViewById(R.id.action_close_icon);

        // Lookups are scoped to the container and then to each card, because all nine cards, and
        // the overlay copies too, reuse the same child ids.
        mStep1Pick = view.findViewById(R.id.pick_container);
        mTitlePick = mStep1Pick.findViewById(R.id.title_pick);
        mCard0Pick = mStep1Pick.findViewById(R.id.card_0);
        mCard1Pick = mStep1Pick.findViewById(R.id.card_1);
        mCard2Pick = mStep1Pick.findViewById(R.id.card_2);
        mCard3Pick = mStep1Pick.findViewById(R.id.card_3);
        mCard4Pick = mStep1Pick.findViewById(R.id.card_4);
        mCard5Pick = mStep1Pick.findViewById(R.id.card_5);
        mCard6Pick = mStep1Pick.findViewById(R.id.card_6);
        mCard7Pick = mStep1Pick.findViewById(R.id.card_7);
        mCard8Pick = mStep1Pick.findViewById(R.id.card_8);
        mCard0PickDeck = mCard0Pick.findViewById(R.id.card_deck_icon);
        mCard1PickDeck = mCard1Pick.findViewById(R.id.card_deck_icon);
        mCard2PickDeck = mCard2Pick.findViewById(R.id.card_deck_icon);
        mCard3PickDeck = mCard3Pick.findViewById(R.id.card_deck_icon);
        mCard4PickDeck = mCard4Pick.findViewById(R.id.card_deck_icon);
        mCard5PickDeck = mCard5Pick.findViewById(R.id.card_deck_icon);
        mCard6PickDeck = mCard6Pick.findViewById(R.id.card_deck_icon);
        mCard7PickDeck = mCard7Pick.findViewById(R.id.card_deck_icon);
        mCard8PickDeck = mCard8Pick.findViewById(R.id.card_deck_icon);

        // The overlay holds a second set of nine cards with the same ids. Only the selected one is
        // shown during confirm.
        mStep2Confirm = view.findViewById(R.id.confirm_container);
        mStep2ConfirmAnimate = view.findViewById(R.id.confirm_animate);
        mTitleConfirm = mStep2Confirm.findViewById(R.id.title_confirm);
        mCard0Confirm = mStep2Confirm.findViewById(R.id.card_0);
        mCard1Confirm = mStep2Confirm.findViewById(R.id.card_1);
        mCard2Confirm = mStep2Confirm.findViewById(R.id.card_2);
        mCard3Confirm = mStep2Confirm.findViewById(R.id.card_3);
        mCard4Confirm = mStep2Confirm.findViewById(R.id.card_4);
        mCard5Confirm = mStep2Confirm.findViewById(R.id.card_5);
        mCard6Confirm = mStep2Confirm.findViewById(R.id.card_6);
        mCard7Confirm = mStep2Confirm.findViewById(R.id.card_7);
        mCard8Confirm = mStep2Confirm.findViewById(R.id.card_8);
        mCard0ConfirmDeck = mCard0Confirm.findViewById(R.id.card_deck_icon);
        mCard1ConfirmDeck = mCard1Confirm.findViewById(R.id.card_deck_icon);
        mCard2ConfirmDeck = mCard2Confirm.findViewById(R.id.card_deck_icon);
        mCard3ConfirmDeck = mCard3Confirm.findViewById(R.id.card_deck_icon);
        mCard4ConfirmDeck = mCard4Confirm.findViewById(R.id.card_deck_icon);
        mCard5ConfirmDeck = mCard5Confirm.findViewById(R.id.card_deck_icon);
        mCard6ConfirmDeck = mCard6Confirm.findViewById(R.id.card_deck_icon);
        mCard7ConfirmDeck = mCard7Confirm.findViewById(R.id.card_deck_icon);
        mCard8ConfirmDeck = mCard8Confirm.findViewById(R.id.card_deck_icon);

        // The fragment is passed in as the listener, and onClick has a branch for the
        // action_button id.
        mConfirmButton = new ProgressButtonWidget(mStep2Confirm.findViewById(R.id.action_button), this);

        // Runs before the base helper, so cards have their final size before any later layout
        // pass.
        setCardsSize(view);
        if (!super.onCreateViewHelper(view)) {
            return view;
        }

        // Click Listener
        ViewHelper.setClickListener(this, mStep2Confirm);

        // Returned whether or not the base helper succeeded.
        return view;
    }

    /**
     * Gives the face and deck of all eighteen cards the same pixel size. A zero height, which
     * calculateCardSize returns when the view or activity is missing, leaves the layout sizes
     * untouched.
     */
    private void setCardsSize(View view) {
        if (mCardSize == null) {
            mCardSize = calculateCardSize(view);
        }
        // Skips resizing when the size could not be computed, instead of collapsing the cards to
        // zero.
        if (mCardSize.getHeight() == 0) {
            return;
        }

        ViewHelper.setSizePx(mCard0Pick.findViewById(R.id.card_face), mCardSize);
        ViewHelper.setSizePx(mCard1Pick.findViewById(R.id.card_face), mCardSize);
        ViewHelper.setSizePx(mCard2Pick.findViewById(R.id.card_face), mCardSize);
        ViewHelper.setSizePx(mCard3Pick.findViewById(R.id.card_face), mCardSize);
        ViewHelper.setSizePx(mCard4Pick.findViewById(R.id.card_face), mCardSize);
        ViewHelper.setSizePx(mCard5Pick.findViewById(R.id.card_face), mCardSize);
        ViewHelper.setSizePx(mCard6Pick.findViewById(R.id.card_face), mCardSize);
        ViewHelper.setSizePx(mCard7Pick.findViewById(R.id.card_face), mCardSize);
        ViewHelper.setSizePx(mCard8Pick.findViewById(R.id.card_face), mCardSize);

        ViewHelper.setSizePx(mCard0Confirm.findViewById(R.id.card_face), mCardSize);
        ViewHelper.setSizePx(mCard1Confirm.findViewById(R.id.card_face), mCardSize);
        ViewHelper.setSizePx(mCard2Confirm.findViewById(R.id.card_face), mCardSize);
        ViewHelper.setSizePx(mCard3Confirm.findViewById(R.id.card_face), mCardSize);
        ViewHelper.setSizePx(mCard4Confirm.findViewById(R.id.card_face), mCardSize);
        ViewHelper.setSizePx(mCard5Confirm.findViewById(R.id.card_face), mCardSize);
        ViewHelper.setSizePx(mCard6Confirm.findViewById(R.id.card_face), mCardSize);
        ViewHelper.setSizePx(mCard7Confirm.findViewById(R.id.card_face), mCardSize);
        ViewHelper.setSizePx(mCard8Confirm.findViewById(R.id.card_face), mCardSize);

        ViewHelper.setSizePx(mCard0Pick.findViewById(R.id.card_deck), mCardSize);
        ViewHelper.setSizePx(mCard1Pick.findViewById(R.id.card_deck), mCardSize);
        ViewHelper.setSizePx(mCard2Pick.findViewById(R.id.card_deck), mCardSize);
        ViewHelper.setSizePx(mCard3Pick.findViewById(R.id.card_deck), mCardSize);
        ViewHelper.setSizePx(mCard4Pick.findViewById(R.id.card_deck), mCardSize);
        ViewHelper.setSizePx(mCard5Pick.findViewById(R.id.card_deck), mCardSize);
        ViewHelper.setSizePx(mCard6Pick.findViewById(R.id.card_deck), mCardSize);
        ViewHelper.setSizePx(mCard7Pick.findViewById(R.id.card_deck), mCardSize);
        ViewHelper.setSizePx(mCard8Pick.findViewById(R.id.card_deck), mCardSize);

        ViewHelper.setSizePx(mCard0Confirm.findViewById(R.id.card_deck), mCardSize);
        ViewHelper.setSizePx(mCard1Confirm.findViewById(R.id.card_deck), mCardSize);
        ViewHelper.setSizePx(mCard2Confirm.findViewById(R.id.card_deck), mCardSize);
        ViewHelper.setSizePx(mCard3Confirm.findViewById(R.id.card_deck), mCardSize);
        ViewHelper.setSizePx(mCard4Confirm.findViewById(R.id.card_deck), mCardSize);
        ViewHelper.setSizePx(mCard5Confirm.findViewById(R.id.card_deck), mCardSize);
        ViewHelper.setSizePx(mCard6Confirm.findViewById(R.id.card_deck), mCardSize);
        ViewHelper.setSizePx(mCard7Confirm.findViewById(R.id.card_deck), mCardSize);
        ViewHelper.setSizePx(mCard8Confirm.findViewById(R.id.card_deck), mCardSize);
    }

    /**
     * Fits three cards across and three down. Width is a third of the screen width minus 80dp.
     * Height is the smaller of a third of the content height minus 258dp and 1.26 times the width.
     * Example at 3 px per dp with a 1080 x 2000 px area: width (1080 - 240) / 3 = 280, height cap
     * (2000 - 774) / 3 ≈ 408.7, ratio height 280 × 1.26 = 352.8, so the card is 280 x 352.8.
     */
    private SizeF calculateCardSize(final View view) {
        if (view == null) {
            return new SizeF(0, 0);
        }

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return new SizeF(0, 0);
        }

        final float screenWidth = Tools.getScreenWidthPx(activity) - Tools.dpToPx(20+20+20+20);
        final float screenHeight = Tools.getDisplayContentHeightPx(activity) - Tools.dpToPx(258);
        final float maxCardWidth = screenWidth / 3;
        final float maxCardHeight = screenHeight / 3;
        final float cardWidth = maxCardWidth;
        // The ratio height wins unless the vertical space is tighter, and then the card gets
        // shorter but keeps its width.
        final float cardHeight = Math.min(maxCardHeight, cardWidth * 126 / 100);
        return new SizeF(cardWidth, cardHeight);
    }

    /**
     * Deal step: the pick container is shown with its title hidden, so isStepPick stays false and
     * card taps are ignored while cards fly in.
     */
    private void setStepDeal() {
        ViewHelper.setVisible(true, mStep1Pick);
        ViewHelper.setVisible(false, mStep2Confirm);

        ViewHelper.setVisibleOrInvisible(false, mTitlePick);

        // Positions and sizes are read only after layout, because before that getLocationOnScreen
        // and getWidth give nothing usable.
        ViewHelper.afterLayout(mRoot, new DoneHandler<View>() {
            @Override
            public void onDone(final View result) {
                // Container top and card size are captured before any card is moved, since moving
                // a card changes its parent and params.
                mRootTop = getPosition(mStep1Pick)[1];
                mCardWidth = mCard0Pick.getWidth();
                mCardHeight = mCard0Pick.getHeight();

                // Targets are recorded from the cards' laid-out positions before they are
                // reparented, so each card later flies back to its own grid slot.
                mTargetLocations.add(0, getPosition(mCard0Pick));
                mTargetLocations.add(1, getPosition(mCard1Pick));
                mTargetLocations.add(2, getPosition(mCard2Pick));
                mTargetLocations.add(3, getPosition(mCard3Pick));
                mTargetLocations.add(4, getPosition(mCard4Pick));
                mTargetLocations.add(5, getPosition(mCard5Pick));
                mTargetLocations.add(6, getPosition(mCard6Pick));
                mTargetLocations.add(7, getPosition(mCard7Pick));
                mTargetLocations.add(8, getPosition(mCard8Pick));

                // Only y is shifted by the container top; x stays the screen x.
                for (int i = 0; i < mTargetLocations.size(); i++) {
                    (mTargetLocations.get(i))[1] -= mRootTop;
                }

                // Cards are moved from 8 down to 0. Each addView appends the card as the last
                // child, so card 0 ends up drawn on top of the pile.
                moveToBottomCenter(8, mCard8Pick);
                moveToBottomCenter(7, mCard7Pick);
                moveToBottomCenter(6, mCard6Pick);
                moveToBottomCenter(5, mCard5Pick);
                moveToBottomCenter(4, mCard4Pick);
                moveToBottomCenter(3, mCard3Pick);
                moveToBottomCenter(2, mCard2Pick);
                moveToBottomCenter(1, mCard1Pick);
                moveToBottomCenter(0, mCard0Pick);

                // With the delay and duration formula in animateToTargetLocation, card 8 finishes
                // last (at 3060 ms against 2880 ms for card 7), which is why only its end action
                // starts the shuffle.
                animateToTargetLocation(mCard0Pick, 0, 500, null);
                animateToTargetLocation(mCard1Pick, 1, 500, null);
                animateToTargetLocation(mCard2Pick, 2, 500, null);
                animateToTargetLocation(mCard3Pick, 3, 500, null);
                animateToTargetLocation(mCard4Pick, 4, 500, null);
                animateToTargetLocation(mCard5Pick, 5, 500, null);
                animateToTargetLocation(mCard6Pick, 6, 500, null);
                animateToTargetLocation(mCard7Pick, 7, 500, null);
                // Shuffling starts only after the last card lands. The new session then moves the
                // screen to the pick step. On failure the game screen is closed so it can be opened again.
                animateToTargetLocation(mCard8Pick, 8, 500, () -> attemptShuffle(new DoneHandler<WinGameV2Session>() {
                    @Override
                    public void onDone(final WinGameV2Session result) {
                        // The shuffle response replaces the whole session before the pick step is
                        // set up.
                        mSession = result;
                        setStepPick();
                    }

                    @Override
                    public void onFailure(final Throwable error) {
                        // Finishes with whatever session was held before the shuffle.
                        BaseWinGameV2Activity.finish(getActivity(), mSession);
                    }
                }));
            }

            // If layout never completes, nothing is dealt and the screen stays on the empty deal
            // step.
            @Override
            public void onFailure(Throwable error) {

            }
        });
    }

    /**
     * Absolute screen coordinates as {x, y}.
     */
    private int[] getPosition(View view)
    {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location;
    }

    /**
     * Reparents the card straight into the pick container with fresh params of the measured card
     * size and no gravity, so only x and y set its place. It is then parked centred at the bottom,
     * enlarged by 1.4 and tilted. Example: container 1000 x 1200, card 280 x 352 gives x = 500 -
     * 140 = 360 and y = 1200 - 176 = 1024, so half the card hangs below the container.
     */
    private void moveToBottomCenter(final int position, final View view) {
        final int cardWidth = mCardWidth;
        final int cardHeight = mCardHeight;
        final int containerWidth = mStep1Pick.getWidth();
        final int containerHeight = mStep1Pick.getHeight();

        ((ViewGroup)view.getParent()).removeView(view);
        mStep1Pick.addView(view);

        final ViewGroup.LayoutParams nlp = new ViewGroup.LayoutParams(cardWidth, cardHeight);
        final FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(nlp);
        flp.gravity = 0;
        view.setLayoutParams(flp);
        // Clears any left offset kept from the old parent, so setX alone decides the horizontal
        // place.
        view.setLeft(0);

        view.setX((int)(containerWidth / 2f) - (int)(cardWidth / 2f));
        view.setY(containerHeight - (int)(cardHeight / 2f));
        view.setRotation(getRandomRotation());
        view.setScaleX(1.4f);
        view.setScaleY(1.4f);
    }

    /**
     * nextFloat is in [0, 1), so the tilt is in [-5, 5) degrees.
     */
    private float getRandomRotation() {
        return mRandom.nextFloat() * 10 + -5;
    }

    /**
     * Flies a card to its recorded target and undoes the scale and tilt from moveToBottomCenter.
     * The anticipate interpolator pulls the card back slightly before it moves. The end action
     * runs when this card's animation ends.
     */
    private void animateToTargetLocation(final View view, final int position, final int duration, final Runnable done) {
        if (view == null) {
            return;
        }
        view.clearAnimation();
        final ViewPropertyAnimator animator = view.animate();

        // Each later card gets a shorter duration and a delay of position × duration. Example:
        // position 1 uses 480 ms and starts at 480 ms; position 8 uses 340 ms and starts at 2720
        // ms, ending at 3060 ms.
        final int stagger = duration - (20 * position);
        animator
                .setStartDelay(position * stagger)
                .x(mTargetLocations.get(position)[0])
                .y(mTargetLocations.get(position)[1])
                .scaleX(1f)
                .scaleY(1f)
                .rotation(0)
                .setDuration(stagger)
                .setInterpolator(new AnticipateInterpolator(0.8f))
                .withEndAction(done)
                .start();
    }

    /**
     * Resets alpha to 0 first so the fade always runs the full 0 to 1 over 700 ms, even if the
     * view was already visible.
     */
    private void revealContainer(final View view) {
        if (view == null) {
            return;
        }
        view.clearAnimation();
        view.setAlpha(0);
        view
                .animate()
                .alpha(1)
                .setDuration(700)
                .setInterpolator(new DecelerateInterpolator(0.8f))
                .start();
    }

    /**
     * Fades to 0 over 1000 ms and hides the view only in the end action, so it keeps its place in
     * the layout while fading.
     */
    private void hideContainer(final View view) {
        if (view == null) {
            return;
        }
        view.clearAnimation();
        view
                .animate()
                .alpha(0)
                .setDuration(1000)
                .setInterpolator(new AccelerateInterpolator(0.8f))
                .withEndAction(() -> ViewHelper.setVisible(view, false))
                .start();
    }

    /**
     * Pick step: overlay hidden, title shown, so isStepPick becomes true. Every pick card is
     * re-tagged and given a listener. Hiding all overlay cards makes getSelectedIndex return -1
     * until a card is chosen again.
     */
    private void setStepPick() {
        ViewHelper.setVisible(true, mStep1Pick);
        ViewHelper.setVisible(false, mStep2Confirm);

        ViewHelper.setVisibleOrInvisible(true, mTitlePick);

        initCardPick(mCard0Pick, 0);
        initCardPick(mCard1Pick, 1);
        initCardPick(mCard2Pick, 2);
        initCardPick(mCard3Pick, 3);
        initCardPick(mCard4Pick, 4);
        initCardPick(mCard5Pick, 5);
        initCardPick(mCard6Pick, 6);
        initCardPick(mCard7Pick, 7);
        initCardPick(mCard8Pick, 8);

        ViewHelper.setVisibleOrInvisible(false, mCard0Confirm, mCard1Confirm, mCard2Confirm, mCard3Confirm, mCard4Confirm, mCard5Confirm, mCard6Confirm, mCard7Confirm, mCard8Confirm);
    }

    /**
     * Confirm step for one card: indexes outside 0 to 8 or a null index change nothing. All
     * overlay cards are hidden and then only the chosen one is shown, which is what
     * getSelectedIndex reads back. Showing the overlay and its button makes isStepConfirm true;
     * hiding the pick title makes card taps ignored.
     */
    private void setStepConfirm(final Integer index) {
        if (index == null) {
            return;
        }
        final View selectedCard = getCardConfirmByIndex(index);
        if (selectedCard == null) {
            return;
        }

        // The pick container stays visible behind the translucent overlay.
        ViewHelper.setVisible(true, mStep1Pick);

        ViewHelper.setVisibleOrInvisible(false, mCard0Confirm, mCard1Confirm, mCard2Confirm, mCard3Confirm, mCard4Confirm, mCard5Confirm, mCard6Confirm, mCard7Confirm, mCard8Confirm);
        ViewHelper.setVisible(selectedCard, true);

        ViewHelper.setBackgroundColorRes(mStep2Confirm, R.color.black_transparent_80);
        ViewHelper.setTextColor(mTitleConfirm, R.color.text_light);
        // The prompt is one of seven strings picked at random by weight.
        ViewHelper.setRandomWithWeight(mTitleConfirm, Lists.newArrayList(
                R.string.game_pick_confirm_title_a,
                R.string.game_pick_confirm_title_b,
                R.string.game_pick_confirm_title_c,
                R.string.game_pick_confirm_title_d,
                R.string.game_pick_confirm_title_e,
                R.string.game_pick_confirm_title_f,
                R.string.game_pick_confirm_title_g
        ), null);

        ViewHelper.setVisible(true, mStep2Confirm, mConfirmButton.getRoot());

        ViewHelper.setVisibleOrInvisible(false, mTitlePick);
        revealContainer(mStep2ConfirmAnimate);
    }

    /**
     * Builds on the confirm layout, then hides the button. That turns isStepConfirm false and
     * isStepResult true, so further confirm taps and back-to-pick are ignored. Only the picked
     * overlay card is bound to its server card type.
     */
    private void setStepResult(int index) {
        setStepConfirm(index);

        ViewHelper.setVisibleOrInvisible(false, mConfirmButton.getRoot());
        ViewHelper.setBackgroundColorRes(mStep2Confirm, R.color.text_black);
        ViewHelper.setTextColor(mTitleConfirm, R.color.text_light);

        ViewHelper.setOrHide(mTitleConfirm, getResultTitle(index));

        bindCard(getCardConfirmByIndex(index), index);
    }

    /**
     * After a pick, binds all nine overlay cards to the server's card types and shows them. It
     * uses the game colours when mColors is set and light defaults otherwise. The index only feeds
     * the result title.
     */
    private void setStepResultAll(final int index) {
        bindCard(mCard0Confirm, 0);
        bindCard(mCard1Confirm, 1);
        bindCard(mCard2Confirm, 2);
        bindCard(mCard3Confirm, 3);
        bindCard(mCard4Confirm, 4);
        bindCard(mCard5Confirm, 5);
        bindCard(mCard6Confirm, 6);
        bindCard(mCard7Confirm, 7);
        bindCard(mCard8Confirm, 8);
        ViewHelper.setVisibleOrInvisible(true, mCard0Confirm, mCard1Confirm, mCard2Confirm, mCard3Confirm, mCard4Confirm, mCard5Confirm, mCard6Confirm, mCard7Confirm, mCard8Confirm);
        ViewHelper.setVisibleOrInvisible(false, mConfirmButton.getRoot());

        if (mColors != null) {
            mColors.setBackground(mStep2Confirm);
            ViewHelper.setTextColorInt(mTitleConfirm, mColors.getBackgroundTextColor());
        } else {
            ViewHelper.setBackgroundColorRes(mStep2Confirm, R.color.text_light);
            ViewHelper.setTextColor(mTitleConfirm, R.color.gray_22);
        }

        ViewHelper.setOrHide(mTitleConfirm, getResultTitle(index));
    }

    /**
     * Result checks run in a fixed order: lost, then won, then play again. A missing session or
     * none of these gives the empty string.
     */
    private int getResultTitle(final int index) {
        if (mSession == null) {
            return R.string.empty;
        }
        if (mSession.isResultLost()) {
            return R.string.game_result_lost;
        }
        if (mSession.isResultWon()) {
            return R.string.game_result_won;
        }
        if (mSession.isResultPlayAgain()) {
            return R.string.game_result_play_again;
        }

        return R.string.empty;
    }

    /**
     * Maps 0 to 8 onto the overlay cards. Any other index gives null, which the step methods treat
     * as "do nothing".
     */
    private View getCardConfirmByIndex(final int index) {
        switch (index) {
            case 0: return mCard0Confirm;
            case 1: return mCard1Confirm;
            case 2: return mCard2Confirm;
            case 3: return mCard3Confirm;
            case 4: return mCard4Confirm;
            case 5: return mCard5Confirm;
            case 6: return mCard6Confirm;
            case 7: return mCard7Confirm;
            case 8: return mCard8Confirm;
        }
        return null;
    }

    /**
     * Entry point once a session is present. Deck images are bound first, then the screen
     * "wingame_cards_shuffle" starts the deal while any other screen goes straight to pick. On
     * "wingame_show_cards_play_again" the pick cards are also bound, so their faces show where the
     * session provides a card type.
     */
    @Override
    protected void setGameData() {
        if (mSession == null) {
            return;
        }
        bindDeck();
        if (mSession.isCurrentScreen("wingame_cards_shuffle")) {
            setStepDeal();
        } else {
            setStepPick();
        }
        if (mSession.isCurrentScreen("wingame_show_cards_play_again")) {
            bindCard(mCard0Pick, 0);
            bindCard(mCard1Pick, 1);
            bindCard(mCard2Pick, 2);
            bindCard(mCard3Pick, 3);
            bindCard(mCard4Pick, 4);
            bindCard(mCard5Pick, 5);
            bindCard(mCard6Pick, 6);
            bindCard(mCard7Pick, 7);
            bindCard(mCard8Pick, 8);
        }
    }

    @Override
    protected void setEventData() {

    }

    /**
     * One image request is built from the session's game and loaded into all eighteen deck icons.
     * The icons are made visible even when no request could be built.
     */
    private void bindDeck() {
        if (mSession == null || mSession.game == null) {
            return;
        }

        final RequestCreator img = getCardDeckImageRequest(mSession.game);
        if (img != null) {
            ViewHelper.setPicasso(mCard0PickDeck, img, false);
            ViewHelper.setPicasso(mCard1PickDeck, img, false);
            ViewHelper.setPicasso(mCard2PickDeck, img, false);
            ViewHelper.setPicasso(mCard3PickDeck, img, false);
            ViewHelper.setPicasso(mCard4PickDeck, img, false);
            ViewHelper.setPicasso(mCard5PickDeck, img, false);
            ViewHelper.setPicasso(mCard6PickDeck, img, false);
            ViewHelper.setPicasso(mCard7PickDeck, img, false);
            ViewHelper.setPicasso(mCard8PickDeck, img, false);

            ViewHelper.setPicasso(mCard0ConfirmDeck, img, false);
            ViewHelper.setPicasso(mCard1ConfirmDeck, img, false);
            ViewHelper.setPicasso(mCard2ConfirmDeck, img, false);
            ViewHelper.setPicasso(mCard3ConfirmDeck, img, false);
            ViewHelper.setPicasso(mCard4ConfirmDeck, img, false);
            ViewHelper.setPicasso(mCard5ConfirmDeck, img, false);
            ViewHelper.setPicasso(mCard6ConfirmDeck, img, false);
            ViewHelper.setPicasso(mCard7ConfirmDeck, img, false);
            ViewHelper.setPicasso(mCard8ConfirmDeck, img, false);
        }

        ViewHelper.setVisible(true, mCard0PickDeck, mCard1PickDeck, mCard2PickDeck, mCard3PickDeck, mCard4PickDeck, mCard5PickDeck, mCard6PickDeck, mCard7PickDeck, mCard8PickDeck);
        ViewHelper.setVisible(true, mCard0ConfirmDeck, mCard1ConfirmDeck, mCard2ConfirmDeck, mCard3ConfirmDeck, mCard4ConfirmDeck, mCard5ConfirmDeck, mCard6ConfirmDeck, mCard7ConfirmDeck, mCard8ConfirmDeck);
    }

    /**
     * The base colours are stored first. Null or default colours then stop here and keep the
     * layout's own colours; otherwise the root, close icon, pick title, every deck background and
     * the confirm button are themed.
     */
    @Override
    protected void setColors(WinGameV2Colors colors) {
        super.setColors(colors);
        if (colors == null || colors.isDefault()) {
            return;
        }

        colors.setBackground(mRoot);

        ViewHelper.setTintInt(mCloseButton, colors.getPrimaryTextColor());

        ViewHelper.setTextColorInt(mTitlePick, colors.getBackgroundTextColor());
        ViewHelper.setBackgroundTintInt(mCard0Pick.findViewById(R.id.card_deck_background), colors.getPrimaryColor());
        ViewHelper.setBackgroundTintInt(mCard1Pick.findViewById(R.id.card_deck_background), colors.getPrimaryColor());
        ViewHelper.setBackgroundTintInt(mCard2Pick.findViewById(R.id.card_deck_background), colors.getPrimaryColor());
        ViewHelper.setBackgroundTintInt(mCard3Pick.findViewById(R.id.card_deck_background), colors.getPrimaryColor());
        ViewHelper.setBackgroundTintInt(mCard4Pick.findViewById(R.id.card_deck_background), colors.getPrimaryColor());
        ViewHelper.setBackgroundTintInt(mCard5Pick.findViewById(R.id.card_deck_background), colors.getPrimaryColor());
        ViewHelper.setBackgroundTintInt(mCard6Pick.findViewById(R.id.card_deck_background), colors.getPrimaryColor());
        ViewHelper.setBackgroundTintInt(mCard7Pick.findViewById(R.id.card_deck_background), colors.getPrimaryColor());
        ViewHelper.setBackgroundTintInt(mCard8Pick.findViewById(R.id.card_deck_background), colors.getPrimaryColor());

        ViewHelper.setBackgroundTintInt(mCard0Confirm.findViewById(R.id.card_deck_background), colors.getPrimaryColor());
        ViewHelper.setBackgroundTintInt(mCard1Confirm.findViewById(R.id.card_deck_background), colors.getPrimaryColor());
        ViewHelper.setBackgroundTintInt(mCard2Confirm.findViewById(R.id.card_deck_background), colors.getPrimaryColor());
        ViewHelper.setBackgroundTintInt(mCard3Confirm.findViewById(R.id.card_deck_background), colors.getPrimaryColor());
        ViewHelper.setBackgroundTintInt(mCard4Confirm.findViewById(R.id.card_deck_background), colors.getPrimaryColor());
        ViewHelper.setBackgroundTintInt(mCard5Confirm.findViewById(R.id.card_deck_background), colors.getPrimaryColor());
        ViewHelper.setBackgroundTintInt(mCard6Confirm.findViewById(R.id.card_deck_background), colors.getPrimaryColor());
        ViewHelper.setBackgroundTintInt(mCard7Confirm.findViewById(R.id.card_deck_background), colors.getPrimaryColor());
        ViewHelper.setBackgroundTintInt(mCard8Confirm.findViewById(R.id.card_deck_background), colors.getPrimaryColor());

        mConfirmButton.setBackgroundTintInt(colors.getPrimaryColor());
        mConfirmButton.setTextColorInt(colors.getPrimaryTextColor());
    }

    /**
     * The tag stores the index that onClick reads back with getTagInt.
     */
    private void initCardPick(final View card, final int index) {
        ViewHelper.setTag(index, card);
        ViewHelper.setClickListener(card, this);
    }

    /**
     * Decides between back and face from the session's card type at this index. A missing session,
     * an empty type or "hidden" shows the back. A type with a matching prize shows either the
     * points title and value (points prizes) or the short title plus the prize image or slug icon.
     * A type without a prize uses the static title and icon for the slug. Example: "lost" with no
     * prize gives the lost title and icon, so the back is hidden and the face shown.
     */
    private void bindCard(final View card, final int index) {
        if (card == null) {
            return;
        }

        final View deck = card.findViewById(R.id.card_deck);

        if (mSession == null) {
            ViewHelper.setVisible(deck, true);
            return;
        }
        final String slug = mSession.getCardType(index);
        if (TextUtils.isEmpty(slug) || TextUtils.equals(slug, "hidden")) {
            ViewHelper.setVisible(deck, true);
            return;
        }

        final View face = card.findViewById(R.id.card_face);
        final TextView face_title = card.findViewById(R.id.card_face_title);
        final ImageView face_icon = card.findViewById(R.id.card_face_icon);
        final View face_points_logo = card.findViewById(R.id.card_face_points_logo);
        final TextView face_points = card.findViewById(R.id.card_face_points_value);

        // Prizes are looked up by the card type string itself.
        final WinGameV2Prize prize = mSession.getPrizeByKey(slug);
        if (prize == null) {
            ViewHelper.setVisible(false, face_points_logo, face_points);
            ViewHelper.setOrHide(face_title, getCardTitle(slug));
            ViewHelper.setOrHide(face_icon, getCardIcon(slug));
        } else {
            ViewHelper.setVisible(face_points_logo, prize.isPrizeTypePoints());
            final String titleShort = prize.getTitleShort();
            if (prize.isPrizeTypePoints()) {
                ViewHelper.setOrHide(face_title, R.string.game_card_title_points);
            } else {
                ViewHelper.setOrHide(face_title, titleShort);
            }

            ViewHelper.setOrHide(face_points, prize.isPrizeTypePoints() ? prize.formatAppicPoints() : null);

            if (prize.isPrizeTypePoints()) {
                ViewHelper.setVisible(face_icon, false);
            } else {
                // A prize without its own image falls back to the icon chosen by slug.
                if (TextUtils.isEmpty(prize.prize_image)) {
                    ViewHelper.setOrHide(face_icon, getCardIcon(slug));
                } else {
                    ViewHelper.setVisible(face_icon, true);
                    ViewHelper.setPicasso(face_icon, getPrizeImageRequest(prize.prize_image), false);
                }
            }
        }

        // The back stays visible only if neither the title nor the icon ended up visible, and the
        // face is shown exactly when the back is hidden.
        ViewHelper.setVisible(deck, !ViewHelper.anyVisible(face_title, face_icon));
        ViewHelper.setVisible(face, !ViewHelper.anyVisible(deck));
    }

    /**
     * Flips a card: the face is made visible, then the two shared animators are retargeted, the
     * front one to the back view and the back one to the face, and both are started together.
     * Running ones are cancelled first because the same animator objects serve every card.
     */
    public void reveal(final View card) {
        if (card == null) {
            return;
        }

        final View deck = card.findViewById(R.id.card_deck);
        final View face = card.findViewById(R.id.card_face);
        ViewHelper.setVisible(face, true);

        // A large camera distance keeps the rotated views from looking stretched in perspective
        // during the flip.
        deck.setCameraDistance(Tools.dpToPx(8000));
        face.setCameraDistance(Tools.dpToPx(8000));

        if (mFlipCardFrontAnimator.isStarted()) {
            mFlipCardFrontAnimator.cancel();
        }
        if (mFlipCardBackAnimator.isStarted()) {
            mFlipCardBackAnimator.cancel();
        }

        mFlipCardFrontAnimator.setTarget(deck);
        mFlipCardBackAnimator.setTarget(face);
        mFlipCardBackAnimator.start();
        mFlipCardFrontAnimator.start();
    }

    /**
     * Static slug-to-title mapping: "play_again", "lost", any slug the session's Cards.isWon
     * accepts, and the empty string for anything else.
     */
    public static int getCardTitle(final String slug) {
        if (TextUtils.equals(slug, "play_again")) {
            return R.string.game_card_title_play_again;
        } else if (TextUtils.equals(slug, "lost")) {
            return R.string.game_card_title_lost;
        } else if (WinGameV2Session.Cards.isWon(slug)) {
            return R.string.game_card_title_won;
        } else {
            return R.string.empty;
        }
    }

    /**
     * Same slug rules as getCardTitle, mapped to drawables, with an empty drawable as the
     * fallback.
     */
    public static int getCardIcon(final String slug) {
        if (TextUtils.equals(slug, "play_again")) {
            return R.drawable.ic_game_card_play_again;
        } else if (TextUtils.equals(slug, "lost")) {
            return R.drawable.ic_game_card_lost;
        } else if (WinGameV2Session.Cards.isWon(slug)) {
            return R.drawable.ic_game_card_won;
        } else {
            return R.drawable.empty;
        }
    }

    /**
     * During confirm, back returns to the pick step and consumes the press. Every other step is
     * left to the base fragment.
     */
    @Override
    public boolean onBackPressed() {
        if (isStepConfirm()) {
            setStepPick();
            return true;
        }

        return super.onBackPressed();
    }

    /**
     * True while neither the overlay nor the pick title is visible, which matches the deal step.
     */
    private boolean isStepShuffle() {
        return !ViewHelper.anyVisible(mStep2Confirm, mTitlePick);
    }

    /**
     * True only when the overlay is hidden and the pick title shown.
     */
    private boolean isStepPick() {
        return !ViewHelper.anyVisible(mStep2Confirm) && ViewHelper.anyVisible(mTitlePick);
    }

    /**
     * Overlay and button both visible.
     */
    private boolean isStepConfirm() {
        return ViewHelper.allVisible(mStep2Confirm, mConfirmButton.getRoot());
    }

    /**
     * Overlay visible but button hidden, as set by setStepResult and setStepResultAll.
     */
    private boolean isStepResult() {
        return ViewHelper.anyVisible(mStep2Confirm) && !ViewHelper.anyVisible(mConfirmButton.getRoot());
    }

    /**
     * Each branch first checks the step, derived from visibility, so taps from a view left over
     * from another step are ignored.
     */
    @Override
    public void onClick(final View view) {
        final int viewId = view.getId();
        switch (viewId) {
            // A pick is sent only from the confirm step, with a chosen card, and while no request
            // is in progress, so repeated taps send at most one pick at a time.
            case R.id.action_button:
                if (!isStepConfirm()) {
                    break;
                }
                // getSelectedIndex gives -1 when no overlay card is shown; that value is rejected
                // just below.
                final Integer index = getSelectedIndex();
                if (index == null || index < 0 || isProgress()) {
                    break;
                }
                attemptPick(index, new DoneHandler<WinGameV2Session>() {
                    @Override
                    public void onDone(final WinGameV2Session result) {
                        // The reply may arrive after the fragment has left its activity; then
                        // nothing is changed.
                        final Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        // Only the screen, cards and result fields are copied into the held
                        // session, so other fields of it are kept. The result becomes the session
                        // only when none is held.
                        if (mSession == null) {
                            mSession = result;
                        }
                        mSession.current_screen = result.current_screen;
                        mSession.cards = result.cards;

                        mSession.result = result.result;
                        mSession.result_prize = result.result_prize;
                        setStepResult(index);

                        reveal(getCardConfirmByIndex(index));

                        // close
                        final Runnable close = () -> {
                            // Opens the result's deeplink and finishes this activity with no
                            // transition.
                            BaseActivity.startActivityFromUri(activity, result.getDeeplink());
                            activity.finish();
                            TransitionsHelper.setNone(activity);
                        };

                        // Play again closes after 2 s without showing the other cards. Any other
                        // result shows all cards after 2 s and closes 3 s later, 5 s after the
                        // reply in total.
                        if (mSession.isResultPlayAgain()) {
                            new Handler().postDelayed(close, 2000);
                            return;
                        }

                        new Handler().postDelayed(() -> {
                            setStepResultAll(index);
                            new Handler().postDelayed(close, 3000);
                        }, 2000);
                    }

                    // A failed pick leaves the confirm step on screen; this handler does nothing
                    // further.
                    @Override
                    public void onFailure(final Throwable error) {

                    }
                });
                break;
            // Closing passes the current session to the base activity's finish.
            case R.id.action_close_icon:
                BaseWinGameV2Activity.finish(getActivity(), mSession);
                break;
            case R.id.card_0:
            case R.id.card_1:
            case R.id.card_2:
            case R.id.card_3:
            case R.id.card_4:
            case R.id.card_5:
            case R.id.card_6:
            case R.id.card_7:
            case R.id.card_8:
                // Card taps count only in the pick step, and the index comes from the tag set in
                // initCardPick.
                if (!isStepPick()) {
                    break;
                }
                final Integer card_index = ViewHelper.getTagInt(view, -1);
                if (card_index == null || card_index < 0) {
                    break;
                }
                // A card the session marks as "play_again" cannot be selected; every other card,
                // or any card when there is no session, opens the confirm step.
                if (mSession == null || !mSession.isCard("play_again", card_index)) {
                    setStepConfirm(card_index);
                    break;
                }
                break;
            // Tapping the overlay outside its button during confirm goes back to pick.
            case R.id.confirm_container:
                if (!isStepConfirm()) {
                    break;
                }
                setStepPick();
                break;
        }
    }

    /**
     * Returns the first visible overlay card. setStepConfirm shows exactly one, so that card is
     * the selection; -1 means none.
     */
    private int getSelectedIndex() {
        if (ViewHelper.anyVisible(mCard0Confirm)) {
            return 0;
        } else if (ViewHelper.anyVisible(mCard1Confirm)) {
            return 1;
        } else if (ViewHelper.anyVisible(mCard2Confirm)) {
            return 2;
        } else if (ViewHelper.anyVisible(mCard3Confirm)) {
            return 3;
        } else if (ViewHelper.anyVisible(mCard4Confirm)) {
            return 4;
        } else if (ViewHelper.anyVisible(mCard5Confirm)) {
            return 5;
        } else if (ViewHelper.anyVisible(mCard6Confirm)) {
            return 6;
        } else if (ViewHelper.anyVisible(mCard7Confirm)) {
            return 7;
        } else if (ViewHelper.anyVisible(mCard8Confirm)) {
            return 8;
        }
        return -1;
    }

    /**
     * Mirrors the base progress state onto the confirm button, which may not exist yet when this
     * is called early.
     */
    @Override
    protected void toggleProgress(final boolean isProgress) {
        super.toggleProgress(isProgress);
        if (mConfirmButton != null) {
            mConfirmButton.toggleProgress(isProgress);
        }
    }

    /**
     * The button's state is used once it exists, and the base state before that.
     */
    @Override
    protected boolean isProgress() {
        return mConfirmButton != null ? mConfirmButton.isProgress() : super.isProgress();
    }

    /**
     * Sends the shuffle request. Without an activity it returns at once and done is not called.
     * With no connection it shows a dialog and reports failure with a null error, which ends the
     * game screen in setStepDeal.
     */
    private void attemptShuffle(final DoneHandler<WinGameV2Session> done) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (!Connectivity.hasAny(activity)) {
            new NoConnectionDialog(activity).show();
            if (done != null) {
                done.onFailure(null);
            }
            return;
        }

        final WinGameV2InitRequest params = new WinGameV2InitRequest();
        // Elapsed time since onCreateView, e.g. created at 10 000 ms and called at 13 060 ms gives
        // 3060.
        params.shake_time_ms = System.currentTimeMillis() - mOpenMs;
        // A fresh random UUID string for each request.
        params.shake_hash = UUID.randomUUID().toString();

        // Progress is turned on before the call. The base handlers receive done, so they decide
        // how it is completed.
        toggleProgress(true);
        mService.gameSessionPlayInit(mSessionUuid, params).enqueue(new Callback<WinGameV2Session>() {
            @Override
            public void onResponse(Call<WinGameV2Session> call, Response<WinGameV2Session> response) {
                handleSessionResponse(response, done);
            }

            @Override
            public void onFailure(Call<WinGameV2Session> call, Throwable t) {
                handleSessionFailure(call, t, done);
            }
        });
    }

    /**
     * Sends the chosen card index for the session, with the same activity and connectivity
     * handling as attemptShuffle and the same base response handlers.
     */
    private void attemptPick(final int card_index, final DoneHandler<WinGameV2Session> done) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (!Connectivity.hasAny(activity)) {
            new NoConnectionDialog(activity).show();
            if (done != null) {
                done.onFailure(null);
            }
            return;
        }

        final WinGameV2PickRequest params = new WinGameV2PickRequest();
        params.card_index = card_index;

        // Turning progress on is what makes the isProgress check in onClick block a second pick
        // while this one is pending.
        toggleProgress(true);
        mService.gameSessionPlayPick(mSessionUuid, params).enqueue(new Callback<WinGameV2Session>() {
            @Override
            public void onResponse(Call<WinGameV2Session> call, Response<WinGameV2Session> response) {
                handleSessionResponse(response, done);
            }

            @Override
            public void onFailure(Call<WinGameV2Session> call, Throwable t) {
                handleSessionFailure(call, t, done);
            }
        });
    }
}
