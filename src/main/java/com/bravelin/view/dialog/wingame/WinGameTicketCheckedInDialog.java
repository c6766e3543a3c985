/*
 * Shows a full-screen notice that a win game ticket was checked in, with the number of points to
 * gain. onCreate inflates the layout, fills the points line, wires the cancel button and applies
 * fonts before it installs the view. Cancel reports onFailure to the SuccessHandler and closes the
 * dialog. show does nothing while the activity is finishing.
 */
package com.bravelin.view.dialog.wingame;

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
import com.bravelin.api.data.shop.v1.Price;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.SuccessHandler;

public class WinGameTicketCheckedInDialog extends AlertDialog implements View.OnClickListener {

  private final Context mContext;
  /**
   * This is a boxed Float, passed unchanged to Price.formatPoints.
   */
  private final Float mPointsToGain;
  private final SuccessHandler mListener;
  private TextView mTitleView;
  private TextView mPointsView;
  private TextView mCancelButton;

  public WinGameTicketCheckedInDialog(Context context, Float pointsToGain, SuccessHandler listener) {

    super(context, R.style.DialogNoBorder);

    this.mContext = context;
    this.mPointsToGain = pointsToGain;
    this.mListener = listener;

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    requestWindowFeature(Window.FEATURE_NO_TITLE);

    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    View v = li.inflate(R.layout.dialog_win_game_ticket_checked_in, null);

    mTitleView = v.findViewById(R.id.title);
    mPointsView = v.findViewById(R.id.points);
    mCancelButton = v.findViewById(R.id.cancel_button);

    // Only the cancel button is wired here, so the ok_button branch in onClick runs only if
    // something else registers this listener on that view.
    ViewHelper.setClickListener(mCancelButton, this);
    // Fills the game_ticket_mobile_points_format resource with the formatted points, through
    // ViewHelper.setOrHide.
    ViewHelper.setOrHide(mPointsView, R.string.game_ticket_mobile_points_format, Price.formatPoints(mPointsToGain, false));

    FontHelper.setTypeface(v);
    // This runs after the general typeface pass, so the medium face on the title overrides it.
    FontHelper.setTypefaceMedium(mTitleView);

    setView(v);

    // setView must come before super.onCreate for the parent to install the view.
    super.onCreate(savedInstanceState);

  }

  @Override
  public void onClick(View v) {

    switch (v.getId()) {

      case R.id.ok_button:
        if (mListener != null) mListener.onSuccess();
        dismiss();
        break;
      case R.id.cancel_button:
        // onFailure comes before dismiss, so the handler runs while the dialog is still showing.
        if (mListener != null) mListener.onFailure();
        dismiss();
        break;

    }

  }

  @Override
  public void show() {

    if (ViewHelper.isActivityFinishing(mContext)) return;

    super.show();

  }

}
