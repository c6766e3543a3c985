/*
 * Shows the onboarding step where the user picks music styles, keeping the picks in the host
 * activity's shared onboarding session and in the account settings. The adapter's click callback
 * toggles a style, copies the adapter's selection into the session through `accessor`, pushes
 * every style's value into settings through `scheduleUpdate`, and refreshes the next button.
 * `setUI` styles the screen for light or dark mode, and the checked-state callback reads the theme
 * it stores. `accept` refuses an empty selection, reports onboarding as completed once, and then
 * asks the activity to show the summary and finish.
 */
package com.bravelin.view.fragment.user.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.adapters.MusicStylesPickerRecyclerAdapter;
import com.bravelin.api.contracts.LoginOnboardingSession;
import com.bravelin.api.contracts.PreferencesResponse;
import com.bravelin.api.contracts.PutOnboardingCompleted;
import com.bravelin.api.contracts.RegisterSession;
import com.bravelin.api.contracts.SettingsContract;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.data.Preference;
import com.bravelin.api.data.UITheme;
import com.bravelin.bus.BusProvider;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.PostSettingsJob;
import com.bravelin.job.PutOnboarcingCompletedJob;
import com.bravelin.session.Session;
import com.bravelin.shop.PointsManager;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.AssetsManager;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.GetterSetterWithSource;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.tracking.FirebaseDynamicLinksManager;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.user.LoginOnboardingActivity;
import com.bravelin.view.dialog.info.InfoDialog;
import com.birbit.android.jobqueue.CancelResult;
import com.birbit.android.jobqueue.TagConstraint;

import java.util.ArrayList;
import java.util.HashSet;

public class LoginOnboarding03MusicStylesFragment extends LoginOnboardingBaseFragment implements View.OnClickListener {
    /**
     * Preference value written to settings for a selected style; every other known style gets
     * `PREFERENCE_UNSELECTED_VALUE`.
     */
    public static final int PREFERENCE_SELECTED_VALUE = 100;
    public static final int PREFERENCE_UNSELECTED_VALUE = 0;

    private View root;
    private View mFocus;
    private RecyclerView mRecycler;
    private View mFooterContainer;
    private ImageView mBackgroundGradient;
    private KeyboardLayoutListener mKeyboardListener;

    private MusicStylesPickerRecyclerAdapter mAdapter;
    private PreferencesResponse mPreferences;
    private VariablesResponse mVariables;
    private String mLang;

    private LayoutInflater mInflater;

    private UITheme mUI;

    public LoginOnboarding03MusicStylesFragment() {
    }

    @Override
    public boolean isFooterVisible() {
        return true;
    }

