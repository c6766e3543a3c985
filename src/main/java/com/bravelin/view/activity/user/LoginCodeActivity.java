/*
 * Runs the multi-step screen where a login code is entered: a ViewPager of LoginCodeBaseFragment
 * pages from LoginCodeTabsPagerAdapter, with a shared Next button, a back arrow and a Resend link.
 * A LoginCodeSession holds the e-mail, phone and mode. It is built from the launch intent, saved
 * state or the global Session, and is written back to the Bundle on save. Fragments drive the
 * screen by posting transition, button-text and progress requests on the Otto bus, which the
 * activity and adapter receive only between onResume and onPause. ProgressComponent follows page
 * changes to set the footer, the Next label and the button's active look. Resend calls either the
 * login-method resend or the contact-email endpoint, with a 15-second cooldown.
 */
package com.bravelin.view.activity.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.adapters.LoginCodeTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.ContactEmailContract;
import com.bravelin.api.contracts.LoginCodeSession;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.session.Session;
import com.bravelin.sms.CodeSmsBroadcastReceiver;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.facebook.FacebookHelper;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.IntentStarterActivity;
import com.bravelin.view.activity.SplashActivity;
import com.bravelin.view.fragment.user.code.LoginCode01CodeFragment;
import com.bravelin.view.fragment.user.code.LoginCodeBaseFragment;
import com.bravelin.view.widget.ProgressButtonWidget;
import com.squareup.otto.Subscribe;

import java.io.Serializable;

import retrofit2.Call;
import retrofit2.Response;

public class LoginCodeActivity extends BaseActivity implements View.OnClickListener {
    private LoginCodeTabsPagerAdapter mAdapter;
    private View mRoot;
    private ImageView mLogo;
    private ImageView mPrev;
    /**
     * Page-change listener that restyles the footer and Next button; it gets its theme only
     * through setUI.
     */
    private ProgressComponent mProgress;
    private ProgressButtonWidget mNext;
    private View mResend;
    private TextView mResendText;
    private View mFooter;
    /**
     * Shared with the fragments through getSession and setSession; _optional holds the launch
     * mode, and mode 2 switches Resend to the contact-email call.
     */
    private LoginCodeSession session;

    /**
     * Request code matched in onActivityResult for the SMS consent result that carries the code
     * message.
     */
    public final static int SMS_CONSENT_REQUEST = 121455;

    public LoginCodeActivity()
    {
        super();
    }

    public static void startActivity(Context context, String emailOrPhone, String phoneOptional, int mode)
    {
        if (context == null)
            return;
        Intent intent = getIntent(context, emailOrPhone, phoneOptional, mode);
        if (intent != null)
            context.startActivity(intent);
    }

    public static Intent getIntent(Context context, String emailOrPhone, String phone, int mode)
    {
        if (context == null)
            return null;
        Intent intent = new Intent(context, LoginCodeActivity.class);
        intent.putExtra("com.bravelin.extra.EMAIL", emailOrPhone);
        intent.putExtra("com.bravelin.extra.PHONE", phone);
        intent.putExtra("com.bravelin.extra.MODE", mode);
        return intent;
    }

    public static boolean requiresLoginConfirmation(LoginResponse response)
    {
        return response != null && response.requiresLoginConfirmation();
    }

