/*
 * Draws one timetable performance as a text view that paints everything itself on the canvas: an
 * optional square photo on the left, the wrapped performance name, the hour-range subtitle as the
 * last line, a star icon in the bottom-right corner and an optional live icon under the text.
 * setPerformance must be called before the first draw, since wrapping reads the performance name.
 * onDraw caches the view's sizes and the wrapped lines on first use, and a zero size or an empty
 * line list means "recompute". As a Picasso Target, a loaded or failed image goes through
 * setPhoto, which clears those caches so the next draw rewraps the text around the new photo
 * width.
 */
package com.bravelin.view.widget.timetable;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.bravelin.R;
import com.bravelin.api.data.Performances;
import com.bravelin.tools.Tools;
import com.bravelin.tools.font.Maison;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Calendar;

public class PerformanceBlock extends AppCompatTextView implements Target {

    private Paint mTextPaint;
    private TextPaint mSubTextPaint;
    private Bitmap mPhotoBitmap;
    private Bitmap mStarOnBitmap;
    private Paint mStarOnPaint;
    private Bitmap mLiveBitmap;
    private Paint mLiveOnPaint;
    private Paint mLiveOffPaint;
    private final Paint mStarOffPaint;
    private Bitmap mStarOffBitmap;
    private Rect mStarSize = new Rect();
    /**
     * Scratch rect reused for text measurement in onDraw; each getTextBounds call overwrites it.
     */
    private Rect mBounds;
    private float mSubTextSize;
    private String mSubText;
    private String mEllipsis = "...";
    private boolean mStarVisible;
    private boolean mLiveVisible;

    /**
     * Source and destination rects reused for every bitmap drawn in onDraw, so each drawing step
     * sets the sides it needs before use.
     */
    private Rect mRectSource = new Rect();
    private Rect mRectDest = new Rect();
    private Performances.Performance mPerformance;
    /**
     * One density-independent pixel in pixels; the layout offsets below are multiples of it.
     */
    private int DP1 = Tools.dpToPx(1);
    private int selectedColor;
    private int selectedTextColor;
    private float lineHeight;
    private float subLineHeight;
    /**
     * Cached drawing sizes; zero means not yet computed, so onDraw fills them from the current
     * size and setPhoto resets them to zero.
     */
    private float providedWidth;
    private float providedWidthWithoutPadding;
    private float providedHeight;
    private float providedHeightWithoutPadding;
    /**
     * Wrapped name lines plus an optional subtitle line; built only while empty and cleared by
     * setPhoto.
     */
    private ArrayList<String> mLines;
    /**
     * Source rect selecting a 12dp tall band centred vertically in the live bitmap.
     */
    private Rect mLiveSize;

    public PerformanceBlock(Context context) {
        this(context, null);
    }

