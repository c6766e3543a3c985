/*
 * Shows the signed-in user's biography as rendered HTML and saves edits back through the API.
 * onCreateView checks the session, builds the token-bearing service and wires the ok button and a
 * keyboard listener. onViewCreated then loads the profile once and fills the text view through
 * setData. A tap on ok sends the trimmed text and, on success, finishes the host activity. mData
 * keeps the loaded tag line, so while this fragment instance lives, a recreated view is filled
 * from it instead of fetching again.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.bravelin.R;
import com.bravelin.api.APIActivity;
import com.bravelin.api.contracts.SetProfileBiographyContract;
import com.bravelin.api.data.ProfileInfo;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.session.Session;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.widget.ProgressButtonWidget;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PageBiographyFragment
        extends BaseFragment
        implements View.OnClickListener, APIActivity
{
    // views
    private View mMenu;
    private TextView mDescription;
    private ProgressButtonWidget mProgressButton;

    // data
    private KeyboardLayoutListener mKeyboardListener;
    private AppicClient mService;
    private String mData;

    /**
     * The bundle is ignored, so the returned fragment has no arguments.
     */
    public static PageBiographyFragment instance(Bundle data)
    {
        return new PageBiographyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_page_biography, container, false);

        Activity activity = getActivity();
        // Returning early leaves mService null, which makes onViewCreated skip loading entirely.
        if (activity == null)
            return view;

        // Without a session the host activity is closed, and mService again stays null.
        if (!Session.instance().exists()) {
            activity.finish();
            return view;
        }

        // The service carries the session token and must be built before onViewCreated, which
        // calls it.
        mService = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());

        mDescription = view.findViewById(R.id.description);
        // Passing this fragment as listener routes taps on the ok button to onClick.
        mProgressButton = new ProgressButtonWidget(view.findViewById(R.id.ok), this);

        mKeyboardListener = new KeyboardLayoutListener(view) {

            @Override
            protected void onKeyboardShown(int heightDiff) {
                toggleKeyboardVisible(true);
            }

            @Override
            protected void onKeyboardHidden() {
                toggleKeyboardVisible(false);
            }

            private void toggleKeyboardVisible(boolean visible)
            {
                if (activity == null || mProgressButton == null)
                    return;

                // Acts only when the button's visibility matches the keyboard state. For example,
                // keyboard shown (visible true) and button visible means anyVisible is true, so
                // the button is hidden; if it is already hidden, nothing changes.
                if (ViewHelper.anyVisible(mProgressButton.getRoot()) != visible)
                    return;

                ViewHelper.setVisible(mProgressButton.getRoot(), !visible);
            }
        };

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // attach here and detach in onPause pair up so the listener only runs while the fragment
        // is resumed; it is null when onCreateView returned early.
        if (mKeyboardListener != null)
            mKeyboardListener.attach();
    }

    @Override
    public void onPause() {
        if (mKeyboardListener != null)
            mKeyboardListener.detach();

        super.onPause();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (mService == null)
            return;

        // A null mData means nothing has been loaded yet, so the profile is fetched; otherwise the
        // cached text is shown directly.
        if (mData == null) {
            showProgress(true);

            mService.getProfileInfo(Session.instance().getId())
                    .enqueue(new Callback<ProfileInfo>() {
                         @Override
                         public void onResponse(Call<ProfileInfo> call, Response<ProfileInfo> response) {
                             showProgress(false);

                             // On an unsuccessful status the progress is cleared without a
                             // message, and the text view stays as it was.
                             if (response.isSuccessful()) {

                                 ProfileInfo data = response.body();
                                 if (data != null) {
                                     // The profile's tag_line is what this page treats as the
                                     // biography.
                                     mData = data.tag_line;
                                     setData();
                                 }
                             }
                         }

                         @Override
                         public void onFailure(Call<ProfileInfo> call, Throwable t) {
                             showProgress(false);

                             APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                             showUnknownAPIError();
                         }
                     });
            return;
        }

        setData();
    }

    private void setData() {
        // Empty or null mData clears the text; anything else is parsed as HTML so markup renders
        // as styling.
        if (mDescription != null)
            mDescription.setText(!TextUtils.isEmpty(mData) ? Html.fromHtml(mData) : null);
    }

    /**
     * Kept empty; results are not handled here.
     */
    public void onResult(Object data) {
    }

    @Override
    public void showProgress(boolean show) {
        if (mProgressButton != null)
            mProgressButton.toggleProgress(show);
    }

    @Override
    public void setProgressText(int resId) {
    }

    @Override
    public void showUnknownAPIError() {
        showAPIError(R.string.error_api_unknown);
    }

    @Override
    public void showAPIError(String errorMessage) {

        final FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int resId) {

        final FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int header, int message) {
        // Resolves both resources and joins them with a space into one toast; for example, "Error"
        // and "Try again" become "Error Try again".
        showAPIError(getString(header), getString(message));
    }

    @Override
    public void showAPIError(String header, String message) {
        showAPIError(Tools.join(" ", new String[]{header, message}));
    }

    @Override
    public void onClick(View v) {

        final Activity activity = getActivity();
        if (activity == null)
            return;


        // Only the ok button is handled; other ids fall through.
        switch (v.getId()) {
            case R.id.ok :
                attemptSubmit(activity);
                break;
        }
    }

    private void attemptSubmit(final Activity activity)
    {
        if (activity == null)
            return;

        showProgress(true);

        SetProfileBiographyContract contract = new SetProfileBiographyContract();
        // The displayed text is trimmed and turned back into HTML by the contract, the counterpart
        // of fromHtml in setData.
        contract.setBiographyToHtml(mDescription.getText().toString().trim());

        mService.setProfileBiography(contract)
                .enqueue(new Callback<Void>() {

                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        showProgress(false);

                        if (activity != null && response != null) {

                            // The body is read before the status check so that it can be logged
                            // when the save fails.
                            String responseBody = APIFabricLoggingInterceptor.bodyToString(response);

                            // On success the host is cast to BaseActivity, so this fragment must
                            // sit inside one.
                            if (response.isSuccessful()) {
                                Toast.makeText(activity, R.string.preference_saved, Toast.LENGTH_SHORT).show();
                                ((BaseActivity)activity).finishWithOk();
                            } else {
                                APIFabricLoggingInterceptor.logAPIException(call.request(), responseBody);
                                showUnknownAPIError();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        showProgress(false);

                        // Transport failures are logged with the request and reported with the
                        // generic error toast.
                        APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                        showUnknownAPIError();
                    }
                });
    }

}
