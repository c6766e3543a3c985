/*
 * Bottom dialog that asks for final confirmation before an account is deleted, with a delete
 * button and a cancel button. Its two body paragraphs come from string resources parsed with
 * Html.fromHtml, so markup inside those strings shows as styled text. It overrides no click
 * handling.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

public class ConfirmDeleteAccountDialog extends BottomDragGenericDialog implements View.OnClickListener {

    public ConfirmDeleteAccountDialog(Activity activity) {
        super(R.layout.dialog_confirm_delete_account_bottom, activity,
                R.string.delete_account_confirm_title, R.string.empty, R.string.delete,
                R.string.cancel, R.color.text_light, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();

        // Both paragraphs go through ViewHelper.setOrHide with the parsed text rather than being
        // set directly.
        ViewHelper.setOrHide((TextView) root.findViewById(R.id.text_1), Html.fromHtml(getContext().getString(R.string.delete_account_confirm_text_1)));
        ViewHelper.setOrHide((TextView) root.findViewById(R.id.text_2), Html.fromHtml(getContext().getString(R.string.delete_account_confirm_text_2)));

        FontHelper.setTypefaceBold((TextView) root.findViewById(R.id.title));
        FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.ok_button));
        FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.cancel_button));
    }

}
