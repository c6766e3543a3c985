/*
 * Bottom dialog asking why a match is being deleted, offering five reasons and an empty ok label.
 * Each reason row maps to a fixed string key stored in selection. The tap then replays a click on
 * the ok button, so picking a reason confirms the dialog at once. Callers read the key with
 * getSelection.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

public class DeleteMatchFullDialog extends BottomDragGenericDialog implements View.OnClickListener {

    private View ok;
    /**
     * One of the five reason keys set in onClick, or null if no reason was tapped.
     */
    private String selection;

    public DeleteMatchFullDialog(Activity activity) {
        super(R.layout.dialog_delete_match_full_bottom, activity, R.string.delete_match_dialog_title, R.string.empty, R.string.empty, R.string.cancel, R.color.text_light, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();

        ok = root.findViewById(R.id.ok_button);

        TextView reason1 = root.findViewById(R.id.option_1);
        TextView reason2 = root.findViewById(R.id.option_2);
        TextView reason3 = root.findViewById(R.id.option_3);
        TextView reason4 = root.findViewById(R.id.option_4);
        TextView reason5 = root.findViewById(R.id.option_5);
        ViewHelper.setClickListener(this, reason1, reason2, reason3, reason4, reason5);

        FontHelper.setTypefaceMedium(reason1);
        FontHelper.setTypefaceMedium(reason2);
        FontHelper.setTypefaceMedium(reason3);
        FontHelper.setTypefaceMedium(reason4);
        FontHelper.setTypefaceMedium(reason5);
        FontHelper.setTypefaceMedium((TextView) root.findViewById(R.id.cancel_button));
        FontHelper.setTypefaceBold((TextView) root.findViewById(R.id.title));
    }

    public String getSelection() {
        return selection;
    }

    @Override
    public void onClick(View v) {
        // The base dialog sees the tapped row before the reason key is stored, and sees ok after
        // it.
        super.onClick(v);

        switch (v.getId()) {
            // Example: tapping option_4 stores bad_behaviour_offline and then calls onClick(ok),
            // which passes ok to the base dialog and matches no case here, so the key stays
            // unchanged.
            case R.id.option_1: selection = "not_interested_anymore"; onClick(ok); break;
            case R.id.option_2: selection = "abusive_messages"; onClick(ok); break;
            case R.id.option_3: selection = "spam_scam"; onClick(ok); break;
            case R.id.option_4: selection = "bad_behaviour_offline"; onClick(ok); break;
            case R.id.option_5: selection = "others"; onClick(ok); break;
        }
    }
}
