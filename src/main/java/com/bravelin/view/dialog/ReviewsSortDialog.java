/*
 * Bottom sheet for choosing a review sort key, stored as a string and confirmed at once. onCreate
 * looks up and wires only option_1 and option_3, so a tap here reaches only the -rank and
 * -created_at keys. The option_2 and option_4 branches set rank and created_at when those views
 * are routed to this listener. getSelection is null until a choice is made.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

public class ReviewsSortDialog extends BottomDragGenericDialog
        implements View.OnClickListener {
    private String selection;
    private View ok;

    public ReviewsSortDialog(Activity context) {
        super(R.layout.dialog_reviews_sort_bottom, context, R.string.sort_by, R.string.empty, R.string.empty, R.string.cancel, R.color.text_light, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();

        ok = root.findViewById(R.id.ok_button);
        TextView option1 = root.findViewById(R.id.option_1);
        TextView option3 = root.findViewById(R.id.option_3);

        // Only these two rows get this listener in this method.
        ViewHelper.setClickListener(this, option1, option3);

        FontHelper.setTypefaceMedium(option1);
        FontHelper.setTypefaceMedium(option3);

        FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.cancel_button));
        FontHelper.setTypefaceBold((TextView) root.findViewById(R.id.title));
    }

    public String getSelection() {
        return selection;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.option_1:
                // The key string is handed to the caller as is, including its leading minus sign.
                selection = "-rank";
                // Re-entering with ok goes to the default branch, keeping the selection.
                onClick(ok);
                break;
            case R.id.option_2:
                selection = "rank";
                onClick(ok);
                break;
            case R.id.option_3:
                selection = "-created_at";
                onClick(ok);
                break;
            case R.id.option_4:
                selection = "created_at";
                onClick(ok);
                break;
            default:
                break;
        }
    }
}