    /**
     * Sets an empty arguments bundle so the null-arguments check in `onCreateView` passes.
     */
    public static LoginOnboarding03MusicStylesFragment instance() {
        final LoginOnboarding03MusicStylesFragment fragment = new LoginOnboarding03MusicStylesFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();

        root = inflater.inflate(R.layout.fragment_login_onboarding_03_music_styles, container, false);

        // Without an activity or arguments only the bare layout is returned, and the adapter,
        // recycler and keyboard listener stay null.
        if (activity == null) return root;

        Bundle arguments = getArguments();
        if (arguments == null) return root;

        mFocus = root.findViewById(R.id.focus_thief);

        mInflater = inflater;

        mPreferences = AssetsManager.getPreferencesSafe(activity);
        mVariables = AssetsManager.getVariablesSafe(activity);
        mLang = AppLanguage.getTwoLetter();

        mAdapter = new MusicStylesPickerRecyclerAdapter(activity,
                mPreferences,
                mVariables,
                new SettingsContract(),
                mLang,
                mInflater,
                (view) -> {
                    int id = view.getId();
                    switch(id) {
                        // A style row: flip its selection, redraw only that row, then sync the
                        // session and settings with the new selection.
                        case R.id.subitem: {
                            int index = mAdapter.getPosition(view);

                            String key = mAdapter.getKey(view);
                            // Rows without a key are ignored, so nothing is toggled or saved.
                            if (TextUtils.isEmpty(key)) return;

                            boolean selected = mAdapter.isSelected(key);

                            if (selected) mAdapter.setSelected(key, false);
                            else mAdapter.setSelected(key, true);

                            mAdapter.notifyItemChanged(index);
                            mAdapter.refreshFilters();

                            HashSet<String> checked = getSelected();

                            LoginOnboardingSession s = new LoginOnboardingSession();
                            // An empty selection is stored as null; `validate` treats null and
                            // empty alike, so either one blocks moving on.
                            s._music_styles = (checked != null && !checked.isEmpty()) ? new ArrayList<>(checked) : null;
                            accessor.set(this, s);

                            scheduleUpdate();

                            updateValidationLayout();
                            break;
                        }
                        case R.id.item_header:
                        // Header and unselect-all clicks toggle nothing here; they only copy the
                        // adapter's current selection into the session and settings.
                        case R.id.action_unselect_all: {
                            HashSet<String> checked = getSelected();

                            LoginOnboardingSession s = new LoginOnboardingSession();
                            s._music_styles = (checked != null && !checked.isEmpty()) ? new ArrayList<>(checked) : null;
                            accessor.set(this, s);

                            scheduleUpdate();

                            updateValidationLayout();
                            break;
                        }
                    }
                },
                R.layout.list_view_row_onboarding_music_styles_header,
                R.layout.list_view_row_search_universal_music_styles_full_group_v2,
                R.layout.list_view_row_search_universal_music_style_full_v2,
                null,
                new MusicStylesPickerRecyclerAdapter.SetCheckedFunc<TextView>() {
                    @Override
                    public void apply(TextView view, boolean checked) {
                        // Until `setUI` has stored a theme, views are left as they are.
                        if (view == null) return;

                        if (mUI == null) return;

                        // Dark mode keeps one shape and tints it, primary color when checked and
                        // gradient color when not; light mode swaps between an active and an
                        // inactive drawable and sets no tint.
                        if (mUI.isDark()) {
                            ViewHelper.setBackgroundResource(view, R.drawable.bg_appic_8dp);
                            ViewHelper.setBackgroundTintInt(view, checked ?
                                    mUI.getPrimaryColor() :
                                    mUI.getBackgroundGradientColor()
                            );
                        } else {
                            ViewHelper.setBackgroundResource(view, !checked ?
                                    R.drawable.bg_appic_inactive_8dp :
                                    R.drawable.bg_appic_8dp
                            );
                        }

                        ViewHelper.setTextColorInt(view, checked ?
                                mUI.getPrimaryTextColor() :
                                mUI.getBackgroundTextColor()
                        );
                    }
                },
                1
        );

        mRecycler = root.findViewById(R.id.recycler_music_styles_full);
        mRecycler.setHasFixedSize(true);
        mRecycler.setLayoutManager(new LinearLayoutManager(activity));
        mRecycler.setAdapter(mAdapter);
        mRecycler.setNestedScrollingEnabled(true);
        ViewHelper.disableItemChangeAnimations(mRecycler, false);

        // Row 0 is always the header, and the preferences follow it.
        mAdapter.clear();
        mAdapter.add(new MusicStylesPickerRecyclerAdapter.Header());
        ArrayList<Object> list = new ArrayList<>(mPreferences);
        mAdapter.addAll(list);

        // Restores any styles already in the session, so the picks survive going back and forth
        // between steps.
        setData(accessor.get(this), true);

        mBackgroundGradient = root.findViewById(R.id.bg2);
        mFooterContainer = root.findViewById(R.id.footer);

        mKeyboardListener = new KeyboardLayoutListener(root) {
            @Override
            protected void onKeyboardShown(int keyboardHeight) {
                toggleKeyboardVisible(true);
            }

            @Override
            protected void onKeyboardHidden() {
                toggleKeyboardVisible(false);
            }

            // Hides the footer while the keyboard is shown and restores it afterwards
            private void toggleKeyboardVisible(boolean keyboard) {
                // Acts only when the footer's visibility disagrees with the keyboard state, e.g.
                // keyboard shown (true) while footer visible (true) goes on to hide it, while
                // keyboard shown and footer already hidden returns early.
                if (ViewHelper.anyVisible(mFooterContainer) != keyboard) return;

                ViewHelper.setVisible(mFooterContainer, !keyboard);
                toggleFooter(!keyboard);
            }
        };

        // Clearing the theme makes `setUI` treat this as a change and style the new view in full.
        mUI = null;
        setUI();

        return root;
    }

