/*
 * Bottom dialog offering three actions on a comment, with an empty ok label. Tapping any option
 * records that view's id as the selection and then replays a click on the ok button, so choosing
 * an option also confirms it. isReport, isRequestRemove and isBlock map the stored id back to its
 * meaning.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

public class CommentOptionsDialog extends BottomDragGenericDialog implements View.OnClickListener {

    private TextView ok;

    /**
     * Resource id of the tapped option, or 0 when none was chosen, in which case all three
     * is-methods return false.
     */
    private int selection;

    public CommentOptionsDialog(Activity activity) {
        super(R.layout.dialog_comment_options_bottom, activity, R.string.comment_options, R.string.empty, R.string.empty, R.string.cancel, R.color.text_light, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();

        ok = root.findViewById(R.id.ok_button);

        TextView option1 = root.findViewById(R.id.option_1);
        TextView option2 = root.findViewById(R.id.option_2);
        TextView option3 = root.findViewById(R.id.option_3);
        ViewHelper.setClickListener(this, option1, option2, option3);

        FontHelper.setTypefaceMedium(option1);
        FontHelper.setTypefaceMedium(option2);
        FontHelper.setTypefaceMedium(option3);
        FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.cancel_button));
        FontHelper.setTypefaceBold((TextView) root.findViewById(R.id.title));
    }


    public int getSelection() {
        return selection;
    }

    @Override
    public void onClick(View v) {
        // The tapped view reaches the base dialog first, before the selection is recorded.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.option_1:
            case R.id.option_2:
            case R.id.option_3:
                // Example: tapping option_2 stores R.id.option_2, so isRequestRemove() returns
                // true; the nested onClick(ok) passes ok to the base dialog and matches no case
                // here, so it does not recurse again.
                selection = v.getId();
                onClick(ok);
                break;
        }
    }

    public boolean isReport() {
        return selection == R.id.option_1;
    }

    public boolean isRequestRemove() {
        return selection == R.id.option_2;
    }

    public boolean isBlock() {
        return selection == R.id.option_3;
    }
}
