/*
 * Bottom drag dialog that shows the no-internet title and description with a close button. After
 * the base setup, ok_button is routed to this dialog's onClick, which is inherited from
 * BottomDragGenericDialog because this class declares none.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;

public class NoConnectionDialog extends BottomDragGenericDialog implements View.OnClickListener {
    private TextView ok;

    public NoConnectionDialog(Activity activity) {
        super(R.layout.dialog_no_connection_bottom, activity,
                R.string.win_game_prize_dialog_no_internet_title,
                R.string.win_game_prize_dialog_no_internet_desc,
                R.string.close,
                R.string.empty,
                R.color.text_light, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ok = getRoot().findViewById(R.id.ok_button);
        ViewHelper.setClickListener(this, ok);
    }
}
