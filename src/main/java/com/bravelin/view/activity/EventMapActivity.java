/*
 * Shows the event map full screen by placing a map fragment straight into the window content.
 * Every exit path sets the shared flag that EventMainActivity exposes through
 * setDoNotOpenMapImmediately. The fragment gets the first chance to handle a back press.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.bravelin.api.data.Event;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.fragment.EventMapFragment;

/**
 * Activity hosting {@link EventMapFragment}
 */
public class EventMapActivity extends BaseActivity {

    @Override
    public boolean isSendingStatsOnPause() {
        return true;
    }

    /**
     * Static exit used from outside and from onCreate. It sets the flag to true before finishing
     * and does nothing for a null activity.
     */
    public static void finishActivity(Activity context) {
        if(context == null) return;
        EventMainActivity.setDoNotOpenMapImmediately(true);
        context.finish();
        TransitionsHelper.setNone(context);
    }


    private EventMapFragment mFragment;

    public static void startActivity(@NonNull Activity context, @Nullable Event event) {
        Intent intent = new Intent(context, EventMapActivity.class);
        // A null event is sent as id -1 rather than leaving the extra out.
        intent.putExtra("com.bravelin.extra.EVENTID", event==null? -1 : event.getId());
        context.startActivity(intent);
        TransitionsHelper.setNone(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            finishActivity(this);
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        // The fragment is created only on a fresh start; on recreation the restored one is looked
        // up in the content container.
        if (savedInstanceState == null) {
            fm.beginTransaction()
                    .replace(android.R.id.content, mFragment= EventMapFragment.instance(bundle))
                    .commit();
        } else {
            mFragment = (EventMapFragment) fm.findFragmentById(android.R.id.content);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUI(null);
    }

    private void setUI(Event event) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        mUI = event != null && event.ui != null ? event.ui : UITheme.buildDefault(activity,
                ViewHelper.isDarkMode(activity, false));
        setStatusBarColor(mUI.getBackgroundColor(), !mUI.isDark(), getWindow());
    }

    /**
     * If the fragment reports the back press as consumed, the activity stays open and the flag is
     * left unchanged. Otherwise the activity goes back and the flag is set to true.
     */
    @Override
    public void onBackPressed() {
        if(mFragment!=null) {
            if (mFragment.onBackPressed()) return;
        }
        super.onBackPressed();

        TransitionsHelper.setNone(EventMapActivity.this);
        EventMainActivity.setDoNotOpenMapImmediately(true);
    }

    @Override
    public String getStatEventName() {
        return "Event Map";
    }

    @Override
    public String getChangesScreen() {
        return "event map";
    }

}
