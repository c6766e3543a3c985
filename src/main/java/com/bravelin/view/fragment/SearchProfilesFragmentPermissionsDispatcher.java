/*
 * Gates the fragment's locate-and-search action behind fine-location permission, using request
 * code 8. If the permission is already held, the action runs at once. If the user has denied
 * before, the fragment's rationale hook receives a request object whose proceed re-asks and whose
 * cancel reports a denial. Otherwise the system prompt appears directly. The fragment must send
 * its permission results to onRequestPermissionsResult to finish the flow.
 */
package com.bravelin.view.fragment;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class SearchProfilesFragmentPermissionsDispatcher {
  /**
   * Differs from codes 6, 7 and 9 in the sibling dispatchers, so results from one request are
   * never matched to another.
   */
  private static final int REQUEST_LOCATEANDSEARCH = 8;

  private static final String[] PERMISSION_LOCATEANDSEARCH = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

  private SearchProfilesFragmentPermissionsDispatcher() {
  }

  static void locateAndSearchWithPermissionCheck(SearchProfilesFragment target) {
    // requireActivity throws if the fragment is detached, so this check needs an attached
    // fragment.
    if (PermissionUtils.hasSelfPermissions(target.requireActivity(), PERMISSION_LOCATEANDSEARCH)) {
      target.locateAndSearch();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_LOCATEANDSEARCH)) {
        target.showRationaleForLocation(new SearchProfilesFragmentLocateAndSearchPermissionRequest(target));
      } else {
        target.requestPermissions(PERMISSION_LOCATEANDSEARCH, REQUEST_LOCATEANDSEARCH);
      }
    }
  }

  static void onRequestPermissionsResult(SearchProfilesFragment target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_LOCATEANDSEARCH:
      // The action runs only when the grant results confirm the permission; any denial goes to one
      // of the two callbacks below.
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.locateAndSearch();
      } else {
        // No rationale after a denial means "don't ask again" is set, so the never-ask path is
        // chosen; otherwise it is a plain denial.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_LOCATEANDSEARCH)) {
          target.showNeverAskForLocation();
        } else {
          target.showDeniedForLocation();
        }
      }
      break;
      // Any other request code is ignored.
      default:
      break;
    }
  }

  /**
   * Keeps only a weak reference so a dialog left open does not hold the fragment in memory; if it
   * has been collected, proceed and cancel return without doing anything.
   */
  private static final class SearchProfilesFragmentLocateAndSearchPermissionRequest implements PermissionRequest {
    private final WeakReference<SearchProfilesFragment> weakTarget;

    private SearchProfilesFragmentLocateAndSearchPermissionRequest(SearchProfilesFragment target) {
      this.weakTarget = new WeakReference<SearchProfilesFragment>(target);
    }

    @Override
    public void proceed() {
      SearchProfilesFragment target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_LOCATEANDSEARCH, REQUEST_LOCATEANDSEARCH);
    }

    @Override
    public void cancel() {
      SearchProfilesFragment target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForLocation();
    }
  }
}
