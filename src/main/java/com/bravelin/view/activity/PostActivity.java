/*
 * Opens a single community post by uuid inside PostFragment, passing a view hint under the PAGE
 * extra. Callers can launch it plainly or for a result. The post screen reports back through
 * finishWithResult, which sends result code 5 with the post uuid, or through
 * finishWithResultBlocked, which sends 55. The static getResult and getResultBlocked helpers
 * decode those replies in the caller's onActivityResult. Back presses go to the fragment first.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;

import com.bravelin.R;
import com.bravelin.api.data.community.Post;
import com.bravelin.view.fragment.PostFragment;

public class PostActivity extends BaseActivity {
    /**
     * 5 serves both as the request code for startActivityForResult and as the result code set by
     * finishWithResult.
     */
    private static final int RESULT_CODE = 5;
    private static final int RESULT_CODE_BLOCKED = 55;

    private PostFragment mFragment;

    public static Intent getStartIntent(Context context, String postUuid, String changeView) {
        Intent intent = new Intent(context, PostActivity.class);
        intent.putExtra("com.bravelin.extra.UUID", postUuid);
        // The changeView string is stored under the PAGE key for PostFragment to read.
        intent.putExtra("com.bravelin.extra.PAGE", changeView);
        return intent;
    }

    public static void startActivity(Activity context, String postUuid, String changeView) {
        if (context == null) return;
        if (TextUtils.isEmpty(postUuid)) return;

        context.startActivity(getStartIntent(context, postUuid, changeView));
    }

    /**
     * Results are only delivered when launched this way. Plain startActivity gets no reply.
     */
    public static void startActivityForResult(Activity context, String postUuid, String changeView) {
        if (context == null) return;
        if (TextUtils.isEmpty(postUuid)) return;

        context.startActivityForResult(getStartIntent(context, postUuid, changeView), RESULT_CODE);
    }

    public void finishWithResult(Post data) {
        Intent result = new Intent();

        // The uuid extra is null when no post is passed.
        result.putExtra("com.bravelin.extra.UUID", data == null ? null : data.getUuid());

        setResult(RESULT_CODE, result);
        finish();
    }

    public void finishWithResultBlocked() {
        Intent result = new Intent();

        setResult(RESULT_CODE_BLOCKED, result);
        finish();
    }

    public static String getResult(int requestCode, int resultCode, Intent data) {
        // Only the request code is checked. A blocked reply under request code 5 carries no UUID
        // extra, so it yields null here.
        if (requestCode != RESULT_CODE) return null;

        if (data == null)
            return null;

        return data.getStringExtra("com.bravelin.extra.UUID");
    }

    public static boolean getResultBlocked(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked, so the request code and data do not matter.
        return resultCode == RESULT_CODE_BLOCKED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extras = intent == null ? null : intent.getExtras();
        // An intent without extras gives the fragment nothing to load, so the screen closes.
        if (extras == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_post);

        FragmentManager fm = getSupportFragmentManager();
        // The fragment is created once. After recreation the restored instance is looked up in
        // R.id.form.
        if (savedInstanceState == null) {
            mFragment = PostFragment.instance(extras);
            fm.beginTransaction()
                    .replace(R.id.form, mFragment)
                    .commit();

        } else {
            mFragment = (PostFragment) fm.findFragmentById(R.id.form);
        }
    }

    @Override
    public boolean isSendingStatsOnPause() {
        return true;
    }

    @Override
    public String getStatEventName() {
        return "Post";
    }

    @Override
    public String getChangesScreen() {
        return "space post comments";
    }

    @Override
    public void onBackPressed() {
        // The fragment can consume the back press by returning true. Otherwise the default
        // behaviour closes the activity.
        if (mFragment != null && mFragment.onBackPressed()) {
            return;
        }

        super.onBackPressed();
    }
}
