/*
 * Asks a yes/no question in a bottom drag dialog, using the map invite title and text, with no
 * handler passed to the base class.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.font.FontHelper;

public class MapInteractiveQuestionDialog extends BottomDragGenericDialog implements View.OnClickListener {

    public MapInteractiveQuestionDialog(Activity activity){
        super(R.layout.dialog_map_interactive_question_bottom, activity, R.string.event_map_invite_title, R.string.event_map_invite_text, R.string.yes, R.string.no, R.color.text_light, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View v=getRoot();

        // Runs after super.onCreate, so the views found through getRoot can be restyled: medium
        // weight for both buttons and bold for the title.
        FontHelper.setTypefaceMedium((TextView)v.findViewById(R.id.cancel_button));
        FontHelper.setTypefaceMedium((TextView)v.findViewById(R.id.ok_button));
        FontHelper.setTypefaceBold((TextView)v.findViewById(R.id.title));
    }

}// MapInteractiveQuestionDialog
