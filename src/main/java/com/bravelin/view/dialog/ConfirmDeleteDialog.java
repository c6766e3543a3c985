/*
 * Bottom confirmation dialog for deletions whose title and ok label the caller can choose. The
 * constructors differ only in defaults: the one-argument form uses an empty title and the delete
 * label, the two-argument form takes a title and keeps the delete label, and the three-argument
 * form takes both.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.font.FontHelper;

public class ConfirmDeleteDialog extends BottomDragGenericDialog implements View.OnClickListener {

    public ConfirmDeleteDialog(Activity activity) {
        this(activity, R.string.empty, R.string.delete);
    }

    public ConfirmDeleteDialog(Activity activity, int titleText) {
        super(R.layout.dialog_confirm_delete_bottom, activity, titleText, R.string.empty, R.string.delete, R.string.cancel, R.color.text_light, null);
    }

    public ConfirmDeleteDialog(Activity activity, int titleText, int okText) {
        super(R.layout.dialog_confirm_delete_bottom, activity, titleText, R.string.empty, okText, R.string.cancel, R.color.text_light, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();

        FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.ok_button));
        FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.cancel_button));
    }
}
