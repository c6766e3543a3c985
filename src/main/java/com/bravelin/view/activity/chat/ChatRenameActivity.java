/*
 * Renames an existing chat. The chat id and details arrive as extras, ChatRenameFragment holds the
 * new name, and the next button sends a rename request through the chat service. The activity
 * closes itself at once when the id is missing or empty, and again after a successful rename. The
 * footer and the next-button background are switched through public toggles, and the button starts
 * greyed out.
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
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.apichat.contracts.ChatRenameRequest;
import com.bravelin.apichat.retrofit.AppicChatClient;
import com.bravelin.apichat.retrofit.AppicChatServiceGenerator;
import com.bravelin.chat.ChatUI;
import com.bravelin.session.Session;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.fragment.chat.ChatRenameFragment;
import com.bravelin.view.widget.ProgressButtonWidget;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatRenameActivity extends BaseActivity implements View.OnClickListener {
    //region Variables
    private AppicChatClient mService;
    private ChatRenameFragment mFragment;

    private ProgressBar mProgress;
    private View mClose, mPrev, mFooter;
    private ProgressButtonWidget mNext;

    private TextView mTitleText;

    /**
     * Id of the chat being renamed. It is read once in onCreate and sent with every rename
     * request.
     */
    private String mId;
    //endregion

    //region Methods

    public static Intent getStartIntent(final Context context, final String id, final String details) {
        final Intent intent = new Intent(context, ChatRenameActivity.class);
        intent.putExtra("com.bravelin.extra.ID", id);
        // Details travel in the same extras bundle that ChatRenameFragment.instance receives.
        intent.putExtra("com.bravelin.extra.DETAILS", details);
        return intent;
    }

    public static void startActivity(final Context context, final String id, final String details) {
        if (context == null) return;
        context.startActivity(getStartIntent(context, id, details));
    }

    //endregion

    //region Overrides

    @Override //AppCompatActivity
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat_rename);

        final Intent intent = getIntent();
        final Bundle bundle = intent == null ? null : intent.getExtras();
        if (bundle == null) {
            finish();
            return;
        }

        // Assigns and tests in one step. An absent or empty id closes the screen before any
        // service client or fragment is created.
        if (TextUtils.isEmpty(mId = bundle.getString("com.bravelin.extra.ID"))) {
            finish();
            return;
        }

        // The chat client is built with the session token current at creation time.
        mService = AppicChatServiceGenerator.createService(Session.instance().getToken());

        final FragmentManager fm = getSupportFragmentManager();
        // A new fragment is added only on a fresh start. After recreation the restored instance is
        // reused.
        if (savedInstanceState == null) {
            fm.beginTransaction().replace(R.id.form, mFragment = ChatRenameFragment.instance(bundle)).commit();
        } else {
            mFragment = (ChatRenameFragment) fm.findFragmentById(R.id.form);
        }

        mTitleText = findViewById(R.id.title_text);

        mClose = findViewById(R.id.close);

        mNext = new ProgressButtonWidget(findViewById(R.id.next), null);
        mPrev = findViewById(R.id.back);
        mFooter = findViewById(R.id.footer);

        // Back, close and next all route to onClick below.
        ViewHelper.setClickListener(this, mClose, mNext.getRoot(), mPrev);

        // Next starts greyed out until toggleNextActive(true) is called.
        toggleNextActive(false);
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
                // An invalid name shakes the footer and sends no request.
                if (!mFragment.validate()) {
                    ViewHelper.shake(mFooter);
                    break;
                }

                showProgress(true);
                // The request pairs the stored chat id with the name currently entered in the
                // fragment.
                final ChatRenameRequest request = new ChatRenameRequest(mId, mFragment.getName());
                // The response has a Void body, so success is judged on the status code alone.
                mService.chatRename(request).enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(final Call<Void> call, final Response<Void> response) {
                        // Progress is turned off first in both callbacks so the button never stays
                        // spinning.
                        showProgress(false);
                        // A non-2xx reply is shown through ChatUI.handleError and logged with its
                        // raw body, and the screen stays open for another try.
                        if (!response.isSuccessful()) {
                            final String error = APIFabricLoggingInterceptor.bodyToString(response);
                            ChatUI.handleError(ChatRenameActivity.this, error);
                            APIFabricLoggingInterceptor.logAPIException(call.request(), error);
                            return;
                        }

                        final Activity activity = getActivity();
                        if (activity == null) return;
                        // No result is set before finishing, so the caller only sees this screen
                        // close.
                        activity.finish();
                    }

                    @Override
                    public void onFailure(final Call<Void> call, final Throwable t) {
                        // Transport failures are logged with the request, and a generic error is
                        // shown.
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
        if (mNext != null) mNext.toggleProgress(show);
    }

    public void toggleFooter(final boolean show) {
        ViewHelper.setVisible(mFooter, show);
    }

    public void toggleNextActive(final boolean isActive) {
        // Swaps between the highlighted and grey backgrounds; click handling stays the same either
        // way.
        mNext.setBackgroundResource(isActive ? R.drawable.bg_appic_24dp : R.drawable.bg_gray_24dp);
    }

    @Override // BaseActivity
    public String getStatEventName() {
        return "Chat rename";
    }

    @Override
    public boolean isSendingStatsOnPause() {
        return true;
    }
    //endregion
}
