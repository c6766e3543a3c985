/*
 * Hosts a ChatUsersFragment built from the launch intent's extras, with an id passed in the
 * "com.bravelin.extra.ID" extra. Callers can start it plainly or for a result. For a result,
 * finishWithResult stores a close flag that the caller reads back with getResult in its
 * onActivityResult, and both sides are keyed by the value 6. Chat messages delivered to the
 * activity are forwarded to the fragment.
 */
package com.bravelin.view.activity.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.db.realm.chat.ChatItemRealm;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.fragment.chat.ChatUsersFragment;

public class ChatUsersActivity extends BaseActivity {

    /**
     * Serves both as the request code in startActivityForResult and as the result code in
     * setResult, although getResult checks only the request code.
     */
    private static final int RESULT_CODE = 6;

    private ChatUsersFragment mFragment;

    public static Intent getStartIntent(Context context, String id) {
        Intent i = new Intent(context, ChatUsersActivity.class);
        i.putExtra("com.bravelin.extra.ID", id);
        return i;
    }

    public static void startActivity(Context context, String id) {
        if (context == null) {
            return;
        }

        context.startActivity(getStartIntent(context, id));
    }

    public static void startActivityForResult(Activity context, String id) {
        if (context == null) {
            return;
        }

        context.startActivityForResult(getStartIntent(context, id), RESULT_CODE);
    }

    /**
     * The result code is RESULT_CODE rather than RESULT_OK, and the flag goes into the extra that
     * getResult reads.
     */
    public void finishWithResult(boolean close) {
        Intent intent = new Intent();
        intent.putExtra("com.bravelin.extra.CLOSE", close);
        setResult(RESULT_CODE, intent);
        finish();
    }

    /**
     * Returns true only when the request code is 6, an intent is present and its close extra is
     * true; a missing extra counts as false.
     */
    public static boolean getResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != RESULT_CODE) {
            return false;
        }

        if (intent == null) {
            return false;
        }

        return intent.getBooleanExtra("com.bravelin.extra.CLOSE", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle data = intent == null ? null : intent.getExtras();

        // Without extras the fragment has no id to work with, so the activity closes before
        // inflating any layout.
        if (data == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_chat);

        FragmentManager fm = getSupportFragmentManager();

        // After recreation the fragment manager restores the fragment itself, so only the
        // reference is looked up and no second copy is added.
        if (savedInstanceState == null) {
            mFragment = ChatUsersFragment.instance(data);
            fm.beginTransaction().replace(R.id.form, mFragment).commit();
        } else {
            mFragment = (ChatUsersFragment) fm.findFragmentById(R.id.form);
        }
    }

    @Override
    public void onChatMessage(ChatItemRealm chat) {
        // mFragment stays null when the lookup finds nothing, so messages are then dropped.
        if (mFragment == null) {
            return;
        }

        mFragment.onChatMessage(this, chat);
    }

    @Override
    public String getStatEventName() {
        return "Chat users";
    }

    @Override
    public String getChangesScreen() {
        return "chat users";
    }

    @Override
    public boolean isSendingStatsOnPause() {
        return true;
    }

}
