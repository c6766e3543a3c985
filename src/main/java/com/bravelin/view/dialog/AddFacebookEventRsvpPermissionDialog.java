/*
 * Shows a full-screen, title-less confirmation dialog and reports the user's choice to an optional
 * SuccessHandler. OK calls onSuccess, Cancel calls onFailure, and either button then dismisses.
 * The layout is built in onCreate before super.onCreate, and show does nothing when ViewHelper
 * reports the context as finishing.
 */
package com.bravelin.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.SuccessHandler;

public class AddFacebookEventRsvpPermissionDialog extends AlertDialog implements View.OnClickListener {

	private final Context mContext;
	private final SuccessHandler mListener;
	/**
	 * Resource id handed to ViewHelper.setOrHide for the status text view.
	 */
	private final int mStatus;

	public AddFacebookEventRsvpPermissionDialog(Context context, int status, SuccessHandler listener) {
		// DialogNoBorder supplies the window style; the content itself is inflated later in
		// onCreate.
		super(context, R.style.DialogNoBorder);

		mListener = listener;
		mStatus = status;
		mContext = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Stretches the dialog window to the full screen in both directions.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent, so the window layout set above decides the size rather than
		// a container.
		View root = inflater.inflate(R.layout.dialog_facebook_add_event_rsvp_permission, null);

		ViewHelper.setOrHide((TextView) root.findViewById(R.id.status), mStatus);
		ViewHelper.setClickListener(this, root.findViewById(R.id.cancel_button), root.findViewById(R.id.ok_button));
		FontHelper.setTypeface(root);
		// Runs after the tree-wide typeface call, so this is the last typeface set on the status
		// view.
		FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.status));

		// setView must come before super.onCreate, because AlertDialog installs its content from
		// this view during onCreate.
		setView(root);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		// The listener is called before dismiss, so the callback runs while the dialog is still
		// showing; with a null listener the button only dismisses.
		switch (v.getId()) {
			case R.id.cancel_button:
				if (mListener != null) {
					mListener.onFailure();
				}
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
		if (ViewHelper.isActivityFinishing(mContext)) {
			return;
		}
		super.show();
	}
}
