/*
 * Runs CuratedFragment's locate action behind a fine-location permission check. When the
 * permission is held, onLocate runs at once. When a rationale is due, the fragment gets a request
 * object that can proceed or cancel. Otherwise the system dialog is requested under code 0, and
 * onRequestPermissionsResult sends the answer back.
 */
package com.bravelin.view.fragment;

import android.Manifest;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class CuratedFragmentPermissionsDispatcher
{
  private static final int REQUEST_ONLOCATE = 0;
  private static final String[] PERMISSION_ONLOCATE = {Manifest.permission.ACCESS_FINE_LOCATION};

  private CuratedFragmentPermissionsDispatcher()
  {
  }

  static void onLocateWithPermissionCheck(CuratedFragment target)
  {
    FragmentActivity activity = target.requireActivity();
    if (PermissionUtils.hasSelfPermissions(activity, PERMISSION_ONLOCATE))
    {
      target.onLocate();
    }
    else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ONLOCATE))
    {
      target.showRationaleForLocation(new CuratedFragmentOnLocatePermissionRequest(target));
    }
    else
    {target.requestPermissions(PERMISSION_ONLOCATE, REQUEST_ONLOCATE);
    }
  }

  /**
   * Only REQUEST_ONLOCATE is handled, and any other code is ignored.
   */
  static void onRequestPermissionsResult(CuratedFragment target, int requestCode, int[] grantResults)
  {
    switch (requestCode)
    {
      case REQUEST_ONLOCATE:
        if (PermissionUtils.verifyPermissions(grantResults))
        {target.onLocate();
        }
        else
        {
          // A denial with no rationale due is treated as "never ask again"; otherwise it counts as
          // a plain denial.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ONLOCATE))
          {target.showNeverAskForLocation();
          }
          else
          {target.showDeniedForLocation();
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * Holds the fragment weakly so a pending rationale does not keep it alive, and proceed and
   * cancel do nothing once it has been collected.
   */
  private static final class CuratedFragmentOnLocatePermissionRequest implements PermissionRequest
  {
    private final WeakReference<CuratedFragment> weakTarget;

    private CuratedFragmentOnLocatePermissionRequest(CuratedFragment target)
    {
      this.weakTarget = new WeakReference<>(target);
    }

    @Override
    public void proceed()
    {
      CuratedFragment target = weakTarget.get();
      if (target == null)
        return;
      target.requestPermissions(PERMISSION_ONLOCATE, REQUEST_ONLOCATE);
    }

    @Override
    public void cancel()
    {
      CuratedFragment target = weakTarget.get();
      if (target == null)
        return;
      target.showDeniedForLocation();
    }
  }
}
