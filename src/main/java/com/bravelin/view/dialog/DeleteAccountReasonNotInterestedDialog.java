/*
 * Bottom dialog for the not-interested deletion reason, showing delete and cancel buttons under a
 * fixed title. It only loads its layout through the base dialog and sets fonts on the title and
 * both buttons; it overrides no click handling.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.font.FontHelper;

public class DeleteAccountReasonNotInterestedDialog extends BottomDragGenericDialog implements View.OnClickListener {

    private View ok;

    private int selection;

    public DeleteAccountReasonNotInterestedDialog(Activity activity) {
        super(R.layout.dialog_delete_account_reason_not_interested_bottom, activity,
                R.string.delete_account_reason_not_interested_title, R.string.empty, R.string.delete, R.string.cancel, R.color.text_light, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();

        FontHelper.setTypefaceBold((TextView) root.findViewById(R.id.title));
        FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.ok_button));
        FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.cancel_button));
    }

}
