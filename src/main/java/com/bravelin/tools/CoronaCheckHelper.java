/*
 * Detects and opens one external app by its package name. startActivity sends a view intent for a
 * fixed redirect link, bound to that package, with the caller's return link as the returnUri query
 * parameter. When the package cannot handle that intent, its launcher entry is opened instead;
 * when it has none, nothing happens.
 */
package com.bravelin.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * The CoronaCheck app, which shows the holder's certificate and then returns to the given link.
 */
public class CoronaCheckHelper {
    private static final String PACKAGE = "nl.rijksoverheid.ctr.holder";

    public static boolean isInstalled(Activity activity) {
        if (activity == null) return false;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, and that
            // exception is the only not-installed signal used here.
            activity.getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void startActivity(Activity activity, Uri returnUri) {
        if (activity == null) return;
        Uri.Builder uri = Uri.parse("https://coronacheck.nl/app/redirect").buildUpon();
        // appendQueryParameter encodes the return link, so any query string of its own survives as
        // one parameter value.
        if (returnUri != null) uri.appendQueryParameter("returnUri", returnUri.toString());
        // setPackage restricts the intent to that one app, so no browser or other handler can take
        // it.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri.build()).setPackage(PACKAGE);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent launch = activity.getPackageManager().getLaunchIntentForPackage(PACKAGE);
            if (launch != null) activity.startActivity(launch);
        }
    }
}