    /**
     * Writes a value for every known style, not only the selected ones, so deselected styles are
     * reset. Example: styles [a, b, c] with {b} selected give a=0, b=100, c=0. Does nothing when
     * the session has no settings.
     */
    private void scheduleUpdate() {
        final SettingsContract settings = Session.instance().getSettings();
        if (settings == null) return;

        ArrayList<String> allMusicStyles = mAdapter.getManager().allMusicStyles;
        HashSet<String> selected = getSelected();

        for (String id : allMusicStyles) {
            final Preference preference = new Preference();
            preference.name = id;
            preference.value = selected.contains(id) ? PREFERENCE_SELECTED_VALUE : PREFERENCE_UNSELECTED_VALUE;
            settings.setPreference(preference);
        }

        // Cancels queued jobs tagged with the `PostSettingsJob` class name, and only in the cancel
        // callback queues a new one, so rapid taps end with one upload of the latest settings.
        JobManagerProvider.getInstance().provide().cancelJobsInBackground(new CancelResult.AsyncCancelCallback() {
                    @Override
                    public void onCancelled(CancelResult cancelResult) {
                        final PostSettingsJob job = new PostSettingsJob(
                                settings,
                                Session.instance().getToken(),
                                -1,
                                false
                        );
                        JobManagerProvider.getInstance().provide().addJobInBackground(job);
                    }
                }, TagConstraint.ALL,
                PostSettingsJob.class.getCanonicalName()
        );


        // Runs at once, before the cancel callback, so the session and bus listeners see the new
        // settings before the upload is queued.
        Session.instance().setSettings(settings);
        BusProvider.instance().post(settings);
    }

    /**
     * Returns a new set each call, so callers can change it without touching the adapter.
     */
    public HashSet<String> getSelected() {
        java.util.Collection<String> selected = mAdapter.getSelected();
        return new HashSet<>(selected);
    }

