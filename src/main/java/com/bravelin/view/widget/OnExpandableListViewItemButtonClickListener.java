/*
 * Callback for a button in an expandable list row, given its object.
 */
package com.bravelin.view.widget;

import android.view.View;

public interface OnExpandableListViewItemButtonClickListener {

	void onItemButtonClick(View view, Object object);
	
}
