/*
 * Runs the fragment's locate-and-search action only once fine location permission is held. If the
 * permission is missing, it first shows the fragment's rationale when the system asks for one, and
 * otherwise requests the permission directly. The fragment must forward its permission result to
 * onRequestPermissionsResult, which maps the outcome to one of three callbacks: grant, plain
 * denial, or never-ask-again. A request object handed to the rationale lets the fragment proceed
 * or cancel later.
 */
package com.bravelin.view.fragment.user.register;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class LoginRegister04CityFragmentPermissionsDispatcher {

  /**
   * The request code shared by the direct request and the rationale's proceed path; results
   * carrying any other code are ignored.
   */
  private static final int REQUEST_LOCATEANDSEARCH = 2;

  private static final String[] PERMISSION_LOCATEANDSEARCH = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

  private LoginRegister04CityFragmentPermissionsDispatcher() {
  }

  static void locateAndSearchWithPermissionCheck(LoginRegister04CityFragment target) {
    FragmentActivity activity = target.requireActivity();
    if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_LOCATEANDSEARCH)) {
      target.locateAndSearch();
    } else {
      // True when the user has denied before but not chosen never-ask, so the fragment can explain
      // first and resume through the request object.
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_LOCATEANDSEARCH)) {
        target.showRationaleForLocation(new LoginRegister04CityFragmentLocateAndSearchPermissionRequest(target));
      } else {
        target.requestPermissions(PERMISSION_LOCATEANDSEARCH, REQUEST_LOCATEANDSEARCH);
      }
    }
  }

  static void onRequestPermissionsResult(LoginRegister04CityFragment target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_LOCATEANDSEARCH:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.locateAndSearch();
      } else {
        // After a denial, a false rationale check means the system will no longer prompt, so the
        // never-ask callback is used instead of the plain denial one.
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

  private static final class LoginRegister04CityFragmentLocateAndSearchPermissionRequest implements PermissionRequest {
    /**
     * Held weakly so a pending rationale does not keep the fragment reachable; if it is gone, both
     * proceed and cancel do nothing.
     */
    private final WeakReference<LoginRegister04CityFragment> weakTarget;

    private LoginRegister04CityFragmentLocateAndSearchPermissionRequest(LoginRegister04CityFragment target) {
      this.weakTarget = new WeakReference<LoginRegister04CityFragment>(target);
    }

    @Override
    public void proceed() {
      LoginRegister04CityFragment target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_LOCATEANDSEARCH, REQUEST_LOCATEANDSEARCH);
    }

    @Override
    public void cancel() {
      LoginRegister04CityFragment target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForLocation();
    }
  }
}
