/*
 * Shows a fixed error screen about a missing web view with two buttons. Cancel finishes the
 * activity, and ok hands the activity to Tools.showInstallWebView. No menu items are added, and
 * isChangesDisabled returns true.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.bravelin.R;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;

public class ErrorMissingWebViewActivity extends BaseActivity {

    public static Intent getStartIntent(Context context) {
        return new Intent(context, ErrorMissingWebViewActivity.class);
    }

    public static void startActivity(Context context) {
        context.startActivity(getStartIntent(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_missing_webview);
        // One listener serves both buttons and dispatches on the clicked view's id.
        ViewHelper.setClickListener(v -> {
            Activity activity = getActivity();
            // Clicks are ignored when no activity is available.
            if (activity == null) return;
            int id = v.getId();
            if (id == R.id.cancel_button) {
                activity.finish();
            } else if (id == R.id.ok_button) {
                Tools.showInstallWebView(activity);
            }
        }, new View[]{findViewById(R.id.ok_button), findViewById(R.id.cancel_button)});
    }

    @Override
    protected boolean isChangesDisabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without adding items still lets the options menu be shown, but it is
        // empty.
        return true;
    }
}
