/*
 * Bottom drag sheet for page photos with three options plus cancel. Tapping an option stores its
 * view id and then feeds the OK button back through onClick, so the base class handles it as an OK
 * press. isView, isUpload and isEdit let the caller test which option was chosen.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

public class PagePhotosOptionsDialog extends BottomDragGenericDialog implements View.OnClickListener {
    /**
     * Holds the view id of the tapped option. It stays 0 until one is tapped, so all three is*
     * checks return false before that.
     */
    private int selection;

    public PagePhotosOptionsDialog(Activity activity) {
        super(R.layout.dialog_page_photos_options_bottom, activity,
                R.string.title_activity_page_photos,
                R.string.empty,
                R.string.empty,
                R.string.cancel,
                R.color.text_light, null);
    }

    private TextView ok;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();

        ok = root.findViewById(R.id.ok_button);
        TextView option_1 = root.findViewById(R.id.option_1);
        TextView option_2 = root.findViewById(R.id.option_2);
        TextView option_3 = root.findViewById(R.id.option_3);

        ViewHelper.setClickListener(this, option_1, option_2, option_3);

        FontHelper.setTypefaceMedium(option_1);
        FontHelper.setTypefaceMedium(option_2);
        FontHelper.setTypefaceMedium(option_3);
        FontHelper.setTypefaceMedium(root.<TextView>findViewById(R.id.cancel_button));
        FontHelper.setTypefaceBold(root.<TextView>findViewById(R.id.title));
    }

    public int getSelection() {
        return selection;
    }

    @Override
    public void onClick(View v) {
        // The base class handles every click first, including option taps.
        super.onClick(v);

        switch (v.getId()) {
            case R.id.option_1:
            case R.id.option_2:
            case R.id.option_3:
                selection = v.getId();
                // The re-entrant call passes the OK view, which goes to the base class and matches
                // no option case, so it does not recurse further.
                onClick(ok);
                break;
        }
    }

    /**
     * Each of these three checks compares against one fixed option id: option_1 here, option_2 for
     * upload and option_3 for edit.
     */
    public boolean isView() {
        return selection == R.id.option_1;
    }

    public boolean isUpload() {
        return selection == R.id.option_2;
    }

    public boolean isEdit() {
        return selection == R.id.option_3;
    }
}
