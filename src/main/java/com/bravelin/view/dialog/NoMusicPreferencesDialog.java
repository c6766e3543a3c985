/*
 * GenericDialog with fixed title, description and the music styles and cancel buttons, reporting
 * the user's choice to the given SuccessHandler.
 */
package com.bravelin.view.dialog;

import android.content.Context;
import android.view.View;

import com.bravelin.R;
import com.bravelin.tools.handler.SuccessHandler;

public class NoMusicPreferencesDialog extends GenericDialog implements View.OnClickListener {

    public NoMusicPreferencesDialog(Context context, SuccessHandler handler) {
        super(context, R.string.no_music_styles_title, R.string.no_music_styles_desc, R.string.music_styles, R.string.cancel, R.color.twoxpr_color, handler);
    }
}
