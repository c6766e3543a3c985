/*
 * Draws a vertical column of areas, each as a rounded label holding one or two single-line,
 * end-ellipsized texts (name and mc), with a gap of mPerformanceHeight after each area. onMeasure
 * computes every area's text widths, heights, centering offsets and hit rectangle and stores them
 * on the Area objects; onDraw, findClickedArea and getAreaVerticalOffset only read those stored
 * values, so areas must be measured before they are drawn or touched. Touches go to a
 * GestureDetector, and a long press on an area that has mcs and an id is reported to the click
 * handler.
 */
package com.bravelin.view.widget.timetable;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.bravelin.R;
import com.bravelin.api.data.Performances;
import com.bravelin.tools.Tools;
import com.bravelin.tools.handler.DoneHandler;

import java.util.ArrayList;

public class AreaRulerView extends View {

    /**
     * Screen width is read once in the constructor; the width without padding drops the item left
     * and right padding, floored at zero, and caps every text column.
     */
    private int mScreenWidth = 0;
    private int mScreenWidthWithoutPadding = 0;
    private int mHeaderHeight = 0;
    private int mHeaderWidth = 0;

    /**
     * Vertical gap added after each area in measuring, drawing and offset lookup; 0 unless the
     * style sets it.
     */
    private int mPerformanceHeight = 0;

    /**
     * Padding around each area's label block; left and right default to 20 px when the style gives
     * none.
     */
    private int mItemPaddingTop = 0;
    private int mItemPaddingLeft = 20;
    private int mItemPaddingBottom = 0;
    private int mItemPaddingRight = 20;
    private int mItemBackgroundColor;

    private int mTextSize = 24;
    private int mTextColor = 0xFF505050;
    private int mTextBackground = 0x00000000;
    private int mTextPaddingTop = 0;
    /**
     * Text padding sits inside the rounded label around each text column; when both texts show, it
     * is applied once per column.
     */
    private int mTextPaddingLeft = 20;
    private int mTextPaddingBottom = 0;
    private int mTextPaddingRight = 20;

    private TextPaint mTextPaint = new TextPaint();
    private Paint mTextBackgroundPaint = new Paint();
    private Paint mBackgroundPaint = new Paint();
    private Paint mSeparatorPaint = new Paint();

    private RectF mTextBackgroundRect = new RectF();

    /**
     * Measurement results are written into these Area objects, and the list is replaced wholesale
     * by setAreas.
     */
    private ArrayList<Performances.Area> mAreas = new ArrayList<Performances.Area>();

    /**
     * 接收时间的处理
     */
    private DoneHandler<Performances.Area> clickHandler;

    public Integer areaIdDowned = null;

    public AreaRulerView(Context context) {
        this(context, null);
    }

