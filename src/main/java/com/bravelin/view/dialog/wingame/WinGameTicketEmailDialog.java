/*
 * Asks for an email address for a win game ticket. The field is prefilled with the session email.
 * OK calls the SuccessHandler's onSuccess and dismisses, but only after the field passes
 * validation. Cancel calls onFailure and dismisses. The listener can be set at any time before a
 * click, and getEmail returns the typed text for callers to read after onSuccess.
 */
package com.bravelin.view.dialog.wingame;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bravelin.R;
import com.bravelin.session.Session;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.SuccessHandler;

public class WinGameTicketEmailDialog extends AlertDialog implements View.OnClickListener {

  private final Context mContext;
  /**
   * This is not final: setListener may replace it, and it may stay null, in which case clicks only
   * dismiss.
   */
  private SuccessHandler mListener;
  private TextView mTitleView;
  private TextView mDescView;
  private EditText mEmailView;
  private TextView mCancelButton;
  private TextView mOkButton;

  public WinGameTicketEmailDialog(Context context) {

    super(context, R.style.DialogNoBorder);

    this.mContext = context;

  }

  public void setListener(SuccessHandler listener) {

    mListener = listener;

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    requestWindowFeature(Window.FEATURE_NO_TITLE);

    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    View v = li.inflate(R.layout.dialog_win_game_ticket_email, null);

    mTitleView = v.findViewById(R.id.title);
    mDescView = v.findViewById(R.id.desc);
    mEmailView = v.findViewById(R.id.email);
    ViewHelper.set(mEmailView, Session.instance().getEmail());
    // Puts the cursor after the prefilled address, so the user can edit it at the end.
    ViewHelper.selectEnd(mEmailView);

    mCancelButton = v.findViewById(R.id.cancel_button);
    mOkButton = v.findViewById(R.id.ok_button);

    ViewHelper.setClickListener(this, mCancelButton, mOkButton);

    FontHelper.setTypeface(v);
    FontHelper.setTypefaceMedium(mTitleView);

    setView(v);

    super.onCreate(savedInstanceState);

  }

  @Override
  public void onClick(View v) {

    switch (v.getId()) {

      case R.id.ok_button:
        // A failed validation leaves the dialog open, with the error shown on the field.
        if (validate(getContext())) {

          if (mListener != null) mListener.onSuccess();
          dismiss();

        }
        break;
      case R.id.cancel_button:
        if (mListener != null) mListener.onFailure();
        dismiss();

        break;

    }

  }

  private boolean validate(final Context context) {

    // A null context skips every check and counts as valid.
    if (context == null) return true;

    boolean cancel = false;
    View focusView = null;

    // Reset errors.
    mEmailView.setError(null);

    // The text is checked exactly as typed, with no trimming.
    final String emailAddress = getEmail();

    // Check for a valid email address.
    if (TextUtils.isEmpty(emailAddress)) {

      mEmailView.setError(context.getString(R.string.validation_field_required));
      focusView = mEmailView;
      cancel = true;

    } else if (!Tools.validateEmail(emailAddress)) {

      mEmailView.setError(context.getString(R.string.validation_invalid_email));
      focusView = mEmailView;
      cancel = true;

    }

    if (cancel) {

      if (focusView != null) {

        focusView.requestFocus();

      }

    }

    return !cancel;

  }

  public String getEmail() {

    // This returns null before onCreate, because the field does not exist yet.
    if (mEmailView == null) return null;

    return mEmailView.getText().toString();

  }

  @Override
  public void show() {

    // Nothing is shown if the context's activity is finishing.
    if (ViewHelper.isActivityFinishing(mContext)) return;

    super.show();

  }

}
