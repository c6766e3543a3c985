/*
 * Shows one view while a text field holds text and another while it is empty, updating both on
 * every text change. onTextChanged records the state, toggles view and viewOff, then calls
 * onVisibilityChanged, which subclasses can override; the hook runs on every change, even when the
 * state stays the same.
 */
package com.bravelin.tools.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.bravelin.tools.ViewHelper;

public class ClearTextWatcher implements TextWatcher {
    private final View view;
    private final View viewOff;

    private boolean visible;

    public ClearTextWatcher(View v) {
        this(v, null);
    }

    public ClearTextWatcher(View v, View vOff) {
        view = v;
        viewOff = vOff;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Null and zero-length text both count as empty.
        visible = s != null && s.length() != 0;

        ViewHelper.setVisible(view, visible);
        ViewHelper.setVisible(viewOff, !visible);

        onVisibilityChanged(visible);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public boolean isVisible() {
        return visible;
    }

    protected void onVisibilityChanged(boolean visible) {

    }
}
