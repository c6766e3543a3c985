/*
 * Bottom sheet with six chat actions and a three-way muting choice drawn as radio images. onCreate
 * wires all nine rows to this listener. A tap stores the row's view id in selection and forwards
 * an ok-button click; muting taps redraw the radios first. setMuteLevel and getMuteLevel translate
 * between those row ids and a numeric level: 0 is all, 1 is off, 2 is mentions. setMuteLevel finds
 * the radio images through getRoot, so they must exist in the inflated layout when it is called.
 */
package com.bravelin.view.dialog.chat;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.view.dialog.BottomDragGenericDialog;

public class ChatOptionsDialog extends BottomDragGenericDialog implements View.OnClickListener {

    /**
     * View id of the last tapped row, either an option or a muting row; getMuteLevel maps it back
     * to a level. It is 0 until the first tap.
     */
    private int selection;
    private ImageView mutingAllRadio;
    private ImageView mutingMentionsRadio;
    private ImageView mutingOffRadio;

    private TextView ok;

    public ChatOptionsDialog(Activity activity) {
        super(R.layout.dialog_chat_options_bottom,
                activity,
                R.string.chat_options,
                R.string.empty,
                R.string.empty,
                R.string.cancel,
                R.color.text_light,
                null);

        setUI(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();
        // Target of the forwarded click after any row tap.
        ok = root.findViewById(R.id.ok_button);

        View mutingAll = root.findViewById(R.id.muting_option_all);
        View mutingMentions = root.findViewById(R.id.muting_option_mentions);
        View mutingOff = root.findViewById(R.id.muting_option_off);

        TextView option0 = root.findViewById(R.id.option_0);
        TextView option1 = root.findViewById(R.id.option_1);
        TextView option2 = root.findViewById(R.id.option_2);
        TextView option3 = root.findViewById(R.id.option_3);
        TextView option4 = root.findViewById(R.id.option_4);
        TextView option5 = root.findViewById(R.id.option_5);

        // All nine rows share this listener; only the six option labels get the medium font below.
        ViewHelper.setClickListener(this,
                option0,
                option1,
                option2,
                option3,
                option4,
                option5,
                mutingAll,
                mutingMentions,
                mutingOff);

        FontHelper.setTypefaceMedium(option0);
        FontHelper.setTypefaceMedium(option1);
        FontHelper.setTypefaceMedium(option2);
        FontHelper.setTypefaceMedium(option3);
        FontHelper.setTypefaceMedium(option4);
        FontHelper.setTypefaceMedium(option5);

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
            case R.id.option_0:
            case R.id.option_1:
            case R.id.option_2:
            case R.id.option_3:
            case R.id.option_4:
            case R.id.option_5:
                selection = v.getId();
                onClick(ok);
                break;

            case R.id.muting_option_all:
            case R.id.muting_option_mentions:
            case R.id.muting_option_off:
                // The radios are redrawn so the new choice shows as checked before the forwarded
                // ok click runs.
                setMutingById(v.getId());
                selection = v.getId();
                onClick(ok);
                break;
        }
    }

    /**
     * Shows the checked drawable on the one radio whose row id equals id, and the unchecked
     * drawable on the other two. An id that matches no row, such as 0, leaves all three unchecked.
     */
    private void setMutingById(int id) {
        ViewHelper.setOrHide((ImageView) getRoot().findViewById(R.id.muting_option_all_radio), id == R.id.muting_option_all ? R.drawable.bg_radio_checked : R.drawable.bg_radio_unchecked);
        ViewHelper.setOrHide((ImageView) getRoot().findViewById(R.id.muting_option_mentions_radio), id == R.id.muting_option_mentions ? R.drawable.bg_radio_checked : R.drawable.bg_radio_unchecked);
        ViewHelper.setOrHide((ImageView) getRoot().findViewById(R.id.muting_option_off_radio), id == R.id.muting_option_off ? R.drawable.bg_radio_checked : R.drawable.bg_radio_unchecked);
    }

    public void setMuteLevel(int muteLevel) {
        // Maps level to row id: 0 to all, 1 to off, 2 to mentions; for example, 2 checks the
        // mentions radio. Any other level becomes id 0, which unchecks every radio. This only
        // redraws: selection is unchanged, so getMuteLevel still reflects the last tap.
        setMutingById(muteLevel == 0 ? R.id.muting_option_all : muteLevel == 1 ? R.id.muting_option_off : muteLevel == 2 ? R.id.muting_option_mentions : 0);
    }

    public int getMuteLevel() {
        // Reverse of setMuteLevel, based on the last tapped id. When the last tap was one of the
        // six options, or nothing was tapped, it falls through to 0, the same value as all.
        switch (selection) {
            case R.id.muting_option_all: return 0;
            case R.id.muting_option_off: return 1;
            case R.id.muting_option_mentions: return 2;
        }

        return 0;
    }
}