    private void setUI() {
        Context context = getContext();
        if (context == null) return;

        UITheme ui = UITheme.buildDefault(context, ViewHelper.isDarkMode(context, false));

        // Restyles only on first run or when dark mode flips; otherwise it just keeps the fresh
        // theme object.
        boolean change = mUI == null || mUI.isDark() != ui.isDark();

        mUI = ui;

        if (change) {
            ViewHelper.setBackgroundColorInt(root, mUI.getBackgroundColor());
            ViewHelper.setOrHide(mBackgroundGradient, mUI.isDark() ? R.drawable.bg_gradient_vertical_transparent_black_center_0 : R.drawable.bg_gradient_vertical_transparent_white_center_0);
            ViewHelper.setBackgroundColorInt(mFooterContainer, mUI.getBackgroundColor());

            if (mAdapter != null) {
                mAdapter.setUI(ui);
                // A full rebind is needed because every row's colors depend on the theme.
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        setUI();

        if (mKeyboardListener != null) mKeyboardListener.attach();
    }

    @Override
    public void onPause() {
        // Detached before `super.onPause` so no keyboard callbacks reach the footer while paused.
        if (mKeyboardListener != null) mKeyboardListener.detach();

        super.onPause();
    }

    @Override
    public boolean validate() {
        // The no-argument form never shows a dialog; it is used to enable or disable the next
        // button quietly.
        return validate(true);
    }

    public boolean validate(boolean ignore) {
        Context context = getContext();
        if (context == null) return false;

        LoginOnboardingSession s = getData();

        // With `ignore` false, an empty selection also shows a dialog explaining that a style must
        // be picked.
        if (s._music_styles == null || s._music_styles.isEmpty()) {
            if (ignore) return false;

            new InfoDialog(context,
                    R.string.onboarding_2_music_dialog_title,
                    R.string.onboarding_2_music_dialog_desc,
                    R.string.empty,
                    R.string.close,
                    null
            ).setPhoto(R.drawable.ic_ticket_add_scan_incorrect_code_200dp).show();

            return false;
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        final FragmentActivity activity = getActivity();
        if (activity == null) return;

        view.getId();
    }

    @Override
    public boolean accept() {
        // Shows the empty-selection dialog and stays on this step when nothing is picked.
        if (!validate(false)) return false;

        accessor.set(this, getData());

        // Completion is reported before the activity type is checked, so it is sent even if the
        // summary step is not shown.
        attemptReportFinish();

        final FragmentActivity activity = getActivity();
        if (activity == null) return false;
        if (!(activity instanceof LoginOnboardingActivity)) return false;

        ((LoginOnboardingActivity) activity).toggleSummaryAndFinish(true);

        return true;
    }

    /**
     * `force` does not change the result; an empty or missing selection clears every choice in the
     * adapter.
     */
    private void setData(LoginOnboardingSession s, boolean force) {
        if (s == null || s._music_styles == null || s._music_styles.isEmpty()) {
            mAdapter.selectNone();
            mAdapter.notifyDataSetChanged();

            return;
        }

        mAdapter.setSelected(s._music_styles);
        mAdapter.notifyDataSetChanged();
    }

    private LoginOnboardingSession getData() {
        return accessor.get(this);
    }

    private void clearFocus() {
        mFocus.requestFocus();
        BaseActivity.hideKeyboard(getActivity());
    }

    private final GetterSetterWithSource<LoginOnboardingSession, LoginOnboarding03MusicStylesFragment> accessor = new GetterSetterWithSource<LoginOnboardingSession, LoginOnboarding03MusicStylesFragment>() {
        @Override
        public LoginOnboardingSession get(LoginOnboarding03MusicStylesFragment source) {
            // Reads straight from the host activity, so every onboarding step shares the same
            // session object.
            return source.getActivityData();
        }

        @Override
        public void set(LoginOnboarding03MusicStylesFragment source, LoginOnboardingSession property) {
            // Copies only `_music_styles` into the activity's session and stores it again, leaving
            // fields owned by other steps alone.
            LoginOnboardingSession d = source.getActivityData();
            d._music_styles = property._music_styles;
            source.setActivityData(d);
        }
    };

    private void attemptReportFinish() {
        final FragmentActivity activity = getActivity();
        if (activity == null) return;

        boolean completed = LoginOnboardingActivity.getCompleted(activity);

        // Once completion has been recorded for this activity, only the points balance is
        // refreshed from the API, and no second completion job is queued.
        if (completed) {
            PointsManager.getInstance().getFromAPI(true);

            return;
        }

        LoginOnboardingSession s = accessor.get(this);

        final PutOnboardingCompleted put = new PutOnboardingCompleted();
        // Maps the numeric reason 1 to 5 to its API code; any other value leaves `download_reason`
        // unchanged.
        switch (s._reason) {
            case 1: {
                put.download_reason = "se";

                break;
            }
            case 2: {
                put.download_reason = "wga";

                break;
            }
            case 3: {
                put.download_reason = "meetup";

                break;
            }
            case 4: {
                put.download_reason = "wgw";

                break;
            }
            case 5: {
                put.download_reason = "other";

                break;
            }
        }

        RegisterSession reasons = FirebaseDynamicLinksManager.getInstallReasonInstallSource(activity);

        if (reasons != null) {
            put.install_reason = reasons._install_reason;
            put.install_reason_other = reasons._install_reason_other;
            put.install_source = reasons._install_source;
            put.install_source_other = reasons._install_source_other;
        }

        // The same link UUID fills both the share and the sharing field.
        put.share_link_uuid = put.sharing_uuid = FirebaseDynamicLinksManager.getOnboardedLinkUuid();

        JobManagerProvider.getInstance().provide().addJobInBackground(new PutOnboarcingCompletedJob(
                put,
                Session.instance().getToken()
        ));

        // Marked completed right after queueing, so a second `accept` takes the early return
        // above; the link UUID is then cleared so it is not reused.
        LoginOnboardingActivity.setCompleted(activity, true);

        FirebaseDynamicLinksManager.clearOnboardedLinkUuid();
    }
}
