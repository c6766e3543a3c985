/*
 * Gates the fragment's location search behind the fine-location runtime permission, using
 * PermissionsDispatcher helpers. locateAndSearchWithPermissionCheck runs the search at once if
 * access is granted, hands the fragment a request object when a rationale should be shown, and
 * otherwise asks the system directly. The fragment must forward its permission results to
 * onRequestPermissionsResult, where code 3 leads to the search or to the denied or never-ask UI.
 */
package com.bravelin.view.fragment.onboarding;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class Onboarding7FriendsFragmentPermissionsDispatcher {
    /**
     * Request code that ties the system's permission result back to this request.
     */
    private static final int REQUEST_LOCATEANDSEARCH = 3;

    private static final String[] PERMISSION_LOCATEANDSEARCH = new String[]{
            "android.permission.ACCESS_FINE_LOCATION"};

    private Onboarding7FriendsFragmentPermissionsDispatcher() {
    }

    static void locateAndSearchWithPermissionCheck(Onboarding7FriendsFragment target) {
        FragmentActivity activity = target.requireActivity();
        String[] permissions = PERMISSION_LOCATEANDSEARCH;
        if (PermissionUtils.hasSelfPermissions(activity, permissions)) {
            target.locateAndSearch();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, permissions)) {
            // The fragment shows its own explanation and later calls proceed to ask again or
            // cancel to give up.
            target.showRationaleForLocation(new Onboarding7FriendsFragmentLocateAndSearchPermissionRequest(target));
        } else {
            target.requestPermissions(permissions, REQUEST_LOCATEANDSEARCH);
        }
    }

    static void onRequestPermissionsResult(Onboarding7FriendsFragment target, int requestCode, int[] grantResults) {
        // Results for other request codes belong to other requests and are left alone.
        if (requestCode != REQUEST_LOCATEANDSEARCH) {
            return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
            target.locateAndSearch();
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_LOCATEANDSEARCH)) {
            target.showNeverAskForLocation();
        } else {
            target.showDeniedForLocation();
        }
    }

    private static final class Onboarding7FriendsFragmentLocateAndSearchPermissionRequest implements PermissionRequest {
        /**
         * Held weakly so that a pending rationale does not keep the fragment alive; if the
         * fragment has been collected, proceed and cancel do nothing.
         */
        private final WeakReference<Onboarding7FriendsFragment> weakTarget;

        private Onboarding7FriendsFragmentLocateAndSearchPermissionRequest(Onboarding7FriendsFragment target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override // permissions.dispatcher.PermissionRequest
        public void proceed() {
            Onboarding7FriendsFragment target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            target.requestPermissions(Onboarding7FriendsFragmentPermissionsDispatcher.PERMISSION_LOCATEANDSEARCH, Onboarding7FriendsFragmentPermissionsDispatcher.REQUEST_LOCATEANDSEARCH);
        }

        @Override // permissions.dispatcher.PermissionRequest
        public void cancel() {
            Onboarding7FriendsFragment target = this.weakTarget.get();
            if (target == null) {
                return;
            }
            // Cancelling the rationale is handled the same way as a denied request.
            target.showDeniedForLocation();
        }
    }
}
