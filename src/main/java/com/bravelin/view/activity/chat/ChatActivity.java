/*
 * Hosts a ChatFragment for one chat. It also offers static entry points that start the chat after
 * login, plus parsers that read a chat id or mute settings out of deep links. startActivity first
 * runs LoginActivity.authorize. Once that succeeds, it opens this activity directly, or opens
 * IntentStarterActivity when a creation, invite or parent-dismiss flag is set. onCreate passes all
 * intent extras to the fragment, and chat messages delivered through BaseActivity are forwarded to
 * that fragment.
 */
package com.bravelin.view.activity.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.apichat.contracts.ChatMuteRequest;
import com.bravelin.chat.ChatBadgeManager;
import com.bravelin.db.realm.chat.ChatItemRealm;
import com.bravelin.tools.DeepLinkHelper;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.IntentStarterActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.chat.ChatFragment;

import timber.log.Timber;

public class ChatActivity extends BaseActivity {
    //region Variables
    private ChatFragment mFragment;
    //endregion

    //region Methods
    public static Intent getStartIntent(final Context context, final String id) {
        final Intent intent = new Intent(context, ChatActivity.class);
        // Only the id is packed here. Other launch options need the IntentStarterActivity path in
        // startActivity.
        intent.putExtra("com.bravelin.extra.ID", id);
        return intent;
    }

    public static void startActivity(final Activity context, final String id) {
        // The plain overload opens an existing chat with every flag off, so it always takes the
        // direct route after login.
        startActivity(context, id, false, false, false, false);
    }

    public static void startActivity(final Activity context, final String id, final boolean isCreation, final boolean showInvite, final boolean dismissParent, final boolean dismissAllActivities) {
        // A null context ends the call before any login check runs.
        if (context == null) return;

        LoginActivity.authorize(context, new SuccessHandler() {
            @Override
            public void onSuccess() {
                // dismissAllActivities on its own does not change the route. It only takes effect
                // when one of the other three flags is also set.
                if (isCreation || showInvite || dismissParent)
                    context.startActivity(
                            IntentStarterActivity.getChatStartIntent(context, id, isCreation, showInvite, dismissParent, dismissAllActivities)
                    );
                else context.startActivity(ChatActivity.getStartIntent(context, id));
            }
        });
    }
    //endregion

    //region Overrides

    @Override //AppCompatActivity
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // A missing intent or missing extras leaves the fragment with no arguments, so the screen
        // closes instead.
        final Bundle args = intent == null ? null : intent.getExtras();
        if (args == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_chat);

        final FragmentManager fm = getSupportFragmentManager();
        // On a fresh start the fragment is built from the extras. After recreation the
        // FragmentManager has already restored it, so only the reference is fetched again, which
        // avoids adding a second copy.
        if (savedInstanceState == null) {
            fm.beginTransaction().replace(R.id.form, mFragment = ChatFragment.instance(args)).commit();
        } else {
            mFragment = (ChatFragment) fm.findFragmentById(R.id.form);
        }
    }

    @Override // BaseActivity
    public void onChatMessage(final ChatItemRealm item) {
        // Messages that arrive before the fragment reference is set are dropped.
        if (mFragment == null) return;
        mFragment.onChatMessage(this, item);
    }

    @Override //AppCompatActivity
    protected void onRestart() {
        // The chat badge is cleared before super each time the user comes back to this screen.
        ChatBadgeManager.instance().clear();
        super.onRestart();
    }

    @Override //BaseActivity
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When ChatUsersActivity.getResult returns true for this result, the chat closes with no
        // transition animation.
        if (ChatUsersActivity.getResult(requestCode, resultCode, data)) {
            this.finish();
            TransitionsHelper.setNone(this);
        }
    }

    @Override // BaseActivity
    public String getStatEventName() {
        return "Chat";
    }

    @Override // BaseActivity
    public String getChangesScreen() {
        return "chat";
    }
    //endregion

    //region DeepLinks

    public static String getChatIdFromDeeplink(final Uri uri) {
        final DeepLinkHelper.DeepLinkInfo info = DeepLinkHelper.getInfo(uri);
        // A link without a module yields null. A module other than chat also yields null.
        if (!info.hasModule()) return null;

        final String id = info.getParameterAsString();
        if (info.is("chat")) return id;
        return null;
    }

    public static ChatMuteRequest getChatInfoFromDeeplink(final Uri uri) {
        if (uri == null) return null;

        final DeepLinkHelper.DeepLinkInfo info = DeepLinkHelper.getInfo(uri);
        if (!info.hasModule()) return null;

        if (!info.is("chat")) return null;

        final ChatMuteRequest request = new ChatMuteRequest();
        request.id = info.getParameterAsString();
        try {
            // The mute level comes from the reason query parameter. Empty gives 0 and "8" gives 8.
            // Non-numeric text such as "x" throws, is caught below, and also gives 0.
            request.level = TextUtils.isEmpty(info.queryParameterReason) ? 0 : Integer.parseInt(info.queryParameterReason);
        } catch (final Throwable e) {
            request.level = 0;
            Timber.e(e);
        }
        return request;
    }
    //endregion

    @Override
    public boolean isSendingStatsOnPause() {
        return true;
    }
}
