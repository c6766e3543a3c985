/*
 * Shows an update prompt with an optional HTML description and buttons to update now or later.
 * Whether the update blocks comes from the AppUpdate response, and in onCreate it decides whether
 * the dialog can be cancelled, whether the later button shows and whether the back key is
 * intercepted. When back is intercepted, onKey finishes the host activity. A null response is
 * treated as non-blocking with no description.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.bravelin.R;
import com.bravelin.api.data.AppUpdate;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.ui.WebViewHelper;

public class UpdateRequiredDialog extends AlertDialog implements View.OnClickListener, DialogInterface.OnKeyListener {

    private final Context mContext;
    private final AppUpdate mResponse;
    private View mDescContainer;
    private WebView mWebView;
    private View mUpdateLaterButton;
    private View mUpdateNowButton;

    public UpdateRequiredDialog(final Context context, final AppUpdate response) {
        super(context);
        mContext = context;
        mResponse = response;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.dialog_update_required, null);

        FontHelper.setTypeface(view);

        mDescContainer = view.findViewById(R.id.description_container);
        mWebView = view.findViewById(R.id.webview);

        // The web view is configured and loaded only when the response has a description;
        // otherwise its container is hidden.
        if (mResponse != null && mResponse.hasDescription()) {
            ViewHelper.setVisible(mDescContainer, true);

            WebViewHelper.setupWebView(mWebView);
            WebViewHelper.setWebView(mWebView, mResponse.description, Tools.dpToPx(0), Tools.dpToPx(6), WebViewHelper.colorResIdToHex(getContext(), R.color.text));
        } else {
            ViewHelper.setVisible(mDescContainer, false);
        }

        // A blocking update can't be dismissed by an outside touch or by cancel, hides the later
        // button and installs onKey so that back closes the activity. A non-blocking update leaves
        // the dialog cancelable with both buttons shown.
        final boolean blockingUpdate = mResponse != null && mResponse.isBlockingChange();

        setCanceledOnTouchOutside(!blockingUpdate);
        setCancelable(!blockingUpdate);

        if (blockingUpdate) {
            setOnKeyListener(this);
        }

        mUpdateLaterButton = view.findViewById(R.id.update_later_button);
        mUpdateLaterButton.setVisibility(blockingUpdate ? View.GONE : View.VISIBLE);

        mUpdateNowButton = view.findViewById(R.id.update_now_button);

        ViewHelper.setClickListener(this, mUpdateLaterButton, mUpdateNowButton);

        // setView is called before super.onCreate, where AlertDialog installs its content.
        setView(view);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            // Opens the response's store link with a view intent when it has one, and the default
            // store listing otherwise. The dialog is not dismissed here, so a blocking prompt is
            // still shown when the user returns.
            case R.id.update_now_button: {
                if (mContext == null) {
                    return;
                }

                if (mResponse != null && mResponse.hasStoreLink()) {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, mResponse.getStoreLink()));
                } else {
                    Tools.showOnGooglePlay(mContext);
                }

                return;
            }

            case R.id.update_later_button: {
                dismiss();
                return;
            }
        }
    }

    @Override
    public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
        // Only the key-up of back is handled: it finishes the host activity, which requires
        // mContext to be an Activity, and returns true to consume the event. The key-down and all
        // other keys return false.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {

            if (mContext == null) {
                return false;
            }

            ((Activity) mContext).finish();

            return true;
        }

        return false;
    }

    @Override
    public void show() {
        // Skipped when the context's activity is finishing, so no window is attached to an
        // activity that is going away.
        if (ViewHelper.isActivityFinishing(mContext)) {
            return;
        }

        super.show();
    }

    /**
     * Turns a confirmed single tap into a click on viewToClick through the given listener; if
     * either of them is null, the tap falls back to the default handling.
     */
    private static class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private final View.OnClickListener listener;
        private final View viewToClick;

        public GestureListener(final View.OnClickListener listener, final View viewToClick) {
            this.listener = listener;
            this.viewToClick = viewToClick;
        }

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            if (listener != null && viewToClick != null) {
                listener.onClick(viewToClick);
                return true;
            }

            return super.onSingleTapConfirmed(e);
        }
    }
}
