/*
 * Runs the fine-location permission flow for the fragment's locate-and-search action. If the
 * permission is already held, it calls the action at once. Otherwise it either asks the fragment
 * to show a rationale or requests the permission with code 6. The fragment must pass its
 * permission results to onRequestPermissionsResult, which runs the action on a grant and otherwise
 * picks between the never-ask and denied callbacks.
 */
package com.bravelin.view.fragment;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class SearchArtistsFragmentPermissionsDispatcher {
  /**
   * Must match between the request and the result. The other dispatchers in this package use 7, 8
   * and 9, so their results are not mixed up.
   */
  private static final int REQUEST_LOCATEANDSEARCH = 6;

  private static final String[] PERMISSION_LOCATEANDSEARCH = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

  private SearchArtistsFragmentPermissionsDispatcher() {
  }

  static void locateAndSearchWithPermissionCheck(SearchArtistsFragment target) {
    // requireActivity throws if the fragment is not attached, so this must be called while it is
    // attached.
    if (PermissionUtils.hasSelfPermissions(target.requireActivity(), PERMISSION_LOCATEANDSEARCH)) {
      target.locateAndSearch();
    } else {
      // The rationale comes first when the user has denied before without choosing not to be asked
      // again; the fragment then decides whether to proceed.
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_LOCATEANDSEARCH)) {
        target.showRationaleForLocation(new SearchArtistsFragmentLocateAndSearchPermissionRequest(target));
      } else {
        target.requestPermissions(PERMISSION_LOCATEANDSEARCH, REQUEST_LOCATEANDSEARCH);
      }
    }
  }

  static void onRequestPermissionsResult(SearchArtistsFragment target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_LOCATEANDSEARCH:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.locateAndSearch();
      } else {
        // After a denial, a false rationale flag means "don't ask again" was chosen, so the
        // never-ask callback runs instead of the plain denied one.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_LOCATEANDSEARCH)) {
          target.showNeverAskForLocation();
        } else {
          target.showDeniedForLocation();
        }
      }
      break;
      // Other request codes are ignored, so the fragment can send every permission result here.
      default:
      break;
    }
  }

  /**
   * Handed to the rationale UI and held only weakly, so a pending dialog does not keep the
   * fragment alive; proceed and cancel do nothing once it has been collected.
   */
  private static final class SearchArtistsFragmentLocateAndSearchPermissionRequest implements PermissionRequest {
    private final WeakReference<SearchArtistsFragment> weakTarget;

    private SearchArtistsFragmentLocateAndSearchPermissionRequest(SearchArtistsFragment target) {
      this.weakTarget = new WeakReference<SearchArtistsFragment>(target);
    }

    @Override
    public void proceed() {
      SearchArtistsFragment target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_LOCATEANDSEARCH, REQUEST_LOCATEANDSEARCH);
    }

    @Override
    public void cancel() {
      SearchArtistsFragment target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForLocation();
    }
  }
}
