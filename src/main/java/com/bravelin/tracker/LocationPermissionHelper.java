/*
 * Decides whether to show a one-time dialog explaining location access, and routes what the user
 * picks. The dialog appears only when fine location is not granted, a session exists, and a stored
 * flag says the user was never asked. The flag is set before the dialog is shown, so it shows
 * once. Choosing allow starts the system request with PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION,
 * and the activity passes the result back to onRequestPermissionResult; the other choice goes
 * straight to doOnMainActivity.
 */
package com.bravelin.tracker;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.bravelin.R;
import com.bravelin.session.Session;
import com.bravelin.tools.Tools;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.BaseMainActivity;
import com.bravelin.view.dialog.info.InfoDialog;

public class LocationPermissionHelper {

    public static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 69;

    /**
     * Both permission getters return ACCESS_FINE_LOCATION, so hasBackgroundLocationPermission and
     * hasLocationPermission always give the same answer.
     */
    public static String getLocationPermissionOtherPlaces() {
        return Manifest.permission.ACCESS_FINE_LOCATION;
    }

    public static String getLocationPermissionBackground() {
        return Manifest.permission.ACCESS_FINE_LOCATION;
    }

    public static boolean hasBackgroundLocationPermission(Context context) {
        return Tools.hasPermission(context, getLocationPermissionBackground());
    }

    public static boolean hasLocationPermission(Context context) {
        return Tools.hasPermission(context, getLocationPermissionOtherPlaces());
    }

    public static void setLocationPermissionAsked(Context context, boolean asked) {
        if (context == null) {
            return;
        }
        // commit writes synchronously, so the flag is stored before the caller goes on to show the
        // dialog.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("preferences_location_permission_asked", asked).commit();
    }

    public static boolean getLocationPermissionAsked(Context context) {
        if (context == null) {
            // A missing context reads as already asked, so no dialog is offered.
            return true;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preferences_location_permission_asked", false);
    }

    public static boolean showLocationPermissionDialogIfNotShown(final Activity activity) {
        if (LocationPermissionHelper.hasLocationPermission(activity)) {
            return false;
        }
        if (!Session.instance().exists()) {
            return false;
        }
        if (LocationPermissionHelper.getLocationPermissionAsked(activity)) {
            return false;
        }
        setLocationPermissionAsked(activity, true);
        InfoDialog dialog = new InfoDialog(activity, R.string.empty, R.string.location_permission_dialog_text, R.string.allow, R.string.proceed, new SuccessHandler() {
            @Override
            public void onSuccess() {
                Tools.askForPermission(activity, getLocationPermissionOtherPlaces(), PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            }

            @Override
            public void onFailure() {
                BaseActivity.doOnMainActivity(activity);
            }
        });
        dialog.setPhoto(R.drawable.ic_onboarding_no_location_permission_200dp);
        dialog.show();
        return true;
    }

    /**
     * Returns true only for this helper's request code, whether or not the permission was granted;
     * other codes return false for the caller to handle.
     */
    public static boolean onRequestPermissionResult(Activity activity, int requestCode) {
        if (requestCode == PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION) {
            if (activity instanceof BaseMainActivity) {
                BaseMainActivity.doOnMainActivity(activity);
            }
            return true;
        }
        return false;
    }

}
