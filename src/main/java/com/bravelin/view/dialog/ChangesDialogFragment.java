/*
 * Decides whether a screen has pending change items and, if it does, shows them in a dialog hosted
 * by a DialogFragment. showIfNeeded asks the activity for its screen key and fetches that screen's
 * list from the ChangesManager singleton. It creates and shows the fragment only when that list
 * holds at least one item. The fragment then wraps the list in a ChangesDialog built with the host
 * activity and its child fragment manager.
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

public class ChangesDialogFragment extends DialogFragment {

    private static final String Tag = "ChangesDialogFragment";

    private SuccessHandler listener;
    private ArrayList<ChangeItem> changes;

    /**
     * Returns true only when a fragment was shown; a null list and an empty list both return false
     * without creating anything.
     */
    public static boolean showIfNeeded(BaseActivity activity) {
        String changesScreen = activity.getChangesScreen();

        ArrayList<ChangeItem> changes = ChangesManager.instance().getForScreen(changesScreen);

        if (changes == null) return false;
        if (changes.isEmpty()) return false;

        ChangesDialogFragment dialog = new ChangesDialogFragment();
        dialog.setChanges(changes);
        // Tag is the fragment manager tag under which this dialog is added.
        dialog.show(activity.getSupportFragmentManager(), Tag);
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
        // Builds a new ChangesDialog on every call; after recreation the changes list is read again for the screen.
        if (changes == null) {
            changes = ChangesManager.instance().getForScreen(((BaseActivity) getActivity()).getChangesScreen());
        }
        // The host activity must be a BaseActivity, otherwise this cast fails; the re-read above
        // relies on the same cast.
        ChangesDialog dialog = new ChangesDialog((BaseActivity) getActivity(), getChildFragmentManager());
        dialog.setChanges(changes);
        return dialog;
    }

}
