/*
 * Main-screen activity that adds Facebook login, permission-result routing, search-intent handling
 * and a referral status call to the BaseActivity lifecycle. onCreate builds the FacebookWidget,
 * which later receives activity results and drives re-login after a failed token refresh. Those
 * two paths therefore depend on onCreate having run. Both the launching intent and any later
 * intent delivered to this instance are checked for the search extra. On every resume the
 * skipped-login mark is cleared, and the stored referrer is handed on while ReferrerReceiver
 * reports its status call has not happened.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.bravelin.notification.NotificationsPermissionManager;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.bravelin.tools.facebook.FacebookHelper;
import com.bravelin.tracker.LocationPermissionHelper;
import com.bravelin.tracking.ReferrerReceiver;
import com.bravelin.view.activity.user.LoginFacebookActivity;
import com.bravelin.view.widget.FacebookWidget;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import timber.log.Timber;

public class BaseMainActivity extends BaseActivity {

    private FacebookWidget mFacebookWidget;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // mFacebookWidget is only assigned in onCreate, and super gets the result first.
        mFacebookWidget.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The notification manager returns true when it claimed the request code, so the location
        // helper only sees codes it did not handle.
        if (NotificationsPermissionManager.onRequestPermissionResult(this, requestCode)) return;
        LocationPermissionHelper.onRequestPermissionResult(this, requestCode);
    }

    @Override
    protected boolean isChangesDisabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFacebookWidget = new FacebookWidget(new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                // A null login result is ignored and no connection is attempted.
                if (result == null) return;
                FacebookHelper.connect(result.getAccessToken());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
                if (exception == null) return;
                Timber.e(exception);
                FirebaseCrashlyticsHelper.recordException(exception);
                // The error is logged and recorded even if the activity is gone by now; only the
                // toast is skipped.
                Activity activity = getActivity();
                if (activity == null) return;
                Toast.makeText(activity, getStringWithCode(exception.getLocalizedMessage(), "003"), Toast.LENGTH_SHORT).show();
            }
        });

        Intent intent = getIntent();
        Bundle extras = intent == null ? null : intent.getExtras();
        showSearchFromIntent(extras);

        doOnMainActivity(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to a reused instance does not rerun onCreate, so without this a
        // search request in it would be lost.
        showSearchFromIntent(intent.getExtras());
    }

    private void showSearchFromIntent(Bundle extras) {
        if (extras == null) return;

        // Search opens only when the extra is present and true.
        if (extras.containsKey("com.bravelin.extra.SEARCH")
                && extras.getBoolean("com.bravelin.extra.SEARCH")) {
            showSearch();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LoginFacebookActivity.forgetLoginSkipped(this);

        if (!ReferrerReceiver.getStatusReferrerCalled()) {
            attemptHandleReferralSetStatusArgument(this, OnboardingActivity.getReferrer(this));
        }
    }

    public void facebookLoginAfterFailedTokenRefresh() {
        // Relies on the widget created in onCreate.
        mFacebookWidget.login(this);
    }

    public static void onForeground(final Activity activity) {
    }

    @Override
    public String getChangesScreen() {
        return "main";
    }
}
