/*
 * Bottom sheet offering nine ticket actions. Tapping an option stores that view's id as the
 * selection and then forwards the ok view to onClick, so the dialog completes through its ok path.
 * Callers read getSelection() afterwards and compare it with the option ids; it stays 0 until an
 * option is tapped.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

public class TicketOptionsDialog extends BottomDragGenericDialog implements View.OnClickListener {

    private TextView ok;

    /**
     * Holds the resource id of the tapped option view, not an index; 0 means no option was chosen.
     */
    private int selection;

    public TicketOptionsDialog(Activity activity) {
        super(R.layout.dialog_ticket_options_bottom, activity, R.string.ticket_options, R.string.empty, R.string.empty, R.string.close, R.color.text_light, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();
        // ok is looked up but gets no listener; it is only used as the argument when forwarding
        // below.
        ok = root.findViewById(R.id.ok_button);

        TextView option_1 = root.findViewById(R.id.option_1);
        TextView option_2 = root.findViewById(R.id.option_2);
        TextView option_3 = root.findViewById(R.id.option_3);
        TextView option_4 = root.findViewById(R.id.option_4);
        TextView option_5 = root.findViewById(R.id.option_5);
        TextView option_6 = root.findViewById(R.id.option_6);
        TextView option_7 = root.findViewById(R.id.option_7);
        TextView option_8 = root.findViewById(R.id.option_8);
        TextView option_9 = root.findViewById(R.id.option_9);
        // All nine options share this dialog as listener and are told apart by id in onClick.
        ViewHelper.setClickListener(this, option_1, option_2, option_3, option_4, option_5, option_6, option_7, option_8, option_9);
        FontHelper.setTypefaceMedium(option_1);
        FontHelper.setTypefaceMedium(option_2);
        FontHelper.setTypefaceMedium(option_3);
        FontHelper.setTypefaceMedium(option_4);
        FontHelper.setTypefaceMedium(option_5);
        FontHelper.setTypefaceMedium(option_6);
        FontHelper.setTypefaceMedium(option_7);
        FontHelper.setTypefaceMedium(option_8);
        FontHelper.setTypefaceMedium(option_9);

        FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.cancel_button));
        FontHelper.setTypefaceBold((TextView) root.findViewById(R.id.title));
    }

    public int getSelection() {
        return selection;
    }

    @Override
    public void onClick(View v) {
        // The base dialog handles the click first, including ok and cancel ids.
        super.onClick(v);

        switch (v.getId()) {

            case R.id.option_1:
            case R.id.option_2:
            case R.id.option_3:
            case R.id.option_4:
            case R.id.option_5:
            case R.id.option_6:
            case R.id.option_7:
            case R.id.option_8:
            case R.id.option_9:

                // Example: tapping option_4 stores R.id.option_4, then ok is forwarded so the base
                // class completes the dialog with that selection in place.
                selection = v.getId();
                onClick(ok);
                break;

        }

    }

}
