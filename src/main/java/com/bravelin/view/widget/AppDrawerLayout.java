/*
 * A DrawerLayout whose drawers cannot be opened: each constructor locks them closed, and each
 * openDrawer overload is emptied, so opening from code has no effect either. It also remembers the
 * last disallow-intercept request from a child. For touch events with more than one pointer while
 * interception is disallowed, it briefly allows interception around the parent's dispatch and then
 * restores the flag.
 */
package com.bravelin.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

public class AppDrawerLayout extends DrawerLayout {

    // Last value passed to requestDisallowInterceptTouchEvent.
    private boolean mIsDisallowIntercept = false;

    public AppDrawerLayout(Context context) {
        super(context);
        // Locked closed so the drawer cannot be swiped open; this is repeated in every constructor
        // because each one can create the view.
        setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public AppDrawerLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public AppDrawerLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void openDrawer(int gravity) {
        // do nothing
    }

    @Override
    public void openDrawer(int gravity, boolean animate) {
        // do nothing
    }

    @Override
    public void openDrawer(@NonNull View drawerView) {
        // do nothing
    }

    @Override
    public void openDrawer(@NonNull View drawerView, boolean animate) {
        // do nothing
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Stored so dispatchTouchEvent can tell whether a child has asked to block interception.
        mIsDisallowIntercept = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        // Multi-touch events are dispatched with interception temporarily allowed again.
        if (ev.getPointerCount() > 1 && mIsDisallowIntercept) {
            // Going through this override keeps mIsDisallowIntercept in step. Setting it back to
            // true after dispatch keeps the child's request in force for later single-pointer
            // events.
            requestDisallowInterceptTouchEvent(false);
            boolean wantTouchEvents = super.dispatchTouchEvent(ev);
            requestDisallowInterceptTouchEvent(true);
            return wantTouchEvents;
        }

        return super.dispatchTouchEvent(ev);
    }
}
