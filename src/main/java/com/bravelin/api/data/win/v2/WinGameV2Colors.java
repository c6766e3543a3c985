/*
 * Resolves a game's theme colors from hex strings into Android color ints, with a fixed fallback
 * for each. Each getter parses its string on first use and stores the result in a matching int
 * field. A setter fills that field directly, so a set value wins over the string. buildDefault
 * fills the fields from app resources and flags the instance as default, which equals and
 * isDefault treat specially. The background pair drives setBackground, which picks a vertical
 * gradient or a flat color.
 */
package com.bravelin.api.data.win.v2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.bravelin.R;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.bravelin.tools.ViewHelper;

import java.io.Serializable;

import timber.log.Timber;

public class WinGameV2Colors implements Serializable
{
	/**
	 * Sentinel for a color not yet resolved. Because it equals fully transparent black, a parsed
	 * or set value of 0 is treated as unresolved and parsed again on the next get.
	 */
	public static final int UNSET = 0;
	public static final int DEFAULT_COLOR_TOP_BAR = Color.WHITE;
	public static final int DEFAULT_COLOR_PRIMARY = 0xFFFF005A;
	public static final int DEFAULT_COLOR_PRIMARY_TEXT = Color.WHITE;
	public static final int DEFAULT_COLOR_BACKGROUND = Color.WHITE;
	// no default gradient - just background
	public static final int DEFAULT_COLOR_BACKGROUND_TEXT = 0xFF222222;
	public static final int DEFAULT_COLOR_SECONDARY = Color.BLACK;
	public static final int DEFAULT_COLOR_HEADER = Color.BLACK;
	public static final int DEFAULT_COLOR_HEADER_TEXT = Color.WHITE;

	public String top_bar;
	public String primary_color;
	public String primary_text_color;
	public String background_color;
	public String background_gradient_color;
	public String background_text_color;
	public String secondary_color;
	public String header_color;
	public String header_text_color;

	/**
	 * Resolved color caches, filled lazily by the getters or directly by the setters.
	 */
	public int color_top_bar = UNSET;
	public int color_primary = UNSET;
	public int color_primary_text = UNSET;
	public int color_background = UNSET;
	public int color_background_gradient = UNSET;
	public int color_background_text = UNSET;
	public int color_secondary = UNSET;
	public int color_header = UNSET;
	public int color_header_text = UNSET;

	public void setTopBarColor(int color)
	{
		color_top_bar = color;
	}

	public int getTopBarColor()
	{
		if (color_top_bar == UNSET)
			color_top_bar = parseColor(top_bar, DEFAULT_COLOR_TOP_BAR);
		return color_top_bar;
	}

	public void setPrimaryColor(int color)
	{
		color_primary = color;
	}

	public int getPrimaryColor()
	{
		if (color_primary == UNSET)
			color_primary = parseColor(primary_color, DEFAULT_COLOR_PRIMARY);
		return color_primary;
	}

	public void setPrimaryTextColor(int color)
	{
		color_primary_text = color;
	}

	public int getPrimaryTextColor()
	{
		if (color_primary_text == UNSET)
			color_primary_text = parseColor(primary_text_color, DEFAULT_COLOR_PRIMARY_TEXT);
		return color_primary_text;
	}

	public void setBackgroundColor(int color)
	{
		color_background = color;
	}

	public int getBackgroundColor()
	{
		if (color_background == UNSET)
			color_background = parseColor(background_color, DEFAULT_COLOR_BACKGROUND);
		return color_background;
	}

	public void setBackgroundGradientColor(int color)
	{
		color_background_gradient = color;
	}

	public int getBackgroundGradientColor()
	{
		// Falls back to the resolved background color and not a constant, so without a gradient
		// string the two match and hasBackgroundGradient is false.
		if (color_background_gradient == UNSET)
			color_background_gradient = parseColor(background_gradient_color, getBackgroundColor());
		return color_background_gradient;
	}

	public void setBackgroundTextColor(int color)
	{
		color_background_text = color;
	}

	public int getBackgroundTextColor() {
		if (color_background_text == UNSET)
			color_background_text = parseColor(background_text_color, DEFAULT_COLOR_BACKGROUND_TEXT);
		return color_background_text;
	}

	public void setSecondaryColor(int color)
	{
		color_secondary = color;
	}

	public int getSecondaryColor() {
		if (color_secondary == UNSET)
			color_secondary = parseColor(secondary_color, DEFAULT_COLOR_SECONDARY);
		return color_secondary;
	}

	public void setHeaderColor(int color)
	{
		color_header = color;
	}

