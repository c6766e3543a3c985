/*
 * Infers whether the soft keyboard is open from layout changes. On each global layout it compares
 * the screen height with the window's visible frame and treats a gap larger than 200 dp as a
 * keyboard of that height. Subclasses implement the two callbacks. attach and detach add and
 * remove the listener on the root view's tree observer and only log errors.
 */
package com.bravelin.tools.ui;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import com.bravelin.tools.Tools;

import timber.log.Timber;

public abstract class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    private final View root;
    private final int screenHeight;
    private final int keyboardOffset;

    public KeyboardLayoutListener(View root) {
        this.root = root;
        // Screen height is read once at construction and not refreshed afterwards.
        this.screenHeight = Tools.getScreenHeightPx(root.getContext());
        this.keyboardOffset = Tools.dpToPx(200);
    }

    @Override
    public void onGlobalLayout() {
        Rect scrrect = new Rect();

        root.getWindowVisibleDisplayFrame(scrrect);
        // A 2000 px screen with a 1200 px visible frame gives a gap of 800 px.
        int keyboardHeight = screenHeight - scrrect.height();

        // Callbacks are posted to the main looper, so they run after the current layout pass
        // instead of inside it, and they fire on every layout, not only when the state changes.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            if (keyboardHeight > keyboardOffset) {
                onKeyboardShown(keyboardHeight);
            } else {
                onKeyboardHidden();
            }
        });
    }

    public void attach() {
        try {
            root.getViewTreeObserver().addOnGlobalLayoutListener(this);
        } catch (Throwable ex) {
            Timber.e(ex);
        }
    }

    public void detach() {
        try {
            root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } catch (Throwable ex) {
            Timber.e(ex);
        }
    }

    protected abstract void onKeyboardShown(int height);

    protected abstract void onKeyboardHidden();
}
