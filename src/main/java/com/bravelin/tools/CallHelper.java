/*
 * Opens the phone dialer with a given number filled in; ACTION_DIAL does not place the call
 * itself.
 */
package com.bravelin.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class CallHelper {

    public static void startActivity(Context context, String phone) {
        if (context == null || TextUtils.isEmpty(phone)) {
            return;
        }
        // Surrounding whitespace is trimmed, so " 0123 " becomes tel:0123.
        final String scheme = "tel:" + phone.trim();
        final Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(scheme));
        try {
            context.startActivity(intent);
        }
        catch (Throwable t) {
            // Swallow, call action not available
        }
    }
}
