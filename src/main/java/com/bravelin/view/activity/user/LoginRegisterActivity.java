/*
 * Runs a multi-step login and registration flow as pages of a ViewPager, one fragment per step. A
 * RegisterSession, built from saved state, intent extras and install-attribution data, is shared
 * with those fragments through getSession and saved across recreation. While resumed, the activity
 * and adapter listen on the community event bus, where pages post requests to move between pages
 * or change the next button, and where fetched install reasons are posted. The back and next
 * controls ask the current fragment first, and two nested page listeners keep the pill progress
 * bar, footer, back, skip and next controls matched to the selected page.
 */
package com.bravelin.view.activity.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.adapters.LoginRegisterTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.FacebookRegisterContract;
import com.bravelin.api.contracts.InstallReasonsResponse;
import com.bravelin.api.contracts.RegisterSession;
import com.bravelin.api.contracts.ShareLinkClickResponse;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.api.retrofit.interceptors.APIRewriteResponseCacheInterceptor;
import com.bravelin.session.Session;
import com.bravelin.tools.Tools;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.facebook.FacebookHelper;
import com.bravelin.tools.ui.SpanClickable;
import com.bravelin.tracking.FirebaseDynamicLinksManager;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.IntentStarterActivity;
import com.bravelin.view.activity.SplashActivity;
import com.bravelin.view.fragment.user.register.LoginRegisterBaseFragment;
import com.bravelin.view.widget.ProgressButtonWidget;
import com.squareup.otto.Subscribe;

import java.io.Serializable;

import retrofit2.Call;
import retrofit2.Response;

public class LoginRegisterActivity extends BaseActivity implements View.OnClickListener {
    
    /**
     * Registration state shared with the page fragments. ensureSession creates it once, and
     * setToState saves it under the SESSIONID key so it survives recreation.
     */
    private RegisterSession                     session;
    
    /**
     * Retrofit client created in onCreate and used here only for the install-reasons request.
     */
    private AppicClient                          mServiceOnline;
    /**
     * Draws one pill per page in the progress strip.
     */
    private PagerProgressComponent              mPagerProgress;
    private TextView                            mAgreementText;
    private View                                mRoot;
    private ImageView                           mPrev;
    private ImageView                           mLogo;
    private ProgressButtonWidget                mNext;
    private LoginRegisterTabsPagerAdapter       mAdapter;
    private View                                mFooter;
    /**
     * Drives the footer, back, skip and next controls whenever a page is selected.
     */
    private ProgressComponent                   mProgress;
    
    /**
     * Null until attemptGetInstallReasons succeeds. It is then kept for getInstallReasons and
     * posted on the bus.
     */
    private InstallReasonsResponse mInstallReasons;
    
    /**
     * Returns null for a null context. Every argument becomes an extra that ensureSession reads
     * back, and ensureSession casts data to FacebookRegisterContract, so data must be that type or
     * null.
     */
    public static Intent getIntent(Context context, String mode, String email, String phone, String password, Serializable data) {
        if(context == null) {
            return null;
        }
        
        Intent intent = new Intent(context, LoginRegisterActivity.class);
        intent.putExtra("com.bravelin.extra.EMAIL", email);
        intent.putExtra("com.bravelin.extra.PHONE", phone);
        intent.putExtra("com.bravelin.extra.PASSWORD", password);
        intent.putExtra("com.bravelin.extra.DATA", data);
        intent.putExtra("com.bravelin.extra.MODE", mode);
        return intent;
    }
    
    public static void startActivity(Context context, String mode, String email, String phone, String password, Serializable data) {
        if(context != null) {
            Intent intent   = getIntent(context, mode, email, phone, password, data);
            if(intent != null) {
                context.startActivity(intent);
            }
        }
    }
    
