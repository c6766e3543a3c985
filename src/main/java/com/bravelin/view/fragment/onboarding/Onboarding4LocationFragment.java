/*
 * Runs the onboarding location step, asking for fine-location permission and storing the answer in
 * the shared onboarding session. The request starts either from the OK button or from a
 * RequestLocationPermission bus event, which arrives only while the fragment is resumed. The
 * permission result is written to mSession.location, and the session is pushed back to the
 * activity 300 ms later.
 */
package com.bravelin.view.fragment.onboarding;

import android.Manifest;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.activity.OnboardingActivity;
import com.squareup.otto.Subscribe;

public class Onboarding4LocationFragment extends OnboardingBaseFragment implements
        View.OnClickListener {
    /**
     * Request code passed to the permission request and matched again when the result comes back.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 0x45;

    /**
     * Data
     */
    private OnboardingActivity.Session mSession;

    /**
     * UI
     */
    private TextView mTitle;
    private View mOkButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mSession = getActivityData();

        View rootView = inflater.inflate(R.layout.fragment_onboarding_4_location, container, false);

        mTitle = rootView.findViewById(R.id.title);
        // Assigns the OK button and attaches the click listener in one statement.
        ViewHelper.setClickListener(mOkButton = rootView.findViewById(R.id.ok_button), this);

        setData(mSession);

        return rootView;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Location
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_button:
                // The button and the bus event share one path. Null is passed because the request
                // object carries no data.
                onRequestLocationPermission(null);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // True only when the result belongs to this fragment's request code and the permission was
        // granted. A denial still records false and moves on.
        mSession.location = Tools.isPermissionGranted(requestCode, permissions, grantResults,
            PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);

        // The session is handed back after a 300 ms delay instead of at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setActivityData(3);
            }
        }, 300);
    }

    @Subscribe
    public void onRequestLocationPermission(RequestLocationPermission request) {
        // request user permission to access his location
        Tools.askForPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION,
                PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Data
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected OnboardingActivity.Session getData() {
        return mSession;
    }

    /**
     * No session fields are shown in this step's views, so there is nothing to copy in.
     */
    @Override
    public void setData(OnboardingActivity.Session session) {

    }


    @Override
    public void onResume() {
        super.onResume();
        OnboardingActivity.Manager.instance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        OnboardingActivity.Manager.instance().unregister(this);
    }

    public static class RequestLocationPermission {}
}
