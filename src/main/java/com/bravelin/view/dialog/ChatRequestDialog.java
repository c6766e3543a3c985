/*
 * Bottom dialog that asks the user to confirm interest in a named target and lets them type a
 * message to go with it. The constructor fills the title, a body text formatted with targetName,
 * and send and cancel labels. onCreate routes the ok button to this class and sets fonts. onClick
 * stores the typed text when ok is pressed, and callers read it back with getSelection.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

public class ChatRequestDialog extends BottomDragGenericDialog implements View.OnClickListener {

    private TextView ok;
    private EditText description;

    private String selection;

    public ChatRequestDialog(Activity activity, String targetName) {
        super(R.layout.dialog_chat_request_bottom, activity, activity.getString(R.string.community_confirm_interested_title),
                activity.getString(R.string.community_confirm_interested_text, targetName),
                activity.getString(R.string.action_send_2), activity.getString(R.string.cancel), R.color.text_light, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();

        ok = root.findViewById(R.id.ok_button);
        ViewHelper.setClickListener(this, ok);

        description = root.findViewById(R.id.description);

        FontHelper.setTypefaceMedium(ok);
        FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.cancel_button));
        FontHelper.setTypefaceBold((TextView) root.findViewById(R.id.title));
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // The text is captured before the click reaches the base dialog, so it is already
            // stored when the base handles the ok press.
            case R.id.ok_button: selection = description.getText().toString(); break;
        }
        super.onClick(v);
    }

    /**
     * Null until ok has been pressed; an empty field yields an empty string.
     */
    public String getSelection() {
        return selection;
    }
}
