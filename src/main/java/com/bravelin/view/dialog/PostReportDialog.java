/*
 * Presents a seven-option radio list for reporting a post and lets the submit view through only
 * once an option is picked. The choice lives in one int holding the tapped row's view id. updateUI
 * repaints all seven radio images, plus the submit view's background and text colour, from that
 * int. onClick turns row taps into a selection and blocks ok clicks while nothing is chosen; every
 * click that is not blocked, row taps included, then goes on to the inherited onClick.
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

public class PostReportDialog extends BottomDragGenericDialog implements View.OnClickListener {

    private ImageView radio1;
    private ImageView radio2;
    private ImageView radio3;
    private ImageView radio4;
    private ImageView radio5;
    private ImageView radio6;
    private ImageView radio7;

    private TextView ok;

    /**
     * Zero means nothing is chosen; any other value is the view id of one option row.
     */
    private int selection;

    /**
     * The title comes from a string resource id, and the submit and cancel labels are passed as
     * resource ids.
     */
    public PostReportDialog(Activity context, int titleResId) {
        super(R.layout.dialog_report_post_bottom, context, titleResId, R.string.empty, R.string.action_submit, R.string.cancel, R.color.text_light, null);
    }

    /**
     * Takes a ready title string instead, so the submit and cancel labels are resolved to text
     * through the context here.
     */
    public PostReportDialog(Activity context, String title) {
        super(R.layout.dialog_report_post_bottom, context, title, "", context.getString(R.string.action_submit), context.getString(R.string.cancel), R.color.text_light, null);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();

        ok = root.findViewById(R.id.ok_button);

        View option1 = root.findViewById(R.id.option_1);
        View option2 = root.findViewById(R.id.option_2);
        View option3 = root.findViewById(R.id.option_3);
        View option4 = root.findViewById(R.id.option_4);
        View option5 = root.findViewById(R.id.option_5);
        View option6 = root.findViewById(R.id.option_6);
        View option7 = root.findViewById(R.id.option_7);

        ViewHelper.setClickListener(this, ok, option1, option2, option3, option4, option5, option6, option7);

        FontHelper.setTypefaceMedium(((TextView) root.findViewById(R.id.option_1_text)));
        FontHelper.setTypefaceMedium(((TextView) root.findViewById(R.id.option_2_text)));
        FontHelper.setTypefaceMedium(((TextView) root.findViewById(R.id.option_3_text)));
        FontHelper.setTypefaceMedium(((TextView) root.findViewById(R.id.option_4_text)));
        FontHelper.setTypefaceMedium(((TextView) root.findViewById(R.id.option_5_text)));
        FontHelper.setTypefaceMedium(((TextView) root.findViewById(R.id.option_6_text)));
        FontHelper.setTypefaceMedium(((TextView) root.findViewById(R.id.option_7_text)));
        FontHelper.setTypefaceMedium(((TextView) root.findViewById(R.id.cancel_button)));

        FontHelper.setTypefaceBold(((TextView) root.findViewById(R.id.title)));

        radio1 = root.findViewById(R.id.option_1_radio);
        radio2 = root.findViewById(R.id.option_2_radio);
        radio3 = root.findViewById(R.id.option_3_radio);
        radio4 = root.findViewById(R.id.option_4_radio);
        radio5 = root.findViewById(R.id.option_5_radio);
        radio6 = root.findViewById(R.id.option_6_radio);
        radio7 = root.findViewById(R.id.option_7_radio);

        // Draws the initial state, so a value given to setSelection before the dialog is created
        // already appears checked.
        updateUI();
    }

    private void updateUI() {
        setSelected(radio1, selection == R.id.option_1);
        setSelected(radio2, selection == R.id.option_2);
        setSelected(radio3, selection == R.id.option_3);
        setSelected(radio4, selection == R.id.option_4);
        setSelected(radio5, selection == R.id.option_5);
        setSelected(radio6, selection == R.id.option_6);
        setSelected(radio7, selection == R.id.option_7);

        // The submit view switches between two backgrounds and two text colours on validate, so
        // its look tracks whether an option is chosen.
        ViewHelper.setBackgroundResource(ok, validate() ? R.drawable.bg_appic_24dp : R.drawable.bg_gray_24dp);
        ViewHelper.setTextColor(ok, validate() ? R.color.text_light : R.color.gray_22);
    }

    private boolean validate() {
        return selection != 0;
    }

    private void setSelected(ImageView imageView, boolean selected) {
        ViewHelper.setOrHide(imageView, selected ? R.drawable.bg_radio_checked : R.drawable.bg_radio_unchecked);
    }

    /**
     * Only stores the value and repaints nothing, so after onCreate the radios change only on the
     * next option tap.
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
            default:
                break;
            case R.id.ok_button:
                // Returning here skips super.onClick, so while selection is still 0 the ok press
                // is swallowed entirely.
                if (!validate()) {
                    return;
                }
                break;
            case R.id.option_1:
            case R.id.option_2:
            case R.id.option_3:
            case R.id.option_4:
            case R.id.option_5:
            case R.id.option_6:
            case R.id.option_7:
                selection = v.getId();
                updateUI();
                break;
        }

        // Reached by row taps, unmatched ids and validated ok presses alike.
        super.onClick(v);
    }
}
