/*
 * Generic yes/no bottom dialog with a title and text from the caller, whose button labels can be
 * overridden after construction.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;

public class ConfirmDialog extends BottomDragGenericDialog implements View.OnClickListener {


    /**
     * 0 means keep the default label; any other value is a string resource id applied in onCreate.
     */
    private int okButtonText;
    private int cancelButtonText;

    public ConfirmDialog(Activity activity, String title, String text) {
        super(R.layout.dialog_confirm_bottom, activity, title, text, activity.getString(R.string.yes),
                activity.getString(R.string.no), R.color.text_light, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();

        TextView ok = root.findViewById(R.id.ok_button);
        TextView cancel = root.findViewById(R.id.cancel_button);

        if (okButtonText != 0) ViewHelper.setOrHide(ok, okButtonText);
        if (cancelButtonText != 0) ViewHelper.setOrHide(cancel, cancelButtonText);
    }

    /**
     * Must be called before the dialog is created, since the stored id is only read in onCreate;
     * for example setOkButton(R.string.delete) followed by show() replaces the yes label with that
     * string.
     */
    public void setOkButton(int okButtonText) {
        this.okButtonText = okButtonText;
    }

    public void setCancelButton(int cancelButtonText) {
        this.cancelButtonText = cancelButtonText;
    }
}
