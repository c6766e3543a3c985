/*
 * Runs ProductsFragment.onLocate only when fine location is granted, using PermissionsDispatcher
 * helpers. onLocateWithPermissionCheck runs it at once, shows the fragment's rationale or requests
 * the permission; the fragment must pass its results to onRequestPermissionsResult.
 */
package com.bravelin.view.fragment.shopv2;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

@SuppressWarnings("ConstantConditions")
final class ProductsFragmentPermissionsDispatcher {
  private static final int REQUEST_ONLOCATE = 5;

  private static final String[] PERMISSION_ONLOCATE = new String[] {"android.permission.ACCESS_FINE_LOCATION"};

  private ProductsFragmentPermissionsDispatcher() {
  }

  /**
   * On a rationale, the request object's proceed asks for the permission and cancel reports a
   * denial.
   */
  static void onLocateWithPermissionCheck(ProductsFragment target) {
    FragmentActivity activity = target.requireActivity();
    if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_ONLOCATE)) {
      target.onLocate();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ONLOCATE)) {
        target.showRationaleForLocation(new ProductsFragmentOnLocatePermissionRequest(target));
      } else {
        target.requestPermissions(PERMISSION_ONLOCATE, REQUEST_ONLOCATE);
      }
    }
  }

  /**
   * After a denial, a false rationale answer means the user chose not to be asked again. Request
   * codes other than 5 are ignored.
   */
  static void onRequestPermissionsResult(ProductsFragment target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_ONLOCATE:
      if (PermissionUtils.verifyPermissions(grantResults)) {
          target.onLocate();
        } else {
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ONLOCATE)) {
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
   * Holds the fragment weakly so a pending rationale does not keep it alive; both calls do nothing
   * once it is collected.
   */
  private static final class ProductsFragmentOnLocatePermissionRequest implements PermissionRequest {
    private final WeakReference<ProductsFragment> weakTarget;

    private ProductsFragmentOnLocatePermissionRequest(ProductsFragment target) {
      this.weakTarget = new WeakReference<ProductsFragment>(target);
    }

    @Override
    public void proceed() {
      ProductsFragment target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_ONLOCATE, REQUEST_ONLOCATE);
    }

    @Override
    public void cancel() {
      ProductsFragment target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForLocation();
    }
  }
}
