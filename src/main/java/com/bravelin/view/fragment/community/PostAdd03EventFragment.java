/*
 * Lets the user tie the post to an event by typing a name and picking from server search results.
 * Typing goes through a 500 ms delayed watcher that runs onRefresh, and the results replace the
 * list. Picking a row sets event, event_id and event_name, then clears and hides the list. A name
 * carried over in the shared PostAdd is looked up once at start and kept only on a
 * case-insensitive exact match. accept succeeds only when an event object is set. It then writes
 * the event fields back, posts the data and requests a transition. While the soft keyboard is
 * shown, the title and footer are hidden.
 */
package com.bravelin.view.fragment.community;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bravelin.R;
import com.bravelin.adapters.PostAddEventAutocompleteRecyclerAdapter;
import com.bravelin.adapters.PostAddTabsPagerAdapter;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.NewEventsResponse;
import com.bravelin.api.data.EventHighlighted;
import com.bravelin.api.data.community.PostAdd;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.session.Session;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.ui.ClearTextWatcher;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.widget.DelayedTextWatcher;
import com.bravelin.view.widget.recyclerview.RecyclerViewWithEmpty;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PostAdd03EventFragment extends PostAddBaseFragment implements View.OnClickListener {
    private ClearTextWatcher mNameClearTextWatcher;
    private PostAddEventAutocompleteRecyclerAdapter mAdapter;
    private AppicClient mService;
    private View mProgress, mClear, mFooterContainer, root;
    private EditText mText;
    private DelayedTextWatcher mNameTextWatcher;
    private RecyclerViewWithEmpty mRecycler;
    /**
     * event_session is one random id per created view. Both search calls send it.
     */
    private String event_session, event_name;
    /**
     * warning and warningHighlight are string resource ids read from the arguments. subcategory is
     * cached so onData can detect a change.
     */
    private int event_id, subcategory, warning, warningHighlight;
    /**
     * The chosen or matched event. validate depends only on this object being set, not on the
     * typed text.
     */
    private EventHighlighted event;
    private TextView mTitle, mWarning;
    private PostAdd post;
    private KeyboardLayoutListener mKeyboardListener;

    /**
     * The two resource ids travel in the fragment arguments, so they survive fragment re-creation
     * and are read back in onCreateView.
     */
    public static PostAdd03EventFragment instance(int warning, int warningHighlight) {
        PostAdd03EventFragment instance = new PostAdd03EventFragment();

        Bundle bundle=new Bundle();
        bundle.putInt("com.bravelin.extra.TEXT2", warning);
        bundle.putInt("com.bravelin.extra.TEXT3", warningHighlight);
        instance.setArguments(bundle);

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        root = inflater.inflate(R.layout.fragment_post_add_03_event, container, false);
        // An early return here leaves mKeyboardListener and the other views null. onResume and
        // onPause check for that.
        if (activity == null) {
            return root;
        }

        Bundle b = getArguments();
        if (b == null) {
            return root;
        }

        warning = b.getInt("com.bravelin.extra.TEXT2", R.string.empty);
        warningHighlight = b.getInt("com.bravelin.extra.TEXT3", R.string.empty);

        FontHelper.setTypeface(root);

        mService = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());

        post = getActivityData();
        subcategory = post._subcategory;
        event_name = post._event_name;
        event_id = post._event_id;
        event_session = UUID.randomUUID().toString();

        // Starts the one-time lookup for a prefilled name before the text field is set up. The
        // search result arrives asynchronously.
        fillEventByName(event_name);

        mTitle = root.findViewById(R.id.title);
        updateTitle();

        mClear = root.findViewById(R.id.text_clear);
        mProgress = root.findViewById(R.id.text_progress);
        mText = root.findViewById(R.id.text);
        // After the base watcher changes the clear button's visibility, this hides the button
        // again while the progress indicator is visible, so the two never show together.
        mText.addTextChangedListener(mNameClearTextWatcher = new ClearTextWatcher(mClear) {
            @Override
            public void onVisibilityChanged(boolean isVisible) {
                if (ViewHelper.anyVisible(mProgress)) {
                    ViewHelper.setVisible(mClear, false);
                }
            }
        });
        mText.addTextChangedListener(mNameTextWatcher = new DelayedTextWatcher(activity, 500) {
            @Override
            public void afterTextChangedDelayed() {
                // Refresh
                onRefresh();
            }

            @Override
            public void afterTextChanged() {
                // Show progress while there is text
                showTextProgress(!TextUtils.isEmpty(mText.getText()));
            }
        });

        // Handles only key events with ENTER. An editor action that comes without a KeyEvent has a
        // null event here, so it returns false and is not consumed.
        mText.setOnEditorActionListener((v, actionId, event) -> {
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                clearFocus();
                onRefresh();
                return true;
            }
            return false;
        });

        // Passes true so filling in the stored name does not trigger the delayed search.
        setName(event_name, true);

        mAdapter = new PostAddEventAutocompleteRecyclerAdapter(activity, this);

        mRecycler = root.findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(false);
        mRecycler.setLayoutManager(new LinearLayoutManager(activity));
        mRecycler.setAdapter(mAdapter);
        mRecycler.setEmptyDelay(100);
        mRecycler.setEmptyView(root.findViewById(R.id.dummy));

        ViewHelper.disableItemChangeAnimations(mRecycler, false);

        mWarning = root.findViewById(R.id.warning);
        setWarning();
        mFooterContainer = root.findViewById(R.id.footer);

        // Hides the title and footer while the keyboard is up and restores them when it goes away.
        // It is attached in onResume and detached in onPause.
        mKeyboardListener = new KeyboardLayoutListener(root) {
            @Override
            protected void onKeyboardShown(int keyboardHeight) {
                toggleKeyboardVisible(true);
            }

            @Override
            protected void onKeyboardHidden() {
                toggleKeyboardVisible(false);
            }

            private void toggleKeyboardVisible(boolean visible) {
                // Skips the update when the title is already in the wanted state. For example, if
                // the keyboard is shown (visible true) and the title is already hidden, anyVisible
                // returns false, which differs from true, so nothing is changed.
                if (ViewHelper.anyVisible(mTitle) != visible) {
                    return;
                }

                ViewHelper.setVisible(mTitle, !visible);
                ViewHelper.setVisible(mFooterContainer, !visible);
                toggleFooter(!visible);
            }
        };

        ViewHelper.setClickListener(mClear, this);

        return root;
    }

    /**
     * If there is highlight text, each occurrence of it inside the warning is styled with the app
     * color at medium size. Otherwise the plain warning is set or hidden. The view ends up visible
     * only when the warning text is non-empty.
     */
    private void setWarning() {
        String warningText = getString(warning);
        String highlightText = getString(warningHighlight);
        if (TextUtils.isEmpty(highlightText)) {
            ViewHelper.setOrHide(mWarning, warningText);
        } else {
            ViewHelper.setTextOccurrences(mWarning, R.color.appic, R.dimen.text_size_medium, true, false, warningText, new String[]{highlightText});
        }
        ViewHelper.setVisible(mWarning, !TextUtils.isEmpty(warningText));
    }

    /**
     * Progress and the clear button exclude each other. Clear appears only when progress is off
     * and the clear watcher considers it visible.
     */
    private void showTextProgress(boolean show) {
        ViewHelper.setVisible(mProgress, show);
        ViewHelper.setVisible(mClear, !show && mNameClearTextWatcher.isVisible());
    }

    /**
     * Runs only for a non-empty name when no event is chosen yet. It uses the first result whose
     * name equals the given name, ignoring case. For example, a stored name of "summer fest"
     * matches a result named "Summer Fest". If nothing matches, event stays null and accept fails
     * until the user picks a row.
     */
    private void fillEventByName(final String event_name) {
        if (TextUtils.isEmpty(event_name)  || event != null) {
            return;
        }

        showTextProgress(true);

        mService.searchEvents(event_name, event_session, "false", 10, 0).enqueue(new Callback<NewEventsResponse>() {
            @Override
            public void onResponse(Call<NewEventsResponse> call, Response<NewEventsResponse> response) {
                showTextProgress(false);

                if (response.isSuccessful()) {
                    NewEventsResponse resp = response.body();
                    if (resp == null) {
                        resp = new NewEventsResponse();
                    }
                    if (resp.results == null) {
                        resp.results = new ArrayList<EventHighlighted>();
                    }
                    int count = resp.results.size();
                    for (int i = 0; i < count; i++) {
                        EventHighlighted e = resp.results.get(i);
                        if (e != null && event_name.equalsIgnoreCase(e.name)) {
                            event = e;
                            break;
                        }
                    }

                    updateValidationLayout();
                } else {
                    // An error response or a failure leaves event unchanged and shows the generic
                    // API error.
                    APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                    showUnknownAPIError();
                }
            }

            @Override
            public void onFailure(Call<NewEventsResponse> call, Throwable t) {
                showTextProgress(false);
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                showUnknownAPIError();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mKeyboardListener != null) {
            mKeyboardListener.attach();
        }
    }

    @Override
    public void onPause() {
        if (mKeyboardListener != null) {
            mKeyboardListener.detach();
        }

        super.onPause();
    }

    /**
     * Refreshes the validation layout first, then searches for the current text.
     */
    private void onRefresh() {
        updateValidationLayout();

        final String text = getName();
        // Empty or null text clears the list without a request and turns progress off.
        if (TextUtils.isEmpty(text)) {
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
            showTextProgress(false);
        } else {
            showTextProgress(true);

            mService.searchEvents(text, event_session, "true", 10, 0).enqueue(new Callback<NewEventsResponse>() {
                @Override
                public void onResponse(Call<NewEventsResponse> call, Response<NewEventsResponse> response) {
                    showTextProgress(false);

                    if (response.isSuccessful()) {
                        NewEventsResponse resp = response.body();
                        if (resp == null) {
                            resp = new NewEventsResponse();
                        }
                        if (resp.results == null) {
                            resp.results = new ArrayList<EventHighlighted>();
                        }

                        // A successful response replaces the whole list. A null body or a null
                        // result list becomes an empty list.
                        mAdapter.clear();
                        mAdapter.addAll(resp.results);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));

                        showUnknownAPIError();
                    }
                }

                @Override
                public void onFailure(Call<NewEventsResponse> call, Throwable t) {
                    showTextProgress(false);

                    APIFabricLoggingInterceptor.logAPIException(call.request(), t);

                    showUnknownAPIError();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // Passes false so the text watchers stay attached and react to the emptied text.
            // Resetting event, event_id and event_name makes validate fail until a new pick.
            case R.id.text_clear:
                setName("", false);
                event = null;
                event_id = 0;
                event_name = null;
                updateValidationLayout();
                clearFocus();
                break;

            case R.id.item:
                EventHighlighted item = mAdapter.getItem(v);
                if (item != null) {
                    event = item;
                    event_id = item.getId();
                    event_name = item.name;
                    // Sets the text with the delayed watcher detached, so no new search refills
                    // the list that is cleared just below.
                    setName(event_name, true);
                    mAdapter.clear();
                    mAdapter.notifyDataSetChanged();
                    ViewHelper.setVisible(mRecycler, false);
                    showTextProgress(false);
                    updateValidationLayout();
                    clearFocus();
                }
                break;
        }
    }

    @Override
    public boolean validate() {
        if (event == null) {
            return false;
        }
        return true;
    }

    @Override
    public boolean accept() {
        // On failure it shakes the root view and returns false. On success the event fields go
        // into the shared PostAdd, which is posted before the TransitionRequest, and it returns
        // true.
        boolean valid = validate();
        if (!valid) {
            ViewHelper.shake(root);
        } else {
            PostAdd data = getActivityData();
            data._event = event;
            data._event_name = event_name;
            data._event_id = event_id;
            setActivityData(data);

            CommunityRepository.instance().getBus().post(data);
            CommunityRepository.instance().getBus().post(new PostAddTabsPagerAdapter.TransitionRequest(1));

            return true;
        }
        return false;
    }

    @Override
    public boolean isFooterVisible() {
        return true;
    }

    @Subscribe
    public void onData(PostAdd data) {
        // Refreshes the title when the subcategory changes elsewhere in the flow.
        if (subcategory != data._subcategory) {
            subcategory = data._subcategory;

            updateTitle();
        }

        // Takes over the id and name from a posted PostAdd whose event id differs. The text is set
        // without running a search, and the event object is left as it is.
        if (event_id != data._event_id) {
            event_id = data._event_id;
            event_name = data._event_name;
            setName(event_name, true);
        }
    }

    /**
     * With unbind_watchers true, only the delayed search watcher is detached around setText. The
     * clear watcher still runs, so the clear button follows the new text.
     */
    private void setName(String name, boolean unbind_watchers) {
        if (unbind_watchers) {
            mText.removeTextChangedListener(mNameTextWatcher);
        }

        mText.setText(name);

        if (unbind_watchers) {
            mText.addTextChangedListener(mNameTextWatcher);
        }
    }

    /**
     * Returns null before the view exists. TextUtils.isEmpty in onRefresh treats null as empty.
     */
    private String getName() {
        if (mText == null) {
            return null;
        }

        if (mText.getText() == null) {
            return null;
        }

        return mText.getText().toString();
    }

    /**
     * Maps each subcategory string id to its event-step title. For example, post_category_bus
     * gives post_add_bus_event_title. Any subcategory not listed keeps the R.string.empty id,
     * which is then passed to setOrHide.
     */
    private void updateTitle() {
        int title = R.string.empty;
        switch (subcategory) {
            case R.string.post_category_carpool_offer:
                title = R.string.post_add_carpool_offer_event_title;
                break;

            case R.string.post_category_carpool_find:
                title = R.string.post_add_carpool_find_event_title;
                break;

            case R.string.post_category_bus:
                title = R.string.post_add_bus_event_title;
                break;

            case R.string.post_category_tickets_offer:
                title = R.string.post_add_tickets_sell_event_title;
                break;

            case R.string.post_category_tickets_find:
                title = R.string.post_add_tickets_find_event_title;
                break;

            case R.string.post_category_couchsurfing_offer:
                title = R.string.post_add_couchsurfing_offer_event_title;
                break;

            case R.string.post_category_couchsurfing_find:
                title = R.string.post_add_couchsurfing_find_event_title;
                break;

            case R.string.post_category_airbnb:
                title = R.string.post_add_airbnb_event_title;
                break;
        }

        ViewHelper.setOrHide(mTitle, title);
    }

    /**
     * Removes focus from the field and hides the keyboard, which in turn lets the keyboard
     * listener show the title and footer again.
     */
    private void clearFocus() {
        mText.clearFocus();
        BaseActivity.hideKeyboard(getActivity());
    }
}
