/*
 * Facebook web dialog that will not show while ViewHelper reports the context it was built with as
 * a finishing activity.
 */
package com.bravelin.tools.facebook;

import android.content.Context;

import com.bravelin.tools.ViewHelper;
import com.facebook.internal.WebDialog;

public class CustomWebDialog extends WebDialog {
    private final Context mContext;

    public CustomWebDialog(Context context, String url) {
        super(context, url);
        mContext = context;
    }

    @Override
    public void show() {
        if (ViewHelper.isActivityFinishing(mContext)) {
            return;
        }
        super.show();
    }
}
