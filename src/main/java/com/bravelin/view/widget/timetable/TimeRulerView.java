/*
 * Draws a horizontal time ruler that maps minutes elapsed since a start time to x pixels at a
 * fixed width per minute. setStartDate floors the start to a full hour and setEndDate rounds the
 * end up; both recompute the measured width from the whole-hour span, and setStartDate also caches
 * the x of the next midnight. onDraw walks the range in 15-minute steps to place labels through
 * getTimeHorizontalOffset, then marks the current time from Tools.getNow. getDayByOffset maps an x
 * position back to a day using that cached midnight and the pixel length of a day.
 */
package com.bravelin.view.widget.timetable;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.bravelin.R;
import com.bravelin.tools.Tools;
import com.bravelin.tools.font.Maison;

import java.util.Calendar;

public class TimeRulerView extends View {

	private static final int MILLISECONDS_IN_HOUR = 60 * 60 * 1000;

	private int mHeaderHeight = 80;
	private int mHeaderHeightHalf;
	private int mHeaderWidth;

	private Calendar mStartDate = null;
	private Calendar mEndDate = null;

	private float mMinuteWidth = 10;

	private int mLabelPaddingTop = 2;

	private TextPaint mTextPaintHour;
	private TextPaint mTextPaintMinute;
	private int mTextColor = Color.WHITE;

	private TextPaint mTextPaintNow;
	private float mNowViewWidth = 4;
	private int mNowViewColor = Color.RED;
	private int mNowViewBackgroundColor = Color.TRANSPARENT;
	private Paint mNowViewPaint;
	private Paint mNowViewBackgroundPaint;
	private String mNowText;

	/**
	 * Pixel width of 24 hours, kept in step with mMinuteWidth; at 10 px per minute it is 14400.
	 */
	private float mDayLength;

	private boolean mDrawQuarters = false;
	private int mTextSizeHour = 24;
	private int mTextSizeMinute = 16;
	
	/**
	 * Measured once in the constructor and used in onDraw to centre and clamp labels inside the
	 * ruler.
	 */
	private final int mNowTextWidth;
	private final int mNowTextWidthHalf;
	private final int mHourTextWidth;
	private final int mHourTextWidthHalf;

	/**
	 * X offset of the first midnight after the start; while it stays Integer.MAX_VALUE,
	 * getDayByOffset returns the start day for every x.
	 */
	private int mFirstDayOffset = Integer.MAX_VALUE;

