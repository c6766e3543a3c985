/*
 * Wraps DialogFragment.show so that an IllegalStateException is logged through Timber and the call
 * returns without rethrowing.
 */
package com.bravelin.view.dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import timber.log.Timber;

public class AppDialogFragment extends DialogFragment {

	@Override
	public void show(FragmentManager manager, String tag) {
		try {
			super.show(manager, tag);
		} catch (IllegalStateException e) {
			Timber.e(e, "Android issue 23761");
		}
	}
}
