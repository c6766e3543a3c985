/*
 * Static helpers that push data, visibility, styling and sizes into Android views, so that screens
 * can call one null-tolerant method instead of repeating checks. Most setters return early on a
 * null view or context. Text setters trim the input and then show, hide (GONE) or blank
 * (INVISIBLE) the view depending on whether the result is empty. Image helpers can wait for the
 * next global layout, through afterLayout, before starting a Picasso or SmartImageLoader request.
 * A nested click decorator drops taps that arrive too soon after the last accepted one. The only
 * shared mutable state is the cached short animation duration.
 */
package com.bravelin.tools;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.SizeF;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.ui.SpanClickable;
import com.bravelin.tools.ui.SpanOpenEmail;
import com.bravelin.uil.SmartImageLoader;
import com.bravelin.view.activity.ErrorMissingWebViewActivity;
import com.bravelin.view.widget.EllipsizingTextView;
import com.bravelin.view.widget.ProgressButtonWidget;
import com.bravelin.view.widget.autocomplete.AutoCompleteTextViewCompat;
import com.bravelin.view.widget.autofit.AutofitButton;
import com.bravelin.view.widget.autofit.AutofitEditText;
import com.bravelin.view.widget.autofit.AutofitRadioButton;
import com.bravelin.view.widget.autofit.AutofitTextView;
import com.google.android.material.tabs.TabLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import org.ocpsoft.prettytime.PrettyTime;

import timber.log.Timber;

public class ViewHelper {

	/**
	 * Animates the view open from height 0 to its natural height. The target is measured at the
	 * parent's current width with unbounded height, so the parent must already be laid out and its
	 * getWidth() nonzero, or the measure wraps to zero width.
	 */
	public static void expand(final View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int targetHeight = v.getMeasuredHeight();

		// Height is forced to 0 before the view becomes visible, so the first frame does not flash
		// at full size.
		v.getLayoutParams().height = 0;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// On the last frame the height becomes WRAP_CONTENT instead of the fixed target,
				// so content that changes later can still resize the view. Before that it grows
				// linearly: with a target of 400 px, interpolatedTime 0.25 gives 100 px.
				v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		// Duration is one millisecond per dp of height. For example, 300 px at density 2.0 gives
		// 150 ms, so taller views take longer to open.
		a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
		v.startAnimation(a);
	}

	/**
	 * Shrinks the view from its last measured height to 0 and then sets it to GONE. It relies on
	 * getMeasuredHeight(), so the view must have been measured at least once, or the animation has
	 * zero height and zero duration.
	 */
	public static void collapse(final View v) {
		final int initialHeight = v.getMeasuredHeight();
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// The final frame only changes visibility. The layout height is left at the last
				// interpolated value, so a later expand() resets it to 0 itself before growing.
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
				} else {
					v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
		v.startAnimation(a);
	}

	/**
	 * Same collapse animation as above, and the handler is told once the view has become GONE.
	 */
	public static void collapse(final View v, final DoneHandler<Object> done) {
		final int initialHeight = v.getMeasuredHeight();
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
					// onDone receives null because the handler is typed to Object and no result is
					// produced.
					if (done != null) {
						done.onDone(null);
					}
				} else {
					v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
		v.startAnimation(a);
	}

	/**
	 * Chooses between the expand and collapse animations. The collapse path used here has no
	 * completion callback.
	 */
	public static void toggle(View v, boolean expand) {
		if (expand) {
			expand(v);
		} else {
			collapse(v);
		}
	}

