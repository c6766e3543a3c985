/*
 * Debounces autocomplete filtering. Each filter request from typing is held back and replaced by
 * the next one, so the adapter is queried only after input pauses for the delay. While a request
 * waits, the optional loading indicator is shown and the clear view is hidden. When filtering
 * completes the two swap back. The caller sets the indicator, the clear view and the delay after
 * construction.
 */
package com.bravelin.view.widget.autocomplete;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.bravelin.tools.ViewHelper;

public class DelayAutocompleteTextViewCompat extends AutoCompleteTextViewCompat {

    private final static int DEFAULT_AUTOCOMPLETE_DELAY = 750;
    private final static int MESSAGE_TEXT_CHANGED = 100;

    private int mAutoCompleteDelay = DEFAULT_AUTOCOMPLETE_DELAY;

    // Runs the actual filtering once the delay has passed without further input
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Calls the superclass filter directly, which skips this class's override, so the
            // delay is not applied a second time.
            DelayAutocompleteTextViewCompat.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };

    private ProgressBar mLoadingIndicator;
    private View mSearchClearView;

    public DelayAutocompleteTextViewCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadingIndicator(ProgressBar progressBar) {
        this.mLoadingIndicator = progressBar;
    }

    public void setClearView(View clearView) {
        mSearchClearView = clearView;
    }

    public void setAutoCompleteDelay(int autoCompleteDelay) {
        mAutoCompleteDelay = autoCompleteDelay;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {

        ViewHelper.setVisible(mLoadingIndicator, true);
        ViewHelper.setVisible(mSearchClearView, false);

        // Removing the pending message restarts the wait. Keys typed 200 ms apart produce one
        // filter run, 750 ms after the last key, using the text passed with that key.
        mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, text), mAutoCompleteDelay);

    }

    @Override
    public void onFilterComplete(int count) {
        ViewHelper.setVisible(mLoadingIndicator, false);
        ViewHelper.setVisible(mSearchClearView, true);

        super.onFilterComplete(count);
    }


}