	public TimeRulerView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.trv_TimeRulerStyle);
	}

	public TimeRulerView(Context context) {
		this(context, null);
	}

	public TimeRulerView(Context context, AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.TimeRuler, defStyle, 0);

		// Attributes are read by styleable index; dimensions, colors and the boolean fall back to
		// the field's initial value, while the now text stays null when unset.
		mHeaderHeight = a.getDimensionPixelSize(1, mHeaderHeight);
		mMinuteWidth = a.getDimension(2, mMinuteWidth);
		mTextColor = a.getColor(7, mTextColor);
		mTextSizeHour = a.getDimensionPixelSize(8, mTextSizeHour);
        mTextSizeMinute = a.getDimensionPixelSize(9, mTextSizeMinute);

		mNowViewColor = a.getColor(5, mNowViewColor);
		mNowViewBackgroundColor = a.getColor(4, mNowViewBackgroundColor);
		mNowViewWidth = a.getDimension(6, mNowViewWidth);
		mNowText = a.getString(3);

		mDrawQuarters = a.getBoolean(0, mDrawQuarters);

		a.recycle();

		mTextPaintHour = new TextPaint();
		mTextPaintHour.setColor(mTextColor);
		mTextPaintHour.setTextSize(mTextSizeHour);
		mTextPaintHour.setAntiAlias(true);

		mTextPaintMinute = new TextPaint();
		mTextPaintMinute.setColor(mTextColor);
		mTextPaintMinute.setTextSize(mTextSizeMinute);
		mTextPaintMinute.setAntiAlias(true);

		mTextPaintNow = new TextPaint();
		mTextPaintNow.setColor(mTextColor);
		mTextPaintNow.setTextSize(mTextSizeHour);
		mTextPaintNow.setAntiAlias(true);
		
		mTextPaintNow.setTypeface(Maison.getInstance().getBold(getResources().getAssets()));

		mNowViewPaint = new Paint();
		mNowViewPaint.setColor(mNowViewColor);
		mNowViewPaint.setStrokeWidth(mNowViewWidth);
		mNowViewPaint.setStyle(Style.STROKE);

		mNowViewBackgroundPaint = new Paint();
		mNowViewBackgroundPaint.setColor(mNowViewBackgroundColor);
		mNowViewBackgroundPaint.setStyle(Style.FILL);

		mDayLength = mMinuteWidth * 24 * 60;

		mHeaderHeightHalf = (int) (mHeaderHeight / 2.0f);
		
		// Every hour label has the HH:00 form, so this one width serves to centre and clamp them
		// all.
		mHourTextWidth = (int) StaticLayout.getDesiredWidth("00:00", mTextPaintHour);
		mHourTextWidthHalf = (int) (mHourTextWidth / 2.0f);
		
		// Zero when no now text is set, which makes onDraw draw a plain line instead of a labelled
		// band.
		mNowTextWidth = !TextUtils.isEmpty(mNowText) ?
				(int) StaticLayout.getDesiredWidth(mNowText, mTextPaintNow) : 0;
		mNowTextWidthHalf = (int) (mNowTextWidth / 2.0f);
	}

	public void setTextColor(int textColor) {
		mTextColor = textColor;
		mTextPaintHour.setColor(textColor);
		mTextPaintMinute.setColor(textColor);
		mTextPaintNow.setColor(textColor);
	}

	public void setNowBackgroundColor(int nowLineBackground) {
		mNowViewBackgroundColor = nowLineBackground;
		mNowViewBackgroundPaint.setColor(nowLineBackground);
	}

	public void setNowTextColor(int nowTextColor) {
		mTextPaintNow.setColor(nowTextColor);
	}

	/**
	 * Only the day length is refreshed here; mHeaderWidth and mFirstDayOffset are recomputed by
	 * setStartDate and setEndDate.
	 */
	public void setMinuteWidth(float width) {
		mMinuteWidth = width;
		mDayLength = mMinuteWidth * 24 * 60;
	}
	
	/**
	 * Result is minutes since the start times mMinuteWidth, or -1 without a start date or outside
	 * the range. Example: 90 minutes after start at 10 px per minute gives 5,400,000 * 10 * 60 /
	 * 3,600,000 = 900.
	 */
	public int getTimeHorizontalOffset(Calendar cal) {
		long timeMs = cal.getTimeInMillis();
		if (mStartDate == null) {
			return -1;
		}
		long startMs = mStartDate.getTimeInMillis();
		if (timeMs < startMs
				|| (mEndDate != null && timeMs > mEndDate.getTimeInMillis())) {
			return -1;
		}
		return (int) ((timeMs - startMs) * mMinuteWidth * 60 / MILLISECONDS_IN_HOUR);
	}

	/**
	 * True when the remainder after dividing by a half-hour width equals one minute width; at 10
	 * px per minute, 310 % 300 = 10 gives true.
	 */
	public boolean isHorizontalOffsetHalfHour(int horizontalOffset) {
		return (horizontalOffset % (mMinuteWidth * 30)) == mMinuteWidth;
	}

	/**
	 * Needs a start date. Steps forward one day length at a time from the first midnight; with a
	 * 20:00 start at 10 px per minute that midnight sits at 2400, so x = 2500 yields the start
	 * plus one day and x = 2400 the start day.
	 */
	public Calendar getDayByOffset(int offsetX) {
		Calendar newDay = (Calendar) mStartDate.clone();

		if (offsetX <= mFirstDayOffset){ return newDay;}

		int currentFirstDayOffset = mFirstDayOffset;
		int days = 0;
		while (offsetX > currentFirstDayOffset){
			currentFirstDayOffset += mDayLength;
			days++;
		}
		newDay.add(Calendar.DAY_OF_MONTH, days);
		return newDay;
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		// Desired size is the whole-hour span from updateWidth by the header height; resolveSize
		// lets the parent's spec cap or override it.
		int w = resolveSize(mHeaderWidth, widthMeasureSpec);
		int h = resolveSize(mHeaderHeight, heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.save();
		super.onDraw(canvas);
		
		// Without both dates there is nothing to scale, so the saved state is restored and only
		// the base view is drawn.
		if (!hasDates()) {
			canvas.restore();
			return;
		}
		
		final Paint textPaintHour = mTextPaintHour;
		final Paint textPaintMinutes = mTextPaintMinute;
		final Paint textPaintNow = mTextPaintNow;
		final Paint nowViewPaint = mNowViewPaint;
		
		final Paint.FontMetricsInt hourMetrics = textPaintHour.getFontMetricsInt();
		// Baselines sit below the vertical middle: hour and now labels by a quarter of their
		// bottom-to-ascent height, minute labels by half their ascent, each plus the label
		// padding.
		final int textPaddingHour =
				Math.abs(hourMetrics.bottom - hourMetrics.ascent) / 2 / 2 + mLabelPaddingTop;
		final int textPaddingMin =
				Math.abs(textPaintMinutes.getFontMetricsInt().ascent) / 2 + mLabelPaddingTop;
		final Paint.FontMetricsInt nowMetrics = textPaintNow.getFontMetricsInt();
		final int textPaddingNow =
				Math.abs(nowMetrics.bottom - nowMetrics.ascent) / 2 / 2 + mLabelPaddingTop;

		final long endTimeMs = getEndDate().getTimeInMillis();
		Calendar currentStart = (Calendar) getStartDate().clone();
		final int width = mHeaderWidth - 2;
		// Because the start is floored to a full hour, 15-minute steps land on :00, :15, :30 and
		// :45; the end time itself is included.
		while (currentStart.getTimeInMillis() <= endTimeMs) {
			int horizontalOffset = getTimeHorizontalOffset(currentStart);
			final int min = currentStart.get(Calendar.MINUTE);
			if (min == 0) {
				final int hour = currentStart.get(Calendar.HOUR_OF_DAY);
				final String txt = (hour < 10 ? "0" : "") + hour + ":00";
				// Centred on the tick but clamped between x = 2 and two pixels short of the ruler
				// width minus the label width, so edge labels stay inside.
				canvas.drawText(txt, 0, txt.length(),
						Math.min(Math.max(horizontalOffset - mHourTextWidthHalf, 2), width - mHourTextWidth),
						mHeaderHeightHalf + textPaddingHour,
						textPaintHour);
			} else if (min == 30 || mDrawQuarters) {
				final String txt = String.valueOf(min);
				canvas.drawText(txt, 0, txt.length(),
						horizontalOffset,
						mHeaderHeightHalf + textPaddingMin,
						textPaintMinutes);
			}
			currentStart.add(Calendar.MINUTE, 15);
		}

		// A current time outside the date range gives -1 and is skipped; it must also lie within
		// getRight().
		final int nowTimeOffset = getTimeHorizontalOffset(Tools.getNow());
		final int height = getBottom();
		final int actualWidth = getRight();
		if (nowTimeOffset >= 0 && nowTimeOffset <= actualWidth){
			if (mNowTextWidth > 0) {
				// Now text is centred and clamped like hour labels; its band runs from 12 px left
				// of the text to 24 px past its end, at full height.
				int monthWidthOffset = Math.min(Math.max(nowTimeOffset - mNowTextWidthHalf, 2), width - mNowTextWidth);
				canvas.drawRect(monthWidthOffset - 12, 0, mNowTextWidth + monthWidthOffset + 24, height, mNowViewBackgroundPaint);
				canvas.drawText(mNowText,
						monthWidthOffset,
						mHeaderHeightHalf + textPaddingNow,
						mTextPaintNow);
			} else {
				canvas.drawLine(nowTimeOffset, 0, nowTimeOffset, height, nowViewPaint);
			}
		}
		canvas.restore();
	}

	/**
	 * Builds a fresh Calendar in the default time zone with the source's date and hour and zeroed
	 * smaller fields; 14:45:10 becomes 14:00:00.
	 */
	private Calendar floorToNearestFullHour(Calendar prevStartDate) {
		final Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, prevStartDate.get(Calendar.YEAR));
		calendar.set(Calendar.MONTH, prevStartDate.get(Calendar.MONTH));
		calendar.set(Calendar.DATE, prevStartDate.get(Calendar.DATE));

		calendar.set(Calendar.HOUR_OF_DAY, prevStartDate.get(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar;
	}

	/**
	 * Keeps the half hour as well: 14:45 becomes 14:30 and 14:10 becomes 14:00.
	 */
	private Calendar floorToNearestHalfOrFullHour(Calendar prevStartDate) {
		final Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, prevStartDate.get(Calendar.YEAR));
		calendar.set(Calendar.MONTH, prevStartDate.get(Calendar.MONTH));
		calendar.set(Calendar.DATE, prevStartDate.get(Calendar.DATE));

		calendar.set(Calendar.HOUR_OF_DAY, prevStartDate.get(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, prevStartDate.get(Calendar.MINUTE) < 30 ? 0 : 30);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar;
	}

	public int getHeaderHeight() {
		return mHeaderHeight;
	}

	public void setStartDate(Calendar startDate) {
		mStartDate = (Calendar) startDate.clone();
            // Width is recomputed before the midnight offset, whose range check uses the end date
            // already stored.
            mStartDate = floorToNearestFullHour(mStartDate);
		updateWidth();
		storeFirstDayOffset();
	}

	public Calendar getStartDate() {
		return mStartDate;
	}

	public void setEndDate(Calendar endDate) {
		mEndDate = (Calendar) endDate.clone();
		// Rounds up to the next full hour when minutes are present: 18:20 becomes 19:00, while
		// 18:00 is kept.
		if (mEndDate.get(Calendar.MINUTE) > 0) {
			mEndDate.set(Calendar.MINUTE, 0);
			mEndDate.set(Calendar.SECOND, 0);
			mEndDate.set(Calendar.MILLISECOND, 0);
			mEndDate.add(Calendar.HOUR_OF_DAY, 1);
		}
		updateWidth();
	}

	/**
	 * Finds the x of the midnight after the start day; a 20:00 start at 10 px per minute gives 240
	 * * 10 = 2400. A -1 result, as when that midnight lies past the end date, keeps the previous
	 * value.
	 */
	private void storeFirstDayOffset() {
		Calendar calendar = (Calendar) mStartDate.clone();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DATE, 1);
		int offset = getTimeHorizontalOffset(calendar);
		if (offset > 0) {
			mFirstDayOffset = offset;
		}
	}
	
	public Calendar getEndDate() {
		return mEndDate;
	}

	private boolean hasDates() {
		return mStartDate != null && mEndDate != null;
	}

	/**
	 * Whole hours between the dates, truncated; 0 if either is missing.
	 */
	private int getHours() {
		if (mEndDate == null || mStartDate == null) {
			return 0;
		}
		long diffMs = (mEndDate.getTimeInMillis() - mStartDate.getTimeInMillis());
		return (int) (diffMs / MILLISECONDS_IN_HOUR);
	}

	private void updateWidth() {
		// Example: 20:00 to 02:00 at 10 px per minute gives 6 * 10 * 60 = 3600 px.
		mHeaderWidth = (int) (getHours() * mMinuteWidth * 60);
	}
	
}