    public PerformanceBlock(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.pb_PerformanceBlockStyle);
    }

    public PerformanceBlock(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.PerformanceBlock, defStyleAttr, 0);

        // Keeps the current value, zero, when the style defines no subtitle size.
        mSubTextSize = typedArray.getDimension(
                R.styleable.PerformanceBlock_pb_subTextSize,
                mSubTextSize);

        typedArray.recycle();

        setBackgroundResource(R.drawable.bg_timetable_performance_unseleted);

        mStarOnBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_review_star_full);
        mStarOffBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_review_star_empty);
        // Source rect covering the whole full-star bitmap; the empty star is drawn through the
        // same rect.
        mStarSize = new Rect(0, 0, mStarOnBitmap.getWidth(), mStarOnBitmap.getHeight());

        mLiveBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_live_44dp);
        int size = DP1 * 12;
        // Centres the band: a 120px tall bitmap with a 36px band gives top 42, so rows 42 to 78
        // are used.
        int top = (mLiveBitmap.getHeight() - size) / 2;
        mLiveSize = new Rect(0, top, mLiveBitmap.getWidth(), top + size);

        mLines = new ArrayList<>();
        mBounds = new Rect();

        mStarOnPaint = new Paint();
        mStarOffPaint = new Paint();
        mLiveOnPaint = new Paint();
        mLiveOffPaint = new Paint();

        mTextPaint = new TextPaint();
        mTextPaint.setTextSize(getTextSize());
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setColor(getCurrentTextColor());
        mTextPaint.setAntiAlias(true);
        mTextPaint.setDither(true);
        mTextPaint.setTypeface(Maison.getInstance().getBold(getResources().getAssets()));

        mSubTextPaint = new TextPaint();
        mSubTextPaint.setTextSize(mSubTextSize);
        mSubTextPaint.setTextAlign(Paint.Align.LEFT);
        mSubTextPaint.setColor(getCurrentTextColor());
        mSubTextPaint.setAntiAlias(true);
        mSubTextPaint.setTypeface(Maison.getInstance().getRegular(getResources().getAssets()));

        setGravity(Gravity.TOP);

        setIncludeFontPadding(false);

        // Starts with the empty star.
        showStar(false);
    }


    @Override
    public void setTypeface(Typeface typeface) {
        super.setTypeface(typeface);
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        mTextPaint.setColor(color);
        mSubTextPaint.setColor(color);

        // SRC_IN keeps each icon's shape and fills it with the text colour; the empty-star paint
        // gets no filter and draws the bitmap's own colours.
        mStarOnPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        mLiveOnPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        setPhoto(bitmap);
        // Redraws so the photo appears and the text rewraps to the narrower width.
        invalidate();
    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        // Clearing the photo also resets cached sizes and lines, so the text takes the full width
        // again on the next draw.
        setPhoto(null);
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    public void showStar(boolean visible) {
        mStarVisible = visible;
    }

    public void showLive(boolean visible) {
        mLiveVisible = visible;
    }

    public boolean isStarVisible() {
        return mStarVisible;
    }

    /**
     * Stores the hour range as the subtitle; wrapped lines are rebuilt only while mLines is empty,
     * not here.
     */
    public void setPerformance(Performances.Performance performance) {
        mPerformance = performance;
        mSubText = performance.getHoursRange();
    }

    public Performances.Performance getPerformance() {
        return mPerformance;
    }

    /**
     * Returns null when no performance has been set; the start and finish getters below do the
     * same.
     */
    public Integer getAreaId() {
        return mPerformance == null ? null : mPerformance.area;
    }

    public Calendar getStart() {
        return mPerformance == null ? null : mPerformance.getMinDate();
    }

    public Calendar getFinish() {
        return mPerformance == null ? null : mPerformance.getMaxDate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getVisibility() == View.GONE)
            return;

        Paint paint = mTextPaint;
        Paint subPaint = mSubTextPaint;
        boolean hasPhoto = hasPhoto();

        // Each size is read from the laid-out view once and then reused until setPhoto zeroes it.
        if (providedHeight == 0)
            providedHeight = getHeight();
        if (providedWidth == 0)
            providedWidth = getWidth();
        if (providedHeightWithoutPadding == 0)
            providedHeightWithoutPadding = getHeight() - getPaddingTop() - getPaddingBottom();
        // Text width excludes padding, a photo square as wide as the view is tall when present,
        // and 2dp of margin.
        if (providedWidthWithoutPadding == 0)
            providedWidthWithoutPadding = getWidth() - getPaddingLeft() - getPaddingRight() - (hasPhoto ?
                    providedHeight : 0) - DP1 - DP1;

        if (lineHeight == 0) {
            // Line heights come from the bounds of a fixed three-character sample, scaled by 1.2
            // for the name and 1.5 for the subtitle, so they do not vary with the text drawn.
            paint.getTextBounds(((char) 167) + "" + ((char) 181) + "{", 0, 3, mBounds);
            lineHeight = mBounds.height() * 1.2f;
        }
        if (subLineHeight == 0) {
            subPaint.getTextBounds(((char) 167) + "" + ((char) 181) + "{", 0, 3, mBounds);
            subLineHeight = mBounds.height() * 1.5f;
        }
        // The photo is drawn unscaled: the top-left providedHeight by providedHeight square of the
        // bitmap is copied to the left edge, shifted right by 1dp.
        if (hasPhoto) {
            mRectSource.top = 0;
            mRectSource.left = 0;
            mRectSource.right = mRectSource.bottom = (int) providedHeight;
            mRectDest.left = DP1;
            mRectDest.top = 0;
            mRectDest.right = (int) providedHeight + DP1;
            mRectDest.bottom = (int) providedHeight;
            canvas.drawBitmap(mPhotoBitmap, mRectSource, mRectDest, paint);
        }
        // The star box is 23dp wide and 22dp tall, with its right edge 3dp and its bottom 2dp
        // inside the view.
        mRectDest.right = (int) providedWidth - DP1 - DP1 - DP1;
        mRectDest.bottom = (int) providedHeight - DP1 - DP1;
        mRectDest.left = mRectDest.right - DP1 * 22 - DP1;
        mRectDest.top = mRectDest.bottom - DP1 * 22;

        canvas.drawBitmap(mStarVisible ? mStarOnBitmap : mStarOffBitmap, mStarSize, mRectDest, mStarVisible ? mStarOnPaint
                : mStarOffPaint);

        int size;
        setLines(lineHeight, subLineHeight);

        int top = 0;
        size = mLines.size();
        int i = 0;
        for (final String line : mLines) {
            // Only the last line switches to the subtitle paint, and only when a subtitle exists,
            // because setLines appends it after the name lines.
            if (!TextUtils.isEmpty(mSubText) && i == size - 1)
                paint = subPaint;

            paint.getTextBounds(line, 0, line.length(), mBounds);
            // Text starts at the left padding, moved past the photo square when there is one.
            mBounds.offsetTo((int) (getPaddingLeft() + (hasPhoto ? providedHeight : 0)), (int) (getPaddingTop() + lineHeight * i));
            // The first baseline is the bottom of the first line's bounds placed at the top
            // padding; each later baseline adds lineHeight, so top ends as the last baseline.
            top = top == 0 ? mBounds.bottom : (int) (top + lineHeight);
            canvas.drawText(line, 0, line.length(), mBounds.left, top, paint);

            i++;
        }

        // The live icon sits 5dp below the last baseline and is skipped when its bottom would
        // reach the bottom of the view.
        if (mLiveVisible) {
            mRectDest.left = getPaddingLeft() + (hasPhoto
                    ? (int) providedHeight
                    : 0);
            mRectDest.right = mRectDest.left + mLiveSize.width();
            mRectDest.top = top + DP1 * 5;
            mRectDest.bottom = mRectDest.top + mLiveSize.height();
            if (mRectDest.bottom < providedHeight)
                canvas.drawBitmap(mLiveBitmap, mLiveSize, mRectDest, mLiveOnPaint);
        }
    }

    /**
     * Wraps the name word by word into at most as many lines as fit above one subtitle line, then
     * appends the subtitle as one line, ellipsized if too wide. With 100px of inner height,
     * subLineHeight 20 and lineHeight 30, floor(80 / 30) gives 2 name lines.
     */
    private void setLines(float lineHeight, float subLineHeight) {
        if (mLines.isEmpty()) {
            Paint paint = mTextPaint;
            int lines = (int) Math.floor((providedHeightWithoutPadding - subLineHeight) / lineHeight);
            // Keeps at least one name line even when the view is shorter than one line plus the
            // subtitle.
            if (lines == 0)
                lines = 1;

            int start = 0;
            String line = null;
            float ellipsisSize = paint.measureText(mEllipsis);
            String[] words = mPerformance.name.split(" ");
            int wordsLen = words.length;
            for (int i = 0; i < wordsLen; i++) {
                boolean lastLine = false;
                String word = words[i];
                String currentLine = word;
                // start indexes the line being filled; when that line already exists, the word is
                // tried appended to it.
                if (mLines.size() > start)
                    currentLine = mLines.get(start) + " " + word;
                float guessWordSize = paint.measureText(currentLine);
                if (guessWordSize > providedWidthWithoutPadding) {
                    // On the last allowed name line, with words still left, the overflowing text
                    // is ellipsized and wrapping stops.
                    lastLine = start + 2 > lines && i + 1 != wordsLen;
                    if (lastLine)
                        line = ellipsize(paint, ellipsisSize, guessWordSize, currentLine);
                    else {
                        // the word does not fit: it starts the next line
                        start += 1;
                        guessWordSize = paint.measureText(word);
                        line = word;
                    }
                } else {
                    line = currentLine;
                }
                // A single word wider than the line is cut to fit as well; the check skips lines
                // that ellipsize already produced.
                if (guessWordSize > providedWidthWithoutPadding && !line.endsWith("..."))
                    line = ellipsize(paint, ellipsisSize, guessWordSize, line);
                if (mLines.size() > start)
                    mLines.set(start, line);
                else
                    mLines.add(line);

                if (lastLine)
                    break;
            }

            if (!TextUtils.isEmpty(mSubText)) {
                paint = mSubTextPaint;
                words = mSubText.split(" ");
                wordsLen = words.length;
                line = null;
                boolean lastLine = false;
                for (int i = 0; i < wordsLen; i++) {
                    String currentLine = words[i];
                    if (!TextUtils.isEmpty(line))
                        currentLine = line + " " + currentLine;
                    float guessWordSize = paint.measureText(currentLine);
                    if (guessWordSize > providedWidthWithoutPadding) {
                        // This holds for every i inside the loop, so the first overflow ellipsizes
                        // the subtitle and ends the loop.
                        lastLine = i + 1 <= wordsLen;
                        if (lastLine)
                            currentLine = ellipsize(paint, ellipsisSize, guessWordSize, currentLine);
                        line = currentLine;
                    } else {
                        line = currentLine;
                    }
                    if (lastLine)
                        break;
                }
                if (!TextUtils.isEmpty(line))
                    mLines.add(line);
            }
        }
    }

    /**
     * Drops trailing characters until the measured text plus the ellipsis fits, then appends the
     * ellipsis. With width 100, an ellipsis of 12 and text 130 wide, characters go one at a time
     * until the rest measures 88 or less. At least one character is kept, so a very narrow view
     * can still overflow.
     */
    private String ellipsize(Paint paint, float ellipsisSize, float guessWordSize, String line) {
        int lenght = line.length();
        while (guessWordSize + ellipsisSize > providedWidthWithoutPadding) {
            if (lenght <= 1)
                break;
            line = line.subSequence(0, --lenght).toString();
            guessWordSize = paint.measureText(line);
        }
        return line.subSequence(0, lenght) + mEllipsis;
    }

    private boolean hasPhoto() {
        // A recycled bitmap cannot be drawn, so it counts as no photo.
        return mPhotoBitmap != null && !mPhotoBitmap.isRecycled();
    }

    /**
     * The previous bitmap is not recycled here, as it belongs to Picasso's cache, which may hand
     * it to other views.
     */
    private void setPhoto(Bitmap bitmap) {
        mPhotoBitmap = bitmap;
        // Clearing lines and sizes makes onDraw rewrap and remeasure against the new text width.
        mLines.clear();

        providedHeight = providedWidth =
                providedWidthWithoutPadding = providedHeightWithoutPadding = 0;
    }

    /**
     * Reads the selection flag of the performance, or false when none is set.
     */
    public boolean isPerformanceSelected() {
        Performances.Performance performance = getPerformance();
        if (performance == null) {
            return false;
        }
        return performance.isSelected;
    }
}
