/*
 * Draws a five-star rating row from a single star path and turns touches into a whole-star rating.
 * Measuring asks for five stars plus gaps; onSizeChanged builds the path at the size that fits.
 * onDraw stamps that path into five equal slots, filled below the rating and outlined above it.
 * During a gesture, mRating changes live, but the listener hears only at lift, and only if it
 * agreed to start at down.
 */
package com.bravelin.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of five stars rated by tapping or sliding a finger along it. The listener may refuse a
 * touch in onStartRating and gets the whole-star rating in onFinalRating when the finger lifts
 * (and when setRating is called).
 */
public class StarBarV2 extends View {
    private static final int STARS = 5;
    private static final int DEFAULT_STAR_SIZE_DP = 40;
    /**
     * Gap between stars, as a fraction of the star size.
     */
    private static final float GAP_RATIO = 0.25f;

    public interface OnRatingSliderChangeListener {
        /**
         * @return false to ignore this touch
         */
        boolean onStartRating();

        void onFinalRating(int rating);
    }

    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mEmptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mStar = new Path();
    /**
     * Always 0 to STARS, because setRating and updateFromTouch both clamp.
     */
    private int mRating;
    /**
     * Edge of the square box one star fits in. It is 0 until the first layout.
     */
    private float mStarSize;
    private OnRatingSliderChangeListener mListener;

    public StarBarV2(Context context) {
        this(context, null);
    }

    public StarBarV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFillPaint.setStyle(Paint.Style.FILL);
        mEmptyPaint.setStyle(Paint.Style.STROKE);
        mEmptyPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 1.5f);
        setStarColor(Color.BLACK);
    }

    public void setOnRatingSliderChangeListener(OnRatingSliderChangeListener listener) {
        mListener = listener;
    }

    public void setStarColor(int color) {
        mFillPaint.setColor(color);
        mEmptyPaint.setColor(color);
        invalidate();
    }

    public int getRating() {
        return mRating;
    }

    public void setRating(int rating) {
        // Clamps, so 7 gives 5 and -1 gives 0. The listener is told even when the value is
        // unchanged.
        mRating = Math.max(0, Math.min(STARS, rating));
        invalidate();
        if (mListener != null) {
            mListener.onFinalRating(mRating);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float star = getResources().getDisplayMetrics().density * DEFAULT_STAR_SIZE_DP;
        // Asks for five stars plus four quarter-star gaps. At density 2 a star is 80px, so the
        // width is 80 * 6 = 480px plus padding.
        int wantedWidth = (int) (star * (STARS + GAP_RATIO * (STARS - 1))) + getPaddingLeft() + getPaddingRight();
        int wantedHeight = (int) star + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec), resolveSize(wantedHeight, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float width = w - getPaddingLeft() - getPaddingRight();
        float height = h - getPaddingTop() - getPaddingBottom();
        // Largest star that fits both the height and the width of five stars plus gaps. A 600 by
        // 80 content area gives min(80, 600 / 6 = 100) = 80.
        mStarSize = Math.max(0, Math.min(height, width / (STARS + GAP_RATIO * (STARS - 1))));
        buildStar(mStarSize);
    }

    private void buildStar(float size) {
        mStar.reset();
        float half = size / 2f;
        float inner = half * 0.4f;
        for (int i = 0; i < 10; i++) {
            // Ten points, 36 degrees apart, starting straight up at -90 degrees. Even points are
            // tips and odd points are notches, all shifted by half so the star sits in a
            // size-by-size box at the origin.
            double angle = Math.PI / 5 * i - Math.PI / 2;
            float radius = i % 2 == 0 ? half : inner;
            float x = half + (float) (radius * Math.cos(angle));
            float y = half + (float) (radius * Math.sin(angle));
            if (i == 0) {
                mStar.moveTo(x, y);
            } else {
                mStar.lineTo(x, y);
            }
        }
        mStar.close();
    }

    /**
     * Stars are spread evenly over the width and centred vertically.
     */
    private float getStep() {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        return width / STARS;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float step = getStep();
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - mStarSize) / 2f;
        for (int i = 0; i < STARS; i++) {
            // Centres each star in its slot. With step 120 and star size 80, star index 2 sits at
            // padding + 240 + 20.
            float left = getPaddingLeft() + step * i + (step - mStarSize) / 2f;
            // save and restore stop each translate from adding up over the loop.
            canvas.save();
            canvas.translate(left, top);
            // Indexes below the rating are filled, so rating 3 fills the first three stars.
            canvas.drawPath(mStar, i < mRating ? mFillPaint : mEmptyPaint);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false at down means the rest of this gesture is not delivered here, so
                // a refused touch changes nothing.
                if (mListener != null && !mListener.onStartRating()) {
                    return false;
                }
                // Stops a scrolling parent from taking over a sideways slide.
                getParent().requestDisallowInterceptTouchEvent(true);
                updateFromTouch(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                updateFromTouch(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                // The lift position sets the final rating before the listener is told.
                updateFromTouch(event.getX());
                getParent().requestDisallowInterceptTouchEvent(false);
                if (mListener != null) {
                    mListener.onFinalRating(mRating);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture keeps whatever rating the drag reached and does not notify
                // the listener.
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * A touch anywhere over a star's slot selects that star; left of the first slot gives 0.
     */
    private void updateFromTouch(float x) {
        float step = getStep();
        // Before layout the width is zero, so touches are ignored instead of divided by zero.
        if (step <= 0) {
            return;
        }
        // ceil maps a point inside slot n (counting from 1) to n. With step 100, x = 150 past the
        // padding gives ceil(1.5) = 2, and x = 0 gives 0.
        int rating = (int) Math.ceil((x - getPaddingLeft()) / step);
        rating = Math.max(0, Math.min(STARS, rating));
        if (rating != mRating) {
            mRating = rating;
            invalidate();
        }
    }
}
