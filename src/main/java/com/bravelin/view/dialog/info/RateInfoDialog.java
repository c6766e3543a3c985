/*
 * Asks the user to rate the app, using three custom buttons: yes, no and remind. The base ok and
 * cancel labels are empty. onCreate wires the three buttons to this listener. A tap stores the
 * button's view id in selection and passes the ok button id to the base click handler, so every
 * answer finishes the same way and getSelection tells which one was chosen.
 */
package com.bravelin.view.dialog.info;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;

public class RateInfoDialog extends InfoDialog implements View.OnClickListener {

    private int selection;
    private View yes;
    private View no;
    private View remind;

    public RateInfoDialog(Context context) {
        super(R.layout.dialog_info_rate,
                context,
                R.string.dialog_info_rate_title,
                R.string.dialog_info_rate_desc,
                R.string.empty,
                R.string.empty,
                null);

        setPhoto(R.drawable.ic_info_rate_200dp);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();

        yes = root.findViewById(R.id.yes_button);
        no = root.findViewById(R.id.no_button);
        remind = root.findViewById(R.id.remind_button);

        ViewHelper.setClickListener(this, yes, no, remind);
    }

    public int getSelection() {
        return selection;
    }

    @Override
    public void onClick(View v) {
        // super.onClick(v) is not called, so taps on any other view are ignored here.
        switch (v.getId()) {
            case R.id.yes_button:
            case R.id.no_button:
            case R.id.remind_button:
                selection = v.getId();
                // Uses the base overload that takes an id, since this class keeps no ok view.
                super.onClick(R.id.ok_button);
                break;
        }
    }
}
