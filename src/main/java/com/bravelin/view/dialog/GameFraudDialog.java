/*
 * Bottom dialog with a centred title and description that offers a manage-accounts (ok) button and
 * a support button. Pressing either one stores its id in option and calls the listener's
 * onSuccess, while every other id goes to the base handler. Callers tell the two choices apart
 * with getOption.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

public class GameFraudDialog extends BottomDragGenericDialog implements View.OnClickListener {

    private int option;

    public GameFraudDialog(Activity activity) {
        super(R.layout.dialog_game_fraud_bottom, activity,
                activity.getString(R.string.game_fraud_title),
                activity.getString(R.string.game_fraud_desc),
                activity.getString(R.string.manage_accounts),
                activity.getString(R.string.empty),
                R.color.text_light, null);
        // Set in the constructor, so the gravity is in place before onCreate builds the views.
        setTextGravity(Gravity.CENTER_HORIZONTAL);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = super.getRoot();
        TextView ok = root.findViewById(R.id.ok_button);
        TextView support = root.findViewById(R.id.support_button);
        TextView title = root.findViewById(R.id.title);
        FontHelper.setTypefaceBold(title);
        FontHelper.setTypefaceMedium(ok);
        FontHelper.setTypefaceMedium(support);
        // Only the support button is wired here; ok clicks arrive through the base dialog's own
        // wiring.
        ViewHelper.setClickListener(support, this);
    }

    @Override
    public void onClick(int id) {
        if(id == R.id.ok_button || id == R.id.support_button) {
            // Stored before onSuccess so the listener can call getOption; it stays 0 until one of
            // the two buttons is pressed.
            option = id;
            if(mListener != null) {
                mListener.onSuccess();
            }
        } else {
            super.onClick(id);
        }
    }

    public int getOption() {
        return option;
    }
}
