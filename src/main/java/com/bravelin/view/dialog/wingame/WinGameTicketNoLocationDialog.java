/*
 * Builds a yes/no confirmation about a ticket with no location by passing resource strings (an
 * upper-cased title, the body text, yes and no labels), the text colour and the caller's
 * SuccessHandler to GenericDialog.
 */
package com.bravelin.view.dialog.wingame;

import android.content.Context;
import android.view.View;

import com.bravelin.R;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.dialog.GenericDialog;

public class WinGameTicketNoLocationDialog extends GenericDialog implements View.OnClickListener {

    public WinGameTicketNoLocationDialog(Context context, SuccessHandler handler) {
        super(context,
                context.getString(R.string.game_ticket_no_location_title).toUpperCase(),
                context.getString(R.string.game_ticket_no_location_text),
                context.getString(R.string.yes),
                context.getString(R.string.no),
                R.color.text,
                handler);
    }

}
