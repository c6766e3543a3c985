/*
 * Loads the profile's social entries from the API, shows them as editable rows in a RecyclerView
 * and sends the edited values back. onCreateView builds the service with the session token, the
 * adapter and the submit button, or closes the host activity when no session exists. onViewCreated
 * then fetches data only while mData is still null, and otherwise redraws from the copy it already
 * holds. The fragment is both the submit button's click listener and the target for progress and
 * error display, so the load call and the submit call drive the same button spinner. Submitting
 * collects the adapter's current values, and validation errors returned by the server are fed back
 * into mData and redrawn in place.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravelin.R;
import com.bravelin.adapters.PageSocialsEditRecyclerAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.contracts.community.SocialsGetResponse;
import com.bravelin.api.contracts.community.SocialsSetContract;
import com.bravelin.api.contracts.community.SocialsSetResponse;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.session.Session;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.widget.ProgressButtonWidget;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class PageSocialsFragment extends BaseFragment implements View.OnClickListener, APIActivity {

    public static PageSocialsFragment instance(Bundle extras) {
        PageSocialsFragment fragment = new PageSocialsFragment();

        return fragment;
    }

    //

    private AppicClient mService;
    /**
     * Last loaded response. It stays on the fragment instance when the view is rebuilt, so the
     * rebuilt view reuses it instead of fetching again. Submission does nothing while it is null.
     */
    private SocialsGetResponse mData;
    private RecyclerView mRecycler;
    private PageSocialsEditRecyclerAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private ProgressButtonWidget mProgressButton;
    /**
     * Watches the root view for keyboard changes. It is attached in onResume and detached in
     * onPause, so it only reacts while the fragment is resumed.
     */
    private KeyboardLayoutListener mKeyboardListener;

    //

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page_socials, container, false);
        final Activity activity = getActivity();
        // Returning the bare view leaves mService null, and onViewCreated checks that field to
        // skip loading.
        if (activity == null) {
            return view;
        }

        // Session

        if (!Session.instance().exists()) {
            // Without a session there is no token to build the service with, so the host activity
            // is closed and mService stays null. A null mService also stops onViewCreated from
            // loading.
            activity.finish();
            return view;
        }

        mService = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());

        // RecyclerView

        mAdapter = new PageSocialsEditRecyclerAdapter(activity, this);

        mLayoutManager = new LinearLayoutManager(activity);

        mRecycler = view.findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(false);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);
        ViewHelper.disableItemChangeAnimations(mRecycler, false);

        // Controls

        mProgressButton = new ProgressButtonWidget(view.findViewById(R.id.ok), this);

        // Hide the submit button while the keyboard is shown

        mKeyboardListener = new KeyboardLayoutListener(view) {
            @Override protected void onKeyboardShown(int keyboardHeight) {
                toggleKeyboardVisible(true);
            }

            @Override protected void onKeyboardHidden() {
                toggleKeyboardVisible(false);
            }

            private void toggleKeyboardVisible(boolean keyboardVisible) {
                if (activity == null) {
                    return;
                }
                if (mProgressButton == null) {
                    return;
                }
                // Visibility only changes when it disagrees with the wanted state. With the
                // keyboard shown (true) and the button visible (true), the button is hidden; if it
                // is already hidden, nothing is called.
                if (ViewHelper.anyVisible(mProgressButton.getRoot()) == keyboardVisible) {
                    ViewHelper.setVisible(mProgressButton.getRoot(), !keyboardVisible);
                }
            }
        };

        // Finish

        return view;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A null service means onCreateView returned early, so there is nothing to load or show.
        if (mService == null) {
            return;
        }

        // The first display fetches data in the current two-letter language. The callback stores
        // the body and fills the list, while a non-2xx status or a transport failure is logged and
        // reported as the generic error.
        if (mData == null) {
            showProgress(true);
            Call<SocialsGetResponse> call = mService.getProfileSocials(AppLanguage.getTwoLetter());
            call.enqueue(new Callback<SocialsGetResponse>() {
                @Override public void onResponse(final Call<SocialsGetResponse> call, final Response<SocialsGetResponse> response) {
                    showProgress(false);
                    if (!response.isSuccessful()) {
                        APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                        showUnknownAPIError();
                        return;
                    }
                    // A successful call with a null body leaves the list empty, since setData
                    // ignores a null mData.
                    mData = response.body();
                    setData();
                }

                @Override public void onFailure(final Call<SocialsGetResponse> call, final Throwable t) {
                    showProgress(false);
                    APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                    showUnknownAPIError();
                }
            });
            return;
        }

        setData();
    }

    @Override public void onResume() {
        super.onResume();
        if (mKeyboardListener != null) {
            mKeyboardListener.attach();
        }
    }

    @Override public void onPause() {
        if (mKeyboardListener != null) {
            mKeyboardListener.detach();
        }
        super.onPause();
    }

    //

    private void setData() {
        if (mData == null) {
            return;
        }
        if (mAdapter == null) {
            return;
        }
        // Clearing first keeps repeated calls, such as an initial load followed by a rebuilt view
        // using the cached mData, from duplicating rows.
        mAdapter.clear();
        mAdapter.addAll(mData.results);
        if (mRecycler != null) {
            // Sizing the view cache to the row count lets rows scrolled off screen stay cached
            // rather than being rebound.
            mRecycler.setItemViewCacheSize(mAdapter.getItemCount());
        }
        mAdapter.notifyDataSetChanged();
    }

    // APIActivity

    @Override public void showProgress(final boolean show) {
        if (mProgressButton != null) {
            mProgressButton.toggleProgress(show);
        }
    }

    @Override public void showUnknownAPIError() {
        showAPIError(R.string.error_api_unknown);
    }

    @Override public void showAPIError(String message) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override public void showAPIError(int message) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override public void showAPIError(int messageFirst, int messageLast) {
        // Resolves both string resources and passes them to Tools.join with a space separator,
        // then on to the String overload.
        showAPIError(getString(messageFirst), getString(messageLast));
    }

    @Override public void showAPIError(String messageFirst, String messageLast) {
        showAPIError(Tools.join(" ", new String[]{messageFirst, messageLast}));
    }

    public void onResult(Object object) {

    }

    @Override public void setProgressText(int text) {

    }

    // Actions

    @Override public void onClick(View v) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.ok:
                attemptSubmit(activity);
                break;
        }
    }

    private void attemptSubmit(final Activity activity) {
        // Without loaded data there is nothing to merge the edits into, so a tap before the load
        // finishes does nothing.
        if (activity == null || mData == null) {
            return;
        }

        showProgress(true);

        // Prepare

        SocialsSetContract contractUI = mAdapter.getUI();
        // The adapter's current field values become the request body, and mData.applyData is given
        // that contract before it is sent.
        mData.applyData(contractUI);

        // Submit

        Call<SocialsSetResponse> call = mService.setProfileSocials(contractUI, AppLanguage.getTwoLetter());
        call.enqueue(new Callback<SocialsSetResponse>() {
            @Override public void onResponse(final Call<SocialsSetResponse> call, final Response<SocialsSetResponse> response) {
                showProgress(false);
                if (activity == null) {
                    return;
                }

                // Parse

                String result = APIFabricLoggingInterceptor.bodyToString(response);
                try {
                    // An empty body is parsed as "{}" so fromJson still runs. A null parse result
                    // counts as having no errors.
                    String json = TextUtils.isEmpty(result) ? "{}" : result;
                    SocialsSetResponse resultData = SocialsSetResponse.fromJson(json, SocialsSetResponse.class);
                    // Together with the HTTP status this picks one of three outcomes: no errors
                    // and a 2xx status finishes with OK; reported errors are shown on the rows; a
                    // non-2xx status without errors gives the generic message.
                    final boolean responseOk = resultData == null || !resultData.hasAnyError();

                    // Success

                    if (responseOk && response.isSuccessful()) {

                        Toast.makeText(activity, R.string.personalized, Toast.LENGTH_SHORT).show();
                        ((BaseActivity) activity).finishWithOk();
                        return;
                    }

                    // Failure

                    // Validate

                    if (!responseOk) {
                        // The returned errors are applied to mData, and the adapter then redraws
                        // every row.
                        mData.applyValidation(resultData);
                        mAdapter.notifyDataSetChanged();
                        return;
                    }

                    // Unknown

                    if (!response.isSuccessful()) {
                        APIFabricLoggingInterceptor.logAPIException(call.request(), result);
                        showUnknownAPIError();
                        return;
                    }
                } catch (Throwable e) {
                    // Any exception while parsing or handling, including a failed cast, lands
                    // here. It is logged with the raw body and shown as the generic error.
                    Timber.e(e);
                    APIFabricLoggingInterceptor.logAPIException(call.request(), result);

                    // Done

                    showUnknownAPIError();
                }
            }

            @Override public void onFailure(final Call<SocialsSetResponse> call, final Throwable t) {
                showProgress(false);
                // Transport failures never reach the parsing path. The spinner is stopped and the
                // generic message is shown.
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                showUnknownAPIError();
            }
        });
    }

}
