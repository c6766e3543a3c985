/*
 * resolve returns true when downloads can start. It returns false when there is no download
 * service. It also returns false when the downloads provider package is disabled, after opening
 * that package's details screen, or the full app list when that screen fails to open.
 */
package com.bravelin.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

/**
 * Checks that the system download manager can be used. When the user has turned it off, its
 * settings screen is opened so it can be turned on again.
 */
public class DownloadManagerResolver {
    private static final String DOWNLOAD_MANAGER_PACKAGE = "com.android.providers.downloads";

    public static boolean resolve(Context context) {
        // Checked first: without the service there are no downloads, whatever state the package is
        // in.
        if (context.getSystemService(Context.DOWNLOAD_SERVICE) == null) return false;
        int state;
        try {
            // getApplicationEnabledSetting throws IllegalArgumentException when no installed
            // package has that name.
            state = context.getPackageManager().getApplicationEnabledSetting(DOWNLOAD_MANAGER_PACKAGE);
        } catch (IllegalArgumentException e) {
            // not a separate package on this device: the service above is what counts
            return true;
        }
        // Any of the three disabled states sends the user to settings; the default and enabled
        // states pass.
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + DOWNLOAD_MANAGER_PACKAGE));
            // NEW_TASK lets the settings screen start from a context that is not an activity, such
            // as the application.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (RuntimeException e) {
                context.startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            // Still false after settings open; the caller has to call resolve again once the user
            // is back.
            return false;
        }
        return true;
    }
}
