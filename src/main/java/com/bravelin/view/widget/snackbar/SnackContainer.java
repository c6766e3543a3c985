package com.bravelin.view.widget.snackbar;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravelin.tools.Resizer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.picasso.SquareRoundedCornersTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.ocpsoft.prettytime.PrettyTime;

class SnackContainer extends FrameLayout {

    private Queue<SnackHolder> mSnacks;
    private AnimationSet mInAnimationSet;
    private AnimationSet mOutAnimationSet;
    private float mPreviousY;
    private int mPhotoWidth;
    private static final int ANIMATION_DURATION = 300;
    private static final String SAVED_MSGS = "SAVED_MSGS";

    public SnackContainer(Context context) {
        super(context);
        mSnacks = new LinkedList<>();
        init();
    }

    public SnackContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSnacks = new LinkedList<>();
        init();
    }

    /**
     * SnackContainer is automatically added to the given view group.
     *
     * @param decorView root view the container is added to
     */
    SnackContainer(ViewGroup decorView) {
        super(decorView.getContext());
        // Fill the whole decor
        decorView.addView(this, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        setVisibility(View.GONE);
        setId(com.bravelin.R.id.snackbar_container);

        mSnacks = new LinkedList<>();
        init();
    }

    /**
     * Initialize member variables and animation sets
     */
    private void init() {
        // Photo size, also used as the swipe-dismiss distance.
        mPhotoWidth = Tools.dpToPx(50);

        //Setup in animation
        mInAnimationSet = new AnimationSet(false);
        // Slides in from one own height above its place while fading in.
        Animation translateAnim = new TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 0,
            Animation.RELATIVE_TO_PARENT, 0,
            Animation.RELATIVE_TO_SELF, -1,
            Animation.RELATIVE_TO_SELF, 0);
        Animation alphaAnim = new AlphaAnimation(0.0f, 1.0f);

        mInAnimationSet.addAnimation(translateAnim);
        mInAnimationSet.addAnimation(alphaAnim);

        //Setup out animation
        mOutAnimationSet = new AnimationSet(false);
        // Reverse of the in-animation: slides up by its own height while fading out.
        translateAnim = new TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, 0,
            Animation.RELATIVE_TO_PARENT, 0,
            Animation.RELATIVE_TO_SELF, 0,
            Animation.RELATIVE_TO_SELF, -1f);
        alphaAnim = new AlphaAnimation(1.0f, 0.0f);

        mOutAnimationSet.addAnimation(translateAnim);
        mOutAnimationSet.addAnimation(alphaAnim);
        mOutAnimationSet.setDuration(ANIMATION_DURATION);
        mOutAnimationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                removeAllViews();
                // Only send the onHide callback if it's not caused by swipe
                if (!mSnacks.isEmpty()) {
                    sendOnHide(mSnacks.poll());
                }
                // If there is one more snack queued up, show it
                if (!isEmpty()) {
                    showSnack(mSnacks.peek());
                } else {
                    setVisibility(GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mInAnimationSet.cancel();
        mOutAnimationSet.cancel();
        // A pending hide must not run after detach; the queue is dropped with it.
        removeCallbacks(mHideRunnable);
        mSnacks.clear();
    }

    /**
     * @return True if there are no message to show at the moment, false otherwise.
     */
    public boolean isEmpty() {
        return mSnacks.isEmpty();
    }

    /**
     * @return msg that's currently displayed (or just was)
     */
    public Snack peek() {
        return mSnacks.peek().snack;
    }

    /**
     * Requires a non-empty queue, as poll returns null when empty.
     */
    public Snack pollSnack() {
        return mSnacks.poll().snack;
    }

    /**
     * Clear the message message queue.
     *
     * @param withAnimation If true, hide current message with animation.
     */
    public void clearSnacks(boolean withAnimation) {
        // The queue is emptied before hiding so the out-animation end sends no onHide and sets the
        // container GONE.
        mSnacks.clear();
        removeCallbacks(mHideRunnable);
        if (withAnimation) {
            mHideRunnable.run();
        }
    }

    /**
     * Is the message currently onShow?
     *
     * @return true if snackBar is visible
     */
    public boolean isShowing() {
        return !mSnacks.isEmpty();
    }

    /**
     * Immediately hide currently displayed msg.
     */
    public void hide() {
        // Drops any pending timed hide so the out-animation is not started a second time.
        removeCallbacks(mHideRunnable);
        mHideRunnable.run();
    }

    /**
     * Add a snack to the message, show if necessary.
     *
     * @param snack        snack to be added
     * @param listeners    {@link com.bravelin.view.widget.snackbar.SnackBar.OnVisibilityChangeListener}
     */
    public void showSnack(Snack snack, View viewSnackBar, SnackBar.OnVisibilityChangeListener listeners) {
        showSnack(snack, viewSnackBar, listeners, false);
    }

    /**
     * Add a snack to the message, show if necessary.
     *
     * @param snack        snack to be added
     * @param listeners    {@link com.bravelin.view.widget.snackbar.SnackBar.OnVisibilityChangeListener}
     * @param skipAnimation If true, show the snack without animation.
     */
    public void showSnack(Snack snack, View viewSnackBar, SnackBar.OnVisibilityChangeListener listeners, boolean skipAnimation) {
        // A view can have only one parent, so it is detached from any other parent before addView.
        if (viewSnackBar.getParent() != null && viewSnackBar.getParent() != this) {
            ((ViewGroup) viewSnackBar.getParent()).removeView(viewSnackBar);
        }
        SnackHolder holder = new SnackHolder(snack, viewSnackBar, listeners);

        mSnacks.offer(holder);
        // The queue head is the snack on screen and stays queued until its out-animation ends, so
        // only the first snack offered to an idle container is shown now; later ones wait for
        // onAnimationEnd.
        if (mSnacks.size() == 1) {
            showSnack(holder, skipAnimation);
        }
    }

    /**
     * Internal implementation for actually showing a message.
     * Animate in new message by sliding and fading in, eventually remove old
     * view from hierarchy.
     *
     * @param holder snackHolder to be displayed
     */
    private void showSnack(SnackHolder holder) {
        showSnack(holder, false);
    }

    /**
     * Internal implementation for actually showing a message.
     * Animate in new message by sliding and fading in, eventually remove old
     * view from hierarchy.
     *
     * @param holder        snackHolder to be displayed
     * @param skipAnimation If true, show the snack without animation.
     */
    private void showSnack(final SnackHolder holder, boolean skipAnimation) {
        //Make sure snackbar container is visible
        ViewHelper.setVisible(this, true);

        // Send the onShow callback
        sendOnShow(holder);

        // Place it above the applied view
        addView(holder.root);

        // Set message
        ViewHelper.setOrHide(holder.title, holder.snack.mTitle);
        ViewHelper.setOrHide(holder.text, holder.snack.mText);
        ViewHelper.setOrHide(holder.time, holder.snack.mTime, new PrettyTime());

        if (TextUtils.isEmpty(holder.snack.mPhoto)) {
            ViewHelper.setVisible(holder.photo, false);
        } else {
            RequestCreator picasso = Picasso.get()
                .load(Resizer.resizeSquare250(holder.snack.mPhoto))
                .noFade()
                .resize(mPhotoWidth, mPhotoWidth)
                .centerCrop()
                .transform(
                    new SquareRoundedCornersTransformation (mPhotoWidth,0, mPhotoWidth, SquareRoundedCornersTransformation.CornerType.ALL));
            ViewHelper.setPicasso(holder.photo, picasso, false);
            ViewHelper.setVisible(holder.photo, true);
        }

        if (skipAnimation) {
            // The in-animation set is shared, so its duration must be set on every show or a
            // previous zero duration would carry over.
            mInAnimationSet.setDuration(0);
        } else {
            mInAnimationSet.setDuration(ANIMATION_DURATION);
        }
        startAnimation(mInAnimationSet);

        // Set the hide runnable if msg has duration
        if (holder.snack.mDuration > 0) {
            postDelayed(mHideRunnable, holder.snack.mDuration);
        }



        // todo: intercept vertical swipes only
        holder.root.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                float y = event.getY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        // Get the current y position of the view
                        int[] location = new int[2];
                        holder.root.getLocationInWindow(location);

                        if (y < mPreviousY) {
                            // TODO: maybe other mechanic: if swiped higher than x, just hide
                            float translationY = y - mPreviousY;
                            // Move the snack with user motion
                            holder.root.offsetTopAndBottom(Math.round(translationY * 4));
                            // If we already went more than half height of icon, get rid of it
                            if (location[1] + mPhotoWidth / 2 < 0) {
                                removeCallbacks(mHideRunnable);
                                // onHide is sent before the queue is cleared, so the out-animation
                                // end finds an empty queue, skips its own onHide and hides the
                                // container.
                                sendOnHide(holder);
                                startAnimation(mOutAnimationSet);

                                // Clear snack queue
                                if (!mSnacks.isEmpty()) {
                                    mSnacks.clear();
                                }
                                return false;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        view.performClick();
                        return true;
                    default:
                }

                // Save current y
                mPreviousY = y;
                return true;
            }
        });
    }

    /**
     * Local helper class to hold all of the child views and a link to the app msg
     */
    private static class SnackHolder {
        public final Snack snack;
        public final View root;
        public final ImageView photo;
        public final TextView title;
        public final TextView text;
        public final TextView time;

        public final SnackBar.OnVisibilityChangeListener listener;

        private SnackHolder(Snack snack, View view, SnackBar.OnVisibilityChangeListener listener) {
            this.snack = snack;
            this.listener = listener;

            root = view;
            photo = view.findViewById(com.bravelin.R.id.snack_photo);

            title = view.findViewById(com.bravelin.R.id.snack_title);
            text = view.findViewById(com.bravelin.R.id.snack_text);
            time = view.findViewById(com.bravelin.R.id.snack_time);
        }
    }

    private void sendOnHide(SnackHolder holder) {
        if (holder.listener != null) {
            holder.listener.onHide(mSnacks.size());
        }
    }

    /**
     * Listeners receive the queue size at call time, which includes the snack being shown.
     */
    private void sendOnShow(SnackHolder holder) {
        if (holder.listener != null) {
            holder.listener.onShow(mSnacks.size());
        }
    }

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing while the container is not VISIBLE, so hiding an idle container has no
            // effect.
            if (getVisibility() == View.VISIBLE)
                startAnimation(mOutAnimationSet);
        }
    };

    /**
     * Expects a bundle from saveState. The first snack appears without animation and the rest are
     * queued behind it; no listeners are restored.
     */
    public void restoreState(Bundle savedInstanceState, View view) {
        boolean first = true;
        Parcelable[] msgs = savedInstanceState.getParcelableArray(SAVED_MSGS);
        for (Parcelable msg : msgs) {
            showSnack((Snack) msg, view, null, first);
            first = false;
        }
    }

    /**
     * Saves queued snacks head first, so the one on screen is restored first.
     */
    public Bundle saveState() {
        final Bundle state = new Bundle();
        Snack[] snacks = new Snack[mSnacks.size()];
        Iterator<SnackHolder> iterator = mSnacks.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            SnackHolder holder = iterator.next();
            snacks[i] = holder.snack;
            i++;
        }
        state.putParcelableArray(SAVED_MSGS, snacks);
        return state;
    }

}
