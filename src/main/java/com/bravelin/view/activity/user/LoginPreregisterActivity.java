/*
 * Runs a multi-step pre-registration flow as pages of a ViewPager and keeps one PreregisterSession
 * for it, restored from saved state or seeded from launch extras. While resumed, the activity and
 * its pager adapter are registered on the CommunityRepository bus. Page fragments post requests
 * there that move the pager by offset or by step, relabel the Next button or show its spinner.
 * ProgressComponent listens for page changes and sets the footer, the Next label and the Next
 * styling from the current fragment. Back, from the toolbar or the hardware key, goes first to the
 * current fragment, then to the previous page, and only then closes the screen.
 */
package com.bravelin.view.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.bravelin.R;
import com.bravelin.adapters.LoginPreregisterTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.PreregisterSession;
import com.bravelin.api.data.UITheme;
import com.bravelin.session.Session;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.facebook.FacebookHelper;
import com.bravelin.tools.ui.SpanClickable;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.dialog.SourceDialog;
import com.bravelin.view.fragment.user.preregister.LoginPreregister01EmailFragment;
import com.bravelin.view.fragment.user.preregister.LoginPreregisterBaseFragment;
import com.bravelin.view.widget.ProgressButtonWidget;
import com.squareup.otto.Subscribe;

import java.io.Serializable;

