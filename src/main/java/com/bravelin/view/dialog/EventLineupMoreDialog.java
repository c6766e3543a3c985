/*
 * Bottom dialog that offers two options for an event lineup and reports which one was tapped. A
 * tap on either option stores that option's view id and then replays a click on the ok button
 * through this same handler, so the base dialog's ok handling runs with the choice already
 * recorded. Cancel and any other views are left to the base class.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

public class EventLineupMoreDialog extends BottomDragGenericDialog implements View.OnClickListener {

    /**
     * Holds R.id.option_1 or R.id.option_2 after a tap; stays 0 if neither was tapped.
     */
    private int selection;
    private View ok;

    public EventLineupMoreDialog(Activity activity) {
        super(R.layout.dialog_lineup_more_bottom,
                activity,
                R.string.share,
                R.string.empty,
                R.string.empty,
                R.string.cancel,
                R.color.text_light,
                null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = getRoot();
        ok = v.findViewById(R.id.ok_button);
        View option1 = v.findViewById(R.id.option_1);
        View option2 = v.findViewById(R.id.option_2);
        // Only the two option rows are wired here; ok and cancel are handled by the base dialog.
        ViewHelper.setClickListener(this, option1, option2);
        FontHelper.setTypefaceMedium((TextView) option1.findViewById(R.id.option_1_text));
        FontHelper.setTypefaceMedium((TextView) option2.findViewById(R.id.option_2_text));
        FontHelper.setTypefaceMedium((TextView) v.findViewById(R.id.cancel_button));
        FontHelper.setTypefaceBold((TextView) v.findViewById(R.id.title));
    }

    public int getSelection() {
        return selection;
    }

    @Override
    public void onClick(View v){
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.option_1 || id == R.id.option_2) {
            // Must be set before the ok click below so that whoever handles ok can read
            // getSelection.
            selection = v.getId();
            // Relies on onCreate having already looked up ok from the layout.
            onClick(ok);
        }
    }

}
