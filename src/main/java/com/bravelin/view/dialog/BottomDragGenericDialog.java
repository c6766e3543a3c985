/*
 * Adds drag-down-to-dismiss on top of BottomGenericDialog. After the base has inflated the layout,
 * a view with id draggable gets an OnDragDownDismissTouchListener that reports back to this
 * dialog. While a drag is in progress the drag handle takes one background drawable and gets the
 * other back when the drag ends. A drag that ends dismissed is handled exactly like the dismiss
 * button: the listener's onFailure, then dismiss.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.widget.drag.OnDragDownDismissTouchListener;

public class BottomDragGenericDialog extends BottomGenericDialog implements View.OnClickListener, OnDragDownDismissTouchListener.OnDragActionListener {

	private View draggable, drag;

	/**
	 * Each constructor resolves string resources and delegates; the ones without a layout argument
	 * use dialog_generic_bottom.
	 */
	public BottomDragGenericDialog(Activity activity, int title, int text, int okButton, int cancelButton, int buttonsColor, SuccessHandler listener) {
		this(activity, activity.getString(title), activity.getString(text), activity.getString(okButton), activity.getString(cancelButton), buttonsColor, listener);
	}

	public BottomDragGenericDialog(Activity activity, String title, String text, String okButton, String cancelButton, int buttonsColor, SuccessHandler listener) {
		this(R.layout.dialog_generic_bottom, activity, title, text, okButton, cancelButton, buttonsColor, listener);
	}

	public BottomDragGenericDialog(int layout, Activity activity, int title, int text, int okButton, int cancelButton, int buttonsColor, SuccessHandler listener) {
		this(layout, activity, activity.getString(title), activity.getString(text), activity.getString(okButton), activity.getString(cancelButton), buttonsColor, listener);
	}

	public BottomDragGenericDialog(int layout, Activity activity, String title, String text, String okButton, String cancelButton, int buttonsColor, SuccessHandler listener) {
		super(layout, activity, title, text, okButton, cancelButton, buttonsColor, listener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View root = getRoot();
		// The base onCreate returns early without inflating when the window is missing or the
		// activity is finishing, which leaves root null.
		if (root == null) {
			return;
		}

		draggable = root.findViewById(R.id.draggable);
		drag = root.findViewById(R.id.drag);
		if (draggable != null) {
			// A layout with no draggable view simply has no drag gesture.
			draggable.setOnTouchListener(new OnDragDownDismissTouchListener(draggable, this));
		}
	}

	@Override
	public void onDragStart(View view) {
		ViewHelper.setBackgroundResource(drag, R.drawable.bg_a6a2a8_24dp);
	}

	@Override
	public void onDragEnd(View view, boolean dismissed) {
		ViewHelper.setBackgroundResource(drag, R.drawable.bg_e6e2e8_24dp);
		if (dismissed) {
			// Same path as the dismiss button: onFailure on the listener, then dismiss.
			onClick(R.id.dismiss_button);
		}
	}
}
