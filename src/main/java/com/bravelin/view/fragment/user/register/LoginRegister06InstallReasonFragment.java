/*
 * Registration step where the user picks why they installed the app, from a server-supplied list,
 * or types a free-text reason under the Other entry. A tap on a list item copies its label into a
 * text view, which getData later reads back as the chosen reason. Picking Other opens a text panel
 * instead of moving on, and while that panel is open it also drives the footer and internal back
 * handling. accept validates what is on screen, writes it into the activity's shared
 * RegisterSession through the accessor, and posts a bus request that moves the pager on. The
 * reason list comes from a cache held by LoginRegisterActivity, and fresh responses arrive through
 * onData.
 */
package com.bravelin.view.fragment.user.register;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.adapters.InstallReasonRecyclerAdapter;
import com.bravelin.adapters.LoginRegisterTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.InstallReasonsResponse;
import com.bravelin.api.contracts.RegisterSession;
import com.bravelin.api.data.InstallReason;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.GetterSetterWithSource;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.tracking.FirebaseDynamicLinksManager;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.user.LoginRegisterActivity;
import com.bravelin.view.widget.recyclerview.PreCachingLinearLayoutManager;
import com.bravelin.view.widget.swiperefresh.bottom.SwipeRefreshLayoutBottom;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class LoginRegister06InstallReasonFragment extends LoginRegisterBaseFragment implements View.OnClickListener,
    SwipeRefreshLayoutBottom.OnRefreshListener {

  private AppicClient   mServiceOnline;
  private AppicClient   mServiceOffline;
  private UITheme       mUI;

  private KeyboardLayoutListener mKeyboardListener;
  private View root;

  private View                       mFocus;
  private TextView                   mTitle;
  private RecyclerView               mRecycler;
  private PreCachingLinearLayoutManager mLayoutManager;
  private InstallReasonRecyclerAdapter mAdapter;
  private SwipeRefreshLayoutBottom   mPullRefresh;

  private ImageView                  mBackgroundCircles;
  private ImageView                  mBackgroundGradient;

  private TextView                   mText;

  private View                       mOtherContainer;
  private View                       mOtherFill;
  private View                       mFooterContainer;
  private EditText                   mOtherText;
  private TextView                   mOtherTitle;
  private TextView                   mOtherTextError;

  public static LoginRegister06InstallReasonFragment instance() {
    LoginRegister06InstallReasonFragment fragment = new LoginRegister06InstallReasonFragment();
    fragment.setArguments(new Bundle());
    return fragment;
  }

  /**
   * Reads and writes the activity-held RegisterSession. set merges only the two install-reason
   * fields into the existing session, so other registration steps' data is kept.
   */
  private final GetterSetterWithSource<RegisterSession, LoginRegister06InstallReasonFragment> accessor =
      new GetterSetterWithSource<RegisterSession, LoginRegister06InstallReasonFragment>() {

    @Override
    public RegisterSession get(LoginRegister06InstallReasonFragment source) {
      return source.getActivityData();
    }

    @Override
    public void set(LoginRegister06InstallReasonFragment source, RegisterSession value) {
      RegisterSession data = source.getActivityData();

      data._install_reason = value._install_reason;
      data._install_reason_other = value._install_reason_other;
      // A leftover free-text value is dropped unless the reason is the Other label, e.g. switching
      // from Other to a normal entry clears the typed text.
      if (!InstallReason.isLabelOther(data._install_reason)) data._install_reason_other = null;

      FirebaseDynamicLinksManager.storeInstallReasonInstallSource(null, data);
      source.setActivityData(data);
    }

  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final FragmentActivity activity = getActivity();
    root = inflater.inflate(R.layout.fragment_login_register_06_install_reason, container, false);
    if (activity == null) return root;

    Bundle args = getArguments();
    if (args == null) return root;

    mTitle = root.findViewById(R.id.title);

    mFocus = root.findViewById(R.id.focus_thief);

    mAdapter = new InstallReasonRecyclerAdapter(activity, this);

    mLayoutManager = new PreCachingLinearLayoutManager(activity);
    // Reverse layout works together with bindList, which inserts each reason at position 0.
    mLayoutManager.setReverseLayout(true);

    mRecycler = root.findViewById(R.id.recycler);
    mRecycler.setLayoutManager(mLayoutManager);
    mRecycler.setAdapter(mAdapter);
    ViewHelper.disableItemChangeAnimations(mRecycler, false);

    mPullRefresh = root.findViewById(R.id.pull);
    mPullRefresh.setSpinnerFinalOffset(Tools.dpToPx(120));
    int color1 = ContextCompat.getColor(activity, R.color.appic);
    int color2 = Color.BLACK;
    mPullRefresh.setColorSchemeColors(color1, color2);
    mPullRefresh.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(activity, R.color.appic_toolbar_bg));
    mPullRefresh.setOnRefreshListener(this);

    mText = root.findViewById(R.id.text);

    mBackgroundCircles = root.findViewById(R.id.bg1);
    mBackgroundGradient = root.findViewById(R.id.bg2);

    mOtherContainer = root.findViewById(R.id.other_container);
    mOtherTitle = root.findViewById(R.id.other_title);
    mOtherText = root.findViewById(R.id.other_text);
    mOtherText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* do nothing */ }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) { /* do nothing */ }

      @Override
      public void afterTextChanged(Editable s) {
        updateValidationLayout();
      }
    });
    mOtherTextError = root.findViewById(R.id.other_text_error_text);
    mOtherFill = root.findViewById(R.id.other_fill);
    mFooterContainer = root.findViewById(R.id.footer);

    // Must come after mText and mOtherText are looked up, since setData calls setText on both
    // directly and would fail on null.
    setData(accessor.get(this), true);

    mKeyboardListener = new KeyboardLayoutListener(root) {
      @Override
      protected void onKeyboardShown(int heightDiff) {
       toggleKeyboardVisible(true);
      }

      @Override
      protected void onKeyboardHidden() {
        toggleKeyboardVisible(false);
      }

      // Despite the name, hide is true when the keyboard appears. The early return skips work when
      // the title's visibility already matches, e.g. keyboard shown while the title is already
      // hidden.
      private void toggleKeyboardVisible(boolean hide) {
        if (ViewHelper.anyVisible(mOtherTitle) != hide) return;

        ViewHelper.setVisible(mOtherTitle, !hide);
        ViewHelper.setVisible(mOtherFill, !hide);
        ViewHelper.setVisible(mFooterContainer, !hide);

        // The footer is only ever shown again on keyboard hide while the Other panel is open; with
        // the keyboard up it is hidden in both branches.
        if (isOtherUI()) toggleFooter(!hide);
        else toggleFooter(false);
      }
    };

    // Clearing the theme forces setUI to treat this as a change, so the fresh views are always
    // styled once.
    mUI = null;
    setUI();
    RegisterSession session = accessor.get(this);
    // The Other panel starts open only if the saved reason is the Other label. A null session
    // counts as no reason.
    boolean isOther = InstallReason.isLabelOther((session == null) ? null : session._install_reason);
    toggleOtherUI(isOther, false);

    return root;
  }

  @Override
  public boolean isFooterVisible() {
    return isOtherUI();
  }

  private void setUI() {
    Context context = getContext();
    if (context == null) return;

    boolean dark = ViewHelper.isDarkMode(context, false);
    final UITheme ui = UITheme.buildDefault(context, dark);
    // Restyling runs only on the first call or when dark mode flips, so the setUI call on every
    // onResume is cheap when nothing changed.
    boolean changed = mUI == null || mUI.isDark() != ui.isDark();
    mUI = ui;

    if (changed) {
      ViewHelper.setBackgroundColorInt(root, ui.getBackgroundColor());
      ViewHelper.setTextColorInt(mTitle, ui.getBackgroundTextColor());

      ViewHelper.setTintInt(mBackgroundCircles, ui.getPrimaryColor());
      ViewHelper.setOrHide(mBackgroundGradient, ui.isDark() ? R.drawable.bg_gradient_vertical_transparent_black_center_0 : R.drawable.bg_gradient_vertical_transparent_white_center_0);

      if (mPullRefresh != null)
        mPullRefresh.setColorSchemeColors(ui.getPrimaryColor(), Color.BLACK);

      if (mAdapter != null) mAdapter.setUI(mUI);

      ViewHelper.setBackgroundColorInt(mOtherContainer, ui.getBackgroundColor());
      ViewHelper.setTextColorInt(mOtherTitle, ui.getBackgroundTextColor());
      ViewHelper.setBackgroundResource(mOtherText, ui.isDark() ? R.drawable.bg_input_v5_dark : R.drawable.bg_input_v5_light, true);
      ViewHelper.setTextColorInt(mOtherText, ui.getBackgroundTextColor());
      ViewHelper.setTextColorInt(mOtherTextError, ui.getPrimaryColor());
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    setUI();

    if (mKeyboardListener != null) mKeyboardListener.attach();

    // Passing false binds the activity's cached reasons if it has them and fetches only when the
    // cache is empty; a pull-to-refresh passes true to fetch again anyway.
    new Handler().postDelayed(() -> attemptUpdateInstallReasons(false), 300);
  }

  @Override
  public void onPause() {

    if (mKeyboardListener != null) mKeyboardListener.detach();

    super.onPause();
  }

  @Override
  public boolean onBackPressed() {
    // Back first collapses the Other panel and consumes the event; only a second back reaches the
    // base behavior.
    if (isOtherUI()) {
      toggleOtherUI(false, false);
      return true;
    }
    return super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (getActivity() == null) return;

    if (
        view.getId() == R.id.item
    ) {
      InstallReason item = mAdapter.getItem(view);
      if (item == null) return;

      // The label is written before accept because accept reads the reason back from mText through
      // getData.
      if (mText != null) mText.setText(item.label);

      if (item.isLabelOther()) {
        toggleOtherUI(true, false);
      }
      else {
        accept();
      }
    }
  }

  @Override
  public boolean validate() {
    return validate(true);
  }

  /**
   * Reads from the views, not from the session. It first clears any earlier error, then checks
   * that a reason exists and, for Other, that the text is 1 to 255 characters, e.g. 256 characters
   * fails with the too-long message. showErrors false still fails on the same rules, but errors
   * are not displayed.
   */
  public boolean validate(boolean showErrors) {
    Context context = getContext();
    if (context == null) return false;

    RegisterSession data = getData();
    if (data == null) return false;

    setError(mOtherText, mOtherText, mOtherTextError, null, null, showErrors, mUI);

    if (TextUtils.isEmpty(data._install_reason)) {
      // With no reason chosen the Other panel is collapsed so the list is visible again.
      toggleOtherUI(false, showErrors);
      return false;
    }

    if (InstallReason.isLabelOther(data._install_reason)) {
      if (TextUtils.isEmpty(data._install_reason_other)) {
        setError(mOtherText, mOtherText, mOtherTextError, context.getString(R.string.validation_field_required), null, showErrors, mUI);
        toggleOtherUI(true, showErrors);
        return false;
      }

      if (data._install_reason_other.length() > 255) {
        String error = context.getString(R.string.validation_too_long);
        setError(mOtherText, mOtherText, mOtherTextError, error, null, showErrors, mUI);
        toggleOtherUI(true, showErrors);
        return false;
      }
    }

    return true;
  }

  @Override
  public boolean accept() {
    // Validation runs without inline errors here, so a failure only shakes the root view.
    if (!validate(false)) {
      ViewHelper.shake(root);
      return false;
    }

    accessor.set(this, getData());

    // The bus carries the transition so this fragment need not hold a reference to the pager.
    CommunityRepository.instance().getBus().post(new LoginRegisterTabsPagerAdapter.TransitionRequest(1));

    return true;

  }

  private void setData(RegisterSession data, boolean wipe) {
    String install_reason = (data != null) ? data._install_reason : null;
    String install_reason_other = (data != null) ? data._install_reason_other : null;

    // Null or empty session values become empty strings so both views are reset rather than
    // keeping stale text.
    if (TextUtils.isEmpty(install_reason)) install_reason = "";
    if (TextUtils.isEmpty(install_reason_other)) install_reason_other = "";

    mText.setText(install_reason);
    mOtherText.setText(install_reason_other);

    updateValidationLayout();
  }

  /**
   * Builds a new session holding only the two install-reason fields, taken from the views. Empty
   * text becomes null so later checks and the accessor's merge see a single empty state.
   */
  private RegisterSession getData() {
    RegisterSession data = new RegisterSession();

    data._install_reason = ViewHelper.getText(mText, true);
    data._install_reason_other = ViewHelper.getText(mOtherText, true);

    if (TextUtils.isEmpty(data._install_reason)) data._install_reason = null;
    if (TextUtils.isEmpty(data._install_reason_other)) data._install_reason_other = null;

    return data;
  }

  private void clearFocus() {
    mFocus.requestFocus();
    BaseActivity.hideKeyboard(getActivity());
  }

  /**
   * Also shows or hides the footer. quick true skips refreshing the validation layout and
   * notifying the back-visibility listener; validate passes its showErrors flag as quick.
   */
  public void toggleOtherUI(boolean expand, boolean quick) {
    ViewHelper.setVisible(mOtherContainer, expand);
    toggleFooter(expand);

    if (expand && !quick) updateValidationLayout();

    if (!quick) onBackVisibilityChanged();
  }

  /**
   * Visibility of the Other container is the only record of whether the panel is open; the footer
   * and internal back checks both rely on it.
   */
  public boolean isOtherUI() {
    return ViewHelper.anyVisible(mOtherContainer);
  }

  @Override
  public boolean isInternalBackEnabled() {
    return isOtherUI();
  }

  @Override
  public void showProgress(boolean show) {
    // Only stops the spinner; a request to show progress is ignored, since the pull gesture starts
    // it.
    if (!show && mPullRefresh != null) mPullRefresh.setRefreshing(show);
  }

  @Override
  public void onRefresh() {
    attemptUpdateInstallReasons(true);
  }

  /**
   * Does nothing unless hosted by LoginRegisterActivity, which owns the reason cache and the
   * fetch.
   */
  private void attemptUpdateInstallReasons(boolean online) {
    Activity activity = getActivity();
    if (activity == null || !(activity instanceof LoginRegisterActivity)) return;
    LoginRegisterActivity ocActivity = (LoginRegisterActivity) activity;

    InstallReasonsResponse reasons = ocActivity.getInstallReasons();

    // With no cache there is nothing to bind yet, so the list stays as it is until onData receives
    // a response.
    if (reasons == null) {
      ocActivity.attemptGetInstallReasons();
    } else {
      bindList(activity, reasons.install_reasons, false);
      // The cached list is shown at once, and when online is true a new fetch follows to replace
      // it.
      if (online) ocActivity.attemptGetInstallReasons();
    }
  }

  /**
   * Otto event handler; it binds only while the fragment is attached to an activity, and ignores
   * null payloads.
   */
  @Subscribe
  public void onData(InstallReasonsResponse data) {
    if (data == null) return;
    final Activity activity = getActivity();
    if (activity == null) return;

    bindList(activity, data.install_reasons, true);
  }

  private void bindList(
      Activity activity,
      ArrayList<InstallReason> installReasons,
      boolean fresh
  ) {
    if (activity == null || mAdapter == null) return;
    showProgress(false);

    // The list is rebuilt from scratch on every bind, so repeated responses never leave
    // duplicates.
    mAdapter.clear();

    if (installReasons != null)
      for (InstallReason installReason : installReasons) {
        // Entries that are null or have an empty name are skipped. The rest are each inserted at
        // position 0, so the adapter ends up in reverse of the response order, e.g. A, B, C
        // becomes C, B, A.
        if (installReason != null && !TextUtils.isEmpty(installReason.name))
          mAdapter.add(0, installReason);
      }

    // If nothing usable arrived, an Other entry is added on its own so the user can still type a
    // reason.
    if (mAdapter.isEmpty()) mAdapter.add(InstallReason.buildOther(activity));

    mAdapter.notifyDataSetChanged();
  }

}
