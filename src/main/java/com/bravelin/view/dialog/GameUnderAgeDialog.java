/*
 * Dialog that tells the user they are under the age limit for a game. The year constructor builds
 * a title and a description with the year filled in, then calls the text constructor, which passes
 * the confirm layout and a close label to the parent dialog. onCreate lets the parent build the
 * view, then sets the title font to bold and both buttons to medium.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.font.FontHelper;

public class GameUnderAgeDialog extends BottomDragGenericDialog implements View.OnClickListener {


    public GameUnderAgeDialog(Activity context, String title, String text) {
        super(
                R.layout.dialog_confirm_bottom,
                context,
                title,
                text,
                context.getString(R.string.close),
                context.getString(R.string.empty),
                R.color.text_light,
                null);
    }
    /**
     * The year becomes the format argument of the description string resource. The close label
     * takes the positive button slot.
     */
    public GameUnderAgeDialog(Activity context, int year) {
        this(
                context,
                context.getString(R.string.game_under_age_title),
                context.getString(R.string.game_under_age_description, year));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = getRoot();
        TextView positiveButton = root.findViewById(R.id.ok_button);
        TextView negativeButton = root.findViewById(R.id.cancel_button);

        TextView title = root.findViewById(R.id.title);

        FontHelper.setTypefaceBold(title);
        FontHelper.setTypefaceMedium(positiveButton);
        FontHelper.setTypefaceMedium(negativeButton);

    }



}
