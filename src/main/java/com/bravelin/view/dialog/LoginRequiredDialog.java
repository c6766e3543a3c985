/*
 * Builds a GenericDialog with R.string.empty as title, R.string.registered as text, yes and no
 * buttons, and the caller's SuccessHandler.
 */
package com.bravelin.view.dialog;

import android.content.Context;
import android.view.View;

import com.bravelin.R;
import com.bravelin.tools.handler.SuccessHandler;

public class LoginRequiredDialog extends GenericDialog implements View.OnClickListener {

    public LoginRequiredDialog(Context context, SuccessHandler successHandler) {
        super(context, R.string.empty, R.string.registered, R.string.yes, R.string.no, R.color.text, successHandler);
    }

}// LoginRequiredDialog
