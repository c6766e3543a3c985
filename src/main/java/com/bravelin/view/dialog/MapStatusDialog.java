/*
 * Lets the user choose map visibility in a bottom drag dialog with save and cancel buttons.
 * selection holds one of the SELECTION_ constants. Option clicks change it, and updateUI redraws
 * two radio icons, each checked and tinted with the primary color when it matches. setUI recolors
 * the text, frame and radios from the theme and then reapplies the selection. getSelection reports
 * the choice.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.ViewHelper;

public class MapStatusDialog extends BottomDragGenericDialog implements View.OnClickListener {

    private int selection;
    /**
     * Only VISIBLE and GHOST have a radio, so with STOPPED both radios show unchecked.
     */
    public static final int SELECTION_VISIBLE = 0, SELECTION_GHOST = 1, SELECTION_STOPPED = 2;
    private View option1, option2, ok;
    private ImageView radio1, radio2;
    private TextView option1Text, option2Text;

    public MapStatusDialog(Activity activity){
        super(R.layout.dialog_map_status_bottom, activity, R.string.event_map_visibility_title, R.string.empty, R.string.action_save, R.string.cancel, R.color.text_light, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View v=getRoot();

        ok=v.findViewById(R.id.ok_button);
        option1=v.findViewById(R.id.option_1);
        option2=v.findViewById(R.id.option_2);
        ViewHelper.setClickListener(this, option1, option2);

        option1Text=v.findViewById(R.id.option_1_text);
        option2Text=v.findViewById(R.id.option_2_text);

        radio1=v.findViewById(R.id.option_1_radio);
        radio2=v.findViewById(R.id.option_2_radio);

        // This draws the radios before any theme is applied. setUI(mUI) then tints the frame and
        // redraws them with theme colors.
        updateUI();

        setUI(mUI);
    }

    private void updateUI() {
        setSelected(radio1, selection==SELECTION_VISIBLE?true:false);
        setSelected(radio2, selection==SELECTION_GHOST?true:false);
    }

    private void setSelected(ImageView icon, boolean selected) {
        // The checked or unchecked drawable is picked from the flag. With no theme yet, the tint
        // is left as it is.
        ViewHelper.setOrHide(icon, selected?R.drawable.bg_radio_checked:R.drawable.bg_radio_unchecked);
        if (mUI!=null) {
            ViewHelper.setTintInt(icon, selected ? mUI.getPrimaryColor() : mUI.getBackgroundTextColor());
        }
    }// setSelected

    public void setSelection(int selection) {this.selection=selection;}
    public int getSelection() {return selection;}

    @Override
    public void setUI(UITheme ui) {
        super.setUI(ui);

        ViewHelper.setTextColorInt(titleView, ui.getBackgroundTextColor());
        ViewHelper.setTintInt(backgroundView, ui.getBackgroundColor());
        ViewHelper.setBackgroundTintInt(buttonsView, ui.getBackgroundColor());

        ViewHelper.setTextColorInt(option1Text, ui.getBackgroundTextColor());
        ViewHelper.setTextColorInt(option2Text, ui.getBackgroundTextColor());

        // For the checked radio, these tints are overwritten by the updateUI call below, so that
        // call must stay last.
        ViewHelper.setTintInt(radio1, ui.getBackgroundTextColor());
        ViewHelper.setTintInt(radio2, ui.getBackgroundTextColor());

        updateUI();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Each option stores its constant and redraws at once. The ok and cancel buttons reach
        // only super.onClick.
        switch (v.getId()) {
            case R.id.option_1:
                selection=SELECTION_VISIBLE;
                updateUI();
                break;
            case R.id.option_2:
                selection=SELECTION_GHOST;
                updateUI();
                break;
            case R.id.option_3:
                selection=SELECTION_STOPPED;
                updateUI();
                break;
        }
    }// onClick

}// MapStatusDialog
