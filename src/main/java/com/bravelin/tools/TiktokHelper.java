/*
 * Opens a link with a view intent, first aimed at one specific app package and, if that launch
 * throws, at whatever app handles the link. startActivity rejects a null context or empty target,
 * then hands off to startUrl.
 */
package com.bravelin.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class TiktokHelper {
    public static void startActivity(Context context, String target) {
        if (context == null || TextUtils.isEmpty(target)) return;
        startUrl(context, target);
    }

    private static void startUrl(Context context, String url) {
        if (context == null) return;
        url = Tools.fixLink("https://", "tiktok.com", url);
        if (TextUtils.isEmpty(url)) return;

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setPackage("com.zhiliaoapp.musically");
            context.startActivity(intent);
        } catch (Throwable t) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }
}
