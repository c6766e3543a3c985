/*
 * Builds the wrong-location notice for a ticket by passing resource strings to GenericDialog: an
 * upper-cased title, the body text, R.string.empty as the positive label and close as the negative
 * label, plus the text colour and the caller's SuccessHandler.
 */
package com.bravelin.view.dialog.wingame;

import android.content.Context;
import android.view.View;

import com.bravelin.R;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.dialog.GenericDialog;

public class WinGameTicketWrongLocationDialog extends GenericDialog implements View.OnClickListener {

    public WinGameTicketWrongLocationDialog(Context context, SuccessHandler handler) {
        super(context,
                context.getString(R.string.game_ticket_wrong_location_title).toUpperCase(),
                context.getString(R.string.game_ticket_wrong_location_text),
                context.getString(R.string.empty),
                context.getString(R.string.close),
                R.color.text,
                handler);
    }

}
