/*
 * Bottom sheet offering eight profile options that records which one was tapped and confirms at
 * once. onCreate wires the eight rows to this listener and sets their fonts. onClick stores the
 * tapped view's id in selection and re-enters itself with the ok button, so the inherited handling
 * for ok runs without a second tap. Callers read getSelection, which is 0 until an option is
 * chosen, and compare it with the R.id.option_ ids.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

public class ProfileOptionsDialog extends BottomDragGenericDialog
        implements View.OnClickListener {
    private int selection;
    private TextView ok;

    public ProfileOptionsDialog(Activity context) {
        super(R.layout.dialog_profile_options_bottom, context, R.string.profile_options, R.string.empty, R.string.empty, R.string.cancel, R.color.text_light, null);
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
        TextView option6 = root.findViewById(R.id.option_6);
        TextView option7 = root.findViewById(R.id.option_7);
        TextView option8 = root.findViewById(R.id.option_8);

        // Only the eight option rows get this listener in this method.
        ViewHelper.setClickListener(this, option1, option2, option3, option4, option5, option6, option7, option8);

        FontHelper.setTypefaceMedium(option1);
        FontHelper.setTypefaceMedium(option2);
        FontHelper.setTypefaceMedium(option3);
        FontHelper.setTypefaceMedium(option4);
        FontHelper.setTypefaceMedium(option5);
        FontHelper.setTypefaceMedium(option6);
        FontHelper.setTypefaceMedium(option7);
        FontHelper.setTypefaceMedium(option8);
        FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.cancel_button));
        FontHelper.setTypefaceBold((TextView) root.findViewById(R.id.title));
    }

    /**
     * Returns a view id, not an index; e.g. a tap on the third row yields R.id.option_3.
     */
    public int getSelection() {
        return selection;
    }

    @Override
    public void onClick(View v) {
        // The inherited handler sees every click first, including the re-entered ok click.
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
                selection = v.getId();
                // The re-entered ok click falls to the default branch after super.onClick(ok), so
                // selection keeps the option id.
                onClick(ok);
                break;
            default:
                break;
        }
    }
}
