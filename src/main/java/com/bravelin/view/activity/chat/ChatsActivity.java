/*
 * Shows the chat list in a ChatsFragment, reached through startActivity only after
 * LoginActivity.authorize reports success. The chat badge count is cleared each time the screen is
 * opened that way and again whenever it restarts from the stopped state. As a result the badge
 * resets both on entry and on return from another screen.
 */
package com.bravelin.view.activity.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.chat.ChatBadgeManager;
import com.bravelin.db.realm.chat.ChatItemRealm;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.chat.ChatsFragment;
import com.bravelin.view.widget.toolbar.MainToolbarWidget;

public class ChatsActivity extends BaseActivity {

    private ChatsFragment mFragment;

    public static Intent getStartIntent(Context context) {
        return new Intent(context, ChatsActivity.class);
    }

    public static void startActivity(final Activity activity) {
        if (activity == null) {
            return;
        }

        // The intent is started only inside the success callback, so this method never opens the
        // screen for a user whose authorization fails.
        LoginActivity.authorize(activity, new SuccessHandler() {
            @Override
            public void onSuccess() {
                // Clearing happens before the activity starts, so the badge is reset even if the
                // screen takes a moment to appear.
                ChatBadgeManager.instance().clear();
                activity.startActivity(getStartIntent(activity));
                TransitionsHelper.setNone(activity);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chats);
        setChatsActive();

        FragmentManager fm = getSupportFragmentManager();

        if (savedInstanceState == null) {
            mFragment = ChatsFragment.instance();
            fm.beginTransaction().replace(R.id.form, mFragment).commit();
        } else {
            mFragment = (ChatsFragment) fm.findFragmentById(R.id.form);
        }
    }

    /**
     * Incoming chat messages are ignored on this screen; nothing is forwarded to the list
     * fragment.
     */
    @Override
    public void onChatMessage(ChatItemRealm chat) {

    }

    /**
     * Does nothing when the base activity supplies no main toolbar.
     */
    private void setChatsActive() {
        MainToolbarWidget toolbar = getMainToolbar();
        if (toolbar != null) {
            toolbar.setChatsActive(false);
        }
    }

    @Override
    protected void onRestart() {
        // Runs on every return from the stopped state, matching the clear done when the screen is
        // first opened.
        ChatBadgeManager.instance().clear();
        super.onRestart();
    }

    @Override
    public String getStatEventName() {
        return "Chat overview";
    }

    @Override
    public String getChangesScreen() {
        return "chats";
    }

    @Override
    public boolean isSendingStatsOnPause() {
        return true;
    }

}