    /**
     * Returns false only when called from this screen itself, so that caller handles the code
     * step. Otherwise it returns true: the screen is already on top, a deep link is queued for the
     * splash screen, the login list is left alone, or this screen is started in a fresh task in
     * mode 0, closing the current task's activities.
     */
    public static boolean handleVerifyCode(Context context)
    {
        if (context instanceof LoginCodeActivity)
            return false;
        Activity activity = BaseApplication.getInstance().getCurrentActivity();
        if (activity instanceof LoginCodeActivity)
            return true;
        if (activity instanceof SplashActivity)
            IntentStarterActivity.Temp.pushDeeplink(Uri.parse("beappic://profile/code-verify"));
        else if (!(activity instanceof LoginsActivity))
        {
            Intent intent = LoginCodeActivity.getIntent(context, null, null, 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            if (activity != null) {
                ActivityCompat.finishAffinity(activity);
                TransitionsHelper.setSlideFromLeft(activity);
            }
        }
        return true;
    }

    private void initSession()
    {
        session = new LoginCodeSession();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        if (activity == null) {
            finish();
            return;
        }

        setTitle(R.string.title_activity_login_code);
        setContentView(R.layout.activity_login_code);

        // No session exists yet, so ensureSession takes the saved one or the intent's address and
        // mode (1 from Logins, 2 for the contact e-mail, 0 with no extras).
        ensureSession(savedInstanceState, getIntent());

        // When neither the intent nor saved state gave an address, falls back to the signed-in
        // Session, taking e-mail and phone only if each still needs confirmation.
        if (TextUtils.isEmpty(session._email) && TextUtils.isEmpty(session._phone))
        {
            session._email = Session.instance().requiresEmailConfirmation() ? Session.instance().getEmail() : null;
            session._phone = Session.instance().requiresPhoneConfirmation() ? Session.instance().getPhone() : null;
        }

        mRoot = findViewById(R.id.root);
        mPrev = findViewById(R.id.back);
        mAdapter = new LoginCodeTabsPagerAdapter(getSupportFragmentManager(), session._optional);
        mPager = findViewById(R.id.pager);
        // Keeps every page alive, so fragments stay reachable by index through getBaseFragment.
        mPager.setOffscreenPageLimit(mAdapter.getCount());
        mPager.setAdapter(mAdapter);
        mFooter = findViewById(R.id.footer);
        mProgress = new ProgressComponent(activity, mPager, mAdapter);
        // Runs before setUI, so ProgressComponent has no theme yet: it sets the footer and label,
        // but leaves the button look unchanged.
        onCurrentPageSelected(false);

        mResend = findViewById(R.id.resend);
        mResendText = findViewById(R.id.resend_text);
        mNext = new ProgressButtonWidget(findViewById(R.id.next), this);

        mPager.addOnPageChangeListener(mProgress);
        ViewHelper.setClickListener(this, mResend, mPrev);
        if (!Session.instance().exists())
            FacebookHelper.callFacebookLogout();
        setUI();
    }

    private void setUI()
    {
        Activity activity = getActivity();
        if (activity == null)
            return;
        UITheme ui = UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));
        // Colours are reapplied only on the first call or when dark mode flips, so onResume
        // repeats this cheaply.
        boolean isChanged = mUI == null || mUI.isDark() != ui.isDark();
        mUI = ui;
        if (isChanged)
        {
            setStatusBarColor(mUI.getBackgroundColor(), !mUI.isDark(), getWindow());
            ViewHelper.setBackgroundColorInt(mRoot, ui.getBackgroundColor());
            ViewHelper.setTintInt(mPrev, ui.getBackgroundTextColor());
            ViewHelper.setTintInt(mLogo, ui.getBackgroundTextColor());
            if (mProgress != null)
                mProgress.setUI(mUI);
            ViewHelper.setTextColorInt(mResendText, ui.getPrimaryColor());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUI();

        // Registration is paired with onPause in reverse order, so Otto sees each subscriber
        // registered exactly once while visible.
        CommunityRepository.instance().getBus().register(this);
        CommunityRepository.instance().getBus().register(mAdapter);
    }

    @Override
    protected void onPause() {
        CommunityRepository.instance().getBus().unregister(mAdapter);
        CommunityRepository.instance().getBus().unregister(this);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        setToState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onCreate has already set the session, so with a null intent this only replaces it when
        // the session became null.
        ensureSession(savedInstanceState, null);
    }

    @Keep
    @Subscribe
    public void onData(LoginCodeTabsPagerAdapter.TransitionRequest transition) {
        if (transition == null || mPager == null)
            return;
        // The increment is relative: on page 1 an increment of -1 moves to page 0.
        mPager.setCurrentItem(getItemIndex(transition.getIncrement()), transition.animate());
    }

