/*
 * Creates a chat from the form in ChatAddFragment and, on success, opens the new chat and closes
 * itself. The optional event id extra picks the title and button texts. The fragment's mode picks
 * the backend: group chats go through the main API client, event chats through the chat service
 * client, both built with the session token. Both requests follow the same path: validate, show
 * progress on the next button, then report a server error, report an unknown error for an empty
 * body, or start ChatActivity with the new id as a creation. The next button starts greyed out and
 * is restyled through toggleNextActive.
 */
package com.bravelin.view.activity.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.api.contracts.ChatCreateRequest;
import com.bravelin.api.contracts.ChatCreateResponse;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.apichat.data.Chat;
import com.bravelin.apichat.retrofit.AppicChatClient;
import com.bravelin.apichat.retrofit.AppicChatServiceGenerator;
import com.bravelin.chat.ChatUI;
import com.bravelin.session.Session;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.fragment.chat.ChatAddFragment;
import com.bravelin.view.widget.ProgressButtonWidget;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatAddActivity extends BaseActivity implements View.OnClickListener {
    //region Variables
    private AppicClient mService;
    /**
     * Chat service client, used only for event-mode creation.
     */
    private AppicChatClient mServiceChat;
    /**
     * Form fragment that supplies validation, mode, name, type and external id for the request.
     */
    private ChatAddFragment mFragment;

    private ProgressBar mProgress;
    private View mClose, mPrev, mFooter;
    private ProgressButtonWidget mNext;

    private TextView mTitleText;
    //endregion

    //region Methods

    public static Intent getStartIntent(final Context context, final Integer eventId) {
        final Intent intent = new Intent(context, ChatAddActivity.class);
        // The extra is left out when no event id is given. onCreate then reads -1 and shows the
        // plain group-chat texts.
        if (eventId != null) intent.putExtra("com.bravelin.extra.EVENTID", eventId);
        return intent;
    }

    public static void startActivity(final Context context, final Integer eventId) {
        if (context == null) return;
        context.startActivity(getStartIntent(context, eventId));
    }

    //endregion

    //region Overrides

    @Override //AppCompatActivity
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The bundle may be null when no event id was given, and it is passed to
        // ChatAddFragment.instance as is.
        final Bundle bundle = getIntent().getExtras();

        setContentView(R.layout.activity_chat_add);

        // Both clients are built with the token current at creation time.
        mService = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());
        mServiceChat = AppicChatServiceGenerator.createService(Session.instance().getToken());

        final FragmentManager fm = getSupportFragmentManager();
        // On a fresh start a new fragment is added. After recreation the restored one is looked
        // up, so the form is not duplicated.
        if (savedInstanceState == null) {
            fm.beginTransaction().replace(R.id.form, mFragment = ChatAddFragment.instance(bundle)).commit();
        } else {
            mFragment = (ChatAddFragment) fm.findFragmentById(R.id.form);
        }

        mTitleText = findViewById(R.id.title_text);

        mClose = findViewById(R.id.close);

        mNext = new ProgressButtonWidget(findViewById(R.id.next), null);
        mPrev = findViewById(R.id.back);
        mFooter = findViewById(R.id.footer);

        // Only a positive event id counts as an event. An absent extra reads as -1, and 0 or
        // negative ids also get the group texts.
        adjustType(bundle != null && bundle.getInt("com.bravelin.extra.EVENTID", -1) > 0);
        ViewHelper.setClickListener(this, mClose, mNext.getRoot(), mPrev);

        // Next starts with the grey background and changes only when toggleNextActive(true) is
        // called.
        toggleNextActive(false);
    }

    private void adjustType(final boolean isEvent) {
        ViewHelper.set(mTitleText, isEvent ? R.string.chat_add_event_title : R.string.chat_add_title);
        if (mNext != null) mNext.setText(isEvent ? R.string.action_create_chat : R.string.action_create_group);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.back:
            case R.id.close:
                finish();
                break;
            case R.id.next:
                if (mFragment == null) break;
                // An invalid form shakes the footer and sends nothing.
                if (!mFragment.validate()) {
                    ViewHelper.shake(mFooter);
                    break;
                }

                // Every callback below turns progress off first, so the button never stays
                // spinning after a reply or a failure.
                showProgress(true);
                // Non-event mode posts a group chat through the main API. The break after it keeps
                // the event request below from also being sent.
                if (!mFragment.isModeEvent()) {
                    final ChatCreateRequest request = new ChatCreateRequest(mFragment.getName(), "group");
                    mService.chatAdd(request).enqueue(new Callback<ChatCreateResponse>() {
                        @Override
                        public void onResponse(final Call<ChatCreateResponse> call, final Response<ChatCreateResponse> response) {
                            showProgress(false);
                            // A non-2xx reply is shown through ChatUI.handleError and logged with
                            // its raw body.
                            if (!response.isSuccessful()) {
                                final String error = APIFabricLoggingInterceptor.bodyToString(response);
                                ChatUI.handleError(ChatAddActivity.this, error);
                                APIFabricLoggingInterceptor.logAPIException(call.request(), error);
                                return;
                            }

                            final ChatCreateResponse body = response.body();
                            // A successful reply without a chat uuid is still treated as an error.
                            if (body == null || TextUtils.isEmpty(body.chat_uuid)) {
                                showUnknownAPIError();
                                return;
                            }

                            final Activity activity = getActivity();
                            if (activity == null) return;
                            // isCreation is true, so ChatActivity.startActivity opens the chat
                            // through IntentStarterActivity after login.
                            ChatActivity.startActivity(activity, body.chat_uuid, true, false, false, false);
                            // Finishing removes the form from the back stack once the chat has
                            // been started.
                            activity.finish();
                        }

                        @Override
                        public void onFailure(final Call<ChatCreateResponse> call, final Throwable t) {
                            showProgress(false);
                            // Network or parse failures are logged with the request, and a generic
                            // error is shown.
                            APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                            showUnknownAPIError();
                        }
                    });
                    break;
                }
                // Event mode creates the chat through the chat service, using the fragment's name,
                // type and external id plus the current user's uuid, with false as the last
                // argument.
                mServiceChat.chatCreate(new com.bravelin.apichat.contracts.ChatCreateRequest(mFragment.getName(), mFragment.getType(), mFragment.getExternalId(), Session.instance().getUuid(), false)).enqueue(new Callback<Chat>() {
                    @Override
                    public void onResponse(final Call<Chat> call, final Response<Chat> response) {
                        showProgress(false);
                        if (!response.isSuccessful()) {
                            final String error = APIFabricLoggingInterceptor.bodyToString(response);
                            ChatUI.handleError(ChatAddActivity.this, error);
                            APIFabricLoggingInterceptor.logAPIException(call.request(), error);
                            return;
                        }

                        final Chat body = response.body();
                        // Here the new chat's id is the id field, where group mode uses chat_uuid.
                        if (body == null || TextUtils.isEmpty(body.id)) {
                            showUnknownAPIError();
                            return;
                        }

                        final Activity activity = getActivity();
                        if (activity == null) return;
                        ChatActivity.startActivity(activity, body.id, true, false, false, false);
                        activity.finish();
                    }

                    @Override
                    public void onFailure(final Call<Chat> call, final Throwable t) {
                        showProgress(false);
                        APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                        showUnknownAPIError();
                    }
                });
                break;
        }
    }

    @Override
    public void showProgress(final boolean show) {
        // Progress is shown on the next button itself; mNext is null-checked before use.
        if (mNext != null) mNext.toggleProgress(show);
    }

    public void toggleFooter(final boolean show) {
        ViewHelper.setVisible(mFooter, show);
    }

    public void toggleNextActive(final boolean isActive) {
        // The active state swaps the grey background for the highlighted one. It changes looks
        // only, since clicks are handled the same either way.
        mNext.setBackgroundResource(isActive ? R.drawable.bg_appic_24dp : R.drawable.bg_gray_24dp);
    }

    @Override // BaseActivity
    public String getStatEventName() {
        return "Chat add";
    }

    @Override // BaseActivity
    public String getChangesScreen() {
        return "chat add";
    }

    @Override
    public boolean isSendingStatsOnPause() {
        return true;
    }
    //endregion
}
