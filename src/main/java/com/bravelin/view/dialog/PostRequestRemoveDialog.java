/*
 * Asks for one of four reasons before a removal request is submitted. Tapping a row stores its
 * view id, and updateUI redraws the four radio images and greys the submit view until a reason is
 * chosen. Ok clicks are dropped while the choice is empty. All other clicks continue to the
 * inherited onClick after the local handling.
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

public class PostRequestRemoveDialog extends BottomDragGenericDialog implements View.OnClickListener {

    private ImageView radio1;
    private ImageView radio2;
    private ImageView radio3;
    private ImageView radio4;

    private TextView ok;

    /**
     * Stays 0 until a row is tapped or setSelection is called; validate treats 0 as no choice.
     */
    private int selection;

    public PostRequestRemoveDialog(Activity context) {
        super(R.layout.dialog_request_remove_post_bottom, context, R.string.post_request_remove_title, R.string.empty, R.string.action_submit, R.string.cancel, R.color.text_light, null);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();

        ok = ((TextView) root.findViewById(R.id.ok_button));

        View option1 = root.findViewById(R.id.option_1);
        View option2 = root.findViewById(R.id.option_2);
        View option3 = root.findViewById(R.id.option_3);
        View option4 = root.findViewById(R.id.option_4);

        ViewHelper.setClickListener(this, ok, option1, option2, option3, option4);

        FontHelper.setTypefaceMedium(((TextView) root.findViewById(R.id.option_1_text)));
        FontHelper.setTypefaceMedium(((TextView) root.findViewById(R.id.option_2_text)));
        FontHelper.setTypefaceMedium(((TextView) root.findViewById(R.id.option_3_text)));
        FontHelper.setTypefaceMedium(((TextView) root.findViewById(R.id.option_4_text)));
        FontHelper.setTypefaceMedium(((TextView) root.findViewById(R.id.cancel_button)));

        FontHelper.setTypefaceBold(((TextView) root.findViewById(R.id.title)));

        radio1 = root.findViewById(R.id.option_1_radio);
        radio2 = root.findViewById(R.id.option_2_radio);
        radio3 = root.findViewById(R.id.option_3_radio);
        radio4 = root.findViewById(R.id.option_4_radio);

        // Applies any preset selection at creation. A later setSelection call is not redrawn until
        // the next tap.
        updateUI();
    }

    private void updateUI() {
        setSelected(radio1, selection == R.id.option_1);
        setSelected(radio2, selection == R.id.option_2);
        setSelected(radio3, selection == R.id.option_3);
        setSelected(radio4, selection == R.id.option_4);

        ViewHelper.setBackgroundResource(ok, validate() ? R.drawable.bg_appic_24dp : R.drawable.bg_gray_24dp);
        ViewHelper.setTextColor(ok, validate() ? R.color.text_light : R.color.gray_22);
    }

    private boolean validate() {
        return selection != 0;
    }

    /**
     * setOrHide swaps each radio image between the checked and unchecked drawables.
     */
    private void setSelected(ImageView imageView, boolean selected) {
        ViewHelper.setOrHide(imageView, selected ? R.drawable.bg_radio_checked : R.drawable.bg_radio_unchecked);
    }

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
                // An empty choice returns before super.onClick, so the base dialog never sees this
                // ok click.
                if (!validate()) {
                    return;
                }
                break;
            case R.id.option_1:
            case R.id.option_2:
            case R.id.option_3:
            case R.id.option_4:
                // Storing the id and redrawing happen before super.onClick, so the base handler
                // already sees the new selection.
                selection = v.getId();
                updateUI();
                break;
        }

        super.onClick(v);
    }
}
