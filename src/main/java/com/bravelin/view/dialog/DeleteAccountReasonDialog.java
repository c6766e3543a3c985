/*
 * Bottom dialog where the user picks one of five reasons for deleting an account from radio-style
 * rows. The chosen row's view id is kept in selection. updateUI redraws all five radio icons from
 * it and greys the ok button while nothing is chosen. Tapping a row both selects it and confirms
 * at once through the ok path. Callers may preselect a reason with setSelection before the dialog
 * is created, and they read the chosen id back with getSelection.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

public class DeleteAccountReasonDialog extends BottomDragGenericDialog implements View.OnClickListener {

    private TextView ok;
    private ImageView radio1, radio2, radio3, radio4, radio5;

    /**
     * Resource id of the chosen option row, or 0 for no choice; validate treats only 0 as invalid.
     */
    private int selection;

    public DeleteAccountReasonDialog(Activity activity) {
        super(R.layout.dialog_delete_account_reason_bottom, activity,
                R.string.delete_account_reason_title, R.string.empty, R.string.empty, R.string.cancel, R.color.text_light, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();

        ok = root.findViewById(R.id.ok_button);

        View option1 = root.findViewById(R.id.option_1);
        View option2 = root.findViewById(R.id.option_2);
        View option3 = root.findViewById(R.id.option_3);
        View option4 = root.findViewById(R.id.option_4);
        View option5 = root.findViewById(R.id.option_5);
        ViewHelper.setClickListener(this, ok, option1, option2, option3, option4, option5);

        FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.option_1_text));
        FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.option_2_text));
        FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.option_3_text));
        FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.option_4_text));
        FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.option_5_text));
        FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.cancel_button));
        FontHelper.setTypefaceBold((TextView) root.findViewById(R.id.title));

        radio1 = root.findViewById(R.id.option_1_radio);
        radio2 = root.findViewById(R.id.option_2_radio);
        radio3 = root.findViewById(R.id.option_3_radio);
        radio4 = root.findViewById(R.id.option_4_radio);
        radio5 = root.findViewById(R.id.option_5_radio);

        // Draws the initial state, so a selection set before creation shows as checked and gives
        // the ok button its enabled style.
        updateUI();
    }

    /**
     * When selection matches an option id, exactly that radio shows as checked; with selection 0
     * all five show unchecked and ok uses the grey background and text colour.
     */
    private void updateUI() {
        setSelected(radio1, selection ==R.id.option_1);
        setSelected(radio2, selection ==R.id.option_2);
        setSelected(radio3, selection ==R.id.option_3);
        setSelected(radio4, selection ==R.id.option_4);
        setSelected(radio5, selection ==R.id.option_5);

        ViewHelper.setBackgroundResource(ok, validate() ? R.drawable.bg_appic_24dp : R.drawable.bg_gray_24dp);
        ViewHelper.setTextColor(ok, validate() ? R.color.text_light : R.color.gray_22);
    }

    private boolean validate() {
        return selection != 0;
    }

    private void setSelected(ImageView radio, boolean selected) {
        ViewHelper.setOrHide(radio, selected ? R.drawable.bg_radio_checked : R.drawable.bg_radio2_unchecked);
    }

    /**
     * Only changes the display if called before onCreate, because updateUI runs from onCreate and
     * from row clicks, not from here.
     */
    public void setSelection(int selection) {
        this.selection = selection;
    }

    public int getSelection() {
        return selection;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // With nothing chosen, the ok press stops here and never reaches the base dialog.
            case R.id.ok_button:
                if (!validate()) return;
                break;
            case R.id.option_1:
            case R.id.option_2:
            case R.id.option_3:
            case R.id.option_4:
            case R.id.option_5:
                // Example: tapping option_3 sets selection to R.id.option_3 and redraws the
                // radios. onClick(ok) then passes validate and hands ok to the base dialog. After
                // that, the outer call also hands the option_3 view to the base dialog.
                selection = v.getId();
                updateUI();
                onClick(ok);
                break;
        }
        super.onClick(v);
    }
}