    /**
     * Tells whether a server error names a field this flow collects, so a caller can send the user
     * here. Null gives false. Email errors count only when modeRegisterSignUp is true: an
     * email_not_unique error with false returns false unless another listed field also failed.
     */
    public static boolean validationApplies(BaseResponse response, boolean modeRegisterSignUp) {
        if(response == null) {
            return false;
        }
        
        return  response.hasFieldError("first_name",                 "field_required",   "error_validation_201") ||
                response.hasFieldError("last_name",                  "field_required",   "error_validation_201") ||
                response.hasFieldError("gender",                     "invalid_choice") ||
                (modeRegisterSignUp && response.hasFieldError("email",   "email_not_unique")) || 
                (modeRegisterSignUp && response.hasFieldError("email",   "invalid_value")) ||
                response.hasFieldError("birth_date",                  "field_required",   "error_validation_201") ||
                response.hasFieldError("city",                       "field_required",   "error_validation_201") ||
                response.hasFieldError("country",                    "field_required",   "error_validation_201");
    }
    
    /**
     * Returns false and does nothing when called from any of the five login or registration
     * activities. Otherwise it routes to the fill-missing profile step and returns true. If this
     * activity is already in front it does nothing more, and on the splash screen it pushes a deep
     * link instead of starting an activity.
     */
    public static boolean handleFillMissing(Context context) {
        if(context instanceof LoginActivity) {
            return false;
        } else if(context instanceof LoginFacebookActivity) {
            return false;
        } else if(context instanceof LoginPreregisterActivity) {
            return false;
        } else if(context instanceof LoginRegisterActivity) {
            return false;
        } else if(context instanceof LoginCodeActivity) {
            return false;
        }
        
        // The foreground activity can differ from context, so both are checked.
        Activity activity   = BaseApplication.getInstance().getCurrentActivity();
        if(activity instanceof LoginRegisterActivity) {
            return true;
        } else if(activity instanceof SplashActivity) {
            IntentStarterActivity.Temp.pushDeeplink(Uri.parse("beappic://profile/fill-missing"));
        } else {
            Intent intent   = getIntent(context, "fill-missing", null, null, null, null);
            // NEW_TASK together with CLEAR_TASK drops the existing back stack, so back cannot
            // return past the fill-missing flow.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            // Closes the previous foreground activity along with activities of its affinity, and
            // gives it the slide transition.
            if(activity != null) {
                ActivityCompat.finishAffinity(activity);
                TransitionsHelper.setSlideFromLeft(activity);
            }
        }
        
        return true;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The session must exist before the install-source store, the adapter mode and
        // ProgressComponent's sign-up flag read it, so ensureSession runs early.
        super.onCreate(savedInstanceState);
        Activity activity   = getActivity();
        // Without a live activity none of the views can be bound, so the screen closes at once.
        if(activity == null) {
            finish();
            return;
        }
        
        setTitle(R.string.title_activity_register);
        setContentView(R.layout.activity_login_register);
        ensureSession(savedInstanceState, getIntent());
        FirebaseDynamicLinksManager.storeInstallReasonInstallSource(activity, session);
        
        mServiceOnline                  = AppicServiceGenerator.createService(AppicClient.class, null, true, false, false, false);
        mRoot                           = findViewById(R.id.root);
        mPrev                           = findViewById(R.id.back);
        ViewHelper.setClickListener(mPrev, this);
        mLogo                           = findViewById(R.id.logo);
        mAdapter                        = new LoginRegisterTabsPagerAdapter(getSupportFragmentManager());
        // The session's mode decides which pages the adapter supplies.
        mAdapter.setMode(session);
        
        mPager                          = findViewById(R.id.pager);
        // The offscreen limit equals the page count, so no page's view is destroyed while moving
        // through the flow.
        mPager.setOffscreenPageLimit(mAdapter.getCount());
        mPager.setAdapter(mAdapter);
        // PagerProgressComponent adds itself as a page listener in its constructor. init builds
        // the pills and select fills them up to the current page.
        mPagerProgress                  = new PagerProgressComponent(activity, mPager, mAdapter);
        mPagerProgress.init();
        mPagerProgress.select(mPager.getCurrentItem());
        mFooter                         = findViewById(R.id.footer);
        // Register and Facebook modes label the last page sign-up; other modes label it save.
        mProgress                       = new ProgressComponent(activity, mPager, mAdapter, session.isModeRegister() || session.isModeFacebook());
        // Page listeners fire only on a change, so the first page's controls are set up by hand.
        // mProgress has no theme yet, so its next-button styling is skipped on this call.
        onCurrentPageSelected(false);
        mNext                           = new ProgressButtonWidget(findViewById(R.id.next), this);
        mPager.addOnPageChangeListener(mProgress);
        mAgreementText                  = findViewById(R.id.agreement);
        mAgreementText.setText(Html.fromHtml(getString(R.string.agreement_acceptance)));
        
        // With no stored app session, any Facebook login is logged out before registration begins.
        if(!Session.instance().exists()) {
            FacebookHelper.callFacebookLogout();
        }
        
        setUI();
        setAgreement();
    }
    
