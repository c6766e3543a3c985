/*
 * Declares one callback, so an implementation can be a lambda shared by any observable scroll
 * view.
 */
package com.bravelin.view.widget;

import android.view.View;

/**
 * Receives the scroll changes of the observable scroll views: the view that scrolled, then the new
 * and old offsets.
 */
public interface ScrollViewListener {
    void onScrollChanged(View scrollView, int x, int y, int oldx, int oldy);
}
