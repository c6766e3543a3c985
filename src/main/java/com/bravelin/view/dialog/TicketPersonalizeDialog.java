/*
 * Shows a choice dialog for personalizing a prize ticket and records which of four option views
 * the user tapped. onCreate picks the title and body text by whether the prize has an owner name.
 * onClick turns an option tap into the base dialog's confirm path after storing that option's view
 * id, which the caller then reads with getSelection.
 */
package com.bravelin.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.api.data.Prize;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

public class TicketPersonalizeDialog extends GenericDialog implements View.OnClickListener {

    private int selection;
    private View ok;
    private final Prize prize;

    public TicketPersonalizeDialog(Context context, Prize prize) {
        // The base dialog's title, text, button and icon slots get empty resources; the texts
        // actually shown are set in onCreate instead.
        super(R.layout.dialog_personalize_ticket, context, R.string.empty, R.string.empty, R.string.empty, R.string.empty, R.color.gray_22, R.drawable.empty, null);
        this.prize = prize;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final View root = getRoot();
        final View close = root.findViewById(R.id.close);
        final TextView title = root.findViewById(R.id.title);
        final TextView text = root.findViewById(R.id.text);
        final TextView option_1 = root.findViewById(R.id.option_1);
        final TextView option_2 = root.findViewById(R.id.option_2);
        final TextView option_3 = root.findViewById(R.id.option_3);
        final TextView option_4 = root.findViewById(R.id.option_4);

        // A null or empty owner name selects the no-owner strings. Otherwise the name is formatted
        // into the owner text and the result is parsed as HTML, so markup in that resource string
        // is rendered.
        String name = prize.getOwnerName();
        if (TextUtils.isEmpty(name)) {
            ViewHelper.setOrHide(title, R.string.dialog_personalize_ticket_title_no_owner);
            ViewHelper.setOrHide(text, R.string.dialog_personalize_ticket_text_no_owner);
        } else {
            ViewHelper.setOrHide(title, R.string.dialog_personalize_ticket_title_owner);
            ViewHelper.setOrHide(text, Html.fromHtml(root.getContext().getString(R.string.dialog_personalize_ticket_text_owner, name)));
        }

        ViewHelper.setClickListener(this, close, option_1, option_2, option_3, option_4);

        FontHelper.setTypefaceBold(title);
        FontHelper.setTypefaceMedium(option_1);
        FontHelper.setTypefaceMedium(option_2);
        FontHelper.setTypefaceMedium(option_3);
        FontHelper.setTypefaceMedium(option_4);
    }

    @Override
    public void onClick(View v) {

        // Each option stores its own view id rather than an index, then calls the base handler
        // with the ok button's id so the pick follows the same path as a confirm. Close goes
        // through the cancel button's id, and any other view is passed on unchanged.
        switch (v.getId()) {
            case R.id.option_1: {
                selection = R.id.option_1;
                super.onClick(R.id.ok_button);
                return;
            }
            case R.id.option_2: {
                selection = R.id.option_2;
                super.onClick(R.id.ok_button);
                return;
            }
            case R.id.option_3: {
                selection = R.id.option_3;
                super.onClick(R.id.ok_button);
                return;
            }
            case R.id.option_4: {
                selection = R.id.option_4;
                super.onClick(R.id.ok_button);
                return;
            }

            case R.id.close: {
                super.onClick(R.id.cancel_button);
                return;
            }

            default: {
                super.onClick(v);
            }
        }

    }

    /**
     * Returns the view id of the last tapped option, such as R.id.option_2, or 0 if no option has
     * been tapped yet.
     */
    public int getSelection() {
        return selection;
    }
}