	/**
	 * Fades the view in or out using the system short animation time. A null view is ignored.
	 */
	public static void toggleVisibility(final View v, final boolean showNotHide) {
		if (v == null) {
			return;
		}
		// Any running fade is cancelled first, so repeated calls start from the view's current
		// alpha instead of queueing.
		v.animate().cancel();
		if (showNotHide) {
			// The fade-in always starts from fully transparent, even if the view was already
			// partly visible.
			v.setAlpha(0f);
			v.setVisibility(View.VISIBLE);
			// The listener is cleared because a ViewPropertyAnimator keeps its listener between
			// animations. Otherwise a listener left by an earlier hide would set the view GONE at
			// the end of this fade-in.
			v.animate().setDuration(getAnimDuration(v)).alpha(1f).setListener(null);
		} else {
			// The view becomes GONE only when the fade-out ends, so it keeps its layout space
			// while it fades.
			v.animate().setDuration(getAnimDuration(v)).alpha(0f).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					if (v == null) {
						return;
					}
					v.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Loads the platform short animation time on first use and reuses it afterwards. The value 0
	 * serves as the marker for "not loaded yet".
	 */
	private static long getAnimDuration(View v) {
		if (animDuration == 0) {
			animDuration = v.getResources().getInteger(android.R.integer.config_shortAnimTime);
		}
		return animDuration;
	}

	/**
	 * Cached animation duration in milliseconds, shared by every call to toggleVisibility. It is 0
	 * until first read.
	 */
	private static int animDuration;

	/**
	 * Runs the handler once on the next global layout of the view's tree, when sizes are known,
	 * and then unregisters itself. A null handler registers nothing.
	 */
	public static void afterLayout(final View v, final DoneHandler<View> handler) {
		if (handler == null) {
			return;
		}
		final ViewTreeObserver vObserver = v.getViewTreeObserver();
		vObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (handler != null) {
					handler.onDone(v);
				}
				// The observer is fetched again instead of reusing vObserver, because the observer
				// captured at registration may no longer be alive by the time the layout happens.
				v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
	}

	/**
	 * Runs the handler once, just before the next draw of the view's tree, and then unregisters
	 * itself.
	 */
	public static void preDraw(final View v, final DoneHandler<View> handler) {
		if (handler == null) {
			return;
		}
		final ViewTreeObserver vObserver = v.getViewTreeObserver();
		vObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				if (handler != null) {
					handler.onDone(v);
				}
				v.getViewTreeObserver().removeOnPreDrawListener(this);

				// Returning false cancels this drawing pass. Whatever the handler changed is
				// therefore drawn in the next frame instead of the stale one.
				return false;
			}
		});
	}

	/**
	 * Returns the pixel height of the laid-out text. It is 0 before the first layout, because
	 * getLayout() is null until then.
	 */
	public static int getTextViewHeight(final TextView textView) {
		Layout lLayout = textView.getLayout();
		if (lLayout != null) {
			return lLayout.getHeight();
		} else {
			return 0;
		}
	}


	/**
	 * Gives every view in the group the smallest text size found among them, in pixels. For sizes
	 * 14, 18 and 16 px, all three become 14 px.
	 */
	public static void normalizeTextSize(TextView[] textViews) {
		if (textViews == null || textViews.length == 0) {
			return;
		}
		float min = Float.MAX_VALUE;
		for (TextView textView : textViews) {
			if (min > textView.getTextSize()) {
				min = textView.getTextSize();
			}
		}
		// This is false only when the loop found no size lower than Float.MAX_VALUE.
		if (min != Float.MAX_VALUE) {
			for (TextView textView : textViews) {
				// Autofit variants also get their maximum size capped at the minimum, so they
				// cannot grow back past their siblings. The checks run in this order and the first
				// match wins.
				if (textView instanceof AutofitRadioButton) {
					((AutofitRadioButton) textView).setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, min);
				} else if (textView instanceof AutofitButton) {
					((AutofitButton) textView).setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, min);
				} else if (textView instanceof AutofitTextView) {
					((AutofitTextView) textView).setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, min);
				} else if (textView instanceof AutofitEditText) {
					((AutofitEditText) textView).setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, min);
				}
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, min);
			}
		}
	}

    /**
     * Shows the spannable as it is, or the fallback (or an empty string) when the spannable is
     * null or empty. Existing spans are kept.
     */
    public static void set(TextView textView, Spannable spannableString, String fallback) {
	    if (textView == null) {
	        return;
        }
		if (TextUtils.isEmpty(spannableString)) {
			spannableString = new SpannableString(TextUtils.isEmpty(fallback) ? "" : fallback);
		}
		textView.setText(spannableString);
    }

	/**
	 * Sets trimmed text or the fallback; returns true if the trimmed text was empty.
	 */
	public static boolean set(TextView textView, String text, String fallback) {
		// A null view returns false, the same value as "text was not empty".
		if (textView == null) {
			return false;
		}

		if (text != null) {
			// Trimming happens before the empty check, so text made only of whitespace counts as
			// empty and the fallback is shown.
			text = text.trim();
		}
		String shownText = text;
		if (TextUtils.isEmpty(text)) {
			shownText = (TextUtils.isEmpty(fallback) ? "" : fallback);
		}

		// AutoCompleteTextViewCompat gets its text with filtering switched off, so the dropdown
		// does not open. Plain AutoCompleteTextView goes through the clear-then-append helper.
		if (textView instanceof AutoCompleteTextViewCompat) {
			((AutoCompleteTextViewCompat)textView).setText(shownText, false);
		} else if (textView instanceof AutoCompleteTextView) {
			append((AutoCompleteTextView)textView, shownText);
		}

		// AutoCompleteTextView extends EditText, so autocomplete views also reach this branch and
		// get their text set a second time by clearing and appending.
		if (textView instanceof EditText) {
			append((EditText) textView, shownText);
		} else {
			textView.setText(shownText);
		}
		// Tests the trimmed input, not the displayed text. It returns true even when a fallback
		// was shown in its place.
		return TextUtils.isEmpty(text);
	}

	/**
	 * Puts text into an editable view by first clearing it and then appending.
	 */
	private static void append(EditText editText, String text) {
		editText.setText("");
		editText.append(text);
	}

    private static void append(AutoCompleteTextView autoCompleteTextView, String text) {
        autoCompleteTextView.setText("");
        autoCompleteTextView.append(text);
    }

    /**
     * Formats the date as absolute text with the given format, which defaults to the application
     * format when null.
     */
    public static void set(TextView textView, Calendar calendar, SimpleDateFormat dateFormat, String fallback) {
		set(textView, calendar, dateFormat, false, fallback);
	}

	/**
	 * With relative set, the date is rendered by PrettyTime as elapsed time and the format is
	 * ignored. A null calendar produces null text, so the fallback is shown.
	 */
	public static void set(TextView textView, Calendar calendar, SimpleDateFormat dateFormat, boolean relative, String fallback) {
		if (textView == null) {
			return;
		}

		String dateText = null;
		if (relative) {
			dateText = calendar == null ? null : new PrettyTime().format(calendar);
		} else {
			if (dateFormat == null) {
				dateFormat = BaseApplication.DateFormat;
			}
			dateText = calendar == null ? null : dateFormat.format(calendar.getTime());
		}
		set(textView, dateText, fallback);
	}

	/**
	 * Hides the view for a null or empty Spanned, otherwise shows it with the spans intact.
	 */
	public static void setOrHideSpanned(TextView textView, Spanned text) {
		if (textView == null) {
			return;
		}

		if (TextUtils.isEmpty(text)) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setVisibility(View.VISIBLE);
			textView.setText(text);
		}
	}

	/**
	 * Only a positive count shows the view. Zero and negative counts hide it.
	 */
	public static void setOrHidePlural(TextView textView, int formatResId, int singularPretty, int pluralPretty, int count) {
	    if (textView == null) {
	        return;
        }

		if (count > 0) {
			textView.setVisibility(View.VISIBLE);
			setPlural(textView, formatResId, singularPretty, pluralPretty, count);
		} else {
			textView.setVisibility(View.GONE);
		}
	}

	/**
	 * Formats the resource with the count and the singular or plural word. The word is singular
	 * only when the absolute count is 1: count 1 or -1 gives singular, and count 0 or 5 gives
	 * plural.
	 */
	public static void setPlural(TextView textView, int formatResId, int singularPretty, int pluralPretty, int count) {
	    if (textView == null) {
	        return;
        }

		Context context = textView.getContext();
		if (context == null) {
			return;
		}
		textView.setText(context.getString(formatResId, count, context.getString(Math.abs(count) == 1 ? singularPretty : pluralPretty)));
	}

	/**
	 * Same as the plain plural setter, but the string parameter takes the place of the count in
	 * the format. Zero or negative counts hide the view.
	 */
	public static void setOrHidePlural(TextView textView, int formatResId, int formatSingularResId, int formatPluralResId, int count, String param) {
	    if (textView == null) {
	        return;
        }

		if (count <= 0) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setVisibility(View.VISIBLE);
			setPlural(textView, formatResId, formatSingularResId, formatPluralResId, count, param);
		}
	}

	public static void setPlural(TextView textView, int formatResId, int formatSingularResId, int formatPluralResId, int count, String param) {
	    if (textView == null) {
	        return;
        }

		Context context = textView.getContext();
		if (context == null) {
			return;
		}
		// The count only picks the singular or plural word and is not put into the text. The
		// result is trimmed, so a format that adds spaces around an empty param does not leave
		// them.
		textView.setText(context.getString(formatResId, param, context.getString(Math.abs(count) == 1 ? formatSingularResId : formatPluralResId)).trim());
	}


	/**
	 * Null-tolerant wrapper around setHint.
	 */
	public static void setHint(EditText editText, CharSequence hint) {
		if (editText == null) {
			return;
		}
		editText.setHint(hint);
	}

	public static void setHint(EditText editText, int resHint) {
		if (editText == null) {
			return;
		}
		editText.setHint(resHint);
	}

	/**
	 * Hides the view for null or empty styled text. Otherwise it shows the view and keeps the
	 * spans.
	 */
	public static void setOrHide(TextView textView, Spanned text) {
		if (textView == null) {
			return;
		}

		if (TextUtils.isEmpty(text)) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setVisibility(View.VISIBLE);
			textView.setText(text);
		}
	}

	/**
	 * Sets text and hides textView if trimmed text is empty.
	 */
	public static boolean setOrHide(TextView textView, String text) {
		// A null view returns false, the same as hidden.
		if (textView == null) {
			return false;
		}

		if (text != null) {
			text = text.trim();
		}
		// Text that is only whitespace is trimmed to empty and hides the view. The return value is
		// true only when the text was shown.
		if (TextUtils.isEmpty(text)) {
			textView.setVisibility(View.GONE);
			return false;
		} else {
			textView.setVisibility(View.VISIBLE);
			textView.setText(text);
		}
		return true;
	}

	/**
	 * Sets text and hides textView if trimmed text is empty.
	 */
	public static void setOrInvisible(TextView textView, int textResId, Object... args) {
	    if (textView == null) {
	        return;
        }

		Context context = textView.getContext();
		if (context == null) {
			return;
		}
		String text = context.getString(textResId, args);
		if (text != null) {
			text = text.trim();
		}
		if (TextUtils.isEmpty(text)) {
			textView.setVisibility(View.INVISIBLE);
		} else {
			textView.setVisibility(View.VISIBLE);
			textView.setText(text);
		}
	}

	/**
	 * Sets text and hides textView if trimmed text is empty.
	 */
	public static void setOrInvisible(TextView textView, String text) {
		if (textView == null) {
			return;
		}

		if (text != null) {
			text = text.trim();
		}
		if (TextUtils.isEmpty(text)) {
			textView.setVisibility(View.INVISIBLE);
		} else {
			textView.setVisibility(View.VISIBLE);
			textView.setText(text);
		}
	}

	/**
	 * Sets text anyway.
	 */
	public static void set(TextView textView, String text) {
		// The view is always made visible. Null becomes an empty string, and other text is
		// trimmed.
		if (textView == null) {
			return;
		}

		if (text != null) {
			text = text.trim();
		} else {
			text = "";
		}
		textView.setVisibility(View.VISIBLE);
		textView.setText(text);
	}

	/**
	 * Sets text anyway.
	 */
	public static void set(AutoCompleteTextViewCompat textView, String text, boolean filter) {
		if (textView == null) {
			return;
		}

		if (text != null) {
			text = text.trim();
		} else {
			text = "";
		}
		textView.setVisibility(View.VISIBLE);
		textView.setText(text, filter);
	}

	/**
	 * An empty format string hides the view without formatting. Otherwise the text is built with
	 * String.format in the default locale and then goes through the trim-and-hide rules.
	 */
	public static void setOrHide(TextView textView, String textFormat, Object... formatArgs) {
	    if (textView == null) {
	        return;
        }

		String text = TextUtils.isEmpty(textFormat) ? null : String.format(textFormat, formatArgs);
		ViewHelper.setOrHide(textView, text);
	}

	/**
	 * Loads the string resource and shows or hides the view depending on its trimmed content. It
	 * returns true when the view is shown.
	 */
	public static boolean setOrHide(TextView textView, int textResId) {
        if (textView == null) {
            return false;
        }

		Resources resources = textView.getResources();
		String text = resources.getString(textResId);
		return ViewHelper.setOrHide(textView, text);
	}

	/**
	 * Formats the resource with the arguments and then hides the view if the result trims to
	 * empty.
	 */
	public static void setOrHide(TextView textView, int textFormatResId, Object... formatArgs) {
	    if (textView == null) {
	        return;
        }

        Resources resources = textView.getResources();
        String text = resources.getString(textFormatResId, formatArgs);
        ViewHelper.setOrHide(textView, text);
	}

	/**
	 * An empty argument hides the view without loading the format, so a format that has text
	 * around the placeholder is not shown half-filled.
	 */
	public static void setOrHide(TextView textView, int textFormatResId, String formatArg) {
	    if (textView == null) {
	        return;
        }

        String text = TextUtils.isEmpty(formatArg) ? null : textView.getResources().getString(textFormatResId, formatArg);
		ViewHelper.setOrHide(textView, text);
	}

	/**
	 * A null calendar hides the view.
	 */
	public static void setOrHide(TextView textView, Calendar dateTime, SimpleDateFormat dateFormat) {
        setOrHide(textView, dateTime == null ? null : dateTime.getTime(), dateFormat);
	}

    /**
     * dateFormat - if null BaseApplication.DateFormat used instead
     */
	public static void setOrHide(TextView textView, Date dateTime, SimpleDateFormat dateFormat) {
	    // A null date hides the view. Otherwise the date is formatted with the given or the
	    // application format.
	    if (textView == null) {
	        return;
        }
        if (dateFormat == null) {
            dateFormat = BaseApplication.DateFormat;
        }
		setOrHide(textView, dateTime == null ? null : dateFormat.format(dateTime));
	}

	/**
	 * A fresh PrettyTime is made when none is passed. It renders the calendar as relative text,
	 * and a null calendar hides the view.
	 */
	public static void setOrHide(TextView textView, Calendar dateTime, PrettyTime prettyTime) {
	    if (textView == null) {
	        return;
        }
        if (prettyTime == null) {
            prettyTime = new PrettyTime();
        }
		setOrHide(textView, dateTime == null ? null : prettyTime.format(dateTime));
	}

	/**
	 * Same as the calendar form, but takes a Date.
	 */
	public static void setOrHide(TextView textView, Date dateTime, PrettyTime prettyTime) {
	    if (textView == null) {
	        return;
        }
        if (prettyTime == null) {
            prettyTime = new PrettyTime();
        }
		setOrHide(textView, dateTime == null ? null : prettyTime.format(dateTime));
	}

	/**
	 * Renders the date as relative past text through DateHelper. A default PastLanguage is created
	 * when none is given.
	 */
	public static void setOrHide(TextView textView, Date dateTime, DateHelper.PastLanguage pastLanguage) {
	    if (textView == null) {
	        return;
        }
        if (pastLanguage == null) {
            pastLanguage = new DateHelper.PastLanguage();
        }
		setOrHide(textView, dateTime == null ? null : DateHelper.convertPastToRelative(dateTime, pastLanguage));
	}


	/**
	 * An empty URL hides the image view. Otherwise the view is shown and loaded with the generic
	 * listener, because null is passed for the listener.
	 */
	public static void setOrHide(ImageView imageView, String imageAgentUrl, boolean wait,
                                 DisplayImageOptions displayImageOptions, SmartImageLoader.ImageLoaderUrlAdjuster imageLoaderUrlAdjuster) {
	    if (imageView == null) {
	        return;
        }

		if (TextUtils.isEmpty(imageAgentUrl)) {
			imageView.setVisibility(View.GONE);
		} else {
			imageView.setVisibility(View.VISIBLE);

			set(imageView, imageAgentUrl, wait, displayImageOptions, null, imageLoaderUrlAdjuster);
		}
	}

	/**
	 * Same as above, but with a caller-supplied loading listener. Null values for the options, the
	 * listener or the adjuster are replaced by the application defaults further down.
	 */
	public static void setOrHide(final ImageView imageView, String imageAgentUrl, boolean wait,
                                 DisplayImageOptions displayImageOptions, SimpleImageLoadingListener imageLoadingListener, SmartImageLoader.ImageLoaderUrlAdjuster imageLoaderUrlAdjuster) {
	    if (imageView == null) {
	        return;
        }

		if (TextUtils.isEmpty(imageAgentUrl)) {
			imageView.setVisibility(View.GONE);
		} else {
			imageView.setVisibility(View.VISIBLE);

			set(imageView, imageAgentUrl, wait, displayImageOptions, imageLoadingListener, imageLoaderUrlAdjuster);
		}
	}

	/**
	 * The boolean becomes the wait argument of the longer overload, and the options and adjuster
	 * fall back to the defaults.
	 */
	public static void setOrHide(ImageView imageView, String imageAgentUrl, boolean thumbIfWasNull) {
		setOrHide(imageView, imageAgentUrl, thumbIfWasNull, null, null);
	}


	/**
	 * Unchecked cast to whatever type the caller expects. A mismatch throws ClassCastException
	 * where the caller assigns the result, not here.
	 */
	private static <T> T getTag(Object tag) {
		return tag == null ? null : (T)tag;
	}

	/**
	 * Returns the view's single tag, cast to the caller's expected type, or null when the view or
	 * tag is null.
	 */
	public static <T> T getTag(View view) {
		if (view == null) {
			return null;
		}
		//noinspection unchecked
		return getTag(view.getTag());
	}

	/**
	 * The generic result is cast to String here, so a tab whose tag is not a String throws
	 * ClassCastException.
	 */
	public static String getTag(TabLayout.Tab tab) {
		if (tab == null) {
			return null;
		}
		return getTag(tab.getTag());
	}

	/**
	 * Builds the Picasso request through the loader only when it is needed. With wait set, that
	 * happens after the next layout, so the request is created once the view has its size.
	 */
	public static void setPicasso(final ImageView imageView, final Callable<RequestCreator> requestCreatorLoader, boolean wait) {
		if (imageView == null) {
			return;
		}
		if (requestCreatorLoader == null) {
			return;
		}

		if (wait) {
			afterLayout(imageView, new DoneHandler<View>() {
				@Override
				public void onDone(View param1) {
					setPicasso(imageView, requestCreatorLoader.call(), false);
				}

				@Override
				public void onFailure(Throwable param1) {
				}
			});
		} else {
			setPicasso(imageView, requestCreatorLoader.call(), false);
		}
	}

	/**
	 * Downloads the request into Picasso's cache without a target view. The callback, when given,
	 * reports success or failure of that fetch.
	 */
	public static void cachePicasso(@Nullable RequestCreator requestCreator, @Nullable Callback callback) {
		if (requestCreator == null) {
			return;
		}
		if (callback == null) {
			requestCreator.fetch();
		} else {
			requestCreator.fetch(callback);
		}
	}

	public static void setPicasso(final ImageView imageView, final RequestCreator requestCreator, boolean wait) {
		setPicasso(imageView, requestCreator, wait, null);
	}

	/**
	 * Loads the request into the image view, either now or after the next global layout when wait
	 * is true. A null view or request does nothing, and the callback is passed through to Picasso.
	 */
	public static void setPicasso(final ImageView imageView, final RequestCreator requestCreator, boolean wait, @Nullable final Callback callback) {
		if (imageView == null) {
			return;
		}
		if (requestCreator == null) {
			return;
		}

		if (wait) {
			afterLayout(imageView, new DoneHandler<View>() {
				@Override
				public void onDone(View param1) {
					setPicasso(imageView, requestCreator, false, callback);
				}

				@Override
				public void onFailure(Throwable param1) {
				}
			});
		} else {
			requestCreator.into(imageView, callback);
		}
	}



	/**
	 * Loads a drawable resource through Picasso, with the transformation added only when one is
	 * given.
	 */
	public static void setPicasso(ImageView imageView, int imageResource, boolean wait, com.squareup.picasso.Transformation transformation) {
		if (imageView == null) {
			return;
		}
		RequestCreator requestCreator = Picasso.get().load(imageResource);
		if (transformation != null) {
			requestCreator = requestCreator.transform(transformation);
		}
		setPicasso(imageView, requestCreator, wait);
	}

	public static void setPicassoFullScreen(ImageView imageView, int imageResource) {
		setPicassoFullScreen(imageView, imageResource, false);
	}

	/**
	 * The resource is scaled with fit() and centerCrop() to fill the view's bounds. noFade() skips
	 * the fade-in.
	 */
	public static void setPicassoFullScreen(ImageView imageView, int imageResource, boolean wait) {
		if (imageView == null) {
			return;
		}
		RequestCreator requestCreator = Picasso.get().load(imageResource).fit().centerCrop().noFade();
		setPicasso(imageView, requestCreator, wait);
	}

	public static void set(final ImageView imageView, final String imageAgentUrl, boolean wait) {
		ViewHelper.set(imageView, imageAgentUrl, wait,null, null, null);
	}

	/**
	 * Loads the URL with the default loading listener. Null options and adjuster fall back to the
	 * application defaults.
	 */
	public static void set(final ImageView imageView, final String imageAgentUrl, boolean wait,
						   DisplayImageOptions displayImageOptions, SmartImageLoader.ImageLoaderUrlAdjuster imageLoaderUrlAdjuster
	) {
		ViewHelper.set(imageView, imageAgentUrl, wait, displayImageOptions, null, imageLoaderUrlAdjuster);
	}

	/**
	 * With wait, loading is deferred until after the next layout, and then this method runs again
	 * with wait false. Each null option, listener or adjuster is replaced by its application
	 * default.
	 */
	public static void set(final ImageView imageView, final String imageAgentUrl, boolean wait,
						   DisplayImageOptions displayImageOptions, SimpleImageLoadingListener imageLoadingListener, SmartImageLoader.ImageLoaderUrlAdjuster imageLoaderUrlAdjuster
                           ) {
		if (wait) {
			afterLayout(imageView, new DoneHandler<View>() {
				@Override
				public void onDone(View param1) {
					set(imageView, imageAgentUrl, false, displayImageOptions, imageLoadingListener, imageLoaderUrlAdjuster);
				}

				@Override
				public void onFailure(Throwable param1) {
				}
			});
		} else {
			SmartImageLoader.getInstance().displayImage(imageAgentUrl, imageView, displayImageOptions == null ? BaseApplication.ImageDisplayOptions : displayImageOptions,
                    imageLoadingListener == null ? BaseApplication.ImageLoadingListenerGeneric : imageLoadingListener,
                    imageLoaderUrlAdjuster == null ? BaseApplication.ImageLoaderUrlAdjusterThumbs : imageLoaderUrlAdjuster);
		}
	}

	/**
	 * Loads into an ImageAware target with fixed options: disk caching, no scaling, ARGB_8888
	 * bitmaps and no adjustment of the URL. An empty URL or a null target does nothing.
	 */
	public static void set(ImageAware imageAware, String imageAgentUrl) {
		if (imageAware == null) {
			return;
		}
		if (TextUtils.isEmpty(imageAgentUrl)) {
			return;
		}
		SmartImageLoader.getInstance().displayImage(imageAgentUrl, imageAware,
				new DisplayImageOptions.Builder().cacheOnDisk(true).imageScaleType(ImageScaleType.NONE).
						bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new SimpleBitmapDisplayer()).build(),
				BaseApplication.ImageLoadingListenerGeneric, BaseApplication.ImageLoaderUrlAdjusterNone);
	}

	/**
	 * Despite the method name, true restores the standard item animations (250 ms move and change,
	 * 120 ms remove and add) and false sets every duration to 0. Only SimpleItemAnimator instances
	 * are touched. Any other animator, or none, is left as it is.
	 */
	public static void disableItemChangeAnimations(RecyclerView recyclerView, boolean enabled) {
		RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
		if (itemAnimator instanceof SimpleItemAnimator) {
			itemAnimator.setMoveDuration(enabled ? 250 : 0);
			itemAnimator.setChangeDuration(enabled ? 250 : 0);
			itemAnimator.setRemoveDuration(enabled ? 120 : 0);
			itemAnimator.setAddDuration(enabled ? 120 : 0);
			((SimpleItemAnimator)itemAnimator).setSupportsChangeAnimations(enabled);
		}
	}

	/**
	 * Set image resource and optionally hide
	 */
	public static void setOrHide(ImageView imageView, int drawableResId) {
		if (imageView == null) {
			return;
		}
		setVisible(imageView, drawableResId != R.drawable.empty);
		imageView.setImageResource(drawableResId);
	}

	/**
	 * Detaches background drawables from the whole subtree and empties every plain ViewGroup.
	 * Children are handled before their parent's removeAllViews, because they are still reachable
	 * through getChildAt only until then.
	 */
	public static void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		// AdapterView is excluded because it does not support removeAllViews and throws. Its
		// children are therefore left as they are.
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * Highlights the formatted occurrence only by color. The size resource -1 means no size span.
	 */
	public static void setTextOccurrence(TextView textView, int colorResId, int oFormat, Object occurrence) {
		setTextOccurrence(textView, colorResId, -1, false, false, oFormat, occurrence);
	}

	public static void setTextOccurrence(TextView textView, int colorResId, int textSizeResId,
                                         int oFormat, Object occurrence) {
		setTextOccurrence(textView, colorResId, textSizeResId, false, false, oFormat, occurrence);
	}

	/**
	 * Formats the resource with the occurrence's text and styles the first place that text appears
	 * in the result. For "Found %1$s items" with occurrence 12, the text is "Found 12 items" and
	 * the spans cover indexes 6 to 8.
	 */
	public static void setTextOccurrence(TextView textView, int colorResId, int textSizeResId, boolean bold, boolean italic,
										 int oFormat, Object occurrence) {
        if (textView == null) {
            return;
        }
		Context context = textView.getContext();
		if (context == null) {
			return;
		}
		if (occurrence == null) {
			return;
		}
		String oText = occurrence.toString();
		String fullText = context.getString(oFormat, oText);
		// The search returns the first match in the whole formatted string. If the fixed part of
		// the format contains the same text earlier, the spans land there instead.
		int oPosIndex = fullText.indexOf(oText);
		int oPosLast = oPosIndex + oText.length();
		// When the text is not found or is empty, the plain string is shown with no spans.
		if (oPosIndex == -1 || TextUtils.isEmpty(oText) || oPosLast < oPosIndex) {
			textView.setText(fullText);
			return;
		}
		Spannable spannable = new SpannableString(fullText);
		// Color and size resources are applied only when their ids are positive, so 0 or -1
		// switches them off.
		if (colorResId > 0) {
			spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, colorResId)), oPosIndex, oPosLast, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (textSizeResId > 0) {
			spannable.setSpan(new AbsoluteSizeSpan(context.getResources().getDimensionPixelSize(textSizeResId)), oPosIndex, oPosLast, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (bold && italic) {
			spannable.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), oPosIndex, oPosLast, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else if (bold) {
			spannable.setSpan(new StyleSpan(Typeface.BOLD), oPosIndex, oPosLast, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else if (italic) {
			spannable.setSpan(new StyleSpan(Typeface.ITALIC), oPosIndex, oPosLast, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setText(spannable, TextView.BufferType.SPANNABLE);
	}

	/**
	 * Styles every case-insensitive occurrence of each string in the text. A null colorInt skips
	 * the color span. When no strings are given, it returns before the view's text is changed.
	 */
	public static void setTextOccurrencesColorInt(TextView textView, Integer colorInt, int textSizeResId,
                                                  boolean bold, boolean italic,
                                                  String fullText, String... clickable) {
		if (clickable == null || clickable.length == 0) {
			return;
		}
        if (textView == null) {
            return;
        }
		if (TextUtils.isEmpty(fullText)) {
			return;
		}
		Context context = textView.getContext();
		if (context == null) {
			return;
		}
		// The dimension is resolved once outside the loops, because every match shares it.
		int textSize = textSizeResId > 0 ? context.getResources().getDimensionPixelSize(textSizeResId) : 0;

		Spannable spannable = new SpannableString(fullText);
		for (String oText : clickable) {
			if (TextUtils.isEmpty(oText)) {
				continue;
			}
			// The search starts at -1, which indexOf treats as 0. Each later search starts at the
			// end of the previous match, so matches never overlap. In "aa aA" searched for "AA",
			// spans go at 0 to 2 and 3 to 5.
			int oPosLast = -1;
			while (true) {
				// Both strings are lowercased on every pass, so the match ignores case. The index
				// is then applied to the original text.
				int oPosIndex = fullText.toLowerCase().indexOf(oText.toLowerCase(), oPosLast);
				oPosLast = oPosIndex + oText.length();
				if (oPosIndex == -1 || oPosLast < oPosIndex) {
					break;
				}

				if (colorInt != null) {
					spannable.setSpan(new ForegroundColorSpan(colorInt), oPosIndex, oPosLast, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				if (textSizeResId > 0) {
					spannable.setSpan(new AbsoluteSizeSpan(textSize), oPosIndex, oPosLast, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				if (bold && italic) {
					spannable.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), oPosIndex, oPosLast, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else if (bold) {
					spannable.setSpan(new StyleSpan(Typeface.BOLD), oPosIndex, oPosLast, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else if (italic){
					spannable.setSpan(new StyleSpan(Typeface.ITALIC), oPosIndex, oPosLast, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

			}
		}
		textView.setText(spannable, TextView.BufferType.SPANNABLE);
	}

	/**
	 * Resolves the color resource to a color int, with a positive id required, and delegates. With
	 * no strings to highlight, the full text is shown through setOrHide, which also hides blank
	 * text.
	 */
	public static void setTextOccurrences(TextView textView, int colorResId, int textSizeResId,
                                          boolean bold, boolean italic,
                                          String fullText, String... clickable) {
        if (textView == null) {
            return;
        }
        if (TextUtils.isEmpty(fullText)) {
            return;
        }
        Context context = textView.getContext();
        if (context == null) {
            return;
        }
        if (clickable != null && clickable.length > 0) {
			setTextOccurrencesColorInt(textView, colorResId > 0 ? ContextCompat.getColor(context, colorResId) : null,
                    textSizeResId, bold, italic, fullText, clickable);
        } else {
            ViewHelper.setOrHide(textView, fullText);
        }
    }

    /**
     * Attaches the click span to the first case-sensitive occurrence of each string in the view's
     * current text. If that text is already a SpannableString, it is changed in place and its
     * existing spans are kept.
     */
    public static void setTextOccurrences(TextView textView, SpanClickable spanClickable, String... clickable) {
		if (clickable == null || clickable.length == 0) {
			return;
		}
        if (textView == null) {
            return;
        }

		CharSequence charSequence = textView.getText();
		SpannableString spannableString = charSequence instanceof SpannableString ? (SpannableString)charSequence : new SpannableString(charSequence);

		String text = spannableString.toString();

		for (String click : clickable) {
			if (TextUtils.isEmpty(click)) {
				continue;
			}
			int clickStart = text.indexOf(click);
			int clickEnd = clickStart + click.length();
			if (clickStart == -1 || clickEnd < clickStart) {
				continue;
			}

			spannableString.setSpan(spanClickable, clickStart, clickEnd, 0);
		}
		textView.setText(spannableString, TextView.BufferType.SPANNABLE);
		// LinkMovementMethod is what sends taps on the text to click spans. Without it the spans
		// render but do not react.
		textView.setMovementMethod(new LinkMovementMethod());
    }

    /**
     * Scans the children from last to first and returns the first one whose own visibility is
     * VISIBLE, or null when there is none.
     */
    public static View getLastVisibleChild(ViewGroup parent) {
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View view = parent.getChildAt(i);
            if (view.getVisibility() == View.VISIBLE) {
                return view;
            }
        }
        return null;
    }

	/**
	 * Get a View by index even if it is not visible.
	 */
	public static View getViewByPosition(int pos, AbsListView listView) {
		// The range of attached rows runs from the first visible position through the child count.
		// With first position 10 and 5 children, positions 10 to 14 are attached, and position 12
		// maps to child index 2.
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

		if (pos < firstListItemPosition || pos > lastListItemPosition ) {
			// A position outside the attached rows gets a new, detached view from the adapter with
			// no recycled view. Changes made to it are not shown in the list.
			return listView.getAdapter().getView(pos, null, listView);
		} else {
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}

	/**
	 * Returns the on-screen pixel area where the two views overlap. It returns 0 when either view
	 * is null, when either view's own visibility is not VISIBLE, or when they do not intersect. A
	 * 100x100 child at x 0 and a 200x200 parent at x 50 on the same row overlap by 50x100, which
	 * is 5000.
	 */
	public static int getViewAreaOnScreen(View child, View parent) {
		if (child == null) {
			return 0;
		}
		if (parent == null) {
			return 0;
		}
		if (!allVisible(child, parent)) {
			return 0;
		}

		int[] locationOnScreen = new int[2];
		child.getLocationOnScreen(locationOnScreen);
		Rect childRect = new Rect(locationOnScreen[0], locationOnScreen[1],
				locationOnScreen[0] + child.getWidth(),
				locationOnScreen[1] + child.getHeight());
		parent.getLocationOnScreen(locationOnScreen);
		Rect parentRect = new Rect(locationOnScreen[0], locationOnScreen[1],
				locationOnScreen[0] + parent.getWidth(),
				locationOnScreen[1] + parent.getHeight());
		// intersect() shrinks childRect to the overlap in place, so width times height afterwards
		// is the shared area.
		return childRect.intersect(parentRect) ? childRect.width() * childRect.height() : 0;
	}

	/**
	 * Compares the screen rectangles of the two views. With fullyInside, it checks whether the
	 * child's rectangle contains the parent's. Otherwise it accepts any overlap with nonzero area,
	 * or that same containment.
	 */
	public static boolean isViewInside(View child, View parent, boolean fullyInside) {
		if (child == null) {
			return false;
		}
		if (parent == null) {
			return false;
		}

		int[] locationOnScreen = new int[2];
		child.getLocationOnScreen(locationOnScreen);
		Rect childRect = new Rect(locationOnScreen[0], locationOnScreen[1],
				locationOnScreen[0] + child.getWidth(),
				locationOnScreen[1] + child.getHeight());
		parent.getLocationOnScreen(locationOnScreen);
		Rect parentRect = new Rect(locationOnScreen[0], locationOnScreen[1],
				locationOnScreen[0] + parent.getWidth(),
				locationOnScreen[1] + parent.getHeight());

		return fullyInside ? childRect.contains(parentRect) : Rect.intersects(childRect, parentRect) || childRect.contains(parentRect);
	}

	/**
	 * True when every non-null view has VISIBLE set on itself. Null entries are skipped, and an
	 * empty or null array counts as all visible. Ancestors are not checked.
	 */
	public static boolean allVisible(View... views) {
		if (views == null || views.length == 0) {
			return true;
		}
		for (View view : views) {
			if (view == null) {
				continue;
			}
			if (view.getVisibility() != View.VISIBLE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True as soon as one non-null view is VISIBLE. An empty or null array gives false.
	 */
	public static boolean anyVisible(View... views) {
		if (views == null || views.length == 0) {
			return false;
		}
		for (View view : views) {
			if (view == null) {
				continue;
			}
			if (view.getVisibility() == View.VISIBLE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * INVISIBLE counts as not gone here, so a view that is only INVISIBLE makes this return true.
	 */
	public static boolean anyNotGone(View... views) {
		if (views == null || views.length == 0) {
			return false;
		}
		for (View view : views) {
			if (view == null) {
				continue;
			}
			if (view.getVisibility() != View.GONE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A null rating hides the bar, and any other value shows it. The bar itself must not be null.
	 */
	public static void setOrHide(RatingBar ratingBar, Float rating) {
		if (rating == null) {
			ratingBar.setVisibility(View.GONE);
		} else {
			ratingBar.setVisibility(View.VISIBLE);
			ratingBar.setRating(rating);
		}
	}

	/**
	 * Returns the first tab whose String tag equals the given tag, with a null tag matching an
	 * untagged tab. Tabs with tags that are not Strings make getTag throw.
	 */
	public static TabLayout.Tab getTabByTag(TabLayout tabLayout, String tag) {
		if (tabLayout == null) {
			return null;
		}
		for (int i = 0, count = tabLayout.getTabCount(); i < count; i++) {
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			if (tab == null) {
				continue;
			}

			if (TextUtils.equals(getTag(tab), tag)) {
				return tab;
			}
		}
		return null;
	}

    /**
     * Changes visibility on the widget's root view rather than on the widget itself.
     */
    public static boolean setVisible(ProgressButtonWidget button, boolean visible) {
        if (button == null) {
            return false;
        }
        return setVisible(button.getRoot(), visible);
    }

	/**
	 * Returns the requested flag, so callers can write conditions inline. A null view returns
	 * false, whatever was requested.
	 */
	public static boolean setVisible(View view, boolean visible) {
		if (view == null) {
			return false;
		}
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
		return visible;
	}

	/**
	 * Hides or shows every non-null view. It returns the flag even when nothing was changed.
	 */
	public static boolean setVisible(boolean visible, View... views) {
		if (views == null || views.length == 0) {
			return visible;
		}
		for (View view : views) {
			if (view == null) {
				continue;
			}
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		return visible;
	}

	/**
	 * Hiding here uses INVISIBLE, so the view keeps its layout space.
	 */
	public static void setVisibleOrInvisible(View view, boolean visible) {
		if (view == null) {
			return;
		}
		view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public static void setVisibleOrInvisible(boolean visible, View... views) {
		if (views == null || views.length == 0) {
			return;
		}
		for (View view : views) {
			if (view == null) {
				continue;
			}
			view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * A context that does not unwrap to an Activity counts as finishing. Callers then treat it as
	 * unusable.
	 */
	public static boolean isActivityFinishing(Context context) {
		Activity activity = getActivity(context);
		return activity == null || activity.isFinishing();
	}

	/**
	 * Any exception is logged and reported as not finishing. This is the opposite of the
	 * null-activity case above.
	 */
	public static boolean isActivityFinishingSafe(Context context) {
		try {
			return isActivityFinishing(context);
		} catch (Throwable e) {
			Timber.e(e);
			return false;
		}
	}

	/**
	 * Searches the subtree depth-first. At each child its own tag is checked before its
	 * descendants, and the first match is returned. The root's own tag is not checked, and tags
	 * are compared with equals against the string.
	 */
	public static View findViewByTag(ViewGroup root, String tag) {
		View found = null;
		int childCount = root.getChildCount();
		out: for (int i = 0; i < childCount; i++) {
			View view = root.getChildAt(i);
			Object viewTagObj = view.getTag();
			if (viewTagObj != null && viewTagObj.equals(tag)) {
				found = view;
				break out;
			}
			if (view instanceof ViewGroup) {
				View subview = findViewByTag((ViewGroup)view, tag);
				if (subview != null) {
					found = subview;
					break out;
				}
			}
		}
		return found;
	}

	/**
	 * Collects every descendant whose tag equals the string. A nested view's matches are added
	 * before the nested view itself, so deeper matches come first within each branch.
	 */
	public static ArrayList<View> findViewsByTag(ViewGroup root, String tag) {
		ArrayList<View> foundArr = new ArrayList<>();

		for (int i = 0, childCount = root.getChildCount(); i < childCount; i++) {
			View view = root.getChildAt(i);
			if (view instanceof ViewGroup) {
				foundArr.addAll(findViewsByTag((ViewGroup)view, tag));
			}
			Object viewTagObj = view.getTag();
			if (viewTagObj != null && viewTagObj.equals(tag)) {
				foundArr.add(view);
			}
		}
		return foundArr;
	}

	/**
	 * Each of these three helpers clears any running view animation before starting its XML
	 * animation, so repeated calls restart it from the beginning.
	 */
	public static void shake(View view) {
		if (view == null) {
			return;
		}
		view.clearAnimation();
		view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.shake));
	}

	public static void hide(View view) {
		if (view == null) {
			return;
		}
		view.clearAnimation();
		view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.obscure));
	}

	public static void reveal(View view) {
		if (view == null) {
			return;
		}
		view.clearAnimation();
		view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.reveal));
	}

	/**
	 * Makes the first occurrence of the e-mail in the text clickable.
	 */
	public static void highlightEmail(TextView textView, String email, int colorResId) {
		// Works on the plain string, so any existing spans in the view are dropped when the new
		// text is set.
		String text = textView.getText().toString();
		int emailStart = text.indexOf(email);
		int emailEnd = emailStart + email.length();
		// An empty e-mail gives emailStart equal to emailEnd and is ignored, as is an address that
		// is not in the text.
		if (emailStart < 0 || emailStart >= emailEnd) {
			return;
		}
		SpannableString spannableString = new SpannableString(text);
		spannableString.setSpan(new SpanOpenEmail(email, ContextCompat.getColor(textView.getContext(), colorResId)), emailStart, emailEnd, 0);
		textView.setText(spannableString);
		textView.setMovementMethod(new LinkMovementMethod());
	}

	/**
	 * Resolves the Activity from the view's context. A null view returns null.
	 */
	public static Activity getActivity(View view) {
		if (view == null) {
			return null;
		}
		return getActivity(view.getContext());
	}

	/**
	 * Unwraps context wrappers until an Activity is found.
	 */
	public static Activity getActivity(Context context) {
		if (context == null) {
			return null;
		}
		// Dialogs, themes and other wrappers nest their base contexts, so the chain is followed
		// until an Activity or a non-wrapper context is reached.
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		if (context instanceof Activity) {
			return (Activity) context;
		}
		return null;
	}

	public static View getFocused(Activity activity) {
		if (activity == null) {
			return null;
		}
		return activity.getCurrentFocus();
	}

	/**
	 * A focused view with no id returns View.NO_ID, which is also -1, so callers cannot tell "no
	 * focus" from "focus without id".
	 */
	public static int getFocusedId(Activity activity) {
		View focused = getFocused(activity);
		if (focused == null) {
			return -1;
		}
		return focused.getId();
	}

	/**
	 * Display size in pixels as given by the resources' metrics.
	 */
	public static int getScreenHeightPx(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getScreenWidthPx(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Scales the height so the width becomes the target width while keeping the ratio. For a 400
	 * wide, 300 high image and a target width of 200, the result is 300*200/400 = 150.
	 */
	public static int getHeightInAspect(int height, int width, int targetWidth, boolean upscale) {
		if (targetWidth == 0) {
			return 0;
		}
		// For a square image the target width is the answer, with no division needed.
		if (height == width) {
			return targetWidth;
		}
		// Without upscale, an image narrower than the target keeps its original height. For
		// example, width 100 with target 200 returns the height unchanged.
		if (!upscale && width < targetWidth) {
			return height;
		}
		return height * targetWidth / width;
	}

	/**
	 * Mirror of getHeightInAspect: it scales the width so the height becomes the target height. A
	 * 400x300 image with a target height of 150 gives 400*150/300 = 200.
	 */
	public static int getWidthInAspect(int width, int height, int targetHeight, boolean upscale) {
		if (targetHeight == 0) {
			return 0;
		}
		if (width == height) {
			return targetHeight;
		}
		if (!upscale && height < targetHeight) {
			return width;
		}
		return width * targetHeight / height;
	}

    /**
     * Wraps a click listener and drops clicks that arrive within the delay of the last accepted
     * click. The time is kept per instance, so every view that shares one instance is limited
     * together.
     */
    public static class OnClickRateLimitedDecoratedListener implements View.OnClickListener {
        private static final int CLICK_DELAY_DEFAULT = 1000;
        private final int mClickDelay;
        /**
         * The elapsed-realtime timestamp of the last accepted click, starting at 0.
         */
        private long mLastClickTime = 0;
        private final View.OnClickListener onClickListener;

        @SuppressWarnings("WeakerAccess")
        public OnClickRateLimitedDecoratedListener(View.OnClickListener onClickListener, int clickDelay) {
            this.onClickListener = onClickListener;
            this.mClickDelay = clickDelay;
        }

        public OnClickRateLimitedDecoratedListener(View.OnClickListener onClickListener) {
            this(onClickListener, CLICK_DELAY_DEFAULT);
        }

        @Override
        public void onClick(View view) {
            if (view == null) {
                return;
            }
            // The timestamp is updated only for accepted clicks. With a 1000 ms delay, taps at
            // 5000, 5600 and 6100 ms pass, are dropped and pass again, in that order.
            if ((android.os.SystemClock.elapsedRealtime() - mLastClickTime) < mClickDelay) {
                return;
            }
            mLastClickTime = android.os.SystemClock.elapsedRealtime();
            if (onClickListener != null) {
                onClickListener.onClick(view);
            }
        }
    }

	/**
	 * Resolves a color resource through ContextCompat and applies it as the text color.
	 */
	public static void setTextColor(TextView textView, int resColor) {
		if (textView == null) {
			return;
		}
		Context context = textView.getContext();
		if (context == null) {
			return;
		}

		textView.setTextColor(ContextCompat.getColor(context, resColor));
	}

    /**
     * The context check has no effect on the result, because the color int is applied directly.
     */
    public static void setTextColorInt(TextView textView, int colorInt) {
        if (textView == null) {
            return;
        }
        Context context = textView.getContext();
        if (context == null) {
            return;
        }

        textView.setTextColor(colorInt);
    }

	/**
	 * The hint color comes from a resource. The second overload takes a color int.
	 */
	public static void setHintColor(TextView textView, int resColor) {
		if (textView == null) {
			return;
		}
		Context context = textView.getContext();
		if (context == null) {
			return;
		}

		textView.setHintTextColor(ContextCompat.getColor(context, resColor));
	}

	public static void setHintColorInt(TextView textView, int colorInt) {
		if (textView == null) {
			return;
		}
		Context context = textView.getContext();
		if (context == null) {
			return;
		}

		textView.setHintTextColor(colorInt);
	}

	public static void setBackgroundResource(View view, int resId) {
		setBackgroundResource(view, resId, false);
	}

	public static void setImageResource(ImageView imageView, int resId) {
		if (imageView == null) {
			return;
		}
		imageView.setImageResource(resId);
	}

	public static void setBackground(View view, Drawable drawable) {
		if (view == null) {
			return;
		}
		view.setBackground(drawable);
	}

	/**
	 * With keepPaddings, the padding is saved and restored, because setting a background can
	 * replace the padding with the drawable's own.
	 */
	public static void setBackgroundResource(View view, int resId, boolean keepPaddings) {
		if (view == null) {
			return;
		}
		int paddingLeft = 0, paddingTop = 0, paddingRight = 0, paddingBottom = 0;
		if (keepPaddings) {
			paddingLeft = view.getPaddingLeft();
			paddingTop = view.getPaddingTop();
			paddingRight = view.getPaddingRight();
			paddingBottom = view.getPaddingBottom();
		}
		view.setBackgroundResource(resId);
		if (keepPaddings) {
			view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		}
	}

	/**
	 * Resolves the color resource and applies it as a flat background color.
	 */
	public static void setBackgroundColorRes(View view, int resColor) {
		if (view == null) {
			return;
		}

		Context context = view.getContext();
		if (context == null) {
			return;
		}

		setBackgroundColorInt(view, ContextCompat.getColor(context, resColor));
	}

	public static void setBackgroundColorInt(View view, int colorInt) {
		if (view == null) {
			return;
		}
		view.setBackgroundColor(colorInt);
	}

	public static void setBackgroundGradient(View view, int resGradient) {
		if (view == null) {
			return;
		}
		view.setBackgroundResource(resGradient);
	}

	/**
	 * The first child of TabLayout is the strip holding the tab views.
	 */
	public static void setTabMargin(TabLayout tabLayout, int position, int left, int top, int right, int bottom) {
		// Assumes the tab view's layout params are MarginLayoutParams, and that the position
		// exists inside the strip. Otherwise the cast or the child lookup fails.
		View tabView = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(position);
		((ViewGroup.MarginLayoutParams) tabView.getLayoutParams()).setMargins(left, top, right, bottom);
		// Asks for a new layout so the changed margins take effect.
		tabView.requestLayout();
	}

	/**
	 * Changes the margin field in place without asking for a layout, so the new value shows at the
	 * next layout pass. Views with no margin params are left alone.
	 */
	public static void setMarginTop(View view, int topMargin) {
		if (view == null) {
			return;
		}
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
			((ViewGroup.MarginLayoutParams) layoutParams).topMargin = topMargin;
		}
	}

	/**
	 * Same pattern as the top margin: the margin is applied only when the view's params support
	 * margins, and no layout is requested.
	 */
	public static void setMarginBottom(View view, int bottomMargin) {
		if (view == null) {
			return;
		}
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
			((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = bottomMargin;
		}
	}

	public static void setMarginLeft(View view, int leftMargin) {
		if (view == null) {
			return;
		}
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
			((ViewGroup.MarginLayoutParams) layoutParams).leftMargin = leftMargin;
		}
	}

	public static void setMarginRight(View view, int rightMargin) {
		if (view == null) {
			return;
		}
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
			((ViewGroup.MarginLayoutParams) layoutParams).rightMargin = rightMargin;
		}
	}

	/**
	 * Sets the left and right margins to the same value. Like the single-side setters, it does not
	 * request a layout.
	 */
	public static void setMarginHorizontal(View view, int margin) {
		if (view == null) {
			return;
		}
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
			marginLayoutParams.leftMargin = margin;
			marginLayoutParams.rightMargin = margin;
		}
	}

	/**
	 * Returns 0 when the view has no margin params, as well as for a null view.
	 */
	public static int getMarginRight(View view) {
		if (view == null) {
			return 0;
		}
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		if (!(layoutParams instanceof ViewGroup.MarginLayoutParams)) {
			return 0;
		}
		return ((ViewGroup.MarginLayoutParams) layoutParams).rightMargin;
	}

	/**
	 * Disables child clipping on the view and its ancestors, stopping at the view with the given id.
	 */
	public static void disableClip(View view, int stopAtId) {
		// Turns off child clipping on the view, when it is a group, and then on each ancestor in
		// turn. The climb stops after the view with stopAtId or at the top of the hierarchy. A
		// view that has no parent is not changed at all.
		if (view == null) {
			return;
		}
		ViewParent parent = view.getParent();
		if (parent == null) {
			return;
		}
		if (view instanceof ViewGroup) {
			((ViewGroup) view).setClipChildren(false);
		}
		if (view.getId() != stopAtId && parent instanceof View) {
			disableClip((View) parent, stopAtId);
		}
	}



	/**
	 * Reads an Integer tag as a position. Any other tag, or none, gives -1.
	 */
	public static int getTagPosition(View view) {
		if (view == null) {
			return -1;
		}
		Integer tagPosition = (Integer) getTag(view, Integer.class);
		return tagPosition == null ? -1 : tagPosition;
	}

	public static void setAlpha(View view, float fade) {
		if (view == null) {
			return;
		}
		view.setAlpha(fade);
	}

	/**
	 * Returns the tag when it is an Integer. Otherwise it returns the default, and getTagInt below
	 * behaves the same way.
	 */
	public static int getTagAsInteger(View view, int defaultValue) {
		if (view == null) {
			return defaultValue;
		}

		Object tagAsObject = view.getTag();
		if (tagAsObject == null || !(tagAsObject instanceof Integer)) {
			return defaultValue;
		}

		return (int)tagAsObject;
	}

	/**
	 * Reads a keyed tag slot, so it does not conflict with the single plain tag used by other
	 * helpers here.
	 */
	public static boolean getTagBoolean(View view, int key, boolean defaultValue) {
		if (view == null) {
			return defaultValue;
		}

		Object tagAsObject = view.getTag(key);
		if (tagAsObject == null || !(tagAsObject instanceof Boolean)) {
			return defaultValue;
		}

		return (boolean)tagAsObject;
	}

	public static boolean getTagBoolean(View view, boolean defaultValue) {
		if (view == null) {
			return defaultValue;
		}

		Object tagAsObject = view.getTag();
		if (tagAsObject == null || !(tagAsObject instanceof Boolean)) {
			return defaultValue;
		}

		return (boolean)tagAsObject;
	}

	public static int getTagInt(View view, int defaultValue) {
		if (view == null) {
			return defaultValue;
		}

		Object tagAsObject = view.getTag();
		if (tagAsObject == null || !(tagAsObject instanceof Integer)) {
			return defaultValue;
		}

		return (int)tagAsObject;
	}

	public static String getTagString(View view, String defaultValue) {
		if (view == null) {
			return defaultValue;
		}

		Object tagAsObject = view.getTag();
		if (tagAsObject == null || !(tagAsObject instanceof String)) {
			return defaultValue;
		}

		return (String)tagAsObject;
	}

	/**
	 * Returns the tag only when it is an instance of the class. Otherwise it returns null, so a
	 * wrong type looks the same as a missing tag.
	 */
	public static Object getTag(View view, Class<?> tCls) {
		if (view == null) {
			return null;
		}

		Object tagAsObject = view.getTag();
		if (tagAsObject == null) {
			return null;
		}

		if (!tCls.isInstance(tagAsObject)) {
			return null;
		}

		return tagAsObject;
	}

	public static Object getTag(View view, int key, Class<?> tCls) {
		if (view == null) {
			return null;
		}

		Object tagAsObject = view.getTag(key);
		if (tagAsObject == null) {
			return null;
		}

		if (!tCls.isInstance(tagAsObject)) {
			return null;
		}

		return tagAsObject;
	}

	/**
	 * Outside touches and focus are both enabled so that a tap outside the popup dismisses it.
	 */
	public static void setPopupDismissableInAndroidTill5(PopupWindow popupWindow) {
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
	}

	public static void setTint(ImageView view, int resId) {
        if (view == null) {
            return;
        }
        Context context = view.getContext();
        if (context == null) {
            return;
        }
		setTintInt(view, ContextCompat.getColor(context, resId));
	}

	/**
	 * Color 0 removes the tint instead of applying a fully transparent one.
	 */
	public static void setTintInt(ImageView view, int color) {
        if (view == null) {
            return;
        }
		ImageViewCompat.setImageTintList(view, color == 0 ? null : ColorStateList.valueOf(color));
	}

	public static void setBackgroundTint(View view, int resId) {
        if (view == null) {
            return;
        }
        Context context = view.getContext();
        if (context == null) {
            return;
        }
		setBackgroundTintInt(view, ContextCompat.getColor(context, resId));
	}

	/**
	 * A color of 0 is applied as a transparent tint here. It does not clear the tint.
	 */
	public static void setBackgroundTintInt(View view, int color) {
        if (view == null) {
            return;
        }
		ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color));
	}

	/**
	 * Track color 0 removes the track tint. For the thumb, the states are checked in order and the
	 * first match wins. A disabled switch therefore shows the basic color even when checked, and
	 * the empty state matches everything else.
	 */
	public static void setTintInt(SwitchCompat switchView, int activeTrackColor, int basicThumbColor, int activeThumbColor) {
        if (switchView == null) {
            return;
        }
		switchView.setTrackTintList(activeTrackColor == 0 ? null : ColorStateList.valueOf(activeTrackColor));

		ColorStateList colorStateList = new ColorStateList(
				new int[][] {
						new int[] { -android.R.attr.state_enabled }, // disabled
						new int[] { android.R.attr.state_checked }, // checked
						new int[0] // default
				},
				new int[] {basicThumbColor, activeThumbColor, basicThumbColor}
		);
		switchView.setThumbTintList(colorStateList);
	}

	public static void setDrawableTint(TextView view, int resId) {
        if (view == null) {
            return;
        }
        Context context = view.getContext();
        if (context == null) {
            return;
        }
		setDrawableTintInt(view, ContextCompat.getColor(context, resId));
	}

	/**
	 * The drawable goes into the left slot and the top, right and bottom drawables are cleared.
	 * The bounds come from the drawable's intrinsic size.
	 */
	public static void setDrawableStart(TextView view, int drawableResId) {
		if (view == null) {
			return;
		}
		Context context = view.getContext();
		if (context == null) {
			return;
		}
		view.setCompoundDrawablesWithIntrinsicBounds(drawableResId, 0 ,0 ,0);
	}

	/**
	 * Tints all compound drawables of the view with one color.
	 */
	public static void setDrawableTintInt(TextView view, int color) {
        if (view == null) {
            return;
        }
		TextViewCompat.setCompoundDrawableTintList(view, ColorStateList.valueOf(color));
	}

	/**
	 * The view is removed before the anchor's index is read, so the index already accounts for the
	 * removal. With children A, B, C, moving A after C gives B, C, A. An anchor that is not a
	 * child gives index -1, and the view is inserted first.
	 */
	public static void moveAfter(ViewGroup layout, View what, View after) {
		if (layout == null) {
			return;
		}
		if (what == null) {
			return;
		}
		if (after == null) {
			return;
		}
		layout.removeView(what);
		int afterIndex = layout.indexOfChild(after);
		layout.addView(what, afterIndex + 1);
	}

	/**
	 * Writes into the existing layout params without requesting a layout. The view must already
	 * have params, or this throws.
	 */
	public static void setWidthPx(View view, int widthPx) {
		if (view == null) {
			return;
		}
		view.getLayoutParams().width = widthPx;
	}

	public static void setHeightPx(View view, int heightPx) {
		if (view == null) {
			return;
		}
		view.getLayoutParams().height = 	heightPx;
	}

	public static void setSizePx(View view, int widthPx, int heightPx) {
		if (view == null) {
			return;
		}
		view.getLayoutParams().width = widthPx;
		view.getLayoutParams().height = heightPx;
	}

	/**
	 * Fractional sizes are truncated toward zero. A width of 99.9 becomes 99.
	 */
	public static void setSizePx(View view, SizeF sizePx) {
		if (view == null) {
			return;
		}
		view.getLayoutParams().width = (int)sizePx.getWidth();
		view.getLayoutParams().height = (int)sizePx.getHeight();
	}

	/**
	 * Will scroll the ScrollView with "view" to center (at least down) of itself
	 */
	public static void scrollToViewCentered(final ScrollView scrollView, final View view) {
		if (scrollView == null) {
			return;
		}
		if (view == null) {
			return;
		}
		scrollView.post(() -> {
            int vTop = view.getTop();
            int vBottom = view.getBottom();
            scrollView.smoothScrollTo(0, (vTop + vBottom - scrollView.getHeight()) / 2);
        });
	}

	/**
	 * Will scroll the ScrollView to "scrollTo" y position (so "scrollTo" will be on the top of ScrollView)
	 */
	public static void scrollToView(final ScrollView scrollView, final View scrollTo) {
		if (scrollView == null) {
			return;
		}
		if (scrollTo == null) {
			return;
		}
		scrollView.post(() -> {
            int vTop = scrollTo.getTop();
            scrollView.smoothScrollTo(0, vTop);
        });
	}

	public static void scrollToViewCentered(HorizontalScrollView scrollView, View view) {
		scrollToViewCentered(scrollView, view, true);
	}

	/**
	 * Centers the view horizontally: a view at left 300, right 500 in a 400 wide window scrolls to
	 * 200. smoothly chooses between an animated and an instant scroll.
	 */
	public static void scrollToViewCentered(HorizontalScrollView scrollView, View view, boolean smoothly) {
		if (scrollView == null) {
			return;
		}
		if (view == null) {
			return;
		}
		scrollView.post(() -> {
            int vLeft = view.getLeft();
            int vRight = view.getRight();
            int windowWidth = scrollView.getWidth();
            if (smoothly) {
                scrollView.smoothScrollTo((vLeft + vRight - windowWidth) / 2, 0);
            } else {
                scrollView.scrollTo((vLeft + vRight - windowWidth) / 2, 0);
            }
        });
	}

	/**
	 * Each padding setter changes one side or one pair and keeps the current values of the others.
	 */
	public static void setPaddingLeft(View view, int paddingLeft) {
		if (view == null) {
			return;
		}
		view.setPadding(paddingLeft,
				view.getPaddingTop(),
				view.getPaddingRight(),
				view.getPaddingBottom());
	}

	public static void setPaddingHorizontal(View view, int padding) {
		if (view == null) {
			return;
		}
		view.setPadding(padding,
				view.getPaddingTop(),
				padding,
				view.getPaddingBottom());
	}

	public static void setPaddingTop(View view, int paddingTop) {
		if (view == null) {
			return;
		}
		view.setPadding(view.getPaddingLeft(),
				paddingTop,
				view.getPaddingRight(),
				view.getPaddingBottom());
	}

	public static void setPaddingBottom(View view, int paddingBottom) {
		if (view == null) {
			return;
		}
		view.setPadding(view.getPaddingLeft(),
				view.getPaddingTop(),
				view.getPaddingRight(),
				paddingBottom);
	}

	/**
	 * Checks only the last laid-out line. It returns false before layout, for a view that is not
	 * VISIBLE, and when the last line has no ellipsis.
	 */
	public static boolean isEllipsized(TextView textview) {
		if (textview == null) {
			return false;
		}

		if (textview.getVisibility() != View.VISIBLE) {
			return false;
		}

		Layout layout = textview.getLayout();
		if (layout == null) {
			return false;
		}
		int lines = layout.getLineCount();
		if (lines <= 0) {
			return false;
		}
		return layout.getEllipsisStart(lines - 1) != -1;
	}

	public static void set(TextView textView, int textRes) {
		if (textView == null) {
			return;
		}
		textView.setText(textRes);
	}

	/**
	 * Selects the whole text. Empty text is left alone, because there is nothing to select.
	 */
	public static void selectAll(EditText editText) {
		if (editText == null) {
			return;
		}

		CharSequence text = editText.getText();
		if (text == null || text.length() == 0) {
			return;
		}

		editText.setSelection(0, text.length());
	}

	/**
	 * Places the cursor after the last character.
	 */
	public static void selectEnd(EditText editText) {
		if (editText == null) {
			return;
		}

		CharSequence text = editText.getText();
		if (text == null || text.length() == 0) {
			return;
		}

		editText.setSelection(text.length());
	}

	public static void setBlurred(ImageView imageView, String imageUrl) {
		setBlurred(imageView, imageUrl, null);
	}

	/**
	 * The url is kept as tag so the same image is not loaded twice.
	 */
	public static void setBlurred(final ImageView imageView, String imageUrl, final SuccessHandler successHandler) {
		if (imageView == null) {
			return;
		}
		if (TextUtils.isEmpty(imageUrl)) {
			return;
		}
		if (TextUtils.equals(imageUrl, getTagString(imageView, null))) {
			return;
		}
		imageView.setTag(imageUrl);
		Picasso.get().load(imageUrl).noFade().fit().centerCrop()
				.transform(new BlurTransformation(imageView.getContext(), 25, 3)).into(imageView, new Callback() {
			@Override
			public void onSuccess() {
				if (successHandler != null) {
					successHandler.onSuccess();
				}
			}

			@Override
			public void onError(Exception e) {
				Timber.e(e);
				FirebaseCrashlyticsHelper.recordException(e);
				if (imageView != null) {
					// Clearing the tag on error lets a later call with the same URL try again.
					imageView.setTag(null);
				}
			}
		});
	}

	/**
	 * An empty URL hides the view. A non-empty URL loads the image but does not make a hidden view
	 * visible again.
	 */
	public static void setOrHideBlurred(ImageView imageView, String imageUrl) {
		if (imageView == null) {
			return;
		}
		if (TextUtils.isEmpty(imageUrl)) {
			setVisible(imageView, false);
			return;
		}
		setBlurred(imageView, imageUrl);
	}

	/**
	 * Sets the same tag on every non-null view. The array itself must not be null.
	 */
	public static void setTag(Object tag, View... views) {
		for (View view : views) {
			if (view == null) {
				continue;
			}
			view.setTag(tag);
		}
	}

	public static void setLongClickListener(View.OnLongClickListener listener, View... views) {
		for (View view : views) {
			if (view == null) {
				continue;
			}
			view.setOnLongClickListener(listener);
		}
	}

	/**
	 * A plain listener is wrapped in one rate-limiting decorator shared by all the views, so a tap
	 * on any of them blocks taps on the others for the delay. A decorator that is passed in is
	 * used as it is, and null clears the listeners.
	 */
	public static void setClickListener(View.OnClickListener listener, View... views) {
	    if (views == null || views.length == 0) {
	        return;
        }
        View.OnClickListener clickListener = listener instanceof OnClickRateLimitedDecoratedListener ? (OnClickRateLimitedDecoratedListener)listener :
                listener == null ? null : new OnClickRateLimitedDecoratedListener(listener);
	    for (View view : views) {
	        if (view == null) {
	            continue;
            }
            view.setOnClickListener(clickListener);
        }
    }

    /**
     * Single-view form of the wrapping above. An existing decorator is not wrapped twice.
     */
    public static void setClickListener(View view, View.OnClickListener listener) {
        if (view == null) {
            return;
        }
        View.OnClickListener clickListener = listener instanceof OnClickRateLimitedDecoratedListener ? (OnClickRateLimitedDecoratedListener)listener :
                listener == null ? null : new OnClickRateLimitedDecoratedListener(listener);
        view.setOnClickListener(clickListener);
    }

	public static String getText(TextView textView) {
		return getText(textView, true);
	}

	/**
	 * A null view or empty text gives an empty string, never null.
	 */
	public static String getText(TextView textView, boolean doTrim) {
		if (textView == null) {
			return "";
		}
		CharSequence charSequence = textView.getText();
		if (TextUtils.isEmpty(charSequence)) {
			return "";
		}
		String text = charSequence.toString();
		return doTrim ? text.trim() : text;
	}

	public static void setEllipsisText(
									   EllipsizingTextView ellipsizingTextView, int textRes, int textColorRes,
									   int textSizeRes, boolean typeBold, boolean typeMedium, boolean typeUnder) {
        if (ellipsizingTextView == null) {
            return;
        }
		Context context = ellipsizingTextView.getContext();
		if (context == null) {
			return;
		}
		setEllipsisTextColorInt(ellipsizingTextView, textRes,
								ContextCompat.getColor(ellipsizingTextView.getContext(), textColorRes),
								textSizeRes,
								typeBold, typeMedium, typeUnder);
	}

	/**
	 * Builds a custom ellipsis made of the ellipsis character, a space and the resource text. Only
	 * the text part gets the spans, so for text "more" the spans cover indexes 2 to 6. Empty text
	 * falls back to the bare ellipsis character.
	 */
	public static void setEllipsisTextColorInt(
											   EllipsizingTextView ellipsizingTextView, int textRes, @ColorInt int textColor,
											   int textSizeRes, boolean typeBold, boolean typeMedium, boolean typeUnder) {
        if (ellipsizingTextView == null) {
            return;
        }
		Context context = ellipsizingTextView.getContext();
		if (context == null) {
			return;
		}
		String text = context.getString(textRes);
		if (TextUtils.isEmpty(text)) {
			ellipsizingTextView.setEllipsis(new SpannableString("\u2026"));
			return;
		}

		String ellipsis = "\u2026 " + text;

		int fromId = ellipsis.indexOf(text);
		int toId = fromId + text.length();

		SpannableString spannableString = new SpannableString(ellipsis);

		// A value of 0 switches off the color span and the size span. Bold wins over medium when
		// both are set.
		if (textColor != 0) {
			spannableString.setSpan(new ForegroundColorSpan(textColor), fromId, toId, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		if (textSizeRes != 0) {
			spannableString.setSpan(new AbsoluteSizeSpan(context.getResources().getDimensionPixelSize(textSizeRes)), fromId, toId, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		if (typeBold) {
			// Bold uses an end-inclusive span, unlike the others, so text inserted at its end
			// would also be bold.
			spannableString.setSpan(new StyleSpan(Typeface.BOLD), fromId, toId, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		} else if (typeMedium) {
			spannableString.setSpan(FontHelper.getTypefaceSpanMedium(), fromId, toId, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (typeUnder) {
			spannableString.setSpan(new UnderlineSpan(), fromId, toId, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		ellipsizingTextView.setEllipsis(spannableString);
	}

	/**
	 * Underlines the whole current text. If the text is already a SpannableString, its other spans
	 * are kept.
	 */
	public static void setTextUnderlined(TextView textView) {
		if (textView == null) {
			return;
		}
		CharSequence charSequence = textView.getText();
		if (TextUtils.isEmpty(charSequence)) {
			return;
		}

		SpannableString spannableString = charSequence instanceof SpannableString ? (SpannableString)charSequence : new SpannableString(charSequence);
		spannableString.setSpan(new UnderlineSpan(), 0, charSequence.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(spannableString);
	}

	public static void setTextSizePx(TextView textView, float textSizePx) {
		if (textView == null) {
			return;
		}
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
	}

	public static void setProgressColor(AppCompatSeekBar seekBar, int color) {
		if (seekBar == null) {
			return;
		}
		setProgressColorInt(seekBar, ContextCompat.getColor(seekBar.getContext(), color));
	}

	/**
	 * The seek bar must not be null here, unlike in the resource-based overload.
	 */
	public static void setProgressColorInt(AppCompatSeekBar seekBar, int color) {
		seekBar.setProgressTintList(ColorStateList.valueOf(color));
	}

	public static void notifyDataSetChanged(final RecyclerView recyclerView, final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
		if (recyclerView == null || adapter == null) {
			return;
		}

		// RecyclerView rejects notifications during layout computation. In that case, or while the
		// list is scrolling, the call is posted to the next loop pass.
		if (!recyclerView.isComputingLayout() && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
			adapter.notifyDataSetChanged();
		} else {
			recyclerView.post(adapter::notifyDataSetChanged);
		}
	}

	public static void toggleTypefaceBold(TextView tv, boolean doBold) {
		if (tv == null) {
			return;
		}
		// The typeface family is reset to the default while the style is switched.
		tv.setTypeface(null, doBold ? Typeface.BOLD : Typeface.NORMAL);
	}

	public static void setMaxLines(TextView textView, int maxLines) {
		if (textView == null) {
			return;
		}
		textView.setMaxLines(maxLines);
		// Integer.MAX_VALUE means unlimited lines, so no ellipsis is set in that case. An
		// ellipsize setting made earlier stays in place.
		if (maxLines < Integer.MAX_VALUE) {
			textView.setEllipsize(TextUtils.TruncateAt.END);
		}
	}

	/**
	 * An empty sequence hides the view but is still set. A null sequence hides the view and leaves
	 * the old text. String and Spanned arguments pick the more specific overloads instead of this
	 * one.
	 */
	public static void setOrHide(TextView textView, CharSequence charSequence) {
		if (textView == null) {
			return;
		}

		setVisible(textView, !TextUtils.isEmpty(charSequence));
		if (charSequence == null) {
			return;
		}
		textView.setText(charSequence, TextView.BufferType.SPANNABLE);
	}

	public static void setOrHideLinkify(TextView textView, String text) {
		setOrHideLinkify(textView, text, -1);
	}

	/**
	 * Links are added only when the trimmed text left the view visible.
	 */
	public static void setOrHideLinkify(TextView textView, String text, int linkifyOptions) {
		if (textView == null) {
			return;
		}

		ViewHelper.setOrHide(textView, text);
		if (anyVisible(textView)) {
			LinkifyHelper.linkify(textView, linkifyOptions, false);
		}
	}

	/**
	 * A null transformation shows the password in plain text. The cursor is then moved to the end.
	 * The icon switches resource, and its tag records the shown state as a Boolean, which
	 * getTagBoolean can read back.
	 */
	public static void togglePassword(EditText editText, ImageView imageView, int resDefault,
                                      int resPressed, boolean showNotHide) {
        if (editText != null) {
            editText.setTransformationMethod(showNotHide ? null : new PasswordTransformationMethod());
            selectEnd(editText);
        }
        if (imageView != null) {
            setImageResource(imageView, showNotHide ? resPressed : resDefault);
            setTag(showNotHide, imageView);
        }
	}

	/**
	 * @return null if there were an exception; doneHandler is notified of it
	 */
	public static View inflate(LayoutInflater inflater, int resId, ViewGroup viewGroup, DoneHandler<Boolean> doneHandler) {
		// Only InflateException is caught. The view is inflated without being attached to the
		// parent.
		View view = null;
		try {
			view = inflater.inflate(resId, viewGroup, false);
		} catch (InflateException e) {
			Timber.e(e);
			FirebaseCrashlyticsHelper.recordException(e);
            // When the error message mentions a webview, the dedicated error screen is started as
            // well as reporting the failure.
            if (e.getMessage() != null && e.getMessage().toLowerCase(Locale.ROOT).contains("webview")) {
                ErrorMissingWebViewActivity.startActivity(inflater.getContext());
            }
			if (doneHandler != null) {
				doneHandler.onFailure(e);
			}
		}
		return view;
	}

	/**
	 * A null value unchecks the switch.
	 */
	public static void set(SwitchCompat checkBox, Boolean value) {
        if (checkBox == null) {
            return;
        }
		checkBox.setChecked(value != null && value);
	}

	public static void setTypeface(TextView textView, Typeface typeface) {
		if (textView == null) {
			return;
		}
		textView.setTypeface(typeface);
	}

	public static void setGravity(TextView textView, int gravity) {
		if (textView == null) {
			return;
		}
		textView.setGravity(gravity);
	}

	/**
	 * Picks one string at random, weighted when the weights list matches the ids in size and adds
	 * up to a positive total. Otherwise every id has the same chance. Null or empty ids show the
	 * empty string resource.
	 */
	public static void setRandomWithWeight(TextView textView, List<Integer> stringIds, List<Integer> weights) {
		if (textView == null) {
			return;
		}
		if (stringIds == null || stringIds.isEmpty()) {
			textView.setText(R.string.empty);
			return;
		}

		int totalWeight = 0;
		if (weights != null && weights.size() == stringIds.size()) {
			for (int i = 0; i < weights.size(); i++) {
				totalWeight += weights.get(i);
			}
		}

		int pickedArgument = R.string.empty;
		if (totalWeight > 0) {
			Random random = new Random();
			// Draws from 0 to totalWeight inclusive. With weights 1 and 3 (total 4), a draw of 0
			// picks the first id, draws 1 to 3 pick the second, and a draw of 4 runs the loop out
			// on the last id.
			int currentRandom = random.nextInt(totalWeight + 1);
			for (int i = 0; i < weights.size(); i++) {
				pickedArgument = stringIds.get(i);
				currentRandom -= weights.get(i);
				if (currentRandom < 0) {
					break;
				}
			}
		} else {
			// Shuffles the caller's list in place and takes its first element.
			Collections.shuffle(stringIds);
			pickedArgument = stringIds.get(0);
		}

		textView.setText(pickedArgument);
	}

	/**
	 * Tints the indeterminate drawable only.
	 */
	public static void setTintInt(ProgressBar progressBar, int color) {
        if (progressBar == null) {
            return;
        }
		progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
	}

	/**
	 * A null context, resources or configuration returns false rather than the default. The
	 * default is used only when the night mode flag is undefined.
	 */
	public static boolean isDarkMode(Context context, boolean defaultValue) {
        if (context == null) {
            return false;
        }
		Resources resources = context.getResources();
        if (resources  == null) {
            return false;
        }
		Configuration configuration = resources.getConfiguration();
        if (configuration  == null) {
            return false;
        }
		int nightModeFlags = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
		if (nightModeFlags != 0) {
			return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
		}
		return defaultValue;
	}

	/**
	 * The error state is expressed as the activated state, so state-list drawables using
	 * state_activated reflect it.
	 */
	public static void setErrorState(View view, boolean error) {
        if (view == null) {
            return;
        }
		view.setActivated(error);
	}

	/**
	 * When the view's text is already Spannable, that same object is returned, so spans added to
	 * it show on the view. Otherwise a new copy is returned, and a null view gives an empty one.
	 */
	public static Spannable getSpannable(TextView textView) {
	    if (textView == null) {
	        return new SpannableString("");
        }
		CharSequence charSequence = textView.getText();
		Spannable spannable;
		if (charSequence instanceof Spannable) {
			spannable = (Spannable) charSequence;
		} else {
			spannable = SpannableString.valueOf(charSequence);
		}
		return spannable;
	}

	/**
	 * Negative weights and views whose params are not LinearLayout params are ignored. Setting the
	 * params again triggers a new layout.
	 */
	public static void setWeight(View view, float weight) {
		if (view == null) {
			return;
		}
		if (weight < 0) {
			return;
		}

		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		if (!(layoutParams instanceof LinearLayout.LayoutParams)) {
			return;
		}
		((LinearLayout.LayoutParams) layoutParams).weight = weight;
		view.setLayoutParams(layoutParams);
	}

}