    /**
     * Colors the agreement text from the theme and makes the terms and privacy substrings
     * clickable spans that open the matching menu action. It needs mUI, so it runs only after
     * setUI.
     */
    private void setAgreement() {
        Activity activity   = getActivity();
        if(activity == null) {
            return;
        }
        
        ViewHelper.setTextColorInt (mAgreementText, mUI.getBackgroundTextColor());
        ViewHelper.setTextOccurrences(mAgreementText, new SpanClickable(view -> {
            onOptionsItemSelected(activity, R.id.action_terms);
        }, mUI.getPrimaryColor(), true), getString(R.string.agreement_acceptance_terms));
        ViewHelper.setTextOccurrences(mAgreementText, new SpanClickable(view -> {
            onOptionsItemSelected(activity, R.id.action_privacy_policy);
        }, mUI.getPrimaryColor(), true), getString(R.string.agreement_acceptance_privacy));
    }
    
    private void setUI() {
        Activity activity   = getActivity();
        if(activity == null) {
            return;
        }
        
        // The theme is rebuilt from the current dark-mode setting on every call.
        UITheme ui      = UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));
        // True on the first call and when dark mode flips. A second resume in the same mode
        // returns early without repainting.
        boolean modeChanged = (mUI == null || mUI.isDark() != ui.isDark());
        mUI             = ui;
        
        if(!modeChanged) {
            return;
        }
        
        setStatusBarColor(mUI.getBackgroundColor(), !mUI.isDark(), getWindow());
        ViewHelper.setBackgroundColorInt(mRoot, ui.getBackgroundColor());
        ViewHelper.setTintInt       (mPrev,    ui.getBackgroundTextColor());
        ViewHelper.setTintInt       (mLogo,    ui.getBackgroundTextColor());
        
        // This is the only place ProgressComponent gets a theme. Until a change is detected here,
        // its toggleNextActive does nothing.
        if(mProgress != null) {
            mProgress.setUI(mUI);
        }
        setAgreement();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Picks up a dark-mode change made while the screen was paused.
        setUI();
        // Both this activity and the adapter subscribe only while resumed. onPause removes them in
        // reverse order, so bus requests are dropped while paused.
        CommunityRepository.instance()
                .getBus()
                .register(this);
        CommunityRepository.instance()
                .getBus()
                .register(mAdapter);

        // Runs on every resume, so the reasons are fetched again each time the screen returns.
        attemptGetInstallReasons();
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
        // This does nothing if onCreate already built the session. The null intent keeps extras
        // from being applied over restored state.
        ensureSession(savedInstanceState, null);
    }
    
    @Subscribe
    public void onData(LoginRegisterTabsPagerAdapter.TransitionRequest data) {
        if(data == null || mPager == null) {
            return;
        }
        mPager.setCurrentItem(getItemIndex(data.getIncrement()), data.animate());
    }
    
    @Subscribe
    public void onData(LoginRegisterTabsPagerAdapter.TransitionStepRequest data) {
        if(data == null || mPager == null || mAdapter == null) {
            return;
        }
        mPager.setCurrentItem(mAdapter.getStepIndex(data.getStep()), data.animate());
    }
    
    @Subscribe
    public void onData(LoginRegisterTabsPagerAdapter.ButtonTextRequest data) {
        if(data == null) {
            return;
        }
        ViewHelper.set(mNext.getTextView(), data.getTextResId());
    }
    
    @Subscribe
    public void onData(LoginRegisterTabsPagerAdapter.ButtonProgressRequest data) {
        if(data == null) {
            return;
        }
        mNext.toggleProgress(data.isProgressVisible());
    }
    
    @Override
    public void onRestart() {
        super.onRestart();
        if(!Session.instance().exists()) {
            FacebookHelper.callFacebookLogout();
        }
    }
    
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.back: {
                // performBack returns false only on the first page when the fragment did not
                // consume back, and then the screen closes.
                if(!performBack()) {
                    finish();
                }
                break;
            }
            
            case R.id.next: {
                performNext();
                break;
            }
        }
    }
    
    /**
     * getItemIndex(0) is the current page. Other increments give an offset from it.
     */
    private int getItemIndex(int increment) {
        return mPager.getCurrentItem() + increment;
    }
    
    @Override
    public void onBackPressed() {
        // When performBack handles the press, the default back behaviour that closes the screen is
        // skipped.
        if(performBack()) {
            return;
        }
        super.onBackPressed();
    }
    
    @Override
    public void finish() {
        super.finish();
        // Edit mode slides out from the left and every other mode from the right. A null session
        // counts as not edit.
        if(TextUtils.equals(session == null ? null : session._mode, "edit")) {
            TransitionsHelper.setSlideFromLeft(this);
        } else {
            TransitionsHelper.setSlideFromRight(this);
        }
    }
    
    /**
     * Reapplies the page controls for the current page, either now or after 1000 ms on the calling
     * thread's looper. The delayed task reads the current item when it runs, not when it is
     * posted.
     */
    public void onCurrentPageSelected(boolean delayed) {
        Runnable task   = () -> {
            if(mProgress != null && mPager != null) {
                mProgress.onPageSelected(mPager.getCurrentItem());
            }
        };
        if(delayed) {
            new Handler().postDelayed(task, 1000);
        } else {
            task.run();
        }
    }
    
    /**
     * Ignored while the next button shows progress. Otherwise the current fragment's accept
     * decides what happens, and false is returned when there is no adapter or fragment.
     */
    public boolean performNext() {
        if(mNext.isProgress()) {
            return false;
        }
        
        hideKeyboard(this);
        if(mAdapter == null) {
            return false;
        }
        
        LoginRegisterBaseFragment fragment  = mAdapter.getBaseFragment(getItemIndex(0));
        if(fragment == null) {
            return false;
        }
        
        return fragment.accept();
    }
    
    /**
     * Order matters. While the next button shows progress, back is ignored. Otherwise the current
     * fragment gets the first chance to consume back, then the pager steps one page back. Only
     * page 0 returns false.
     */
    public boolean performBack() {
        // The keyboard is hidden even when back is then ignored during progress.
        hideKeyboard(this);
        if(mNext != null) {
            if(mNext.isProgress()) {
                return true;
            }
        }
        
        if(mAdapter != null) {
            LoginRegisterBaseFragment fragment  = mAdapter.getBaseFragment(getItemIndex(0));
            if(fragment != null) {
                if(fragment.onBackPressed()) {
                    return true;
                }
            }
        }
        
        if(mPager == null || getItemIndex(0) == 0) {
            return false;
        }
        
        mPager.setCurrentItem(getItemIndex(-1), true);
        return true;
    }
    
    public boolean isCurrent(LoginRegisterBaseFragment fragment) {
        // Compares by identity against the fragment the adapter gives for the current page.
        return fragment == mAdapter.getBaseFragment(getItemIndex(0));
    }
    
    /**
     * Builds the session only while it is null, so later calls do nothing. It restores from saved
     * state if possible. Otherwise it seeds a new session from the dynamic-link click, then from
     * stored install data, then from intent extras and the fill-missing profile.
     */
    private void ensureSession(Bundle savedInstanceState, Intent intent) {
        if(session == null) {
            // getFromState is assigned inside the condition. A restored session skips the whole
            // block, so intent extras never overwrite restored data.
            if (savedInstanceState == null || (session = getFromState(savedInstanceState)) == null) {
                if(session == null) {
                    session = new RegisterSession();
                    
                    ShareLinkClickResponse response = FirebaseDynamicLinksManager.getClickResponse();
                    if(response != null) {
                        session._install_reason         = response.install_reason;
                        session._install_reason_other   = response.install_reason_other;
                        session._install_source         = response.install_source;
                        session._install_source_other   = response.install_source_other;
                        
                        // Click-response values take priority: when hasReason or hasSource is
                        // true, the stored install values below are not applied to that part.
                        session._install_reason_skip    = session.hasReason();
                        session._install_source_skip    = session.hasSource();
                    }
                    
                    RegisterSession install = FirebaseDynamicLinksManager.getInstallReasonInstallSource(null);
                    if(install != null) {
                        // Reason and its other text are compared as one pipe-joined pair, so a
                        // change in either part replaces both.
                        if(!session._install_reason_skip &&
                                !TextUtils.equals(Tools.join("|", new String[]{install._install_reason, install._install_reason_other}),
                                        Tools.join("|", new String[]{session._install_reason, session._install_reason_other}))) {
                            session._install_reason         = install._install_reason;
                            session._install_reason_other   = install._install_reason_other;
                        }
                        
                        if(!session._install_source_skip &&
                                !TextUtils.equals(Tools.join("|", new String[]{install._install_source, install._install_source_other}),
                                        Tools.join("|", new String[]{session._install_source, session._install_source_other}))) {
                            session._install_source         = install._install_source;
                            session._install_source_other   = install._install_source_other;
                        }
                    }
                }
                
                // The intent is null when called from onRestoreInstanceState and getSession, so
                // extras are applied only on creation.
                if(intent != null) {
                    session._email      = intent.getStringExtra("com.bravelin.extra.EMAIL");
                    session._phone      = intent.getStringExtra("com.bravelin.extra.PHONE");
                    session._password   = intent.getStringExtra("com.bravelin.extra.PASSWORD");
                    session._mode       = intent.getStringExtra("com.bravelin.extra.MODE");
                    session.setFacebook((FacebookRegisterContract) intent.getSerializableExtra("com.bravelin.extra.DATA"));
                }
                
                // Fill-missing mode copies the current user's data from Session into the
                // registration session.
                if(session.isModeFillMissing()) {
                    session.setMissing(Session.instance().get());
                }
            }
        }
    }
    
    private RegisterSession getFromState(Bundle state) {
        if(state == null || !state.containsKey("com.bravelin.extra.SESSIONID")) {
            return null;
        }
        
        // From API 33 the typed getter is used. Older versions use the untyped getter and an
        // instanceof check, which returns null for any other stored type.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return state.getSerializable("com.bravelin.extra.SESSIONID", RegisterSession.class);
        }
        
        Serializable value  = state.getSerializable("com.bravelin.extra.SESSIONID");
        return (value instanceof RegisterSession) ? (RegisterSession) value : null;
    }
    
    private void setToState(Bundle state) {
        if(state == null) {
            return;
        }
        
        // With no session the key is removed, so an earlier saved session is not restored.
        if(session == null) {
            state.remove("com.bravelin.extra.SESSIONID");
        } else {
            state.putSerializable("com.bravelin.extra.SESSIONID", session);
        }
    }
    
    /**
     * Guarantees a non-null session. Because it passes nulls, a session created here gets no
     * intent extras.
     */
    public RegisterSession getSession() {
        ensureSession(null, null);
        return session;
    }
    
    /**
     * The replacement is what setToState saves on the next state save.
     */
    public void setSession(RegisterSession session) {
        this.session = session;
    }
    
    /**
     * Does nothing until setUI has set a theme. Inactive uses the inactive background and gray
     * text, and the dark or light variant follows the theme.
     */
    public void toggleNextActive(boolean active) {
        if(mUI == null) {
            return;
        }
        
        Activity activity   = getActivity();
        if(activity == null) {
            return;
        }
        
        mNext.setBackgroundResource(active ? 
            (mUI.isDark() ? R.drawable.bg_appic_dark_8dp : R.drawable.bg_appic_8dp) :
            (mUI.isDark() ? R.drawable.bg_appic_dark_inactive_8dp : R.drawable.bg_appic_inactive_8dp));
        mNext.setTextColorInt(active ? mUI.getPrimaryTextColor() : ContextCompat.getColor(activity, R.color.gray_ae));
    }
    
    public void toggleFooter(boolean visible) {
        ViewHelper.setVisible(mFooter, visible);
    }
    
    public void togglePrevious(boolean active) {
        ViewHelper.setVisibleOrInvisible(mPrev, active);
    }
    
    /**
     * Recomputes back visibility for the current page after a fragment changes whether it can
     * handle back itself.
     */
    public void onPreviousVisibilityChanged() {
        if(mProgress == null) {
            return;
        }
        
        int index           = getItemIndex(0);
        LoginRegisterBaseFragment base   = mAdapter.getBaseFragment(index);
        mProgress.togglePreviousVisible(index, base);
    }
    
    public <T extends Serializable> void finishWithResult (T data, int requestSource) {
        finishWithOk();
    }
    
    public void attemptGetInstallReasons() {
        // Progress shows before the request, and each branch below that reaches the response hides
        // it again.
        showProgress(true);
        mServiceOnline.onboardingGetInstallReasons().enqueue(new retrofit2.Callback<InstallReasonsResponse>() {
            @Override
            public void onResponse(Call<InstallReasonsResponse> call, Response<InstallReasonsResponse> response) {
                // Responses the rewrite interceptor marks as an online cache miss are ignored.
                if (APIRewriteResponseCacheInterceptor.isOnlineCacheMiss(response)) {
                    return;
                }
                
                Activity activity = getActivity();
                // Results that arrive after the activity is gone are dropped.
                if (activity == null) {
                    return;
                }
                
                if (response == null || !response.isSuccessful()) {
                    // LoginActivity's handler gets the HTTP code first. A generic error shows only
                    // if it does not handle it.
                    if (!LoginActivity.handleAPIErrors (activity, response.code(), false)) {
                        showUnknownAPIError();
                    }
                    
                    showProgress(false);
                    return;
                }
                
                InstallReasonsResponse installReasons           = response.body();
                if (installReasons == null) {
                    showUnknownAPIError();
                    showProgress(false);
                    return;
                }
                
                showProgress(false);
                mInstallReasons = installReasons;
                
                // Subscribed pages receive the reasons through the bus.
                CommunityRepository.instance().getBus().post(mInstallReasons);
            }
            
            @Override
            public void onFailure(Call<InstallReasonsResponse> call, Throwable t) {
                // Network or conversion failures are logged with the request and shown as a
                // generic error.
                showProgress(false);
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                showUnknownAPIError();
            }
        });
    }
    
    public InstallReasonsResponse getInstallReasons() {
        return mInstallReasons;
    }
    
    public void toggleProgress(boolean visible) {}
    
    @Override
    public String getStatEventName() {
        return "Register";
    }
    
    @Override
    protected boolean isChangesDisabled() {
        return true;
    }
    
    @Override
    public boolean isSendingStatsOnPause() {
        return true;
    }
    
    /**
     * Fills the pills up to and including the selected page, marking progress through the flow.
     */
    public static class PagerProgressComponent implements ViewPager.OnPageChangeListener {
        
        private final Activity                      activity;
        private final ViewPager                     pager;
        private final LoginRegisterTabsPagerAdapter adapter;
        private final LinearLayout                  container;
        
        public PagerProgressComponent(Activity activity, ViewPager pager, LoginRegisterTabsPagerAdapter adapter) {
            this.activity   = activity;
            this.pager      = pager;
            this.adapter    = adapter;
            // Finds its container in the activity layout, so it must be built after
            // setContentView.
            container       = activity.findViewById(R.id.progress);
            pager.addOnPageChangeListener(this);
        }
        
        /**
         * Clearing first keeps repeated calls from doing duplicate inflation. The pill count is
         * the adapter count at call time.
         */
        public void init() {
            container.removeAllViews();
            
            int total           = adapter.getCount();
            LayoutInflater inflater   = LayoutInflater.from(activity);
            for(int ci = 0; ci < total; ci++) {
                inflater.inflate(R.layout.list_view_row_progress_pill, container, true);
            }
        }
        
        /**
         * Clamps position into the pill range. With 4 pills, position 6 becomes 3 and fills all
         * four; position -1 becomes 0 and fills only the first.
         */
        public void select(int position) {
            int total       = container.getChildCount();
            position        = (position >= total ? total - 1 : position);
            position        = (position <  0     ? 0         : position);
            
            for(int i = 0; i < total; i++) {
                ViewHelper.setBackgroundResource(container.getChildAt(i), (i <= position) ? R.drawable.bg_appic_24dp : R.drawable.bg_gray_ef_24dp);
            }
        }
        
        @Override
        public void onPageScrollStateChanged(int state) {
        }
        
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
        
        @Override
        public void onPageSelected(int position) {
            select(position);
        }
    }
    
    /**
     * Looks up the footer, next, back and skip views itself. It wraps the same next view in its
     * own ProgressButtonWidget with no click listener, so it only changes text and styling.
     */
    public static class ProgressComponent  implements ViewPager.OnPageChangeListener {
        
        private final Activity                      activity;
        private final ViewPager                     pager;
        private final LoginRegisterTabsPagerAdapter adapter;
        private final boolean                       modeSignUp;
        private final View                          mFooter;
        private final ProgressButtonWidget          mNext;
        private final View                          mPrev;
        private final View                          mSkip;
        private UITheme                     mUI;
        
        public ProgressComponent(Activity activity, ViewPager pager, LoginRegisterTabsPagerAdapter adapter, boolean modeSignUp) {
            this.activity   = activity;
            this.pager      = pager;
            this.adapter    = adapter;
            this.modeSignUp = modeSignUp;
            mFooter         = activity.findViewById(R.id.footer);
            mNext           = new ProgressButtonWidget(activity.findViewById(R.id.next), null);
            mPrev           = activity.findViewById(R.id.back);
            mSkip           = activity.findViewById(R.id.action_skip);
        }
        
        public void setUI(UITheme ui) {
            mUI             = ui;
        }
        
        @Override
        public void onPageScrollStateChanged(int state) {
        }
        
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
        
        /**
         * Skip shows only on page 0. The last page gets the sign-up or save label and every other
         * page gets next: with 5 pages, position 4 is the last.
         */
        @Override
        public void onPageSelected(int position) {
            if(adapter == null || mNext == null) {
                return;
            }
            
            LoginRegisterBaseFragment base   = adapter.getBaseFragment(position);
            if(base != null) {
                // The footer is left as it is when the adapter has no fragment for the page.
                toggleFooterVisible(base.isFooterVisible());
            }
            togglePreviousVisible(position, base);
            ViewHelper.setVisibleOrInvisible(mSkip, position == 0);
            mNext   .setText(position == adapter.getCount() - 1 ? 
                                    (modeSignUp ? R.string.login_action_sign_up : R.string.action_save) : 
                                    R.string.action_next);
            if(base != null) {
                // The next button looks active only when the fragment's current input validates.
                toggleNextActive(base.validate());
            }
        }
        
        public void togglePreviousVisible(int position, LoginRegisterBaseFragment base) {
            // Back shows after the first page, or on the first page when the fragment has its own
            // internal back step. Invisible rather than gone keeps its layout space.
            boolean active  = (position > 0 || (base != null && base.isInternalBackEnabled()));
            ViewHelper.setVisibleOrInvisible(mPrev, active);
        }
        
        public void toggleFooterVisible(boolean visible) {
            ViewHelper.setVisible(mFooter, visible);
        }
        
        /**
         * Matches the activity's toggleNextActive, and likewise does nothing until setUI has given
         * it a theme.
         */
        public void toggleNextActive(boolean active) {
            if(mUI == null) {
                return;
            }
            
            mNext.setBackgroundResource(active ? 
                (mUI.isDark() ? R.drawable.bg_appic_dark_8dp : R.drawable.bg_appic_8dp) :
                (mUI.isDark() ? R.drawable.bg_appic_dark_inactive_8dp : R.drawable.bg_appic_inactive_8dp));
            mNext.setTextColorInt(active ? mUI.getPrimaryTextColor() : ContextCompat.getColor(activity, R.color.gray_ae));
        }
    }
    
}
