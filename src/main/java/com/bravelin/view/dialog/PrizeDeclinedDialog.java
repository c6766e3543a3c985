/*
 * Shows a fixed title, message and single ok label for a declined prize, adding only font and
 * click wiring once the base dialog is created.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

public class PrizeDeclinedDialog extends BottomDragGenericDialog implements View.OnClickListener {

    private TextView ok;

    public PrizeDeclinedDialog(final Activity context) {
        super(R.layout.dialog_prize_declined_bottom, context, R.string.game_prize_declined_title, R.string.game_prize_declined_text, R.string.game_prize_declined_ok, R.string.empty, R.color.text_light, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();

        ok = root.findViewById(R.id.ok_button);

        // This class declares no onClick, so taps on ok go to the implementation inherited from
        // the base dialog.
        ViewHelper.setClickListener(ok, this);

        FontHelper.setTypefaceMedium(ok);
        FontHelper.setTypefaceBold(((TextView) root.findViewById(R.id.title)));
    }
}
