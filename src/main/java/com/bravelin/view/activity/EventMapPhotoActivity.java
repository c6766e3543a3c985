/*
 * Shows an event's map photo full screen. The Event arrives as a serializable extra, and its
 * map_photo is wrapped in a Photo and handed to a full-size photo fragment in "map" mode. The
 * status bar and the root background follow the event's own theme when it has one.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.Photo;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.fragment.PhotoFullFragment;

public class EventMapPhotoActivity extends BaseActivity {

    public static void startActivity(Context context, @NonNull Event event) {
        Intent intent = new Intent(context, EventMapPhotoActivity.class);
        intent.putExtra("com.bravelin.extra.EVENT", event);
        context.startActivity(intent);
    }

    private Event mEvent;

    private PhotoFullFragment mFragment;
    private TextView mTitleView;
    private View mRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWhiteActionBar();
        setContentView(R.layout.activity_event_map);
        toggleBottomToolbar(false);

        Bundle bundle = getIntent().getExtras();
        // Without the event extra there is nothing to show, so the activity finishes before
        // reading views or creating the fragment.
        if (bundle == null || !bundle.containsKey("com.bravelin.extra.EVENT")) {
            finish();
            return;
        }
        mRoot = findViewById(R.id.root);

        mEvent = (Event) bundle.getSerializable("com.bravelin.extra.EVENT");

        FragmentManager fm = getSupportFragmentManager();
        // The fragment and its arguments are built only on a fresh start; after recreation the
        // fragment manager restores it, arguments included. mEvent is read from the intent on
        // every create, so onResume still has it.
        if (savedInstanceState == null) {
            mFragment = new PhotoFullFragment();
            Bundle data = new Bundle();
            data.putSerializable("com.bravelin.extra.PHOTO", new Photo(mEvent.map_photo));
            data.putString("com.bravelin.extra.MODE", "map");
            mFragment.setArguments(data);
            fm.beginTransaction()
                    .replace(R.id.form, mFragment)
                    .commit();
        } else {
            mFragment = (PhotoFullFragment) fm.findFragmentById(R.id.form);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUI(mEvent);
    }

    /**
     * Falls back to the default theme for the current dark-mode setting when the event or its
     * theme is null.
     */
    private void setUI(Event event) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        mUI = event != null && event.ui != null ? event.ui : UITheme.buildDefault(activity,
                ViewHelper.isDarkMode(activity, false));
        setStatusBarColor(mUI.getBackgroundColor(), !mUI.isDark(), getWindow());
        ViewHelper.setBackgroundColorInt(mRoot, mUI.getBackgroundColor());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        TransitionsHelper.setNone(this);
    }
}
