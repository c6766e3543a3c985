/*
 * Makes PrizeTicketFragment.locateAndCheckIn run only with fine location permission. The fragment
 * calls locateAndCheckInWithPermissionCheck and must forward its permission results to
 * onRequestPermissionsResult, where request code 4 routes the outcome to locateAndCheckIn,
 * showNeverAskForLocation or showDeniedForLocation. When a rationale is due, the fragment gets a
 * request object and calls proceed or cancel on it.
 */
package com.bravelin.view.fragment;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class PrizeTicketFragmentPermissionsDispatcher {
    private static final int REQUEST_LOCATEANDCHECKIN = 4;

    private static final String[] PERMISSION_LOCATEANDCHECKIN = new String[]{"android.permission.ACCESS_FINE_LOCATION"};

    private PrizeTicketFragmentPermissionsDispatcher() {
    }

    /**
     * The checks run in order: if already granted it runs at once, if a rationale is due it is
     * shown, and otherwise the system prompt is requested.
     */
    static void locateAndCheckInWithPermissionCheck(PrizeTicketFragment target) {
        FragmentActivity activity = target.requireActivity();
        if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_LOCATEANDCHECKIN)) {
            target.locateAndCheckIn();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_LOCATEANDCHECKIN)) {
            target.showRationaleForLocation(new PrizeTicketFragmentLocateAndCheckInPermissionRequest(target));
        } else {
            target.requestPermissions(PERMISSION_LOCATEANDCHECKIN, REQUEST_LOCATEANDCHECKIN);
        }
    }

    static void onRequestPermissionsResult(PrizeTicketFragment target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATEANDCHECKIN:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.locateAndCheckIn();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_LOCATEANDCHECKIN)) {
                    target.showNeverAskForLocation();
                } else {
                    target.showDeniedForLocation();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Holds the fragment weakly so a pending rationale does not keep it alive, and proceed and
     * cancel do nothing once it is gone.
     */
    private static final class PrizeTicketFragmentLocateAndCheckInPermissionRequest implements PermissionRequest {
        private final WeakReference<PrizeTicketFragment> weakTarget;

        private PrizeTicketFragmentLocateAndCheckInPermissionRequest(PrizeTicketFragment target) {
            this.weakTarget = new WeakReference<PrizeTicketFragment>(target);
        }

        @Override
        public void proceed() {
            PrizeTicketFragment target = weakTarget.get();
            if (target == null) return;
            target.requestPermissions(PERMISSION_LOCATEANDCHECKIN, REQUEST_LOCATEANDCHECKIN);
        }

        @Override
        public void cancel() {
            PrizeTicketFragment target = weakTarget.get();
            if (target == null) return;
            target.showDeniedForLocation();
        }
    }
}
