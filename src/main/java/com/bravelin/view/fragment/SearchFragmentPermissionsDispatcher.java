/*
 * Runs the fine-location check for the fragment's locate action using request code 7. A granted
 * permission calls onLocate directly. A permission that needs explaining goes to the fragment's
 * rationale hook along with a request object that can retry or cancel. Otherwise the system prompt
 * is shown. Results must be sent back through onRequestPermissionsResult, which calls onLocate on
 * success or one of the two denial callbacks.
 */
package com.bravelin.view.fragment;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class SearchFragmentPermissionsDispatcher {
  /**
   * Kept distinct from codes 6, 8 and 9 used by the sibling dispatchers, so each result can be
   * matched to its own request.
   */
  private static final int REQUEST_ONLOCATE = 7;

  private static final String[] PERMISSION_ONLOCATE = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

  private SearchFragmentPermissionsDispatcher() {
  }

  static void onLocateWithPermissionCheck(SearchFragment target) {
    // requireActivity throws when the fragment is detached, so callers must check only while it is
    // attached.
    if (PermissionUtils.hasSelfPermissions(target.requireActivity(), PERMISSION_ONLOCATE)) {
      target.onLocate();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ONLOCATE)) {
        target.showRationaleForLocation(new SearchFragmentOnLocatePermissionRequest(target));
      } else {
        target.requestPermissions(PERMISSION_ONLOCATE, REQUEST_ONLOCATE);
      }
    }
  }

  static void onRequestPermissionsResult(SearchFragment target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_ONLOCATE:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.onLocate();
      } else {
        // Denied without a rationale flag means the user chose "don't ask again", so only the
        // settings route is left, and showNeverAskForLocation is called.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ONLOCATE)) {
          target.showNeverAskForLocation();
        } else {
          target.showDeniedForLocation();
        }
      }
      break;
      // Unknown codes fall through silently, leaving them to whatever else the fragment handles.
      default:
      break;
    }
  }

  /**
   * Wraps the fragment weakly for the rationale dialog: proceed asks the system again with the
   * same code, cancel reports a denial, and both stop if the fragment is gone.
   */
  private static final class SearchFragmentOnLocatePermissionRequest implements PermissionRequest {
    private final WeakReference<SearchFragment> weakTarget;

    private SearchFragmentOnLocatePermissionRequest(SearchFragment target) {
      this.weakTarget = new WeakReference<SearchFragment>(target);
    }

    @Override
    public void proceed() {
      SearchFragment target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_ONLOCATE, REQUEST_ONLOCATE);
    }

    @Override
    public void cancel() {
      SearchFragment target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForLocation();
    }
  }
}
