/*
 * Fixed info dialog with a title and a single continue button; the text and cancel labels are the
 * empty string resource, and it uses the app icon drawable and the normal text color. The caller's
 * SuccessHandler goes to the base dialog unchanged, and onCreate only sets the title to bold and
 * both buttons to medium after the base setup.
 */
package com.bravelin.view.dialog.info;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.dialog.GenericDialog;

public class GameShareContinueErrorInfoDialog extends GenericDialog implements View.OnClickListener {

    public GameShareContinueErrorInfoDialog(Context context,
                                            SuccessHandler successHandler) {
        // Argument order matches the one InfoDialog uses: layout, context, title, text, ok label,
        // cancel label, color, icon, handler.
        super(R.layout.dialog_info_game_share_continue_error,
                context,
                R.string.dialog_info_game_share_continue_error_title,
                R.string.empty,
                R.string.action_continue,
                R.string.empty,
                R.color.text,
                R.drawable.bg_appic_24dp,
                successHandler);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FontHelper.setTypefaceBold(findViewById(R.id.title));
        FontHelper.setTypefaceMedium(findViewById(R.id.ok_button));
        FontHelper.setTypefaceMedium(findViewById(R.id.cancel_button));
    }
}
