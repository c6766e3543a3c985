/*
 * Callback for a button in a list row, given its index.
 */
package com.bravelin.view.widget;

import android.view.View;

public interface OnListViewItemButtonClickListener {

	void onItemButtonClick(View view, int index);
	
}
