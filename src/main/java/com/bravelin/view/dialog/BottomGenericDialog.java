/*
 * Base bottom-anchored AlertDialog with a title, body text and up to two buttons, all taken from
 * the constructor and applied in onCreate. onCreate places the window at the bottom at full width
 * without dimming, inflates the chosen layout, wires OK, cancel and dismiss to onClick, fills the
 * text views through ViewHelper.setOrHide, and only then calls setView and super.onCreate,
 * followed by the optional created listener. OK leads to the SuccessHandler's onSuccess, cancel
 * and dismiss to onFailure, and each then dismisses. setUI, setTextGravity and the option methods
 * act on views or on root found in onCreate.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bravelin.R;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.SuccessHandler;

public class BottomGenericDialog extends AlertDialog implements View.OnClickListener {

	private final int mLayout;
	private final String mTitle;
	private final String mText;
	private final String mOkButtonText;
	private final String mCancelButtonText;
	private final int mButtonsColor;
	/**
	 * Protected so subclasses can reach the handler; setListener may replace it at any time before
	 * a button is pressed.
	 */
	protected SuccessHandler mListener;
	/**
	 * Called at the end of onCreate, after the content view is installed, when one has been set.
	 */
	private SuccessHandler createdListener;
	protected View buttonsView;
	/**
	 * Inflated layout; stays null when onCreate returns early, and getRoot hands that null on to
	 * subclasses.
	 */
	private View root;
	protected UITheme mUI;
	protected TextView titleView;
	private TextView textView;
	public TextView okButton;
	public TextView cancelButton;
	protected Activity mActivity;
	protected ImageView backgroundView;

	public BottomGenericDialog(Activity activity, int title, int text, int okButton, int cancelButton, int buttonsColor, SuccessHandler listener) {
		this(activity, activity.getString(title), activity.getString(text), activity.getString(okButton), activity.getString(cancelButton), buttonsColor, listener);
	}

	public BottomGenericDialog(Activity activity, String title, String text, String okButton, String cancelButton, int buttonsColor, SuccessHandler listener) {
		this(R.layout.dialog_generic_bottom, activity, title, text, okButton, cancelButton, buttonsColor, listener);
	}

	public BottomGenericDialog(int layout, Activity activity, int title, int text, int okButton, int cancelButton, int buttonsColor, SuccessHandler listener) {
		this(layout, activity, activity.getString(title), activity.getString(text), activity.getString(okButton), activity.getString(cancelButton), buttonsColor, listener);
	}

	public BottomGenericDialog(int layout, Activity activity, String title, String text, String okButton, String cancelButton, int buttonsColor, SuccessHandler listener) {
		super(activity, R.style.DialogNoBorderBottom);

		mLayout = layout;
		mActivity = activity;
		mTitle = title;
		// android.R.color.transparent is mapped to 0, which onCreate reads as leaving the button
		// bar background alone; any other id is resolved to a colour int here, so it must name a
		// colour resource.
		mButtonsColor = buttonsColor == android.R.color.transparent ? 0 : ContextCompat.getColor(activity, buttonsColor);
		mText = text;
		mOkButtonText = okButton;
		mCancelButtonText = cancelButton;
		mListener = listener;
	}

	public void setListener(SuccessHandler listener) {
		mListener = listener;
	}

	protected View getRoot() {
		return root;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window window = getWindow();
		// Returning here skips setView, super.onCreate and the created listener, so root stays
		// null.
		if (window == null || ViewHelper.isActivityFinishingSafe(mActivity)) {
			return;
		}
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		layoutParams.gravity = Gravity.BOTTOM | Gravity.FILL_HORIZONTAL;
		// Clears the dim flag so the screen behind the sheet keeps its brightness.
		layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(layoutParams);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		root = inflater.inflate(mLayout, null);

		final ImageView background = root.findViewById(R.id.bg_image);
		if (background != null) {
			// Deferred to a global layout pass so the image is loaded once the view has been laid
			// out.
			background.getViewTreeObserver().addOnGlobalLayoutListener(
					() -> ViewHelper.setPicassoFullScreen(background, R.drawable.bg_blured));
		}
		backgroundView = root.findViewById(R.id.background);

		titleView = root.findViewById(R.id.title);
		textView = root.findViewById(R.id.text);
		buttonsView = root.findViewById(R.id.buttons);
		if (buttonsView != null && mButtonsColor != 0) {
			buttonsView.setBackgroundColor(mButtonsColor);
		}
		okButton = root.findViewById(R.id.ok_button);
		cancelButton = root.findViewById(R.id.cancel_button);
		View dismissButton = root.findViewById(R.id.dismiss_button);
		ViewHelper.setClickListener(this, okButton, cancelButton, dismissButton);
		ViewHelper.setOrHide(titleView, mTitle);
		FontHelper.setTypefaceMedium(titleView);
		ViewHelper.setOrHide(textView, mText);
		ViewHelper.setOrHide(okButton, mOkButtonText);
		FontHelper.setTypefaceMedium(okButton);
		ViewHelper.setOrHide(cancelButton, mCancelButtonText);
		FontHelper.setTypefaceMedium(cancelButton);
		// Shows the button bar only if at least one of the two buttons is visible after setOrHide.
		ViewHelper.setVisible(buttonsView, ViewHelper.anyVisible(okButton, cancelButton));

		// setView must precede super.onCreate, which installs the AlertDialog content from this
		// view.
		setView(root);
		super.onCreate(savedInstanceState);
		if (createdListener != null) {
			createdListener.onSuccess();
		}
	}

	@Override
	public void onClick(View v) {
		onClick(v.getId());
	}

	/**
	 * Public so callers can trigger a button's action by id without a view, as the drag dismissal
	 * does; any other id does nothing.
	 */
	public void onClick(int id) {
		switch (id) {
			case R.id.cancel_button:
			case R.id.dismiss_button:
				if (mListener != null) {
					mListener.onFailure();
				}
				// The listener runs before dismiss, so it sees the dialog still showing.
				dismiss();
				break;
			case R.id.ok_button:
				if (mListener != null) {
					mListener.onSuccess();
				}
				dismiss();
				break;
		}
	}

	/**
	 * Do not crash in case context is finishing already
	 */
	@Override
	public void show() {
		if (ViewHelper.isActivityFinishing(mActivity)) {
			return;
		}
		super.show();
	}

	public void setUI(UITheme ui) {
		Context context = getContext();
		if (context == null) {
			return;
		}
		// Null falls back to UITheme.buildDefault; only the OK button's text colour and background
		// tint change here.
		mUI = ui == null ? UITheme.buildDefault(context) : ui;

		ViewHelper.setTextColorInt(okButton, mUI.getPrimaryTextColor());
		ViewHelper.setBackgroundTintInt(okButton, mUI.getPrimaryColor());
	}

	public void setTextGravity(int gravity) {
		ViewHelper.setGravity(titleView, gravity);
		ViewHelper.setGravity(textView, gravity);
	}

	public void toggleOption(int id, boolean visible) {
		// These option methods look views up in root, so they need onCreate to have inflated it
		// first.
		ViewHelper.setVisible(getRoot().findViewById(id), visible);
	}

	public void setOption(int id, int text) {
		ViewHelper.setOrHide((TextView) getRoot().findViewById(id), text);
	}

	public void setOption(int id, String text) {
		ViewHelper.setOrHide((TextView) getRoot().findViewById(id), text);
	}

	public void setOnCreatedListener(SuccessHandler created) {
		createdListener = created;
	}

	public void enableOption(int id, boolean enable) {
		// Disabled options are only faded to 30% opacity; their click handling is left as it is.
		ViewHelper.setAlpha(getRoot().findViewById(id), enable ? 1f : .3f);
	}

	public Activity getActivity() {
		return mActivity;
	}
}
