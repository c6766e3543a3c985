/*
 * Bottom sheet with two actions on another user's review, report and block, which confirms as soon
 * as one is tapped. onClick stores the tapped option's view id and re-enters with ok so the
 * inherited ok handling runs. isReport and isBlock compare that id with option_1 and option_2.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

public class ReviewOtherOptionsDialog extends BottomDragGenericDialog
        implements View.OnClickListener {
    private int selection;
    private TextView ok;

    public ReviewOtherOptionsDialog(Activity context) {
        super(R.layout.dialog_review_other_options_bottom, context, R.string.review_options, R.string.empty, R.string.empty, R.string.cancel, R.color.text_light, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();

        ok = root.findViewById(R.id.ok_button);
        TextView option1 = root.findViewById(R.id.option_1);
        TextView option2 = root.findViewById(R.id.option_2);

        // Only the two option rows get this listener in this method.
        ViewHelper.setClickListener(this, option1, option2);

        FontHelper.setTypefaceMedium(option1);
        FontHelper.setTypefaceMedium(option2);
        FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.cancel_button));
        FontHelper.setTypefaceBold((TextView) root.findViewById(R.id.title));
    }

    public int getSelection() {
        return selection;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.option_1:
            case R.id.option_2:
                selection = v.getId();
                // Re-entering with ok hits the default branch, so selection keeps the option id.
                onClick(ok);
                break;
            default:
                break;
        }
    }

    /**
     * option_1 means report and option_2 means block; with no tap, both return false because
     * selection stays 0.
     */
    public boolean isReport() {
        return selection == R.id.option_1;
    }

    public boolean isBlock() {
        return selection == R.id.option_2;
    }
}
