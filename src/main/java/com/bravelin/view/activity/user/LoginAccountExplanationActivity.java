/*
 * Shows an explanation screen for the login account, with HTML text and an agreement line whose
 * terms and privacy phrases are clickable. setUI builds the theme for the current dark mode and
 * recolours the views only when that mode differs from the last one. It runs on create and again
 * on every resume, so a mode change made while paused is picked up. setAgreement depends on mUI,
 * so it must run after setUI has assigned it.
 */
package com.bravelin.view.activity.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravelin.R;
import com.bravelin.api.data.UITheme;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.ui.SpanClickable;
import com.bravelin.view.activity.BaseActivity;

public class LoginAccountExplanationActivity extends BaseActivity implements View.OnClickListener {

    private View mRoot;
    private ImageView mBack;
    private ImageView mLogo;
    private TextView mTitle;
    private TextView mText;
    private TextView mAgreementText;

    /**
     * Returns null for a null context, which startActivity checks before launching.
     */
    public static Intent getIntent(Context context)
    {
        if (context == null)
            return null;

        return new Intent(context, LoginAccountExplanationActivity.class);
    }

    public static void startActivity(Context context)
    {
        if (context == null)
            return;

        Intent intent = getIntent(context);
        if (intent == null)
            return;

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        if (activity == null)
        {
            finish();
            return;
        }

        setTitle(R.string.app_name);

        setContentView(R.layout.activity_login_account_explanation);

        mRoot = findViewById(R.id.root);
        mBack = findViewById(R.id.back);
        mLogo = findViewById(R.id.logo);
        mTitle = findViewById(R.id.title);

        mText = findViewById(R.id.text);
        // Both strings are parsed as HTML, so markup in the string resources is rendered rather
        // than shown literally.
        ViewHelper.setOrHide(mText, Html.fromHtml(activity.getString(R.string.account_explanation_text)));

        mAgreementText = findViewById(R.id.agreement);
        ViewHelper.setOrHide(mAgreementText, Html.fromHtml(activity.getString(R.string.agreement_acceptance)));

        ViewHelper.setClickListener(this, mBack);

        setUI();
        setAgreement();
    }

    private void setAgreement()
    {
        Activity activity = getActivity();
        if (activity == null)
            return;

        ViewHelper.setTextColorInt(mAgreementText, mUI.getBackgroundTextColor());

        // Each call wraps occurrences of the given phrase in a span drawn in the primary colour. A
        // click on the span routes to BaseActivity.onOptionsItemSelected with the terms or privacy
        // action id.
        ViewHelper.setTextOccurrences(mAgreementText,
                new SpanClickable((View v) -> BaseActivity.onOptionsItemSelected(activity, R.id.action_terms), mUI.getPrimaryColor(), true),
                getString(R.string.agreement_acceptance_terms));

        ViewHelper.setTextOccurrences(mAgreementText,
                new SpanClickable((View v) -> BaseActivity.onOptionsItemSelected(activity, R.id.action_privacy_policy), mUI.getPrimaryColor(), true),
                getString(R.string.agreement_acceptance_privacy));
    }

    private void setUI()
    {
        Activity activity = getActivity();
        if (activity == null)
            return;

        UITheme newUI = UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));
        // Colours are only re-applied when the dark mode setting has changed
        boolean colorsChanged = mUI == null || !mUI.isDark() == newUI.isDark();

        mUI = newUI;

        if (!colorsChanged)
            return;

        setStatusBarColor(mUI.getBackgroundColor(), !mUI.isDark(), getWindow());

        ViewHelper.setBackgroundColorInt(mRoot, newUI.getBackgroundColor());
        ViewHelper.setTintInt(mBack, mUI.getBackgroundTextColor());
        ViewHelper.setTintInt(mLogo, newUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mTitle, mUI.getBackgroundTextColor());
        ViewHelper.setTextColorInt(mText, mUI.getBackgroundTextColor());

        // Re-applies the agreement colour and spans using the new theme's colours.
        setAgreement();
    }

    @Override
    protected void onResume() {
        super.onResume();

        setUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View view)
    {
        // Only the back button is registered in onCreate, so any other id falls through with no
        // effect.
        switch (view.getId())
        {
            case R.id.back:
                finish();
                break;
        }
    }

    @Override
    public String getStatEventName()
    {
        return "Login account explanation";
    }

    @Override
    public boolean isSendingStatsOnPause()
    {
        return true;
    }

    @Override
    protected boolean isChangesDisabled()
    {
        return true;
    }
}
