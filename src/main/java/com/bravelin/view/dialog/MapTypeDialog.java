/*
 * Lets the user pick between two map types in a bottom drag dialog, passing R.string.empty for the
 * title, text and both buttons. A tap on either option stores 1 or 2, outlines the chosen icon
 * and, 100 ms later, confirms through the ok button, which dismisses the dialog. A selection of 0,
 * the initial value, shows neither option as chosen. setSelection and getSelection pass the value
 * in and out.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bravelin.R;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.ViewHelper;

public class MapTypeDialog extends BottomDragGenericDialog implements View.OnClickListener {

    private int selection;
    private View option1, option2;
    private View option1Icon, option2Icon;
    private TextView option1Text, option2Text;
    private final int colorUnselected;

    public MapTypeDialog(Activity activity){
        super(R.layout.dialog_map_type_bottom, activity, R.string.empty, R.string.empty, R.string.empty, R.string.empty, R.color.text_light, null);
        // The unselected gray is resolved once here, since the theme supplies the chosen color but
        // not the unselected one.
        colorUnselected = ContextCompat.getColor(activity, R.color.gray_ca);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View v=getRoot();

        option1 = v.findViewById(R.id.option_1);
        option2 = v.findViewById(R.id.option_2);
        option1Icon = v.findViewById(R.id.option_1_icon);
        option2Icon = v.findViewById(R.id.option_2_icon);
        option1Text= v.findViewById(R.id.option_1_text);
        option2Text= v.findViewById(R.id.option_2_text);

        ViewHelper.setClickListener(this, option1, option2);

        updateUI();

        setUI(mUI);
    }

    private void updateUI() {
        setSelected(option1, option1Icon, selection==1);
        setSelected(option2, option2Icon, selection==2);
    }

    @Override
    public void setUI(UITheme ui) {
        super.setUI(ui);

        ViewHelper.setTextColorInt(titleView, ui.getBackgroundTextColor());
        ViewHelper.setTintInt(backgroundView, ui.getBackgroundColor());
        ViewHelper.setBackgroundTintInt(buttonsView, ui.getBackgroundColor());

        ViewHelper.setTextColorInt(option1Text, ui.getBackgroundTextColor());
        ViewHelper.setTextColorInt(option2Text, ui.getBackgroundTextColor());

        updateUI();
    }

    private void setSelected(View parent, View icon, boolean selected) {
        // The outline drawable always changes, but the tint needs the theme, so before setUI the
        // drawable keeps its own colors.
        ViewHelper.setBackgroundResource(icon, selected?R.drawable.bg_appic_outline_20dp:R.drawable.bg_gray_c5_outline_20dp);
        if (mUI!=null)
            ViewHelper.setBackgroundTintInt(icon, selected?mUI.getPrimaryColor():colorUnselected);
    }// setSelected

    public void setSelection(int selection) {this.selection=selection;}
    public int getSelection() {return selection;}// getSelection

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.option_1:
                selection=1;
                break;
            case R.id.option_2:
                selection=2;
                break;
            // An ok click dismisses and returns before the refresh and the delayed confirm below.
            // Any other id, whether listed or not, falls through to them.
            case R.id.ok_button:
                dismiss();
                return;
        }

        // Redraws the outlines from the new selection. For example, tapping option 2 outlines
        // option 2's icon with the primary color and option 1's icon with the gray.
        updateUI();

        // Confirm shortly after the choice so the new selection is visible first
        new Handler().postDelayed(() -> {
            onClick(R.id.ok_button);
        }, 100);
    }// onClick

}// MapTypeDialog
