/*
 * Bottom dialog that collects free-text feedback. The subtitle is built from an HTML string
 * resource, with email addresses turned into links. When the send (ok) button is pressed, the
 * typed text is copied into text before the base click handling runs, so getText returns the
 * entered feedback. Before that, getText returns whatever setText stored, or null.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

public class FeedbackDialog extends BottomDragGenericDialog implements View.OnClickListener {

    private TextView subtitle;
    private EditText description;
    private TextView ok;
    /**
     * Public and also reachable through setText/getText; overwritten by the edit box contents on
     * send.
     */
    public String text;

    public FeedbackDialog(Activity activity) {
        super(R.layout.dialog_feedback_bottom,
                activity,
                R.string.dialog_feedback_title,
                R.string.empty,
                R.string.action_send,
                R.string.cancel,
                R.color.text_light,
                null);
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = getRoot();
        ok = root.findViewById(R.id.ok_button);
        ViewHelper.setClickListener(ok, this);
        description = root.findViewById(R.id.description);
        subtitle = root.findViewById(R.id.subtitle);
        subtitle.setText(Html.fromHtml(getContext().getString(R.string.dialog_feedback_subtitle)));
        // Linkify runs after setText so it works on the rendered HTML text.
        Linkify.addLinks(subtitle, Linkify.EMAIL_ADDRESSES);

        FontHelper.setTypefaceMedium(ok);
        FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.cancel_button));
        FontHelper.setTypefaceBold((TextView) root.findViewById(R.id.title));
    }

    @Override
    public void onClick(View v) {
        // The text is captured before super.onClick, so anything the base ok handling triggers
        // already sees the typed feedback.
        if(v.getId() == R.id.ok_button) {
            text = ViewHelper.getText(description);
        }
        super.onClick(v);
    }

    public String getText() {
        return text;
    }
}
