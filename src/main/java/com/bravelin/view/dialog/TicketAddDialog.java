/*
 * Bottom sheet offering three ways to add a ticket. Tapping an option records that view's id as
 * the selection and then forwards the ok view to onClick, so the dialog completes through its ok
 * path. Callers read getSelection() afterwards; it stays 0 until an option is tapped.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

public class TicketAddDialog extends BottomDragGenericDialog implements View.OnClickListener {

    private TextView ok;

    /**
     * Holds the resource id of the chosen option view, not an index; 0 means nothing was chosen.
     */
    private int selection;

    public TicketAddDialog(Activity activity) {
        super(R.layout.dialog_ticket_add_bottom, activity, R.string.ticket_add, R.string.empty, R.string.empty, R.string.close, R.color.text_light, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();
        ok = root.findViewById(R.id.ok_button);

        TextView option_1 = root.findViewById(R.id.option_1);
        TextView option_2 = root.findViewById(R.id.option_2);
        TextView option_3 = root.findViewById(R.id.option_3);
        ViewHelper.setClickListener(this, option_1, option_2, option_3);
        FontHelper.setTypefaceMedium(option_1);
        FontHelper.setTypefaceMedium(option_2);
        FontHelper.setTypefaceMedium(option_3);

        FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.cancel_button));
        FontHelper.setTypefaceBold((TextView) root.findViewById(R.id.title));
    }

    public int getSelection() {
        return selection;
    }

    @Override
    public void onClick(View v) {
        // The base dialog handles the click before the option check, and again when ok is
        // forwarded below.
        super.onClick(v);

        switch (v.getId()) {

            case R.id.option_1:
            case R.id.option_2:
            case R.id.option_3:

                selection = v.getId();
                // Forwarding ok finishes the dialog as confirmed, with the selection already
                // stored.
                onClick(ok);
                break;

        }

    }

}