public class LoginPreregisterActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Shared with the page fragments through getSession and setSession. It is created lazily by
     * ensureSession and saved under the SESSIONID key.
     */
    private PreregisterSession session;

    private View mRoot, mClose, mFooter;
    private ImageView mPrev, mLogo;
    private ProgressButtonWidget mNext;
    private ProgressComponent mProgress;
    private LoginPreregisterTabsPagerAdapter mAdapter;
    private TextView mAgreementText;

    /**
     * A null activity is ignored. The three extras are read back by ensureSession only when no
     * saved session is found.
     */
    public static void startActivity(Activity activity, String email, String phone, String password) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, LoginPreregisterActivity.class);
        intent.putExtra("com.bravelin.extra.EMAIL", email);
        intent.putExtra("com.bravelin.extra.PHONE", phone);
        intent.putExtra("com.bravelin.extra.PASSWORD", password);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        if (activity == null) {
            finish();
            return;
        }

        setTitle(R.string.title_activity_register);
        setContentView(R.layout.activity_login_preregister);

        // Runs before the pager and adapter are built, so the session already holds restored or
        // launch values when pages ask for it.
        ensureSession(savedInstanceState, getIntent());

        mRoot = findViewById(R.id.root);
        mPrev = findViewById(R.id.back);
        mLogo = findViewById(R.id.logo);
        mClose = findViewById(R.id.action_skip);
        ViewHelper.setClickListener(this, mClose, mPrev);
        ViewHelper.setLongClickListener(this, mClose);

        mAdapter = new LoginPreregisterTabsPagerAdapter(getSupportFragmentManager());
        mPager = findViewById(R.id.pager);
        // A limit equal to the page count keeps every page's fragment alive instead of recreating
        // it on swipes, so input on earlier pages survives navigation.
        mPager.setOffscreenPageLimit(mAdapter.getCount());
        mPager.setAdapter(mAdapter);

        mFooter = findViewById(R.id.footer);
        mProgress = new ProgressComponent(activity, mPager, mAdapter);
        // The first sync runs at once for the current page. The Next styling is skipped here
        // because ProgressComponent has no theme until setUI runs below.
        onCurrentPageSelected(false);

        mNext = new ProgressButtonWidget(findViewById(R.id.next), this);

        // The listener is attached after the manual sync, so later selections update the footer
        // and button.
        mPager.addOnPageChangeListener(mProgress);

        mAgreementText = findViewById(R.id.agreement);
        mAgreementText.setText(Html.fromHtml(getString(R.string.agreement_acceptance)));

        // Facebook logout runs only when no signed-in Session exists.
        if (!Session.instance().exists()) { // don't do unless the user is unsigned
            FacebookHelper.callFacebookLogout();
        }

        setUI();
        setAgreement();
    }

    private void setAgreement() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        ViewHelper.setTextColorInt(mAgreementText, mUI.getBackgroundTextColor());
        // Every occurrence of the terms text and the privacy text becomes a clickable span in the
        // primary color. Each one opens the matching options-menu action.
        ViewHelper.setTextOccurrences(mAgreementText, new SpanClickable(view -> BaseActivity.onOptionsItemSelected(activity, R.id.action_terms), mUI.getPrimaryColor(), true),
                getString(R.string.agreement_acceptance_terms));
        ViewHelper.setTextOccurrences(mAgreementText, new SpanClickable(view -> BaseActivity.onOptionsItemSelected(activity, R.id.action_privacy_policy), mUI.getPrimaryColor(), true),
                getString(R.string.agreement_acceptance_privacy));
    }

    private void setUI() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        UITheme UI = UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));
        // The views are repainted only on the first call, when mUI is null, or when the dark flag
        // flips. For example, returning from settings with dark mode turned on changes isDark from
        // false to true and repaints. Otherwise the new theme is stored silently.
        boolean needInvalidate = mUI == null || mUI.isDark() != UI.isDark();
        mUI = UI;

        if (!needInvalidate) {
            return;
        }

        // The second argument asks for dark status-bar icons, which happens only on a light theme.
        BaseActivity.setStatusBarColor(mUI.getBackgroundColor(), !mUI.isDark(), getWindow());

        ViewHelper.setBackgroundColorInt(mRoot, UI.getBackgroundColor());

        ViewHelper.setTintInt(mPrev, UI.getBackgroundTextColor());
        ViewHelper.setTintInt(mLogo, UI.getBackgroundTextColor());

        if (mProgress != null) {
            mProgress.setUI(mUI);
        }

        // Reapplied so the link spans pick up the new primary color.
        setAgreement();
    }

    @Override
    protected void onResume() {
        super.onResume();

        setUI();

        // Registered in onResume and unregistered in onPause in reverse order, so fragment
        // requests are handled only while this screen is in the foreground.
        CommunityRepository.instance().getBus().register(this);
        CommunityRepository.instance().getBus().register(mAdapter);

        // A delayed refresh lets fragments settle after resume before the footer and button state
        // are read from them.
        onCurrentPageSelected(true);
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
        // onCreate has usually set the session already, so this does nothing unless
        // setSession(null) cleared it. Saved state is then the only source, because no intent is
        // passed.
        ensureSession(savedInstanceState, null);
    }

    @Subscribe
    public void onData(LoginPreregisterTabsPagerAdapter.TransitionRequest request) {
        if (request == null || mPager == null) {
            return;
        }
        // The move is relative to the current page: on page 2 an increment of -1 selects page 1.
        // ViewPager clamps indexes outside the adapter range.
        mPager.setCurrentItem(getItemIndex(request.getIncrement()), request.animate());
    }

    @Subscribe
    public void onData(LoginPreregisterTabsPagerAdapter.TransitionStepRequest request) {
        if (request == null || mPager == null || mAdapter == null) {
            return;
        }
        // Named steps map to pager indexes through the adapter, so callers need not know where a
        // page sits.
        mPager.setCurrentItem(mAdapter.getStepIndex(request.getStep()), request.animate());
    }

    @Subscribe
    public void onData(LoginPreregisterTabsPagerAdapter.ButtonTextRequest request) {
        if (request == null) {
            return;
        }
        ViewHelper.set(mNext.getTextView(), request.getTextResId());
    }

    @Subscribe
    public void onData(LoginPreregisterTabsPagerAdapter.ButtonProgressRequest request) {
        if (request == null) {
            return;
        }
        mNext.toggleProgress(request.isProgressVisible());
    }

    @Override
    public void onRestart() {
        super.onRestart();

        if (!Session.instance().exists()) { // don't do unless the user is unsigned
            FacebookHelper.callFacebookLogout();
        }
        onCurrentPageSelected(true);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.next) {
            performNext();
        } else if (id == R.id.action_skip) {
            // Skip opens the main screen with CLEAR_TOP and SINGLE_TOP. finishAffinity then closes
            // this activity together with the activities below it in the task.
            Intent intent = getMainActivityIntent(this, true, false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            ActivityCompat.finishAffinity(this);
            TransitionsHelper.setSlideFromLeft(this);
        } else if (id == R.id.back) {
            // performBack returns false only on the first page when nothing consumed the action,
            // so the screen closes.
            if (!performBack()) {
                finish();
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.action_skip) {
            // A long press on skip opens SourceDialog. Its result tells the framework whether the
            // press was consumed.
            return SourceDialog.show(getActivity());
        }
        return false;
    }

    /**
     * An increment of 0 gives the current page index, which the page lookups below use.
     */
    private int getItemIndex(int increment) {
        return mPager.getCurrentItem() + increment;
    }

    @Override
    protected boolean isChangesDisabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // The hardware back key follows the same path as the toolbar back, and falls to default
        // handling only when performBack returns false.
        if (performBack()) { // intercepting the Hardware back
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        // The transition is set after super.finish() so it applies to the closing animation.
        TransitionsHelper.setSlideFromRight(this);
    }

    public void onCurrentPageSelected(boolean delayed) {
        // Nulls are checked when the runnable runs, because a delayed run can happen a second
        // after the call.
        Runnable operation = () -> {
            if (mProgress == null || mPager == null) {
                return;
            }
            mProgress.onPageSelected(mPager.getCurrentItem());
        };
        if (delayed) {
            new Handler().postDelayed(operation, 1000);
        } else {
            operation.run();
        }
    }

    public boolean performNext() {
        // While Next shows its spinner, taps are ignored and false is returned. Otherwise the
        // outcome is whatever the current fragment's accept() returns.
        if (mNext.isProgress()) { // locking screen from interfering
            return false;
        }
        this.hideKeyboard(this);
        if (mAdapter == null) {
            return false;
        }
        LoginPreregisterBaseFragment fragment = mAdapter.getBaseFragment(getItemIndex(0));
        if (fragment == null) {
            return false;
        }
        return fragment.accept();
    }

    public boolean performBack() {
        this.hideKeyboard(this);
        // Returning true while a request is in progress swallows back, so the activity cannot
        // close mid-request.
        if (mNext != null && mNext.isProgress()) { // locking screen from interfering
            return true;
        }

        // the current page may consume the back action itself
        if (mAdapter != null) {
            LoginPreregisterBaseFragment fragment = mAdapter.getBaseFragment(getItemIndex(0));
            if (fragment != null && fragment.onBackPressed()) {
                return true;
            }
        }

        // Any page after the first steps back one with animation, for example from page 3 to page
        // 2.
        if (mPager != null && getItemIndex(0) != 0) {
            mPager.setCurrentItem(getItemIndex(-1), true);
            return true;
        }
        return false;
    }

    /**
     * Reference equality with the adapter's fragment at the current index tells a fragment whether
     * it is the visible page.
     */
    public boolean isCurrent(LoginPreregisterBaseFragment fragment) {
        return fragment == mAdapter.getBaseFragment(getItemIndex(0));
    }

    /**
     * The password is always stored in the session. The page is refilled and advanced only when
     * the current page is the email fragment.
     */
    public void onAutofillPassword(String password) {
        session._password = password;
        LoginPreregisterBaseFragment firstTab = mAdapter.getBaseFragment(getItemIndex(0));
        if (!(firstTab instanceof LoginPreregister01EmailFragment)) {
            return;
        }
        ((LoginPreregister01EmailFragment) firstTab).setData(session, false, null);
        performNext();
    }

    public void toggleProgress(boolean visible) {

    }

    /**
     * This footer is the same view that ProgressComponent toggles on page changes.
     */
    public void toggleFooter(boolean visible) {
        ViewHelper.setVisible(mFooter, visible);
    }

    /**
     * Looks up the footer, back and skip views on its own. It wraps the Next view in a second
     * ProgressButtonWidget with no listener, so its styling lands on the same button the activity
     * uses.
     */
    public static class ProgressComponent implements ViewPager.OnPageChangeListener {

        private final View mFooter, mPrev, mSkip;
        private final ProgressButtonWidget mNext;
        private final Activity activity;
        private final LoginPreregisterTabsPagerAdapter adapter;
        private final ViewPager pager;

        private UITheme mUI;

        public ProgressComponent(Activity activity, ViewPager pager, LoginPreregisterTabsPagerAdapter adapter) {
            this.activity = activity;
            this.pager = pager;
            this.adapter = adapter;
            this.mFooter = activity.findViewById(R.id.footer);
            this.mNext = new ProgressButtonWidget(activity.findViewById(R.id.next), null);
            this.mPrev = activity.findViewById(R.id.back);
            this.mSkip = activity.findViewById(R.id.action_skip);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if (adapter == null || mNext == null) {
                return;
            }

            LoginPreregisterBaseFragment current = adapter.getBaseFragment(position);
            if (current != null) {
                toggleFooterVisible(current.isFooterVisible());
            }
            // Only the last index gets the sign-up label. With 4 pages, position 3 shows sign up
            // and positions 0 to 2 show next.
            this.mNext.setText(position == adapter.getCount() - 1 ? R.string.login_action_sign_up : R.string.action_next);
            if (current != null) {
                // The fragment's validate() result sets the active styling. A missing fragment
                // leaves both footer and button unchanged.
                toggleNextActive(current.validate());
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        public void setUI(UITheme UI) {
            this.mUI = UI;
        }

        public void toggleFooterVisible(boolean visible) {
            ViewHelper.setVisible(mFooter, visible);
        }

        public void toggleNextActive(boolean active) {
            if (mUI == null) {
                return;
            }
            // The background comes from active × dark, one of four drawables. Inactive text is
            // always the fixed gray regardless of theme.
            mNext.setBackgroundResource(active ? mUI.isDark() ? R.drawable.bg_appic_dark_8dp : R.drawable.bg_appic_8dp : mUI.isDark() ? R.drawable.bg_appic_dark_inactive_8dp : R.drawable.bg_appic_inactive_8dp);
            mNext.setTextColorInt(active ? mUI.getPrimaryTextColor() : ContextCompat.getColor(activity, R.color.gray_ae));
        }
    }

    /**
     * Mirrors ProgressComponent.toggleNextActive for callers holding the activity. It does nothing
     * until setUI has stored a theme.
     */
    public void toggleNextActive(boolean active) {
        if (mUI == null) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        mNext.setBackgroundResource(active ? mUI.isDark() ? R.drawable.bg_appic_dark_8dp : R.drawable.bg_appic_8dp : mUI.isDark() ? R.drawable.bg_appic_dark_inactive_8dp : R.drawable.bg_appic_inactive_8dp);
        mNext.setTextColorInt(active ? mUI.getPrimaryTextColor() : ContextCompat.getColor(activity, R.color.gray_ae));
    }

    /**
     * Acts only when no session is held. A session found in saved state wins. Otherwise a new one
     * is created and filled from the intent extras when an intent is given. Without an intent its
     * fields stay at their defaults.
     */
    private void ensureSession(Bundle savedInstanceState, Intent intent) {
        if (this.session == null) {
            PreregisterSession session = null;
            if (savedInstanceState != null && (session = getFromState(savedInstanceState)) != null) { // restoring the state from the savedInstanceState
                this.session = session;
                return;
            }
            if (this.session == null) {
                this.session = new PreregisterSession();
            }
            if (intent != null) {
                this.session._email = intent.getStringExtra("com.bravelin.extra.EMAIL");
                this.session._phone = intent.getStringExtra("com.bravelin.extra.PHONE");
                this.session._password = intent.getStringExtra("com.bravelin.extra.PASSWORD");
            }
        }
    }

    private PreregisterSession getFromState(Bundle instanceState) {
        if (instanceState == null) {
            return null;
        }
        if (!instanceState.containsKey("com.bravelin.extra.SESSIONID")) {
            return null;
        }
        // API 33 and above use the typed lookup. Older versions check the type by hand, so a value
        // of another type yields null and leads to a fresh session.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return instanceState.getSerializable("com.bravelin.extra.SESSIONID", PreregisterSession.class);
        } else {
            Serializable serializable = instanceState.getSerializable("com.bravelin.extra.SESSIONID");
            if (serializable instanceof PreregisterSession) {
                return (PreregisterSession) serializable;
            } else {
                return null;
            }
        }
    }

    private void setToState(Bundle instanceState) {
        if (instanceState == null) {
            return;
        }
        if (this.session == null) {
            // Clears any earlier value so a later restore creates a fresh session instead of
            // reusing a stale one.
            instanceState.remove("com.bravelin.extra.SESSIONID");
            return;
        }
        instanceState.putSerializable("com.bravelin.extra.SESSIONID", this.session);
    }

    public PreregisterSession getSession() {
        // Never returns null, because ensureSession creates an empty session when none is held.
        ensureSession(null, null);
        return session;
    }

    public void setSession(PreregisterSession session) {
        this.session = session;
    }

    @Override
    public String getStatEventName() {
        // Name reported with this screen's stat events, which are also sent on pause.
        return "Preregister";
    }

    @Override
    public boolean isSendingStatsOnPause() {
        return true;
    }

    public <T extends Serializable> void finishWithResult(T result, int response) {
        finishWithOk();
    }
}
