/*
 * Shows a full-screen, heavily dimmed sponsor image for a win game. A tap on the image calls the
 * listener's onDone with the game and closes the dialog. A tap elsewhere on the layout just closes
 * it. show does nothing while the activity is finishing. delayDismiss can close the dialog later
 * from a Handler if it is still showing.
 */
package com.bravelin.view.dialog.wingame;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.data.win.v1.WinGameV1;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.DoneHandler;

public class WinGameSponsorDialog extends AlertDialog implements View.OnClickListener {

  private final Context mContext;
  private final WinGameV1 mGame;
  private final DoneHandler<WinGameV1> mListener;

  public WinGameSponsorDialog(Context context, WinGameV1 game, DoneHandler<WinGameV1> listener) {

    super(context, R.style.DialogNoBorder);

    this.mContext = context;
    this.mGame = game;
    this.mListener = listener;

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    requestWindowFeature(Window.FEATURE_NO_TITLE);

    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    // 0.9 darkens the screen behind the dialog to 90 percent.
    getWindow().setDimAmount(0.9f);

    LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    View v = li.inflate(R.layout.dialog_win_game_sponsor, null);

    // The root view gets the listener too, so a tap outside the image reaches the default branch
    // and only dismisses.
    ViewHelper.setClickListener(this, v.findViewById(R.id.header_image), v);
    FontHelper.setTypeface(v);

    ImageView image = v.findViewById(R.id.header_image);
    // mGame must be non-null here. The image loads only when the game has a sponsor; otherwise a
    // null photo is passed.
    ViewHelper.setOrHide(image, mGame.hasSponsor() ? mGame.sponsor.getPhoto() : null, false, BaseApplication.ImageDisplayOptionsSilent, null);

    setView(v);

    super.onCreate(savedInstanceState);

  }

  @Override
  public void onClick(View v) {

    switch (v.getId()) {

      case R.id.header_image:
        // The listener runs before dismiss, so it still sees the dialog as showing.
        if (mListener != null) mListener.onDone(mGame);
        dismiss();
        break;

      default:
        dismiss();
        break;

    }

  }

  @Override
  public void show() {

    if (ViewHelper.isActivityFinishing(mContext)) return;

    super.show();

  }

  public void delayDismiss(long delayMillis) {

    // new Handler() binds to the calling thread's Looper, so this method must be called on a
    // thread that has one, usually the main thread.
    new Handler().postDelayed(new Runnable() {

      @Override
      public void run() {

        // The dialog may already be gone when the delay ends, so it is checked first. Any
        // Throwable from dismiss is discarded.
        if (isShowing()) {

          try {

            dismiss();

          } catch (Throwable ex) {

          }

        }

      }
    }, delayMillis);

  }

}
