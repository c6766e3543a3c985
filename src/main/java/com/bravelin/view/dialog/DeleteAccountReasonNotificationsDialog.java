/*
 * Bottom dialog for the notifications deletion reason with two ways forward: the ok button,
 * labelled to disable notifications, and a separate delete button. The id of the button pressed is
 * stored in selection so the caller can tell which path was taken. Both paths reach the base
 * dialog as a click on ok.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

public class DeleteAccountReasonNotificationsDialog extends BottomDragGenericDialog implements View.OnClickListener {

    private View ok;

    private int selection;

    public DeleteAccountReasonNotificationsDialog(Activity activity) {
        super(R.layout.dialog_delete_account_reason_notifications_bottom, activity,
                R.string.delete_account_reason_notifications_title, R.string.empty, R.string.action_disable_notifications, R.string.cancel, R.color.text_light, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();

        // ok is assigned inline so the delete branch in onClick can forward to it; the delete and
        // ok buttons both send their clicks to this class.
        ViewHelper.setClickListener(this, root.findViewById(R.id.delete_button), ok = root.findViewById(R.id.ok_button));

        FontHelper.setTypefaceBold((TextView) root.findViewById(R.id.title));
        FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.ok_button));
        FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.delete_button));
        FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.cancel_button));
    }


    /**
     * 0 until a button is handled here; afterwards the id of cancel_button, delete_button or
     * ok_button.
     */
    public int getSelection() {
        return selection;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Cancel also records its id, so a caller can tell an explicit cancel apart from no
            // choice at all.
            case R.id.cancel_button:
                selection = v.getId();
                break;
            case R.id.delete_button:
                selection = v.getId();
                // Confirm through the ok action while keeping the delete selection
                super.onClick(ok);
                return;
            case R.id.ok_button:
                selection = v.getId();
                break;
        }
        super.onClick(v);
    }

}
