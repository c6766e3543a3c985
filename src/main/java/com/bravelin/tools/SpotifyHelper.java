/*
 * Opens a Spotify target in the Spotify app, falling back to the browser with the same string.
 */
package com.bravelin.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class SpotifyHelper {
    /**
     * Opens the target (a link, a spotify: uri or a path on open.spotify.com) in the Spotify app when possible, else in the
     * browser; a null context or empty target does nothing.
     */
    public static void startActivity(Context context, String target) {
        if (context == null || TextUtils.isEmpty(target)) return;
        String url = target.startsWith("spotify:") ? target : Tools.fixLink("https://", "open.spotify.com", target);
        if (TextUtils.isEmpty(url)) return;

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Restricted to the app's package; any failure to start goes to Tools.openBrowser.
            intent.setPackage("com.spotify.music");
            context.startActivity(intent);
        } catch (Throwable t) {
            Tools.openBrowser(context, url);
        }
    }
}
