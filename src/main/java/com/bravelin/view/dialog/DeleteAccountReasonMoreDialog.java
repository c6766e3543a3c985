/*
 * Bottom dialog that collects a free-text explanation before an account is deleted, with a title
 * and hint chosen by the caller. The placeholder string resource becomes the input hint in
 * onCreate. Pressing ok copies the typed text into text before the base dialog handles the click,
 * and callers read it with getText.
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

public class DeleteAccountReasonMoreDialog extends BottomDragGenericDialog implements View.OnClickListener {

    private TextView ok;
    private EditText description;

    /**
     * Null until ok is pressed; an empty field yields an empty string.
     */
    public String text;
    /**
     * String resource id set as the hint of the description field.
     */
    private final int placeholder;

    public DeleteAccountReasonMoreDialog(Activity activity, int titleText, int placeholder) {
        super(R.layout.dialog_delete_account_reason_more_bottom, activity, titleText, R.string.empty, R.string.delete, R.string.cancel, R.color.text_light, null);
        this.placeholder = placeholder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();

        ok = root.findViewById(R.id.ok_button);
        ViewHelper.setClickListener(ok, this);

        description = root.findViewById(R.id.description);
        description.setHint(placeholder);

        FontHelper.setTypefaceMedium(ok);
        FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.cancel_button));
        FontHelper.setTypefaceBold((TextView) root.findViewById(R.id.title));
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ok_button: text = description.getText().toString(); break;
        }
        super.onClick(v);
    }

    public String getText() {
        return text;
    }
}
