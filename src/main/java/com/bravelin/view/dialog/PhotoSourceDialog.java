/*
 * Shows a bottom sheet with three tappable text options and turns a single tap into both a
 * recorded choice and a press of the ok view, so no separate confirm step is needed. Callers read
 * the tapped option's view id from getSelection afterwards.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

public class PhotoSourceDialog extends BottomDragGenericDialog implements View.OnClickListener {

    private View ok;

    private TextView option1;
    private TextView option2;
    private TextView option3;

    /**
     * Holds the view id of the tapped option, or 0 if no option has been tapped yet.
     */
    private int selection;

    public PhotoSourceDialog(Activity context) {
        super(R.layout.dialog_photo_source_bottom, context, R.string.empty, R.string.empty, R.string.empty, R.string.cancel, R.color.text_light, null);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();

        ok = root.findViewById(R.id.ok_button);

        option1 = root.findViewById(R.id.option_1);
        option2 = root.findViewById(R.id.option_2);
        option3 = root.findViewById(R.id.option_3);

        ViewHelper.setClickListener(option1, this);
        ViewHelper.setClickListener(option2, this);
        ViewHelper.setClickListener(option3, this);

        FontHelper.setTypefaceMedium(option1);
        FontHelper.setTypefaceMedium(option2);
        FontHelper.setTypefaceMedium(option3);

        FontHelper.setTypefaceMedium((TextView)root.findViewById(R.id.cancel_button));

    }

    @Override
    public void onClick(View v) {

        super.onClick(v);

        int id = v.getId();
        // Only the three option ids pass this test. The nested onClick(ok) re-enters this method,
        // but the ok id fails the test, so it cannot loop.
        if (id == R.id.option_1 || id == R.id.option_2 || id == R.id.option_3) {
            selection = v.getId();
            onClick(ok);
        }
    }

    public int getSelection() {
        return selection;
    }
}
