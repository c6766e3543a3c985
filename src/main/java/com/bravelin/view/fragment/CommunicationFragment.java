/*
 * Shows and edits the signed-in user's communication preferences: the contact email row and the
 * newsletter, activity and event switches. Settings are read from the session first, then onResume
 * starts a background thread that calls APIClient.check, and API_LOAD_SETTINGS replaces mSettings
 * and posts returnRes to redraw the views. Tapping a row or pulling to refresh copies the switches
 * into mSettings, queues a PostSettingsJob in place of any pending one, stores the settings in the
 * session and posts them on the bus. The contact email row can open the email editor or resend
 * verification, and a 15-second alpha cooldown limits resends.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.contracts.ContactEmailContract;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.SettingsContract;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.bus.BusProvider;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.PostSettingsJob;
import com.bravelin.session.Session;
import com.bravelin.tools.ViewHelper;
import com.bravelin.view.activity.CommunicationEmailUpdateActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.activity.user.LoginCodeActivity;
import com.birbit.android.jobqueue.TagConstraint;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class CommunicationFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener
{
  private SettingsContract mSettings = null;
  private SwipeRefreshLayout mSwipe;
  private View mContactEmail;
  private ImageView mContactEmailCheck;
  private TextView mContactEmailValue;
  private TextView mContactEmailVerify;
  private TextView mContactEmailAction;
  private View mContactEmailNotVerified;
  private SwitchCompat mNewsletterSwitch;
  private View mNewsletter;
  private SwitchCompat mActivitySwitch;
  private View mActivity;
  private SwitchCompat mEventSwitch;
  private View mEvent;
  private View mGeneral;
  private SwitchCompat mGeneralSwitch;
  private String mToken;
  private View mApply;

  /**
   * The args bundle is ignored and a plain instance is returned.
   */
  public static CommunicationFragment instance(final Bundle args)
  {
    return new CommunicationFragment();
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
  {
    // Runs before inflation so that setUI below already finds a non-null mSettings and general
    // block.
    init();

    View view = inflater.inflate(R.layout.fragment_communication, null);
    mSwipe = view.findViewById(R.id.swipe_refresh);
    mSwipe.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.appic), Color.BLACK);
    mSwipe.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(getContext(), R.color.appic_toolbar_bg));
    mSwipe.setOnRefreshListener(this);

    mContactEmail = view.findViewById(R.id.comm_contact_email);
    mContactEmailCheck = view.findViewById(R.id.comm_contact_email_check);
    mContactEmailNotVerified = view.findViewById(R.id.comm_contact_email_not_verified);
    mContactEmailVerify = view.findViewById(R.id.comm_contact_email_send_verification);
    mContactEmailValue = view.findViewById(R.id.comm_contact_email_value);
    mContactEmailAction = view.findViewById(R.id.comm_contact_email_action);

    mNewsletter = view.findViewById(R.id.comm_newsletter);
    mNewsletterSwitch = view.findViewById(R.id.comm_newsletter_check);
    mActivity = view.findViewById(R.id.comm_activity);
    mActivitySwitch = view.findViewById(R.id.comm_activity_check);
    mEvent = view.findViewById(R.id.comm_event);
    mEventSwitch = view.findViewById(R.id.comm_event_check);
    mGeneral = view.findViewById(R.id.comm_general);
    mGeneralSwitch = view.findViewById(R.id.comm_general_check);

    // The general switch is locked on: it is not clickable, it stays checked and dimmed, it is
    // left out of the click listeners below, and getUI always writes true for it.
    mGeneralSwitch.setClickable(false);
    mGeneralSwitch.setChecked(true);
    mGeneralSwitch.setAlpha(0.3f);

    ViewHelper.setClickListener(this, mContactEmailVerify, mContactEmailAction, mNewsletter, mActivity, mEvent);
    setUI();

    return view;
  }

  /**
   * Reloads the token and settings from the session and creates an empty SettingsContract and
   * General block when either is missing, so later code can rely on both being non-null.
   */
  private void init()
  {
    mToken = Session.instance().getToken();

    mSettings = Session.instance().getSettings();
    if (mSettings == null)
      mSettings = new SettingsContract();
    if (mSettings.general == null)
      mSettings.general = new SettingsContract.General();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // The spinner is cleared by returnRes or by the load handler's failure path.
    showProgress(true);


    init();

    // Runs the load runnable off the main thread; its result comes back through API_LOAD_SETTINGS.
    Thread thread = new Thread(null, load);
    thread.start();

    // Redraws the contact email row from the session right away, without waiting for the settings
    // load.
    setUIContactEmail();
  }

  /**
   * Also called from onRefresh, so pulling to refresh saves the current switches rather than
   * reloading them; the spinner is stopped at once.
   */
  private void attemptSaveCommunicationSettings()
  {
    if (getActivity() == null || mSettings == null || mSettings.general == null)
      return;
    showProgress(false);

      // Copies the switch states into mSettings before they are queued and shared.
      getUI();

           // replace any pending settings upload with the current state
           JobManagerProvider.getInstance().provide().cancelJobsInBackground(result -> {

                       // Added only inside the cancel callback, so the new job cannot be removed
                       // by the same cancel call and only the latest state stays queued.
                       JobManagerProvider.getInstance().provide().addJobInBackground(new PostSettingsJob(mSettings, mToken, -1, false));

                    }

                    , TagConstraint.ALL, "com.bravelin.job.PostSettingsJob");

      // Session and bus listeners get the new values at once, before the queued upload has run.
      Session.instance().setSettings(mSettings);
      BusProvider.instance().post(mSettings);


  }

  /**
   * Newsletter and activity are stored as ints and event as a Boolean; for example, newsletter
   * checked and activity off give newsletter 1 and activity_email 0.
   */
  protected void getUI()
  {
    if (mSettings == null || mSettings.general == null)
      return;
    mSettings.general.newsletter = mNewsletterSwitch.isChecked() ? 1 : 0;
    mSettings.general.activity_email = mActivitySwitch.isChecked() ? 1 : 0;
    mSettings.general.event_information = mEventSwitch.isChecked() ;
    mSettings.general.general_information = true;
  }

  /**
   * Hides the whole row when the session has no login. With an unconfirmed email, the check is
   * tinted grey, the warning and send-verification views show, and the action reads edit on a
   * black tint. With no email, the warnings are hidden and the action reads add on the appic tint.
   */
  protected void setUIContactEmail()
  {
    if (getActivity() == null)
      return;

    LoginResponse model = Session.instance().get();
    ViewHelper.setVisible(mContactEmail, model != null);
    if (model == null)
      return;

    boolean hasEmail = !TextUtils.isEmpty(model.contact_email);
    boolean isConfirmed = model.isContactEmailConfirmed();

    ViewHelper.setTint(mContactEmailCheck, isConfirmed ? R.color.appic : R.color.gray_d2);
    ViewHelper.setOrHide(mContactEmailValue, model.contact_email);
    ViewHelper.setVisible(mContactEmailNotVerified, !isConfirmed && hasEmail);
    ViewHelper.setVisible(mContactEmailVerify, !isConfirmed && hasEmail);

    ViewHelper.setBackgroundTint(mContactEmailAction, hasEmail ? R.color.text_black : R.color.appic);
    ViewHelper.setOrHide(mContactEmailAction, hasEmail ? R.string.logins_edit : R.string.logins_add);
  }

  /**
   * The contact email row is drawn even when the settings are missing; a null event_information
   * shows as off.
   */
  protected void setUI()
  {
    setUIContactEmail();

    if (getActivity() == null || mSettings == null || mSettings.general == null)
      return;
    mNewsletterSwitch.setChecked(mSettings.general.newsletter != 0);
    mActivitySwitch.setChecked(mSettings.general.activity_email != 0);
    mEventSwitch.setChecked(mSettings.general.event_information != null ? mSettings.general.event_information : false);
  }

  private void showProgress(boolean show)
  {
    mSwipe.setRefreshing(show);
  }

  public void showAPIError(final String error)
  {
    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
  }

  public void showAPIError(@StringRes final int error)
  {
    Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
  }

  public void showUnknownAPIError()
  {
    showAPIError(R.string.error_api_unknown);
  }

  @Override
  public void onRefresh()
  {
      attemptSaveCommunicationSettings();
  }

  /**
   * Each row tap flips its switch before saving, so getUI reads the new state.
   */
  @Override
  public void onClick(View view)
  {
    switch (view.getId())
    {
      case R.id.comm_contact_email_action:
        CommunicationEmailUpdateActivity.startActivity(getActivity());
        break;

      case R.id.comm_contact_email_send_verification:
        attemptResendContactEmailVerification();
        break;

      case R.id.comm_newsletter:
        mNewsletterSwitch.setChecked(!mNewsletterSwitch.isChecked());
        attemptSaveCommunicationSettings();
        break;

      case R.id.comm_activity:
        mActivitySwitch.setChecked(!mActivitySwitch.isChecked());
        attemptSaveCommunicationSettings();
        break;

      case R.id.comm_event:
        mEventSwitch.setChecked(!mEventSwitch.isChecked());
        attemptSaveCommunicationSettings();
        break;
    }
  }

  /**
   * Set while a resend request is in flight, so repeated taps do not send twice; both callbacks
   * clear it.
   */
  boolean mContactEmailCodeResendProgress = false;

  private void attemptResendContactEmailVerification()
  {
    // Alpha below 1 means the 15-second cooldown from initCoolDown is still running.
    if (getActivity() == null || mContactEmailCodeResendProgress || mContactEmailVerify.getAlpha() < 1f)
      return;

    LoginResponse model = Session.instance().get();
    if (model == null || TextUtils.isEmpty(model.contact_email) || model.isContactEmailConfirmed())
      return;

    mContactEmailCodeResendProgress = true;

    // The cooldown starts before the request is sent, whatever the outcome.
    initCoolDown(mContactEmailVerify);

    final ContactEmailContract data = new ContactEmailContract();
    data.email = model.contact_email;

    Call<Void> call = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken()).contactEmailSet(data);
    call.enqueue(new Callback<Void>()
    {
      @Override
      public void onResponse(Call<Void> call, Response<Void> response)
      {
        // Cleared before the activity check, so a detached fragment does not leave resends
        // blocked.
        mContactEmailCodeResendProgress = false;
        FragmentActivity activity = getActivity();
        if (activity == null)
          return;

        if (response.isSuccessful())
        {
          Toast.makeText(activity, R.string.code_resent, Toast.LENGTH_LONG).show();
          LoginCodeActivity.startActivity(activity, data.email, null, 2);
          return;
        }

        // handleAPIErrors reports whether it dealt with the status code; when it did not, a
        // generic error toast is shown.
        if (!LoginActivity.handleAPIErrors(activity, response.code(), false)) {
          showUnknownAPIError();
        }
      }

      @Override
      public void onFailure(Call<Void> call, Throwable exception)
      {
        mContactEmailCodeResendProgress = false;
        // The failure is logged even when the fragment is no longer attached.
        APIFabricLoggingInterceptor.logAPIException(call.request(), exception);
        if (getActivity() == null)
          return;
        showUnknownAPIError();
      }
    });


  }


  /**
   * Dims the view to 0.3 and restores full alpha after 1000 * 15 = 15000 ms through a Handler on
   * the calling thread's looper.
   */
  private void initCoolDown(View view)
  {
    ViewHelper.setAlpha(view, 0.3f);
    new Handler().postDelayed(() -> ViewHelper.setAlpha(view, 1f), 1000 * 15);
  }

  /**
   * Handles the settings load. A failure, unparsable JSON or an error response shows an error and
   * finishes the host activity. On success, the server settings replace mSettings.
   */
  protected APIClientResponseHandler API_LOAD_SETTINGS = new APIClientResponseHandler(new TextHttpResponseHandler()
  {
    @Override
    public void onFailure(final int statusCode, final Header[] headers, final String responseString, final Throwable throwable)
    {
      Activity activity = getActivity();
      if (activity == null)
        return;

      showProgress(false);

      boolean handled = LoginActivity.handleAPIErrors(activity, statusCode, false);
      if (!handled)
      {
        showUnknownAPIError();
      }

      // The host activity is closed after any load failure, whether or not handleAPIErrors handled
      // it.
      activity.finish();
    }

    @Override
    public void onSuccess(final int statusCode, final Header[] headers, final String responseString)
    {
      Activity activity = getActivity();
      if (activity == null)
        return;

      LoginResponse response;
      try
      {
        response = LoginResponse.fromJson(responseString, LoginResponse.class);
      }
      catch (JsonSyntaxException e)
      {
        // The parse failure is logged under the auth check endpoint together with the raw
        // response.
        APIClient.logAPIException("v1/auth/check", null, null, responseString, e);

        showUnknownAPIError();
        activity.finish();
        return;
      }

      if (response.hasErrors())
      {
        showAPIError(getString(R.string.error_api_unknown) + " (" + response.getErrors() + ")");
        activity.finish();
        return;
      }

      // When the response carries no settings, the values from init are kept; nick_name is copied
      // into the settings from the login response.
      if (response != null && response.settings != null)
      {
        mSettings = response.settings;
        mSettings.nick_name = response.nick_name;
      }

      // Goes through runOnUiThread so that setUI and the spinner change views on the UI thread.
      activity.runOnUiThread(returnRes);
    }
  });

  private Runnable load = new Runnable()
  {
    @Override
    public void run()
    {
      Timber.i("load");
      APIClient.check(getActivity(), mToken, API_LOAD_SETTINGS);
    }
  };

  /**
   * Redraws the switches from the loaded settings and stops the spinner.
   */
  private Runnable returnRes = new Runnable()
  {
    @Override
    public void run()
    {
      setUI();
      showProgress(false);
      mLoadingMore = false;
    }
  };

  protected boolean mLoadingMore;
}
