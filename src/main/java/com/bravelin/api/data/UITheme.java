/*
 * Resolves ARGB colors from hex strings received as data and paints a view's background with them.
 * On first use, each getter parses its string, falls back to a fixed default and caches the int in
 * a public field, so later string changes are ignored. Setters write the cached field directly and
 * take precedence over the string. Derived colors are built from the primary, background and text
 * getters and cached the same way. buildDefault fills the cache from app resources instead of
 * strings.
 */
package com.bravelin.api.data;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.bravelin.R;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;

import java.io.Serializable;

import timber.log.Timber;

public class UITheme
	implements Serializable
{
	public static final int DEFAULT_COLOR_PRIMARY = 0xFFFF005A;
	public static final int DEFAULT_COLOR_BACKGROUND = 0xFFFFFFFF;
	public static final int DEFAULT_COLOR_BACKGROUND_TEXT = 0xFF222222;
	public static final int DEFAULT_COLOR_HEADER = 0xFF000000;
	public static final int DEFAULT_COLOR_SHOP = 0xFF028CFC;

	public static final int DEFAULT_COLOR_PRIMARY_TEXT = 0xFFFFFFFF;
	public static final int DEFAULT_COLOR_SECONDARY = 0xFF000000;
	public static final int DEFAULT_COLOR_HEADER_TEXT = 0xFFFFFFFF;
	public static final int DEFAULT_COLOR_SHOP_TEXT = 0xFFFFFFFF;

	/**
	 * Marks a color field as not yet resolved. Because the marker is 0, a real color of 0, such as
	 * fully transparent black, is never cached and is resolved again on every get, and a setter
	 * given 0 leaves the next getter to parse.
	 */
	public static final int UNSET = 0;

	/**
	 * buildDefault sets both flags; otherwise they stay false unless a subclass calls the
	 * protected setters.
	 */
	private boolean def;
	private boolean dark;

	public String primary_color;
	public String primary_text_color;

	public String header_color;
	public String header_text_color;

	public String background_color;
	public String background_gradient_color;
	public String background_text_color;

	public int color_primary = UNSET;
	public int color_primary_text = UNSET;
	public int color_background = UNSET;
	public int color_background_gradient = UNSET;
	public int color_background_text = UNSET;
	public int color_primary_desaturated = UNSET;
	public int color_background_blended = UNSET;
	public int color_background_text_opaque = UNSET; // .3
	public int color_background_text_opaque_04 = UNSET; // .4

	public int color_header = UNSET;
	public int color_header_text = UNSET;
	public int color_shop = UNSET;
	public int color_shop_text = UNSET;

	public void setPrimaryColor(int color) { color_primary = color; }
	public int getPrimaryColor()
	{
		if (color_primary == UNSET)
			color_primary = parseColor(primary_color, DEFAULT_COLOR_PRIMARY);

		return color_primary;
	}

	public void setPrimaryTextColor(int color) { color_primary_text = color; }
	public int getPrimaryTextColor()
	{
		if (color_primary_text == UNSET)
			color_primary_text = parseColor(primary_text_color, DEFAULT_COLOR_PRIMARY_TEXT);

		return color_primary_text;
	}

	public void setBackgroundColor(int color) { color_background = color; }
	public int getBackgroundColor()
	{
		if (color_background == UNSET)
			color_background = parseColor(background_color, DEFAULT_COLOR_BACKGROUND);

		return color_background;
	}

	public void setBackgroundGradientColor(int color) { color_background_gradient = color; }
	public int getBackgroundGradientColor()
	{
		// Falls back to the resolved background color, not a constant, so when no gradient string
		// is given the two colors match and hasBackgroundGradient is false.
		if (color_background_gradient == UNSET)
			color_background_gradient = parseColor(background_gradient_color, getBackgroundColor());

		return color_background_gradient;
	}

	public void setBackgroundTextColor(int color) { color_background_text = color; }
	public int getBackgroundTextColor()
	{
		if (color_background_text == UNSET)
			color_background_text = parseColor(background_text_color, DEFAULT_COLOR_BACKGROUND_TEXT);

		return color_background_text;
	}

	public void setHeaderColor(int color) { color_header = color; }
	public int getHeaderColor()
	{
		if (color_header == UNSET)
			color_header = parseColor(header_color, DEFAULT_COLOR_HEADER);

		return color_header;
	}

	public void setHeaderTextColor(int color) { color_header_text = color; }
	public int getHeaderTextColor()
	{
		if (color_header_text == UNSET)
			color_header_text = parseColor(header_text_color, DEFAULT_COLOR_HEADER_TEXT);

		return color_header_text;
	}

	public void setShopColor(int color) { color_shop = color; }
	public int getShopColor()
	{
		// An empty string is passed here, so the default is used unless a setter ran first.
		if (color_shop == UNSET)
			color_shop = parseColor("", DEFAULT_COLOR_SHOP);

		return color_shop;
	}


	public void setShopTextColor(int color) { color_shop_text = color; }
	public int getShopTextColor()
	{
		if (color_shop_text == UNSET)
			color_shop_text = parseColor("", DEFAULT_COLOR_SHOP_TEXT);

		return color_shop_text;
	}

	/**
	 * Computed once from the primary color; calling setPrimaryColor afterwards does not refresh
	 * this cached value.
	 */
	public int getPrimaryColorDesaturated()
	{
		if (color_primary_desaturated == UNSET)
			color_primary_desaturated = Tools.getColorDesaturatedBy(getPrimaryColor(), .7f);

		return color_primary_desaturated;
	}

	/**
	 * Combines the text and background colors with factor .3 passed to Tools; like the other
	 * derived colors, it is cached on the first call and not recomputed when either input changes.
	 */
	public int getBackgroundColorBlended()
	{
		if (color_background_blended == UNSET)
			color_background_blended = Tools.getColorBlended(
				getBackgroundTextColor(),
				getBackgroundColor(),
				.3f);

		return color_background_blended;
	}
	public int getBackgroundTextColorOpaque()
	{
		if (color_background_text_opaque == UNSET)
			color_background_text_opaque = Tools.getColorOpaqueTo(getBackgroundTextColor(), .3f);

		return color_background_text_opaque;
	}
	public int getBackgroundTextColorOpaque04()
	{
		if (color_background_text_opaque_04 == UNSET)
			color_background_text_opaque_04 = Tools.getColorOpaqueTo(getBackgroundTextColor(), .4f);

		return color_background_text_opaque_04;
	}

	/**
	 * Compares resolved ints, so two different hex strings that parse to the same color still
	 * count as no gradient.
	 */
	public boolean hasBackgroundGradient()
	{
		return (getBackgroundColor() != getBackgroundGradientColor());
	}

	/**
	 * Null or empty input returns the fallback at once. A four-character string starting with # is
	 * expanded digit by digit, so "#f0a" becomes "#ff00aa" before Color.parseColor reads it;
	 * non-hex digits leave it unchanged. A rejected input is logged and, for
	 * IllegalArgumentException, also reported to Crashlytics; the fallback is returned in both
	 * cases.
	 */
	public static int parseColor(String hex_color, int fallback)
	{
		if (TextUtils.isEmpty(hex_color))
			return fallback;

		String input = hex_color;

		if (input.length() == 4)
			if (input.startsWith("#"))
				input = input.replaceAll("#([0-9a-fA-F])([0-9a-fA-F])([0-9a-fA-F])",
					"#$1$1$2$2$3$3");

		try
		{
			return Color.parseColor(input);
		}
		catch (java.lang.IllegalArgumentException e)
		{
			Timber.e(e);
			FirebaseCrashlyticsHelper.recordException(e);
		}
		catch (Throwable exc)
		{
			Timber.e(exc);
		}

		return fallback;
	}

	/**
	 * Returns null for a null context. Otherwise it marks the theme as default and light or dark,
	 * then fills the primary, background and shop colors from resources through the setters, so
	 * the getters use these unless a resource resolves to 0. Header colors are not set and resolve
	 * to their constants. The light theme uses one resource for both background and gradient,
	 * giving a solid fill. The dark theme uses two, giving a gradient whenever they resolve to
	 * different ints.
	 */
	public static UITheme buildDefault(Context context, boolean dark)
	{
		if (context == null)
			return null;

		UITheme ui_theme = new UITheme();

		ui_theme.setDefault(true);
		ui_theme.setDark(dark);

		if (!dark)
		{
			ui_theme.setPrimaryColor  (ContextCompat.getColor(context, R.color.appic));
			ui_theme.setPrimaryTextColor(ContextCompat.getColor(context, R.color.text_light));

			ui_theme.setBackgroundColor(ContextCompat.getColor(context, R.color.text_light));
			ui_theme.setBackgroundGradientColor(ContextCompat.getColor(context, R.color.text_light));
			ui_theme.setBackgroundTextColor(ContextCompat.getColor(context, R.color.gray_22));

			ui_theme.setShopColor(ContextCompat.getColor(context, R.color.shop_blue));
			ui_theme.setShopTextColor(ContextCompat.getColor(context, R.color.text_light));

			return ui_theme;
		}

		ui_theme.setPrimaryColor  (ContextCompat.getColor(context, R.color.appic_blue));
		ui_theme.setPrimaryTextColor(ContextCompat.getColor(context, R.color.text_light));

		ui_theme.setBackgroundColor(ContextCompat.getColor(context, R.color.text_black));
		ui_theme.setBackgroundGradientColor(ContextCompat.getColor(context, R.color.gray_22));
		ui_theme.setBackgroundTextColor(ContextCompat.getColor(context, R.color.text_light));

		ui_theme.setShopColor(ContextCompat.getColor(context, R.color.shop_blue));
		ui_theme.setShopTextColor(ContextCompat.getColor(context, R.color.text_light));

		return ui_theme;
	}

	public static UITheme buildDefault(Context context)
	{
		return buildDefault(context, false);
	}

	/**
	 * The top color is the background and the bottom is the gradient color, each resolved through
	 * its getter.
	 */
	public Drawable getBackgroundGradientDrawable()
	{
		GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TOP_BOTTOM;
		int colors[] =
		{
			getBackgroundColor(),
			getBackgroundGradientColor(),
		};

		return new GradientDrawable(orientation, colors);
	}

	/**
	 * Null views are ignored; a single solid color is set when the two background colors match.
	 */
	public void setBackground(View view)
	{
		if (view == null)
			return;

		if (hasBackgroundGradient())
			ViewHelper.setBackground(view, getBackgroundGradientDrawable());
		else
			ViewHelper.setBackgroundColorInt(view, getBackgroundColor());
	}

	protected void setDefault(boolean def)
	{
		this.def = def;
	}
	protected boolean setDark(boolean dark)
	{
		return this.dark = dark;
	}

	public boolean isDefault()
	{
		return def;
	}
	public boolean isDark()
	{
		return dark;
	}

	/**
	 * Uses an exact int comparison, so a semi-transparent or slightly different value gives false.
	 */
	public boolean isBackgroundGradientColorWhite()
	{
		return (getBackgroundGradientColor() == 0xFFFFFFFF);
	}
	public boolean isBackgroundGradientColorBlack()
	{
		return (getBackgroundGradientColor() == 0xFF000000);
	}
}
