/*
 * Checks fine-location permission before the fragment's locate-and-search action, using request
 * code 9. A granted permission runs the action directly. A prior denial leads to the fragment's
 * rationale hook with a retry-or-cancel request object, and otherwise the system prompt is
 * requested. The fragment has to forward results to onRequestPermissionsResult, which runs the
 * action on a grant or calls the never-ask or denied callback.
 */
package com.bravelin.view.fragment;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class SearchVenuesFragmentPermissionsDispatcher {
  /**
   * Unique among this package's dispatchers, which use 6, 7 and 8, so only this flow's result
   * matches it.
   */
  private static final int REQUEST_LOCATEANDSEARCH = 9;

  private static final String[] PERMISSION_LOCATEANDSEARCH = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

  private SearchVenuesFragmentPermissionsDispatcher() {
  }

  static void locateAndSearchWithPermissionCheck(SearchVenuesFragment target) {
    // requireActivity throws for a detached fragment, so this must run while the fragment is
    // attached.
    if (PermissionUtils.hasSelfPermissions(target.requireActivity(), PERMISSION_LOCATEANDSEARCH)) {
      target.locateAndSearch();
    } else {
      // A true rationale flag means the user has refused before without blocking further prompts,
      // so the fragment explains before asking again.
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_LOCATEANDSEARCH)) {
        target.showRationaleForLocation(new SearchVenuesFragmentLocateAndSearchPermissionRequest(target));
      } else {
        target.requestPermissions(PERMISSION_LOCATEANDSEARCH, REQUEST_LOCATEANDSEARCH);
      }
    }
  }

  static void onRequestPermissionsResult(SearchVenuesFragment target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_LOCATEANDSEARCH:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.locateAndSearch();
      } else {
        // With the rationale flag false after a refusal, further prompts are blocked, so the
        // never-ask callback runs.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_LOCATEANDSEARCH)) {
          target.showNeverAskForLocation();
        } else {
          target.showDeniedForLocation();
        }
      }
      break;
      // Results for other codes pass through with no effect.
      default:
      break;
    }
  }

  /**
   * Gives the rationale UI a weak handle to the fragment: proceed re-requests with code 9, cancel
   * reports a denial, and both do nothing after the fragment has been collected.
   */
  private static final class SearchVenuesFragmentLocateAndSearchPermissionRequest implements PermissionRequest {
    private final WeakReference<SearchVenuesFragment> weakTarget;

    private SearchVenuesFragmentLocateAndSearchPermissionRequest(SearchVenuesFragment target) {
      this.weakTarget = new WeakReference<SearchVenuesFragment>(target);
    }

    @Override
    public void proceed() {
      SearchVenuesFragment target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_LOCATEANDSEARCH, REQUEST_LOCATEANDSEARCH);
    }

    @Override
    public void cancel() {
      SearchVenuesFragment target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForLocation();
    }
  }
}
