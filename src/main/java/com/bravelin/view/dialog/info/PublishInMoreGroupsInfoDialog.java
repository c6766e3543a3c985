/*
 * One-time hint about publishing in more groups, shown at most once per signed-in user id.
 * showIfNeeded checks a SelectionManager store keyed by that id and shows the dialog if the id is
 * not yet marked. The id is marked only in the success callback, so a failure leaves it unmarked
 * and the hint can appear again. Without a context or session, nothing is shown and nothing is
 * stored.
 */
package com.bravelin.view.dialog.info;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.session.Session;
import com.bravelin.tools.SelectionManager;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.dialog.GenericDialog;

public class PublishInMoreGroupsInfoDialog extends GenericDialog implements View.OnClickListener {

    public PublishInMoreGroupsInfoDialog(
            Context context,
            SuccessHandler successHandler) {
        super(R.layout.dialog_info_publish_in_more_groups,
                context,
                R.string.dialog_info_publish_in_more_groups_title,
                R.string.dialog_info_publish_in_more_groups_desc,
                R.string.ok,
                R.string.remind_me_later,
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

    public static boolean showIfNeeded(Activity activity, SuccessHandler successHandler) {
        if (!canShow(activity)) {
            return false;
        }

        SuccessHandler finalSuccessHandler = successHandler;
        // The wrapper adds the marking step and then delegates; a null caller handler is allowed
        // in both callbacks.
        new PublishInMoreGroupsInfoDialog(activity, new SuccessHandler() {
            @Override
            public void onSuccess() {
                // The id is marked before the caller's handler runs, so a handler that calls
                // showIfNeeded again gets false.
                setShown(activity);

                if (finalSuccessHandler != null) {
                    finalSuccessHandler.onSuccess();
                }
            }

            @Override
            public void onFailure() {
                if (finalSuccessHandler != null) {
                    finalSuccessHandler.onFailure();
                }
            }
        }).show();

        // True means the dialog was shown, not that the user confirmed it.
        return true;
    }

    /**
     * Returns false with no context or no session, so logged-out users never see the hint;
     * otherwise it returns true until setShown has stored this user's id.
     */
    private static boolean canShow(Context context) {
        if (context == null) {
            return false;
        }

        if (!Session.instance().exists()) {
            return false;
        }

        int id = Session.instance().getId();

        // The store name and the id-as-string key must match setShown exactly; for example, user
        // 42 is looked up as "42".
        SelectionManager selectionManager = new SelectionManager(context, "preferences_info_publish_more_groups_dialog_opened_v2");

        return !selectionManager.isSelected(String.valueOf(id));
    }

    /**
     * Does nothing without a context or a session, so the mark is written only for the current
     * session user.
     */
    private static void setShown(Context context) {
        if (context == null) {
            return;
        }

        if (!Session.instance().exists()) {
            return;
        }

        int id = Session.instance().getId();

        SelectionManager selectionManager = new SelectionManager(context, "preferences_info_publish_more_groups_dialog_opened_v2");
        selectionManager.select(String.valueOf(id));
    }
}
