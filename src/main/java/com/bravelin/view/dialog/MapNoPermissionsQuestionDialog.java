/*
 * Shows the map no-permissions title and text in a bottom drag dialog with allow and no buttons,
 * and passes no handler to the base class.
 */
package com.bravelin.view.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.font.FontHelper;

public class MapNoPermissionsQuestionDialog extends BottomDragGenericDialog implements View.OnClickListener {

    public MapNoPermissionsQuestionDialog(Activity activity){
        super(R.layout.dialog_map_no_permissions_question_bottom, activity, R.string.event_map_no_permissions_title, R.string.event_map_no_permissions_text, R.string.allow, R.string.no, R.color.text_light, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View v=getRoot();

        // Runs after super.onCreate, so the buttons and title found through getRoot can be
        // restyled: medium weight for both buttons and bold for the title.
        FontHelper.setTypefaceMedium((TextView)v.findViewById(R.id.cancel_button));
        FontHelper.setTypefaceMedium((TextView)v.findViewById(R.id.ok_button));
        FontHelper.setTypefaceBold((TextView)v.findViewById(R.id.title));
    }

}// MapNoPermissions
