/*
 * Builds an instagram.com address with Tools.fixLink and tries the Instagram app first, then the
 * browser.
 */
package com.bravelin.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class InstagramHelper {
    /**
     * Opens the target (a link or a name on instagram.com) in the Instagram app when possible, else in the
     * browser; a null context or empty target does nothing.
     */
    public static void startActivity(Context context, String target) {
        if (context == null || TextUtils.isEmpty(target)) return;
        String url = Tools.fixLink("https://", "instagram.com", target);
        if (TextUtils.isEmpty(url)) return;

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Tying the intent to the app's package makes startActivity throw when the app is
            // missing; that or any other failure falls back to Tools.openBrowser with the same
            // address.
            intent.setPackage("com.instagram.android");
            context.startActivity(intent);
        } catch (Throwable t) {
            Tools.openBrowser(context, url);
        }
    }
}
