/*
 * Bottom sheet asking where something was seen, mapping five choices to code strings and
 * confirming at once. onCreate wires the five option rows and sets fonts. onClick passes every
 * click to the inherited handler first, then for an option stores its code in selection and
 * re-enters with the ok view so the inherited ok handling runs. getSelection returns null until an
 * option has been tapped.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

public class ReportTimetablePresenceDialog extends BottomDragGenericDialog
        implements View.OnClickListener {
    private String selection;
    private View ok;

    public ReportTimetablePresenceDialog(Activity context) {
        super(R.layout.dialog_report_timetable_bottom, context, R.string.seen_on, R.string.empty, R.string.empty, R.string.cancel, R.color.text_light, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();

        ok = root.findViewById(R.id.ok_button);
        TextView option1 = root.findViewById(R.id.option_1);
        TextView option2 = root.findViewById(R.id.option_2);
        TextView option3 = root.findViewById(R.id.option_3);
        TextView option4 = root.findViewById(R.id.option_4);
        TextView option5 = root.findViewById(R.id.option_5);

        // Only the five option rows get this listener in this method.
        ViewHelper.setClickListener(this, option1, option2, option3, option4, option5);

        FontHelper.setTypefaceMedium(option1);
        FontHelper.setTypefaceMedium(option2);
        FontHelper.setTypefaceMedium(option3);
        FontHelper.setTypefaceMedium(option4);
        FontHelper.setTypefaceMedium(option5);
        FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.cancel_button));
        FontHelper.setTypefaceBold((TextView) root.findViewById(R.id.title));
    }

    public String getSelection() {
        return selection;
    }

    @Override
    public void onClick(View v) {
        // Because super runs first, the option view itself also reaches the inherited handler
        // before the ok tap is simulated.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.option_1:
                // Each option maps to one fixed code, e.g. option_4 gives on_tiktok, and callers
                // receive the string unchanged.
                selection = "on_website";
                // The re-entered ok click hits the default branch, leaving selection set.
                onClick(ok);
                break;
            case R.id.option_2:
                selection = "on_facebook";
                onClick(ok);
                break;
            case R.id.option_3:
                selection = "on_instagram";
                onClick(ok);
                break;
            case R.id.option_4:
                selection = "on_tiktok";
                onClick(ok);
                break;
            case R.id.option_5:
                selection = "in_app";
                onClick(ok);
                break;
            default:
                break;
        }
    }
}
