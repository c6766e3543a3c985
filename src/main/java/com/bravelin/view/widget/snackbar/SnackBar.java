/*
 * Builds a notification card in code and hands it to the activity's SnackContainer together with a
 * Snack record. The Builder collects the optional photo URL, title, text, time and click listener.
 * show finds or creates the container, builds the card view, wraps the click listener so that a
 * tap also hides the card, and queues the card with a fixed display time. Layout values are given
 * in dp and converted with the screen density.
 */
package com.bravelin.view.widget.snackbar;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravelin.R;

import java.util.Date;

/**
 * In-app notification card that slides in at the top of an activity (photo, title, text and
 * time), hides after a while or when swiped up, and runs its click listener when tapped. Cards
 * shown while another is up wait their turn in the activity's SnackContainer.
 */
public class SnackBar {
    /**
     * 5000 fits within a short's 32767 limit. Every card built here uses this duration.
     */
    private static final short DEFAULT_DURATION_MS = 5000;

    /**
     * Told when a card shows and hides, with the number of cards queued at that moment (the one
     * on screen included).
     */
    public interface OnVisibilityChangeListener {
        void onShow(int stackSize);

        void onHide(int stackSize);
    }

    public static class Builder {
        private final Activity mActivity;
        private View.OnClickListener mClickListener;
        private String mPhoto;
        private String mTitle;
        private CharSequence mText;
        private Date mTime;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder withOnClickListener(View.OnClickListener listener) {
            mClickListener = listener;
            return this;
        }

        public Builder withPhoto(String photoUrl) {
            mPhoto = photoUrl;
            return this;
        }

        public Builder withTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder withText(CharSequence text) {
            mText = text;
            return this;
        }

        public Builder withTime(Date time) {
            mTime = time;
            return this;
        }

        /**
         * Queues the card in the activity, which shows it now or after the cards before it.
         */
        public void show() {
            // Nothing is built or added for a missing activity or one that is finishing.
            if (mActivity == null || mActivity.isFinishing()) {
                return;
            }
            final SnackContainer container = getContainer(mActivity);
            View view = buildView(mActivity);
            final View.OnClickListener listener = mClickListener;
            // A tap runs the caller's listener first, when one was given, and then asks the
            // container to hide.
            view.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClick(v);
                }
                container.hide();
            });
            // Title, text, photo, time and duration come from the builder; the two remaining
            // arguments are passed as null.
            Snack snack = new Snack(mTitle, mText, mPhoto, null, mTime, DEFAULT_DURATION_MS, null);
            container.showSnack(snack, view, null);
        }
    }

    private SnackBar() {
    }

    /**
     * The activity's container, added over its content the first time.
     */
    private static SnackContainer getContainer(Activity activity) {
        // A view with the container's id is reused only when it is a SnackContainer. Otherwise a
        // new container is built on the activity's content frame.
        View existing = activity.findViewById(R.id.snackbar_container);
        if (existing instanceof SnackContainer) {
            return (SnackContainer) existing;
        }
        return new SnackContainer((ViewGroup) activity.findViewById(android.R.id.content));
    }

    /**
     * A card with the views SnackContainer fills: snack_photo, snack_title, snack_text, snack_time.
     */
    private static View buildView(Activity activity) {
        // All sizes are given in dp and converted to pixels here. At density 2, the margin,
        // padding and photo size become 16, 24 and 100 px.
        float density = activity.getResources().getDisplayMetrics().density;
        int margin = (int) (8 * density);
        int padding = (int) (12 * density);
        int photoSize = (int) (50 * density);

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        // The corners are rounded with the same radius as the padding.
        background.setCornerRadius(padding);
        card.setBackground(background);
        card.setElevation(8 * density);
        // These FrameLayout params place the card at the top of its parent, full width, with the
        // margin on every side.
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        cardParams.setMargins(margin, margin, margin, margin);
        card.setLayoutParams(cardParams);

        ImageView photo = new ImageView(activity);
        photo.setId(R.id.snack_photo);
        LinearLayout.LayoutParams photoParams = new LinearLayout.LayoutParams(photoSize, photoSize);
        photoParams.setMarginEnd(padding);
        card.addView(photo, photoParams);

        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 gives the text column all the width left after the photo.
        card.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // Line limits with end ellipsis keep the card's height bounded: one line for the title,
        // two for the text and one for the time.
        TextView title = newText(activity, R.id.snack_title, 15, Color.BLACK, 1);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        texts.addView(title);
        texts.addView(newText(activity, R.id.snack_text, 14, Color.DKGRAY, 2));
        texts.addView(newText(activity, R.id.snack_time, 12, Color.GRAY, 1));
        return card;
    }

    /**
     * Makes a text view with the given id, size in sp, colour and line limit, ending with an
     * ellipsis when the text is cut.
     */
    private static TextView newText(Activity activity, int id, int sizeSp, int color, int maxLines) {
        TextView text = new TextView(activity);
        text.setId(id);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        text.setTextColor(color);
        text.setMaxLines(maxLines);
        text.setEllipsize(TextUtils.TruncateAt.END);
        return text;
    }
}