    public AreaRulerView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.arv_AreaRulerStyle);
    }

    public AreaRulerView(Context context, AttributeSet attrs,
                         int defStyle) {
        super(context, attrs, defStyle);
        // Every attribute falls back to the field's current value, so the defaults above apply
        // when the style omits it.
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AreaRuler, defStyle, 0);
        mPerformanceHeight = a.getDimensionPixelSize(
                R.styleable.AreaRuler_arv_performance_height,
                mPerformanceHeight);
        mItemPaddingTop = a.getDimensionPixelSize(
                R.styleable.AreaRuler_arv_paddingTop, mItemPaddingTop);
        mItemPaddingLeft = a.getDimensionPixelSize(
                R.styleable.AreaRuler_arv_paddingLeft, mItemPaddingLeft);
        mItemPaddingBottom = a.getDimensionPixelSize(
                R.styleable.AreaRuler_arv_paddingBottom, mItemPaddingBottom);
        mItemPaddingRight = a.getDimensionPixelSize(
                R.styleable.AreaRuler_arv_paddingRight, mItemPaddingRight);
        mItemBackgroundColor = a.getColor(
                R.styleable.AreaRuler_arv_backgroundColor, mItemBackgroundColor);
        mTextSize = a.getDimensionPixelSize(R.styleable.AreaRuler_arv_textSize,
                mTextSize);
        mTextColor = a.getColor(R.styleable.AreaRuler_arv_textColor,
                mTextColor);
        mTextBackground = a.getColor(
                R.styleable.AreaRuler_arv_textBackgroundColor,
                mTextBackground);
        mTextPaddingTop = a.getDimensionPixelSize(
                R.styleable.AreaRuler_arv_textPaddingTop, mTextPaddingTop);
        mTextPaddingLeft = a.getDimensionPixelSize(
                R.styleable.AreaRuler_arv_textPaddingLeft, mTextPaddingLeft);
        mTextPaddingBottom = a.getDimensionPixelSize(
                R.styleable.AreaRuler_arv_textPaddingBottom, mTextPaddingBottom);
        mTextPaddingRight = a.getDimensionPixelSize(
                R.styleable.AreaRuler_arv_textPaddingRight, mTextPaddingRight);

        mScreenWidth = Tools.getScreenWidthPx(context);
        mScreenWidthWithoutPadding = Math.max(
                mScreenWidth - mItemPaddingLeft - mItemPaddingRight, 0);

        // Paints are configured from the resolved values after the typed array is recycled.
        a.recycle();
        mTextPaint.setColor(mTextColor);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setAntiAlias(true);

        mTextBackgroundPaint.setColor(mTextBackground);
        mTextBackgroundPaint.setStyle(Paint.Style.FILL);

        mBackgroundPaint.setColor(mItemBackgroundColor);
        mBackgroundPaint.setStyle(Paint.Style.FILL);

        // The separator between the two text columns uses the text color.
        mSeparatorPaint.setColor(mTextColor);
        mSeparatorPaint.setStyle(Paint.Style.FILL);

        // 动作手势
        mGestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {

                    // Returning false for a down outside a qualifying area lets the gesture go
                    // unclaimed, so no long press follows; a qualifying area must have mcs and a
                    // non-null id.
                    @Override
                    public boolean onDown(MotionEvent e) {
                        Performances.Area clickedArea = findClickedArea(e, true);
                        if (clickedArea == null) {
                            return false;
                        } else {
                            return clickedArea.id != null;
                        }
                    }

                    @Override
                    public void onShowPress(MotionEvent e) {
                    }

                    // Tap, scroll and fling are left unconsumed, so long press is the only action
                    // this view reports.
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        return false;

                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                            float distanceX, float distanceY) {
                        return false;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        // The area is looked up again at the long-press position with the same
                        // rules as onDown.
                        Performances.Area clickedArea = findClickedArea(e, true);
                        if (clickedArea == null || clickedArea.id == null) {
                            return;
                        }

                        if (clickHandler != null) {
                            clickHandler.onDone(clickedArea);
                        }
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2,
                                           float velocityX, float velocityY) {
                        return false;
                    }

                });
    }

    /**
     * These setters update both the stored value and the paint but do not trigger a redraw.
     */
    public void setTextBackgroundColor(int color) {
        mTextBackground = color;
        mTextBackgroundPaint.setColor(color);
    }

    public void setTextColor(int color) {
        mTextColor = color;
        mTextPaint.setColor(color);
    }

    /**
     * The typeface also affects measureText, so text widths change at the next onMeasure.
     */
    public void setTypeface(Typeface typeface) {
        if (mTextPaint != null)
            mTextPaint.setTypeface(typeface);
    }

    /**
     * Sets the text size on the paint passed in, then builds a one-line layout that ends in an
     * ellipsis once the text exceeds widthLimit. onMeasure only reads its height; onDraw rebuilds
     * it with the same width to draw the text.
     */
    private StaticLayout getTextLayout(CharSequence text, TextPaint textPaint,
                                       final int widthLimit, final float textSizeLimit) {
        textPaint.setTextSize(textSizeLimit);

        StaticLayout staticLayout =
                StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, widthLimit)
                        .setEllipsize(TextUtils.TruncateAt.END)
                        .setEllipsizedWidth(widthLimit)
                        .setMaxLines(1)
                        .build();

        return staticLayout;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec,
                                          int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // Height starts from the vertical padding and grows by each area's height plus the gap.
        int height = getPaddingBottom() + getPaddingTop();

        // The final height never falls below this: padding plus the height given by the spec.
        int minHeight = getPaddingBottom() + getPaddingTop()
                + View.MeasureSpec
                .getSize(heightMeasureSpec);
        // Two text columns each take a left and right text padding. Example: screen 1080, item
        // padding 20+20 gives 1040; four 20 px text paddings leave 960, so each column gets 480.
        int availableWidthWithoutPadding =
                mScreenWidthWithoutPadding - mTextPaddingRight - mTextPaddingLeft - mTextPaddingRight - mTextPaddingLeft;
        int widthPerTextCol = (int) (availableWidthWithoutPadding / 2.0f);
        int top = 0;
        for (Performances.Area area : mAreas) {
            String mc = area.getMcToDraw();
            String name = area.getNameToDraw();

            // 文字宽度
            area.width_mc = TextUtils.isEmpty(mc) ? 0 : (int) mTextPaint
                    .measureText(mc);
            area.width_name = TextUtils.isEmpty(name) ? 0
                    : (int) mTextPaint.measureText(name);

            // 每个章节默认高度
            area.height = mItemPaddingTop + mItemPaddingBottom;

            // 至少有一段文字时才布局
            if (area.width_mc > 0 || area.width_name > 0) {
                // Only a name: it may use the full width minus one pair of text paddings, e.g.
                // 1040 - 40 = 1000.
                if (area.width_mc <= 0) {
                    // 只有name

                    area.width_name_without_padding =
                            Math.max(0, Math.min(area.width_name,
                                    mScreenWidthWithoutPadding - mTextPaddingRight - mTextPaddingLeft));
                    area.width = area.width_name_without_padding + mTextPaddingRight + mTextPaddingLeft;
                    area.height_name = getTextLayout(name, mTextPaint, area.width_name_without_padding, mTextSize).getHeight();
                    area.height_without_padding = area.height_name;
                } else {
                    if (area.width_name <= 0) {
                        // 只有mc
                        area.width_mc_without_padding =
                                Math.max(0, Math.min(area.width_mc,
                                        mScreenWidthWithoutPadding - mTextPaddingRight - mTextPaddingLeft));
                        area.width = area.width_mc_without_padding + mTextPaddingRight + mTextPaddingLeft;
                        area.height_mc = getTextLayout(mc, mTextPaint, area.width_mc_without_padding, mTextSize).getHeight();
                        area.height_without_padding = area.height_mc;
                    } else {

                        // Both texts: each is first clipped to half the column width. If one
                        // overflows its half while the other fits, the overflowing one may grow
                        // into the leftover space. Example with 1040 width, 20 px paddings, name
                        // 700 and mc 200: name is clipped to 480, then reset to
                        // min(1040-20-20-20-20-200, 700) = min(760, 700) = 700.
                        area.width_name_without_padding =
                                Math.max(0, Math.min(area.width_name, widthPerTextCol));
                        area.width_mc_without_padding =
                                Math.max(0, Math.min(area.width_mc, widthPerTextCol));

                        if (area.width_name_without_padding + area.width_mc_without_padding < mScreenWidthWithoutPadding) {
                            if (area.width_name > widthPerTextCol && area.width_mc < widthPerTextCol) {
                                area.width_name_without_padding =
                                        Math.min(
                                                Math.max(0, mScreenWidthWithoutPadding - mTextPaddingRight - mTextPaddingLeft
                                                        - mTextPaddingLeft - mItemPaddingRight - area.width_mc), area.width_name);
                            } else if (area.width_mc > widthPerTextCol && area.width_name < widthPerTextCol) {
                                area.width_mc_without_padding =
                                        Math.min(
                                                Math.max(0, mScreenWidthWithoutPadding - mTextPaddingRight - mTextPaddingLeft
                                                        - mTextPaddingLeft - mItemPaddingRight - area.width_name), area.width_mc);
                            }
                        }

                        // Total label width is both clipped columns plus two pairs of text
                        // padding.
                        area.width = area.width_name_without_padding + area.width_mc_without_padding
                                + mTextPaddingRight + mTextPaddingLeft
                                + mTextPaddingRight + mTextPaddingLeft;
                        area.height_name = getTextLayout(name, mTextPaint, area.width_name_without_padding, mTextSize).getHeight();
                        area.height_mc = getTextLayout(mc, mTextPaint, area.width_mc_without_padding, mTextSize).getHeight();
                        area.height_without_padding = Math.max(area.height_mc, area.height_name);
                        // The shorter text is pushed down by half the height difference so both
                        // are vertically centered; the taller one gets offset 0.
                        area.height_name_offset = Math.max(0, (area.height_mc - area.height_name)) / 2;
                        area.height_mc_offset = Math.max(0, (area.height_name - area.height_mc)) / 2;
                    }
                }

                // Area height becomes item padding plus text padding plus the tallest text line.
                area.height += mTextPaddingTop + mTextPaddingBottom + area.height_without_padding;

                if (null == area._rect) {
                    area._rect = new RectF();
                }

                // The rectangle is in view coordinates, since top already sums the earlier areas
                // and gaps. Its right edge adds a column only when that column has width, and it
                // serves both as the drawn label bounds and as the touch hit area.
                area._rect.left = mItemPaddingLeft;
                area._rect.top = mItemPaddingTop + top;
                area._rect.right = area._rect.left
                        + ((area.width_name_without_padding > 0) ?
                        (mTextPaddingLeft + mTextPaddingRight + area.width_name_without_padding) : 0)
                        + ((area.width_mc_without_padding > 0) ?
                        mTextPaddingLeft + mTextPaddingRight + area.width_mc_without_padding : 0);
                area._rect.bottom =
                        area._rect.top + mTextPaddingTop + mTextPaddingBottom
                                + area.height_without_padding;

            }

            // top and height advance by the same amount, so each rectangle sits where onDraw later
            // puts its text.
            top += mPerformanceHeight + area.height;

            // 每个表演默认高度
            {
                height += mPerformanceHeight + area.height;
            }

            width = Math.max(area.width + mItemPaddingLeft + mItemPaddingRight, width);
        }

        // Item padding is added to the widest area and the result capped at screen width;
        // resolveSize then applies the spec's EXACTLY or AT_MOST limits.
        mHeaderWidth = Math.min(width + mItemPaddingLeft + mItemPaddingRight, mScreenWidth);
        mHeaderHeight = Math.max(height, minHeight);

        setMeasuredDimension(resolveSize(mHeaderWidth, widthMeasureSpec),
                resolveSize(mHeaderHeight, heightMeasureSpec));
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Walks the areas in the same order and with the same running top as onMeasure, using only
        // the stored measurements.
        int top = 0;
        TextPaint textPaint = mTextPaint;
        for (Performances.Area area : mAreas) {
            int buttom = top + area.height;

            if (area.height > 0) {
                // 文字头框
                canvas.drawRoundRect(area._rect, area._rect.height() / 2, area._rect.height() / 2, mTextBackgroundPaint);

                if (area.width_name_without_padding > 0 && area.width_mc_without_padding > 0) {
                    // 文字
                    StaticLayout name_staticLayout =
                            getTextLayout(area.getNameToDraw(), textPaint, area.width_name_without_padding, mTextSize);
                    // StaticLayout draws at the canvas origin, so the canvas is moved to the text
                    // position and moved back afterwards so the next area starts from unshifted
                    // coordinates.
                    final int ltx = mItemPaddingLeft + mTextPaddingLeft;
                    final int lty = mItemPaddingTop + top + mTextPaddingTop + area.height_name_offset;
                    canvas.translate(ltx, lty);
                    name_staticLayout.draw(canvas);
                    canvas.translate(-ltx, -lty);

                    // 分割线
                    final int lsx = ltx + (mTextPaddingRight + mTextPaddingLeft + area.width_name_without_padding);
                    final int lsy = top + mItemPaddingTop + mTextPaddingTop + area.height_mc_offset;
                    canvas.drawLine(lsx - mTextPaddingLeft, area._rect.top, lsx - mTextPaddingLeft, area._rect.bottom, mSeparatorPaint);

                    // 文字
                    StaticLayout mc_staticLayout = getTextLayout(area.getMcToDraw(), textPaint, area.width_mc_without_padding, mTextSize);
                    canvas.translate(lsx, lsy);
                    mc_staticLayout.draw(canvas);
                    canvas.translate(-lsx, -lsy);
                } else if (area.width_name_without_padding > 0) {
                    // 只有name
                    StaticLayout name_staticLayout =
                            getTextLayout(area.getNameToDraw(), textPaint, area.width_name_without_padding, mTextSize);
                    final int ltx = mItemPaddingLeft + mTextPaddingLeft;
                    final int lty = mItemPaddingTop + top + mTextPaddingTop;
                    canvas.translate(ltx, lty);
                    name_staticLayout.draw(canvas);
                    canvas.translate(-ltx, -lty);
                } else if (area.width_mc_without_padding > 0) {
                    // 只有mc
                    StaticLayout name_staticLayout =
                            getTextLayout(area.getMcToDraw(), textPaint, area.width_mc_without_padding, mTextSize);
                    final int ltx = mItemPaddingLeft + mTextPaddingLeft;
                    final int lty = mItemPaddingTop + top + mTextPaddingTop;
                    canvas.translate(ltx, lty);
                    name_staticLayout.draw(canvas);
                    canvas.translate(-ltx, -lty);
                }
            }

            // Next area starts after this one's height plus the gap, matching onMeasure.
            top = buttom + mPerformanceHeight;
        }

    }

    /**
     * Keeps the caller's list itself and gives each area an empty rectangle, so hit tests match
     * nothing until the next measure; no relayout is requested here.
     */
    public void setAreas(ArrayList<Performances.Area> areas) {
        mAreas = areas;
        for (Performances.Area area : areas) {
            area._rect = new RectF();
        }
    }

    public ArrayList<Performances.Area> getAreas() {
        return mAreas;
    }

    /**
     * Returns the bottom edge of the matching area: the sum of all earlier heights and gaps plus
     * its own height. Example: heights 100 and 80 with gap 10, second area matches, giving 100 +
     * 10 + 80 = 190. Returns -1 for a null id or a null or empty list; with no match it returns
     * the full height including the last gap. Null entries are skipped.
     */
    public int getAreaVerticalOffset(Integer areaId) {
        if (areaId == null) {
            return -1;
        }

        int performanceIdx = -1;

        if (mAreas == null) {
            return performanceIdx;
        }

        final int size = mAreas.size();

        if (size == 0) {
            return performanceIdx;
        }

        int verticalOffset = 0;

        for (int idx = 0; idx < size; ++idx) {
            Performances.Area area = mAreas.get(idx);
            if (area == null) {
                continue;
            }

            verticalOffset += area.height;

            if (area.id != null && area.isId(areaId)) {
                return verticalOffset;
            }

            verticalOffset += mPerformanceHeight;
        }

        return verticalOffset;
    }

    public int getPerformanceHeight() {
        return mPerformanceHeight;
    }

    public void setOnClickHandler(DoneHandler<Performances.Area> clickHandler) {
        this.clickHandler = clickHandler;
    }

    /**
     * Assigned once in the constructor, before any touch can arrive.
     */
    private final GestureDetector mGestureDetector;

    /**
     * Every touch goes to the detector, and its result decides whether the view keeps receiving
     * the rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }


    /**
     * Returns the first area in list order whose rectangle holds the touch point, in the same view
     * coordinates. With exactly set, areas without mcs are passed over and the search goes on;
     * both callers pass true.
     */
    private Performances.Area findClickedArea(MotionEvent event, boolean exactly) {
        for (Performances.Area area : mAreas) {
            if (area._rect != null && area._rect.contains(event.getX(), event.getY())) {
                if (!exactly) {
                    return area;
                } else {
                    if (area.hasMcs()) {
                        return area;
                    } else {
                        continue;
                    }
                }
            }
        }

        return null;
    }
}
