/*
 * Collects a post's time of day in separate hour and minute fields and stores it in the shared
 * PostAdd data as an "HH:MM" string through the accessor. onCreateView splits any saved time into
 * the two fields, and every edit refreshes the validation layout. accept() proceeds only when both
 * fields parse into range, then saves the joined string and posts the data and a transition
 * request on the community bus. A keyboard listener, attached in onResume and detached in onPause,
 * hides the title and footer while the keyboard is up.
 */
package com.bravelin.view.fragment.community;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.adapters.PostAddTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.data.community.PostAdd;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.GetterSetterWithSource;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.view.activity.BaseActivity;

import java.util.Locale;

public class PostAdd10TimeFragment extends PostAddBaseFragment implements View.OnClickListener {
	private View root;

	private TextView mTitle;
	private EditText mHour;
	private EditText mMinute;

	private View mFooterContainer;
	private KeyboardLayoutListener mKeyboardListener;

	private int title;

	/**
	 * Reads and writes _time on the activity's PostAdd data; set writes the bundle back with
	 * setActivityData so the change reaches the shared state.
	 */
	private final GetterSetterWithSource<String, PostAdd10TimeFragment> accessor =
	new GetterSetterWithSource<String, PostAdd10TimeFragment>() {
		@Override
		public String get(PostAdd10TimeFragment source) {
			PostAdd bundle = source.getActivityData();
			return bundle._time;
		}

		@Override
		public void set(PostAdd10TimeFragment source, String value) {
			PostAdd bundle = source.getActivityData();
			bundle._time = value;
			source.setActivityData(bundle);
		}
	};

	public static PostAdd10TimeFragment instance(int title) {
		PostAdd10TimeFragment page = new PostAdd10TimeFragment();
		Bundle args = new Bundle();
		args.putInt("com.bravelin.extra.TITLE", title);
		page.setArguments(args);
		return page;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final FragmentActivity activity = getActivity();

		root = inflater.inflate(R.layout.fragment_post_add_10_time, container, false);
		if (activity == null) return root;

		Bundle arguments = getArguments();
		if (arguments == null) return root;

		title = arguments.getInt("com.bravelin.extra.TITLE", R.string.empty);

		FontHelper.setTypeface(root);

		// Title
		mTitle = root.findViewById(R.id.title);
		// title is a string resource id, defaulting to an empty string when the argument is
		// absent.
		ViewHelper.setOrHide(mTitle, title);

		// Hour
		mHour = root.findViewById(R.id.hour);
		mHour.setTypeface(Typeface.DEFAULT_BOLD);
		mHour.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Each edit of either field re-runs validation, so the layout tracks whether both
				// fields currently give a valid time.
				updateValidationLayout();
			}
		});

		// Minute
		mMinute = root.findViewById(R.id.minute);
		mMinute.setTypeface(Typeface.DEFAULT_BOLD);
		mMinute.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				updateValidationLayout();
			}
		});

		// Time
		setTime(accessor.get(this), true);

		// Footer
		mFooterContainer = root.findViewById(R.id.footer);

		// Keyboard Listener
		mKeyboardListener = new KeyboardLayoutListener(root) {
			protected void onKeyboardShown(int height) {
				toggleKeyboardVisible(true);
			}

			protected void onKeyboardHidden() {
				toggleKeyboardVisible(false);
			}

			private void toggleKeyboardVisible(boolean keyboardVisible) {
				// Acts only when the title's visibility matches the keyboard state and so must
				// flip, so duplicate callbacks do nothing.
				if (ViewHelper.anyVisible(mTitle) != keyboardVisible) return;

				ViewHelper.setVisible(mTitle, !keyboardVisible);
				ViewHelper.setVisible(mFooterContainer, !keyboardVisible);
				toggleFooter(!keyboardVisible);
			}
		};

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mKeyboardListener != null) {
			mKeyboardListener.attach();
		}
	}

	@Override
	public void onPause() {
		if (mKeyboardListener != null) {
			mKeyboardListener.detach();
		}
		super.onPause();
	}

	@Override
	public boolean isFooterVisible() {
		return true;
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	@Override
	public boolean validate() {
		// Both fields must parse as numbers in range; "24" hours or "60" minutes make getTime()
		// return null and fail validation.
		return !TextUtils.isEmpty(getTime());
	}

	@Override
	public boolean accept() {
		if (!validate()) {
			ViewHelper.shake(root);
			return false;
		}

		// The stored value is the normalized form, so "7" and "5" are saved as "07:05".
		accessor.set(this, getTime());

		CommunityRepository.instance().getBus().post(getActivityData());
		CommunityRepository.instance().getBus().post(new PostAddTabsPagerAdapter.TransitionRequest(1));

		return true;
	}

	private void setTime(String time, boolean unlatch) {
		String hour = "";
		String minute = "";

		if (!TextUtils.isEmpty(time)) {
			// Anything other than exactly one colon blanks both fields. For example "9:5" splits
			// into "9" and "5" and becomes "09" and "05".
			String parts[] = TextUtils.split(time, ":");
			if (parts != null && parts.length == 2) {
				hour = parts[0];
				minute = parts[1];
			} else {
				hour = "";
				minute = "";
			}

			if (!TextUtils.isEmpty(hour)) {
				// Keeps at most the first two characters and then trims, so "1234" gives "12" and
				// " 7" gives "7", padded to "07".
				hour = hour.substring(0, Math.min(2, hour.length())).trim();
				if (hour.length() == 1) {
					hour = "0" + hour;
				}
			}

			if (!TextUtils.isEmpty(minute)) {
				minute = minute.substring(0, Math.min(2, minute.length())).trim();
				if (minute.length() == 1) {
					minute = "0" + minute;
				}
			}
		}

		ViewHelper.set(mHour, hour);
		ViewHelper.set(mMinute, minute);
	}

	private Integer getHour() {
		Integer result = null;
		try {
			int n = Integer.parseInt(mHour.getText().toString());
			// Values outside 0 to 23 become null, and a parse failure on empty or non-numeric text
			// leaves result null through the catch.
			if (n < 0 || n > 23) n = -1;
			result = (n == -1) ? null : n;
		} catch (Throwable t) {}
		return result;
	}

	private Integer getMinute() {
		Integer result = null;
		try {
			int n = Integer.parseInt(mMinute.getText().toString());
			// Same rule as getHour with a 0 to 59 range.
			if (n < 0 || n > 59) n = -1;
			result = (n == -1) ? null : n;
		} catch (Throwable t) {}
		return result;
	}

	private String getTime() {
		Integer hour = getHour();
		Integer minute = getMinute();
		if (hour == null || minute == null) return null;
		// Zero-pads both parts and joins them with a colon, so hour 7 and minute 5 give "07:05".
		String join[] = {String.format(Locale.US, "%02d", hour), String.format(Locale.US, "%02d", minute)};
		return Tools.join(":", true, join);
	}

	private void clearFocus() {
		mHour.clearFocus();
		BaseActivity.hideKeyboard(getActivity());
	}
}
