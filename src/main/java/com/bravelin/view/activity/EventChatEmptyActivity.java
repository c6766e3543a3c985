/*
 * Opens a screen that hosts EventChatEmptyFragment for an event id and title. The launch helper
 * builds the intent only inside the onSuccess callback passed to LoginActivity.authorize. The
 * intent extras become the fragment's arguments, and an intent without extras closes the activity
 * at once.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.EventChatEmptyFragment;

public class EventChatEmptyActivity extends BaseActivity {

    public static Intent getStartIntent(Context context, int id, String title) {
        Intent intent = new Intent(context, EventChatEmptyActivity.class);
        intent.putExtra("com.bravelin.extra.EVENTID", id);
        intent.putExtra("com.bravelin.extra.TITLE", title);
        return intent;
    }

    /**
     * The Activity, id and title are final so that the anonymous SuccessHandler can capture them.
     */
    public static void startActivity(final Activity context, final int id, final String title) {
        if (context == null) return;

        LoginActivity.authorize(context, new SuccessHandler() {
            @Override
            public void onSuccess() {
                // The activity is started only from this callback, not directly by startActivity.
                context.startActivity(getStartIntent(context, id, title));
            }
        });
    }

    private EventChatEmptyFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        final Bundle arguments = intent == null ? null : intent.getExtras();

        // Finishing before setContentView means no layout is inflated and no fragment is created
        // with null arguments. The event id inside the extras is not checked here.
        if (arguments == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_event_chat_empty);

        FragmentManager fm = getSupportFragmentManager();
        // The fragment is built only on first creation. After recreation the restored fragment is
        // looked up by its container id instead.
        if (savedInstanceState == null) {
            mFragment = EventChatEmptyFragment.instance(arguments);

            //set the fragment initially
            fm.beginTransaction().replace(R.id.form, mFragment).commit();

        } else {
            mFragment = (EventChatEmptyFragment) fm.findFragmentById(R.id.form);
        }

    }

}
