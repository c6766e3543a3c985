package com.bravelin.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class TwitterHelper {
    public static void startActivity(Context context, String target) {
        if (context == null) return;
        // An empty result from fixLink opens nothing.
        String url = Tools.fixLink("https://", "twitter.com", target);
        if (TextUtils.isEmpty(url)) return;
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