    @Keep
    @Subscribe
    public void onData(LoginCodeTabsPagerAdapter.TransitionStepRequest transition) {
        if (transition == null || mPager == null || mAdapter == null)
            return;
        // Steps are logical numbers, mapped to pager positions by the adapter.
        mPager.setCurrentItem(mAdapter.getStepIndex(transition.getStep()), transition.animate());
    }

    @Keep
    @Subscribe
    public void onData(LoginCodeTabsPagerAdapter.ButtonTextRequest request) {
        if (request == null)
            return;
        ViewHelper.set(mNext.getTextView(), request.getTextResId());
    }

    @Keep
    @Subscribe
    public void onData(LoginCodeTabsPagerAdapter.ButtonProgressRequest request) {
        if (request == null)
            return;
        toggleProgress(request.isProgressVisible());
    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (!Session.instance().exists())
            FacebookHelper.callFacebookLogout();
    }

    @Override
    public void onClick(View v) {
        int resId = v.getId();
        if (resId == R.id.back)
        {
            // A false result means the first page was showing, so the screen closes.
            if (!performBack())
                finish();
        }
        else if (resId == R.id.next)
            performNext();
        else if (resId == R.id.resend)
            attemptResend();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case SMS_CONSENT_REQUEST:
                if (resultCode == Activity.RESULT_OK)
                {
                    // Get SMS message content
                    String message = data.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
                    // Keeps only the digits of the message; a message with none leaves the code
                    // page untouched.
                    String code = CodeSmsBroadcastReceiver.extractDigits(message);
                    if (TextUtils.isEmpty(code))
                        return;

                    // Step 1 is the code-entry page; its index comes from the adapter and the
                    // fragment is cast to LoginCode01CodeFragment.
                    LoginCode01CodeFragment f = (LoginCode01CodeFragment) mAdapter.getBaseFragment(mAdapter.getStepIndex(1));
                    if (f != null)
                        f.onCode(new CodeSmsBroadcastReceiver.CodeFound(code.trim()));
                }
                break;
        }
    }

    public void onCurrentPageSelected(boolean delay)
    {
        // Fields are read when the action runs, so a delayed call uses the page current one second
        // later.
        Runnable action = () -> {
            if (mProgress != null && mPager != null) {
                mProgress.onPageSelected(mPager.getCurrentItem());
            }
        };
        if (delay)
        {
            new Handler().postDelayed(action, 1000);
            return;
        }
        action.run();
    }

    private void attemptResend()
    {
        // Ignored while a request is running or during the cooldown, which the reduced alpha
        // marks.
        if (mNext.isProgress() || mResend.getAlpha() < 1.0f)
            return;
        initCoolDown(mResend);
        toggleProgress(true);
        retrofit2.Callback<Void> callback = new retrofit2.Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                Activity activity = getActivity();
                // With no activity left, the response is dropped and the progress state is not
                // reset.
                if (activity != null)
                {
                    toggleProgress(false);
                    if (response.isSuccessful())
                    {
                        Toast.makeText(activity, R.string.code_resent, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // handleAPIErrors reports whether it handled the status; if not, a generic
                    // error is shown.
                    if (!LoginActivity.handleAPIErrors(activity, response.code(), false))
                        showUnknownAPIError();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                toggleProgress(false);
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                showUnknownAPIError();
            }
        };
        // Mode 2 with an e-mail re-sends through contactEmailSet; the session e-mail is the
        // address it targets.
        if (session._optional == 2 && !TextUtils.isEmpty(session._email))
        {
            ContactEmailContract contract = new ContactEmailContract();
            contract.email = session._email;
            AppicClient client = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());
            client.contactEmailSet(contract).enqueue(callback);
            return;
        }
        // E-mail wins when both are set; the phone is used only when the e-mail is empty.
        String type = TextUtils.isEmpty(session._email) ? "phone" : "email";
        AppicClient client = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());
        client.loginMethodVerifyResend(type)
                .enqueue(callback);
    }

    private void initCoolDown(View resend)
    {
        ViewHelper.setAlpha(resend, .3f);
        // Alpha returns to 1 after 15 000 ms, which re-enables attemptResend.
        new Handler().postDelayed(() -> ViewHelper.setAlpha(resend, 1), 15000);
    }

    private int getItemIndex(int i)
    {
        // Offset from the pager's current page: with page 2 current, 0 gives 2 and -1 gives 1.
        return mPager.getCurrentItem() + i;
    }

    @Override
    public void onBackPressed() {
        if (!performBack())
            super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        TransitionsHelper.setSlideFromRight(this);
    }

    /**
     * Blocked while a request runs; otherwise the current page's fragment decides what Next does
     * through accept().
     */
    public boolean performNext()
    {
        if (mNext.isProgress())
            return false;
        hideKeyboard(this);
        if (mAdapter == null)
            return false;
        LoginCodeBaseFragment f = mAdapter.getBaseFragment(getItemIndex(0));
        if (f == null)
            return false;
        return f.accept();
    }

    /**
     * Returns true when the fragment or a page step consumed the back action. False on the first
     * page; callers then finish the screen. Back is ignored while a request runs.
     */
    public boolean performBack()
    {
        hideKeyboard(this);
        if (mNext != null && mNext.isProgress())
            return true;
        if (mAdapter != null)
        {
            LoginCodeBaseFragment f = mAdapter.getBaseFragment(getItemIndex(0));
            if (f != null && f.onBackPressed())
                return true;
        }
        if (mPager != null)
        {
            // Already on the first page, so nothing is consumed and the caller closes the screen.
            if (getItemIndex(0) == 0)
                return false;
            // Moves back one page with animation, for example from page 2 to page 1.
            mPager.setCurrentItem(getItemIndex(-1), true);
            return true;
        }
        return false;
    }

    /**
     * Compares by identity against the fragment at the pager's current position.
     */
    public boolean isCurrent(LoginCodeBaseFragment fragment)
    {
        return fragment == mAdapter.getBaseFragment(getItemIndex(0));
    }

    @Nullable
    @Override
    public String getStatEventName() {
        return "Login code";
    }

    /**
     * These three overrides fix this screen's settings for the base activity: a "Login code" stats
     * name, true for isChangesDisabled, and sending stats on pause.
     */
    @Override
    protected boolean isChangesDisabled() {
        return true;
    }

    @Override
    public boolean isSendingStatsOnPause() {
        return true;
    }

    /**
     * Mode comes from the intent, else 0. Mode 2 always rebuilds: it takes the saved session if
     * present, then overwrites e-mail, phone and mode from the intent. Other modes keep an
     * existing session; if there is none, a saved one is used, or else a new one is filled from
     * the intent.
     */
    private void ensureSession(Bundle state, Intent intent)
    {
        int mode = 0;
        if (intent != null)
            mode = intent.getIntExtra("com.bravelin.extra.MODE", 0);
        if (mode == 2 || session == null)
        {
            if (state != null)
            {
                session = getFromState(state);
                if (mode != 2 && session != null)
                    return;
            }
            if (session == null)
                initSession();
            if (intent != null)
            {
                session._email = intent.getStringExtra("com.bravelin.extra.EMAIL");
                session._phone = intent.getStringExtra("com.bravelin.extra.PHONE");
                session._optional = mode;
            }
        }
    }

    @Nullable
    private LoginCodeSession getFromState(Bundle state)
    {
        if (state == null)
            return null;
        if (!state.containsKey("com.bravelin.extra.SESSIONID"))
            return null;
        // From Android 13 the typed getter is used; older versions check the type by hand, so a
        // wrong type yields null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return state.getSerializable("com.bravelin.extra.SESSIONID", LoginCodeSession.class);

        Serializable s = state.getSerializable("com.bravelin.extra.SESSIONID");
        return s instanceof LoginCodeSession ? (LoginCodeSession)s : null;
    }

    private void setToState(Bundle state)
    {
        if (state == null)
            return;
        if (session == null)
        {
            // Removes the key, so an earlier saved session is not restored later.
            state.remove("com.bravelin.extra.SESSIONID");
            return;
        }
        state.putSerializable("com.bravelin.extra.SESSIONID", session);
    }

    public LoginCodeSession getSession()
    {
        // With no state or intent this only creates an empty session if none exists, so the result
        // is never null.
        ensureSession(null, null);
        return session;
    }

    public void setSession(LoginCodeSession session)
    {
        this.session = session;
    }

    public void toggleNextActive(boolean b)
    {
        if (mUI == null)
            return;
        Activity activity = getActivity();
        if (activity == null)
            return;
        // Four backgrounds chosen by active and dark; for example inactive in dark mode gives
        // bg_appic_dark_inactive_8dp with gray_ae text.
        mNext.setBackgroundResource(b ? mUI.isDark() ? R.drawable.bg_appic_dark_8dp : R.drawable.bg_appic_8dp : mUI.isDark() ? R.drawable.bg_appic_dark_inactive_8dp : R.drawable.bg_appic_inactive_8dp);
        mNext.setTextColorInt(b ? mUI.getPrimaryTextColor() : ContextCompat.getColor(activity, R.color.gray_ae));
    }

    public void toggleProgress(boolean visible)
    {
        mNext.toggleProgress(visible);
        // Resend is hidden while a request is in progress, so it cannot start a second call.
        ViewHelper.setVisibleOrInvisible(mResend, !visible);
    }

    public void toggleFooter(boolean visible)
    {
        ViewHelper.setVisible(mFooter, visible);
    }

    public <T extends Serializable> void finishWithResult(T result, int mode)
    {
        finishWithOk();
    }

    /**
     * Looks up the footer, Next and back views of the same layout itself, and wraps the Next view
     * in a second ProgressButtonWidget with no click listener.
     */
    public static class ProgressComponent implements ViewPager.OnPageChangeListener{
        private final Activity activity;
        private final ViewPager pager;
        private final LoginCodeTabsPagerAdapter adapter;
        private final View mFooter;
        private final ProgressButtonWidget mNext;
        private final View mPrev;
        private UITheme mUI;

        public ProgressComponent(Activity activity, ViewPager pager, LoginCodeTabsPagerAdapter adapter)
        {
            this.activity = activity;
            this.pager = pager;
            this.adapter = adapter;

            mFooter = activity.findViewById(R.id.footer);
            mNext = new ProgressButtonWidget(activity.findViewById(R.id.next), null);
            mPrev = activity.findViewById(R.id.back);
        }

        public void setUI(UITheme ui)
        {
            mUI = ui;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            if (adapter == null || mNext == null)
                return;
            LoginCodeBaseFragment f = adapter.getBaseFragment(position);
            if (f != null)
                toggleFooterVisible(f.isFooterVisible());
            // Only the last page reads as verify code: with 3 pages, position 2 shows it and
            // positions 0 and 1 show next.
            mNext.setText(position == adapter.getCount() - 1 ? R.string.login_action_verify_code : R.string.action_next);
            if (f != null)
                toggleNextActive(f.validate());
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        public void toggleFooterVisible(boolean visible)
        {
            ViewHelper.setVisible(mFooter, visible);
        }

        public void toggleNextActive(boolean b)
        {
            // Does nothing until the activity has passed a theme through setUI.
            if (mUI == null || activity == null)
                return;
            mNext.setBackgroundResource(b ? mUI.isDark() ? R.drawable.bg_appic_dark_8dp : R.drawable.bg_appic_8dp : mUI.isDark() ? R.drawable.bg_appic_dark_inactive_8dp : R.drawable.bg_appic_inactive_8dp);
            mNext.setTextColorInt(b ? mUI.getPrimaryTextColor() : ContextCompat.getColor(activity, R.color.gray_ae));
        }
    }
}
