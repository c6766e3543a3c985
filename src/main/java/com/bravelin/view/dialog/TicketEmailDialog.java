/*
 * Bottom sheet with an editable text field. The field is prefilled from setText as rendered HTML,
 * and after send getText returns the trimmed input.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

public class TicketEmailDialog extends BottomDragGenericDialog implements View.OnClickListener {

    private TextView ok;
    private EditText input;

    /**
     * Must be set before onCreate to prefill the field; after ok it holds the edited, trimmed
     * input instead.
     */
    public String text;

    public TicketEmailDialog(Activity activity) {
        super(R.layout.dialog_ticket_email_bottom, activity, R.string.win_game_prize_dialog_email_confirm_title, R.string.empty, R.string.action_send, R.string.cancel, R.color.text_light, null);
    }

    public void setText(String s) {
        text = s;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();

        ok = root.findViewById(R.id.ok_button);
        // Only ok is wired here, since its text has to be captured in onClick before the base
        // class handles it.
        ViewHelper.setClickListener(ok, this);

        input = root.findViewById(R.id.input);
        // Null or empty text leaves the field blank; otherwise the HTML is rendered, so markup
        // tags do not appear as text.
        input.setText(TextUtils.isEmpty(text) ? null : Html.fromHtml(text));

        FontHelper.setTypefaceMedium(ok);
        FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.cancel_button));
        FontHelper.setTypefaceBold((TextView) root.findViewById(R.id.title));
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.ok_button:
                // Captured before super.onClick runs, so text already holds the input when the
                // base class handles ok.
                text = input.getText().toString().trim();
                break;

        }

        super.onClick(v);
    }

    public String getText() {
        return text;
    }

}