	public int getHeaderColor()
	{
		if (color_header == UNSET)
			color_header = parseColor(header_color, DEFAULT_COLOR_HEADER);
		return color_header;
	}

	public void setHeaderTextColor(int color)
	{
		color_header_text = color;
	}

	public int getHeaderTextColor()
	{
		if (color_header_text == UNSET)
			color_header_text = parseColor(header_text_color, DEFAULT_COLOR_HEADER_TEXT);
		return color_header_text;
	}

	public static int parseColor(String color, int defaultColor)
	{
		// Null or empty input returns the default without logging.
		if (!TextUtils.isEmpty(color))
		{
			// Only the four-character form is expanded, so #f0a becomes #ff00aa; longer strings
			// are passed on unchanged.
			if (color.length() == 4 && color.startsWith("#"))
			{
				//example: shorthand #abc => normal form #aabbcc
				color = color.replaceAll("#([0-9a-fA-F])([0-9a-fA-F])([0-9a-fA-F])", "#$1$1$2$2$3$3");
			}
			// An invalid string such as #zzz is logged and reported to Crashlytics, while any
			// other throwable is only logged; both fall through to the default.
			try
			{
				return Color.parseColor(color);
			}
			catch (IllegalArgumentException e)
			{
				Timber.e(e);
				FirebaseCrashlyticsHelper.recordException(e);
			}
			catch (Throwable e)
			{
				Timber.e(e);
			}
		}
		return defaultColor;
	}

	public static WinGameV2Colors buildDefault(Context context)
	{
		if (context == null)
		{
			return null;
		}
		WinGameV2Colors colors = new WinGameV2Colors();
		// Marks the instance as default before filling the fields. Secondary is left unset, so
		// getSecondaryColor falls back to DEFAULT_COLOR_SECONDARY because secondary_color is null.
		colors.setDefault(true);
		colors.setPrimaryColor(ContextCompat.getColor(context, R.color.appic));
		colors.setPrimaryTextColor(ContextCompat.getColor(context, R.color.text_light));
		colors.setBackgroundColor(ContextCompat.getColor(context, R.color.text_light));
		colors.setBackgroundGradientColor(ContextCompat.getColor(context, R.color.text_light));
		colors.setBackgroundTextColor(ContextCompat.getColor(context, R.color.gray_22));
		colors.setHeaderColor(ContextCompat.getColor(context, R.color.text_light));
		colors.setHeaderTextColor(ContextCompat.getColor(context, R.color.gray_22));
		colors.setTopBarColor(ContextCompat.getColor(context, R.color.text_light));
		return colors;
	}

	public Drawable getBackgroundGradientDrawable()
	{
		// The background color sits at the top and the gradient color at the bottom.
		return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{getBackgroundColor(), getBackgroundGradientColor()});
	}

	public boolean hasBackgroundGradient()
	{
		return getBackgroundColor() != getBackgroundGradientColor();
	}

	public void setBackground(View view)
	{
		if (view == null)
		{
			return;
		}
		// Draws the gradient only when the two resolved colors differ; otherwise a flat background
		// color is set.
		if (hasBackgroundGradient())
		{
			ViewHelper.setBackground(view, getBackgroundGradientDrawable());
		}
		else
		{
			ViewHelper.setBackgroundColorInt(view, getBackgroundColor());
		}
	}

	/**
	 * True only for instances flagged through setDefault, as buildDefault does.
	 */
	private boolean def = false;

	protected void setDefault(boolean def)
	{
		this.def = def;
	}

	public boolean isDefault()
	{
		return def;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof WinGameV2Colors))
		{
			return false;
		}
		WinGameV2Colors o = (WinGameV2Colors)obj;
		// Two default instances are equal whatever their fields hold.
		if (o.isDefault() && isDefault())
		{
			return true;
		}
		// Compares only the raw strings, so colors changed through the setters do not affect
		// equality.
		return TextUtils.equals(o.top_bar, top_bar)
				&& TextUtils.equals(o.primary_color, primary_color)
				&& TextUtils.equals(o.primary_text_color, primary_text_color)
				&& TextUtils.equals(o.background_color, background_color)
				&& TextUtils.equals(o.background_gradient_color, background_gradient_color)
				&& TextUtils.equals(o.background_text_color, background_text_color)
				&& TextUtils.equals(o.secondary_color, secondary_color)
				&& TextUtils.equals(o.header_color, header_color)
				&& TextUtils.equals(o.header_text_color, header_text_color)
				;
	}

	public boolean isBackgroundGradientColorWhite()
	{
		// Uses the resolved gradient color, so with no gradient string this tests the background
		// color.
		return getBackgroundGradientColor() == Color.WHITE;
	}
}
