/*
 * Opens a partyflock.nl address built by Tools.fixLink in the browser only.
 */
package com.bravelin.tools;

import android.content.Context;
import android.text.TextUtils;

public class PartyflockHelper {
    /**
     * Opens the target (a link or a path on partyflock.nl) in the browser; a null context or
     * empty target does nothing.
     */
    public static void startActivity(Context context, String target) {
        if (context == null || TextUtils.isEmpty(target)) return;
        String url = Tools.fixLink("https://", "partyflock.nl", target);
        if (TextUtils.isEmpty(url)) return;
        Tools.openBrowser(context, url);
    }
}
