/*
 * Runs a location action only once fine-location access is granted, using the
 * PermissionsDispatcher helper types. The fragment starts the flow through
 * locateAndSearchWithPermissionCheck, which either runs the action at once, shows a rationale, or
 * asks the system. Because requestPermissions on a fragment delivers its answer to that fragment,
 * the fragment is expected to pass it to onRequestPermissionsResult here. A weak-reference request
 * object lets the rationale UI continue or abandon the request later.
 */
package com.bravelin.view.fragment.user.register;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class LoginRegister01NameFragmentPermissionsDispatcher {

    /**
     * Request code sent with the prompt and matched in onRequestPermissionsResult; results with
     * any other code go to the default branch and are ignored.
     */
    private static final int REQUEST_LOCATEANDSEARCH = 1;

    private static final String[] PERMISSION_LOCATEANDSEARCH = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

    private LoginRegister01NameFragmentPermissionsDispatcher() {
    }

    /**
     * Takes one of three paths: already granted, so run locateAndSearch; previously denied, so
     * show the rationale first; otherwise request directly.
     */
    static void locateAndSearchWithPermissionCheck(@NonNull LoginRegister01NameFragment target) {
        FragmentActivity activity = target.requireActivity();
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_LOCATEANDSEARCH)) {
            target.locateAndSearch();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_LOCATEANDSEARCH)) {
                // The rationale UI receives a request object and must call proceed or cancel on it
                // to finish the flow.
                target.showRationaleForLocation(new LoginRegister01NameFragmentLocateAndSearchPermissionRequest(target));
            } else {
                target.requestPermissions(PERMISSION_LOCATEANDSEARCH, REQUEST_LOCATEANDSEARCH);
            }
        }
    }

    static void onRequestPermissionsResult(@NonNull LoginRegister01NameFragment target, int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATEANDSEARCH:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.locateAndSearch();
                } else {
                    // After a denial, rationale no longer being offered means the system will not
                    // show the prompt again, so the never-ask message is shown instead of the
                    // plain denial.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_LOCATEANDSEARCH)) {
                        target.showNeverAskForLocation();
                    } else {
                        target.showDeniedForLocation();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Holds the fragment weakly so that a pending rationale does not keep a destroyed fragment
     * alive.
     */
    private static final class LoginRegister01NameFragmentLocateAndSearchPermissionRequest implements PermissionRequest {
        private final WeakReference<LoginRegister01NameFragment> weakTarget;

        private LoginRegister01NameFragmentLocateAndSearchPermissionRequest(@NonNull LoginRegister01NameFragment target) {
            this.weakTarget = new WeakReference<LoginRegister01NameFragment>(target);
        }

        @Override
        public void proceed() {
            LoginRegister01NameFragment target = weakTarget.get();
            // The fragment may have been collected while the rationale was showing; in that case
            // nothing happens.
            if (target == null) return;
            target.requestPermissions(PERMISSION_LOCATEANDSEARCH, REQUEST_LOCATEANDSEARCH);
        }

        @Override
        public void cancel() {
            LoginRegister01NameFragment target = weakTarget.get();
            if (target == null) return;
            // Cancelling the rationale is reported the same way as a refused prompt.
            target.showDeniedForLocation();
        }
    }
}
