/*
 * Asks why a prize is being declined, labelling four of five rows by prize type and treating a tap
 * on any row as the final answer. In onCreate, the type string picks one of three label sets.
 * onClick stores the tapped row's view id, passes the ok button id to the inherited int overload
 * of onClick, and then forwards the row click itself to the inherited handler.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;

public class PrizeDeclineDialog extends BottomDragGenericDialog implements View.OnClickListener {

    private TextView option1;
    private TextView option2;
    private TextView option3;
    private TextView option4;
    private TextView option5;

    /**
     * Chooses the label set: "appic_points" and "product" each get their own texts, and any other
     * value, null included, falls to the third set.
     */
    private final String prizeType;

    /**
     * View id of the tapped row, or 0 until a tap or a setSelection call.
     */
    private int selection;

    public PrizeDeclineDialog(Activity context, String prizeType) {
        super(R.layout.dialog_prize_decline_bottom, context, R.string.game_decline_option_title, R.string.empty, R.string.empty, R.string.empty, R.color.text_light, null);
        this.prizeType = prizeType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();

        option1 = root.findViewById(R.id.option_1);
        option2 = root.findViewById(R.id.option_2);
        option3 = root.findViewById(R.id.option_3);
        option4 = root.findViewById(R.id.option_4);
        option5 = root.findViewById(R.id.option_5);

        // Only rows one to four are relabelled, in every branch; option5 keeps the text the layout
        // gives it.
        if (TextUtils.equals(prizeType, "appic_points")) {
            ViewHelper.setOrHide(option1, R.string.game_decline_points_option_1);
            ViewHelper.setOrHide(option2, R.string.game_decline_points_option_2);
            ViewHelper.setOrHide(option3, R.string.game_decline_points_option_3);
            ViewHelper.setOrHide(option4, R.string.game_decline_points_option_4);
        } else if (TextUtils.equals(prizeType, "product")) {
            ViewHelper.setOrHide(option1, R.string.game_decline_ticket_option_1);
            ViewHelper.setOrHide(option2, R.string.game_decline_ticket_option_2);
            ViewHelper.setOrHide(option3, R.string.game_decline_ticket_option_3);
            ViewHelper.setOrHide(option4, R.string.game_decline_ticket_option_4);
        } else {
            ViewHelper.setOrHide(option1, R.string.game_decline_free_option_1);
            ViewHelper.setOrHide(option2, R.string.game_decline_free_option_2);
            ViewHelper.setOrHide(option3, R.string.game_decline_free_option_3);
            ViewHelper.setOrHide(option4, R.string.game_decline_free_option_4);
        }

        ViewHelper.setClickListener(this, option1, option2, option3, option4, option5);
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
            case R.id.option_1:
            case R.id.option_2:
            case R.id.option_3:
            case R.id.option_4:
            case R.id.option_5:
                selection = v.getId();
                // Takes an int id rather than a view, so this resolves to the base dialog's int
                // overload instead of re-entering this method.
                onClick(R.id.ok_button);
                break;
        }

        // Runs for every click, so a row tap reaches the base handler after the ok id has been
        // sent.
        super.onClick(v);
    }
}
