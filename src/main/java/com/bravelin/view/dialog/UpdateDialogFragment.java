/*
 * Hosts UpdateDialog in a fragment so it is shown through the activity's fragment manager, and
 * decides from the update-required changes whether to show it at all.
 */
package com.bravelin.view.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.bravelin.api.data.ChangeItem;
import com.bravelin.changes.ChangesManager;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.BaseActivity;

import java.util.ArrayList;

public class UpdateDialogFragment extends DialogFragment {

    private static final String Tag = "UpdateDialogFragment";

    private SuccessHandler listener;
    private ArrayList<ChangeItem> changes;

    /**
     * Show dialog if has updated required changes
     *
     * @param activity base activity, cant be null
     * @return true if dialog is shown
     */
    public static boolean showIfNeeded(final BaseActivity activity) {

        // Returns false without showing anything when the manager gives null or an empty list;
        // otherwise shows the fragment under Tag and returns true.
        ArrayList<ChangeItem> changes = ChangesManager.instance().getUpdateRequired();

        if (changes == null) {
            return false;
        }

        if (changes.isEmpty()) {
            return false;
        }

        final UpdateDialogFragment fragment = new UpdateDialogFragment();
        fragment.setChanges(changes);
        fragment.show(activity.getSupportFragmentManager(), Tag);

        return true;
    }

    public void setListener(SuccessHandler listener) {
        this.listener = listener;
    }

    public void setChanges(ArrayList<ChangeItem> changes) {
        this.changes = changes;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final UpdateDialog dialog = new UpdateDialog(((BaseActivity) getActivity()), getChildFragmentManager());
        // These fields are not saved in instance state, so a fragment built without setChanges,
        // such as one re-created from its no-argument constructor, queries the manager again. The
        // host activity must be a BaseActivity for the cast to succeed.
        if (changes == null) {
            changes = ChangesManager.instance().getUpdateRequired();
        }
        dialog.setChanges(changes);

        return dialog;
    }

}
