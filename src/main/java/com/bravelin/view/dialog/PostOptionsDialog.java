/*
 * Builds a post actions sheet whose five rows are shown, hidden or relabelled from six flags fixed
 * at construction, then reports which row was tapped. A tap on any row records that row's view id
 * and at once routes a click on the ok view through this same method to the inherited handler. The
 * caller then learns the choice through getSelection or through isReport, isMute, isRemove, isPin
 * and isBlock, each of which compares the stored id against one row.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.bravelin.R;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;

public class PostOptionsDialog extends BottomDragGenericDialog implements View.OnClickListener {

    private TextView ok;

    private SwitchCompat option2Switch;

    private final boolean isAdmin;
    private final boolean isPageOwned;
    private final boolean isPostOwned;
    private final boolean isPostMuted;
    private final boolean isPostPinned;
    private final boolean isPageBlocked;

    /**
     * View id of the tapped row. It stays 0 when nothing was tapped, so every is-check returns
     * false.
     */
    private int selection;

    public PostOptionsDialog(Activity context, boolean isAdmin, boolean isPageOwned, boolean isPostOwned, boolean isPostMuted, boolean isPostPinned, boolean isPageBlocked) {
        super(R.layout.dialog_post_options_bottom, context, R.string.post_options, R.string.empty, R.string.empty, R.string.cancel, R.color.text_light, null);
        this.isAdmin = isAdmin;
        this.isPageOwned = isPageOwned;
        this.isPostOwned = isPostOwned;
        this.isPostMuted = isPostMuted;
        this.isPostPinned = isPostPinned;
        this.isPageBlocked = isPageBlocked;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getRoot();

        ok = root.findViewById(R.id.ok_button);

        TextView option1 = root.findViewById(R.id.option_1);
        View option2 = root.findViewById(R.id.option_2);
        TextView option3 = root.findViewById(R.id.option_3);
        TextView option4 = root.findViewById(R.id.option_4);
        TextView option5 = root.findViewById(R.id.option_5);

        // Row 1 (isReport) shows only on posts the user does not own.
        ViewHelper.setVisible(option1, !isPostOwned);

        option2Switch = root.findViewById(R.id.option_2_radio);
        // The switch starts from the current muted state, so the row mirrors it before any tap.
        option2Switch.setChecked(isPostMuted);

        // The remove row needs admin rights or ownership of the post.
        ViewHelper.setVisible(option3, isAdmin || isPostOwned);

        // setVisible runs after setOrHide, so page ownership has the last word on whether the pin
        // or unpin row shows, whichever label was chosen.
        ViewHelper.setOrHide(option4, isPostPinned ? R.string.post_option_option_4_unpin:R.string.post_option_option_4_pin);
        ViewHelper.setVisible(option4, isPageOwned);

        ViewHelper.setOrHide(option5, isPageBlocked ? R.string.unblock_author : R.string.block_author);
        // The block row, like the report row, is hidden on the user's own posts.
        ViewHelper.setVisible(option5, !isPostOwned);

        ViewHelper.setClickListener(this, option1, option2, option3, option4, option5);

        FontHelper.setTypefaceMedium(option1);
        FontHelper.setTypefaceMedium(((TextView) root.findViewById(R.id.option_2_text)));
        FontHelper.setTypefaceMedium(option3);
        FontHelper.setTypefaceMedium(option4);
        FontHelper.setTypefaceMedium(option5);
        FontHelper.setTypefaceMedium(((TextView) root.findViewById(R.id.cancel_button)));

        FontHelper.setTypefaceBold(((TextView) root.findViewById(R.id.title)));
    }

    public int getSelection() {
        return selection;
    }

    @Override
    public void onClick(final View v) {
        super.onClick(v);

        switch (v.getId()) {
            default:
                break;
            case R.id.option_1:
            case R.id.option_3:
            case R.id.option_4:
            case R.id.option_5:
                // These four rows only record their id. Passing ok back into this method sends it
                // to super.onClick and then falls through the default case.
                selection = v.getId();
                onClick(this.ok);
                break;
            case R.id.option_2:
                // The switch flips before the ok click so it shows the toggled state. For example,
                // a dialog built with isPostMuted true shows unchecked after the tap.
                option2Switch.setChecked(!option2Switch.isChecked());
                selection = v.getId();
                onClick(this.ok);
                break;
        }

    }

    public boolean isReport() {
        return this.selection == R.id.option_1;
    }

    public boolean isMute() {
        return this.selection == R.id.option_2;
    }

    public boolean isRemove() {
        return this.selection == R.id.option_3;
    }

    public boolean isPin() {
        return this.selection == R.id.option_4;
    }

    public boolean isBlock() {
        return this.selection == R.id.option_5;
    }
}
