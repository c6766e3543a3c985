/*
 * Finds the first TextView and the first ProgressBar under the root by a depth-first search in
 * child order, and starts with the spinner hidden. toggleProgress switches the spinner on or off.
 * While a percentage is shown it saves the label in mSavedText, and it restores that label when
 * progress ends or continues without a percentage. setText writes into mSavedText while a
 * percentage is up, so the right label comes back afterwards. Every other setter ignores a missing
 * root or label.
 */
package com.bravelin.view.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravelin.tools.ViewHelper;

import java.util.Locale;

/**
 * Wraps a button view holding a label and a progress spinner (found by type inside the root).
 * While in progress the spinner shows and the label is hidden, or shows the percentage when one is
 * given; clicks on the root go to the listener either way, so callers check isProgress().
 */
public class ProgressButtonWidget {
    private final View mRoot;
    private final TextView mText;
    private final ProgressBar mProgressBar;
    private boolean mProgress;
    /**
     * The label saved while a percentage replaces it.
     */
    private CharSequence mSavedText;

    public ProgressButtonWidget(View root, View.OnClickListener listener) {
        mRoot = root;
        mText = find(root, TextView.class);
        mProgressBar = find(root, ProgressBar.class);
        if (root != null && listener != null) {
            root.setOnClickListener(listener);
        }
        ViewHelper.setVisible(mProgressBar, false);
    }

    /**
     * Checks the view itself before its children, so a root that is itself a TextView is used as
     * the label; returns null if nothing of the type is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public View getRoot() {
        return mRoot;
    }

    public TextView getTextView() {
        return mText;
    }

    public boolean isProgress() {
        return mProgress;
    }

    public void toggleProgress(boolean show) {
        toggleProgress(show, -1);
    }

    /**
     * @param percentage shown as "N%" in place of the label while in progress; -1 for none
     */
    public void toggleProgress(boolean show, int percentage) {
        mProgress = show;
        ViewHelper.setVisible(mProgressBar, show);
        if (mText == null) {
            return;
        }
        if (show && percentage >= 0) {
            // The label is saved only for the first percentage, so successive updates such as 10%
            // and then 20% keep the original label and not "10%".
            if (mSavedText == null) {
                mSavedText = mText.getText();
            }
            // Locale.US keeps the digits ASCII whatever the device locale; 42 shows as "42%".
            mText.setText(String.format(Locale.US, "%d%%", percentage));
            mText.setVisibility(View.VISIBLE);
        } else {
            // Reached both when progress ends and when it continues without a percentage; either
            // way the saved label comes back.
            if (mSavedText != null) {
                mText.setText(mSavedText);
                mSavedText = null;
            }
            // Invisible rather than gone, so the button keeps its size under the spinner.
            mText.setVisibility(show && mProgressBar != null ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public void setText(int resId) {
        if (mText == null) {
            return;
        }
        // While a percentage is shown the new label is only stored, so toggleProgress will later
        // bring back this label and not the old one.
        if (mSavedText != null) {
            mSavedText = mText.getContext().getText(resId);
        } else {
            mText.setText(resId);
        }
    }

    public void setTextColorInt(int color) {
        if (mText != null) {
            mText.setTextColor(color);
        }
    }

    public void setBackgroundResource(int resId) {
        if (mRoot != null) {
            mRoot.setBackgroundResource(resId);
        }
    }

    public void setBackgroundTintInt(int color) {
        ViewHelper.setBackgroundTintInt(mRoot, color);
    }

    public void setAlpha(float alpha) {
        if (mRoot != null) {
            mRoot.setAlpha(alpha);
        }
    }
}
