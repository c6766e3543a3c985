/*
 * Bottom sheet that turns one of four photo-report choices into a reason code string and confirms
 * at once. onCreate wires the four option rows and sets fonts. Each option click sets reason, then
 * re-enters onClick with the ok view so the inherited ok handling runs. Callers read getReason
 * afterwards, which is null if no option was tapped.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

public class ReportPhotoNewDialog extends BottomDragGenericDialog
        implements View.OnClickListener {
    private int selection;
    private View ok;
    private String reason;

    public ReportPhotoNewDialog(Activity context) {
        super(R.layout.dialog_report_photo_bottom, context, R.string.dialog_report_photo_title, R.string.empty, R.string.empty, R.string.cancel, R.color.text_light, null);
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

        // Only the four option rows get this listener in this method.
        ViewHelper.setClickListener(this, option1, option2, option3, option4);

        FontHelper.setTypefaceMedium(option1);
        FontHelper.setTypefaceMedium(option2);
        FontHelper.setTypefaceMedium(option3);
        FontHelper.setTypefaceMedium(option4);
        FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.cancel_button));
        FontHelper.setTypefaceBold((TextView) root.findViewById(R.id.title));
    }

    public String getReason() {
        return reason;
    }

    @Override
    public void onClick(View v) {
        // The inherited handler runs before the switch for every click, the re-entered ok click
        // included.
        super.onClick(v);
        selection = v.getId();
        switch (v.getId()) {
            case R.id.option_1:
                // Reason codes go to the caller as plain strings; e.g. option_2 yields spam_scam.
                reason = "sexually_offensive";
                // The re-entered ok click reaches the default branch, so reason is not reset.
                onClick(ok);
                break;
            case R.id.option_2:
                reason = "spam_scam";
                onClick(ok);
                break;
            case R.id.option_3:
                reason = "inappropriate";
                onClick(ok);
                break;
            case R.id.option_4:
                reason = "other_reasons";
                onClick(ok);
                break;
            default:
                break;
        }
    }
}
