/*
 * Hosts the communication-preferences fragment behind a login gate. startActivity runs
 * LoginActivity.authorize and launches this screen only from its success callback. onCreate hands
 * the intent extras to a new fragment on first creation. On recreation it takes the fragment the
 * fragment manager restored, so no second copy is added.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.CommunicationFragment;

@SuppressWarnings("unused")
public class CommunicationActivity extends BaseActivity {

    private CommunicationFragment mFragment;

    @Override
    public boolean isSendingStatsOnPause() {
        return true;
    }

    public static void startActivity(final Activity activity) {
        if (activity == null) return;

        // If authorization never reports success, nothing is started.
        LoginActivity.authorize(activity, new SuccessHandler() {
            @Override
            public void onSuccess() {
                if (activity == null) return;

                Intent intent = new Intent(activity, CommunicationActivity.class);
                activity.startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extras = intent == null ? null : intent.getExtras();

        setContentView(R.layout.activity_communication);
        setTitle(R.string.title_activity_communication);

        //offset form content below the toolbar
        ViewHelper.setMarginTop(findViewById(R.id.form), Tools.getToolbarHeight(this));

        FragmentManager fm = getSupportFragmentManager();

        // After a configuration change the manager re-adds the old fragment itself, so replacing
        // it again would discard its state; it is looked up instead.
        if (savedInstanceState == null) {
            mFragment = CommunicationFragment.instance(extras);
            fm
                    .beginTransaction()
                    .replace(R.id.form, mFragment)
                    .commit();
        } else {
            mFragment = (CommunicationFragment) fm.findFragmentById(R.id.form);
        }

        setDrawerTop();
    }

    @Override
    public String getStatEventName() {
        return "Email Settings";
    }

    @Override
    public String getChangesScreen() {
        return "preferences communication";
    }
}
