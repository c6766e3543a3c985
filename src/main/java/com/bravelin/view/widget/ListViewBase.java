/*
 * ListView that silently drops IndexOutOfBoundsException during accessibility item setup and
 * during child drawing. refreshView rebinds one visible row in place without notifying the
 * adapter.
 */
package com.bravelin.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Adapter;
import android.widget.ListView;

public class ListViewBase extends ListView {

	public ListViewBase(Context context) {
		super(context);
	}
	
	public ListViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ListViewBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onInitializeAccessibilityNodeInfoForItem(View view, int position, AccessibilityNodeInfo info) {
		try {
			// On the exception, info may be left only partly filled for that item.
			super.onInitializeAccessibilityNodeInfoForItem(view, position, info);
		}
		catch (IndexOutOfBoundsException e) {
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		try {
			// If the exception is thrown, the remaining children are not drawn in that frame.
			super.dispatchDraw(canvas);
		} catch (final IndexOutOfBoundsException e) {}
	}
	
	public void refreshView(Object item) {
		if (item != null) {
			int firstVisible = getFirstVisiblePosition();
			int lastVisible = getLastVisiblePosition();

			Adapter la = getAdapter();
			if (la != null) {
				for (int idx=firstVisible; idx<=lastVisible; idx++) {
					// Items are matched by reference, not equals, and only visible rows are
					// checked, so an offscreen item causes no work.
					if (item == getItemAtPosition(idx)) {
						// Child index is relative to the first visible row, e.g. first visible 10
						// and match at 12 gives child 2.
						View view = getChildAt(idx - firstVisible);
						if (view == null) {
							break;
						}
						
						// The return value is ignored, so the row updates only if the adapter
						// rebinds the passed convertView.
						la.getView(idx, view, this);
						
						break;
					}
				}
			}
		}
	}
	
}
