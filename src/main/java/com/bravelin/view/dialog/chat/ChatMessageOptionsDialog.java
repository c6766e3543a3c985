/*
 * Bottom sheet that offers three actions for a chat message. onCreate wires the three option rows
 * to this listener and sets their fonts. A tap on a row stores that row's view id as the
 * selection, then replays the tap as a click on the ok button view so the base dialog's ok
 * handling runs. Callers read getSelection afterwards to learn which row was picked.
 */
package com.bravelin.view.dialog.chat;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.view.dialog.BottomDragGenericDialog;

public class ChatMessageOptionsDialog extends BottomDragGenericDialog implements View.OnClickListener {

    /**
     * View id of the tapped option row, not an index; it stays 0 until a row is tapped.
     */
    private int selection;
    private TextView ok;

    public ChatMessageOptionsDialog(Activity activity) {
        super(R.layout.dialog_chat_message_options_bottom,
                activity,
                R.string.chat_message_options,
                R.string.empty,
                R.string.empty,
                R.string.cancel,
                R.color.text_light,
                null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();
        // Kept so onClick can forward an option tap as if the ok button had been pressed.
        ok = root.findViewById(R.id.ok_button);

        TextView option1 = root.findViewById(R.id.option_1);
        TextView option2 = root.findViewById(R.id.option_2);
        TextView option3 = root.findViewById(R.id.option_3);

        ViewHelper.setClickListener(this, option1, option2, option3);

        FontHelper.setTypefaceMedium(option1);
        FontHelper.setTypefaceMedium(option2);
        FontHelper.setTypefaceMedium(option3);

        FontHelper.setTypefaceMedium(root.findViewById(R.id.cancel_button));
        FontHelper.setTypefaceBold(root.findViewById(R.id.title));
    }

    public int getSelection() {
        return selection;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.option_1:
            case R.id.option_2:
            case R.id.option_3:
                // The selection is stored before the ok click is forwarded, so anything the base
                // ok handling triggers already sees the picked id.
                selection = v.getId();
                // Re-enters this method with the ok view: the base onClick runs with it, and the
                // switch matches no case, so the call does not recurse further.
                onClick(ok);
                break;
        }
    }
}
