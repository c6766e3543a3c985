/*
 * Shows a searchable, paged list of people who can be invited to the shared item described by the
 * ShareLinkContract passed in the launching intent. Typing (after a 500 delay) or pressing Enter
 * calls onRefresh, which resets paging and empties the adapter. Loading runs through the endless
 * scroll listener's onLoadMore callback, which calls shareFriends with the current name filter and
 * appends each returned page. Taps on a row open the profile or its photo, and the invite button
 * sends an invite through InviteDialog, marking that person invited on success.
 */
package com.bravelin.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.adapters.InviteSearchFriendsRecyclerAdapter;
import com.bravelin.api.contracts.ShareFriendsResponse;
import com.bravelin.api.contracts.ShareLinkContract;
import com.bravelin.api.contracts.ShareLinkResponse;
import com.bravelin.api.data.PersonInvite;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.session.Session;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.ui.ClearTextWatcher;
import com.bravelin.tools.ui.EndlessRecyclerOnScrollListener;
import com.bravelin.view.dialog.InviteDialog;
import com.bravelin.view.widget.DelayedTextWatcher;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InviteSearchFriendsActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, EndlessRecyclerOnScrollListener.OnLoadMoreListener {
    private EditText mNameText;
    private View mNameClear;

    private DelayedTextWatcher mNameTextWatcher;

    /**
     * Cleared on the first onResume so the initial load runs once, not every time the screen comes
     * back to the foreground.
     */
    private boolean mFirst = true;

    private ShareLinkContract mData;

    private RecyclerView mRecycler;
    private InviteSearchFriendsRecyclerAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private EndlessRecyclerOnScrollListener mScrollListener;

    private SwipeRefreshLayout mPullRefreshView;

    /**
     * Page number actually sent to shareFriends. onLoadMore ignores its page argument, so this
     * counter decides what is fetched. It is reset to 1 by initPaging and advanced only after a
     * successful response with a body.
     */
    private int mPage;

    private AppicClient mService;

    /**
     * Does nothing for a null activity. The contract travels as a Serializable extra under the
     * same key onCreate reads back.
     */
    public static void startActivity(Activity activity, ShareLinkContract data) {
        if (activity == null) return;

        Intent intent = new Intent(activity, InviteSearchFriendsActivity.class);
        intent.putExtra("com.bravelin.extra.DATA", data);
        activity.startActivity(intent);
        TransitionsHelper.setNone(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupWhiteActionBar();

        Bundle extras = getIntent().getExtras();
        // Missing extras or a missing contract finish the screen before views or the service are
        // set up.
        if (extras == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_invite_search_friends);
        toggleBottomToolbar(false);
        hideTopToolbar();
        setTitle(R.string.invite_friends);

        mData = (ShareLinkContract) extras.getSerializable("com.bravelin.extra.DATA");
        if (mData == null) {
            finish();
            return;
        }

        // The client carries the session token and is used both for the friend search and for the
        // invite call.
        mService = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());

        mNameClear = findViewById(R.id.name_clear);

        mNameText = findViewById(R.id.name);
        // Two watchers are added: one toggles the clear button, the other refreshes from
        // afterTextChangedDelayed, so a reload happens after typing with a 500 delay argument
        // rather than from each change directly.
        mNameText.addTextChangedListener(new ClearTextWatcher(mNameClear));
        mNameText.addTextChangedListener(mNameTextWatcher = new DelayedTextWatcher(this, 500) {
            @Override
            public void afterTextChangedDelayed() {
                InviteSearchFriendsActivity.this.onRefresh();
            }
        });
        mNameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // Editor actions can arrive without a key event; those are ignored, so only an
                // Enter key event starts a search here.
                if (event == null) return false;

                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // Focus and keyboard are dropped first so the results are visible when the
                    // list reloads.
                    clearFocus();

                    InviteSearchFriendsActivity.this.onRefresh();

                    return true;
                }

                return false;
            }
        });

        mAdapter = new InviteSearchFriendsRecyclerAdapter(this);

        mLayoutManager = new LinearLayoutManager(this);
        mScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager, this);

        mRecycler = findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(false);
        mRecycler.addOnScrollListener(mScrollListener);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);
        ViewHelper.disableItemChangeAnimations(mRecycler, false);

        mPullRefreshView = findViewById(R.id.pull);
        mPullRefreshView.setOnRefreshListener(this);
        mPullRefreshView.setColorSchemeColors(ContextCompat.getColor(this, R.color.appic), Color.BLACK);
        mPullRefreshView.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(this, R.color.appic_toolbar_bg));

        ViewHelper.setClickListener(this, mNameClear);

        clearFocus();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mFirst) {
            mFirst = false;

            // Page 1 is set before the listener's load so the first request asks for the first
            // page.
            initPaging();

            mScrollListener.load(mRecycler);
        }

        clearFocus();
    }

    @Override
    public void onRefresh() {
        //reset scrolling
        mScrollListener.setPage(0);
        // Refresh order matters: the listener's page and loading state are reset, mPage returns to
        // 1, and the adapter is emptied, so results for an old filter are not mixed with the new
        // ones. The spinner turned on here is turned off by either callback in onLoadMore.
        mScrollListener.resumeLoading();

        initPaging();

        mAdapter.clear();
        mAdapter.notifyDataSetChanged();

        mScrollListener.setLoaded(mRecycler);

        mPullRefreshView.setRefreshing(true);
    }

    private void initPaging() {
        mPage = 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        TransitionsHelper.setNone(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(final View v) {
        Activity activity = getActivity();
        if (activity == null) return;

        switch (v.getId()) {
            case R.id.photo:
                // The person is resolved from the tapped child view through the adapter.
                PersonInvite photo = mAdapter.getItem(v);
                if (photo == null) break;

                PhotoFullActivity.startActivity(activity, "profile", photo.getId());
                break;

            case R.id.invite_button:
                if (mData == null) break;

                PersonInvite user = mAdapter.getItem(v);
                // Only people not yet invited can be invited. The chosen id is written into the
                // shared mData before the call, so the contract always carries the last chosen
                // profile.
                if (user != null && user.isInviteStatusNotInvited()) {
                    mData.profile_id = user.getId();

                    InviteDialog.inviteFriendByAppic(mService, mData, new DoneHandler<ShareLinkResponse>() {
                        @Override
                        public void onDone(final ShareLinkResponse result) {
                            if (user != null) {
                                // The person is marked invited locally and the whole list is
                                // redrawn so that row's button reflects the new state without
                                // reloading.
                                user.setInvited();

                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        }

                        @Override
                        public void onFailure(final Throwable tr) {
                            // Exceptions show the generic error with their message included; any
                            // other throwable shows the generic error alone.
                            if (tr != null && tr instanceof Exception && activity != null) {
                                showAPIError(getStringWithCode(activity, R.string.error_api_unknown, tr.getMessage()));
                            } else if (activity != null) {
                                showAPIError(R.string.error_api_unknown);
                            }
                        }
                    });
                }
                break;

            case R.id.item:
                PersonInvite item = mAdapter.getItem(v);
                if (item == null) break;

                PageActivity.startActivity(activity, item.getId(), "profile");
                return;

            case R.id.name_clear:
                // Setting the text fires the watchers added in onCreate, including the delayed one
                // that refreshes the list.
                mNameText.setText("");

                clearFocus();
                break;
        }
    }

    @Override
    public void onFinishLoading(final boolean success) {

    }

    @Override
    public void onLoadMore(final int page) {
        if (mData == null) return;

        // Sends mPage together with the current name filter. For example, the first load requests
        // page 1; after a successful response mPage becomes 2, so the next scroll asks for page 2,
        // and a refresh puts it back to 1.
        mService.shareFriends(mData.sharing_context, mData.object_id, mPage, getName()).enqueue(new Callback<ShareFriendsResponse>() {
            @Override
            public void onResponse(final Call<ShareFriendsResponse> call, final Response<ShareFriendsResponse> response) {
                mPullRefreshView.setRefreshing(false);

                // On an HTTP error the request and response body are logged, and the listener is
                // stopped and marked loaded. mPage is unchanged, so a later load asks for the same
                // page again.
                if (!response.isSuccessful()) {
                    APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));

                    mScrollListener.stopLoading(false);
                    mScrollListener.setLoaded(mRecycler);
                    return;
                }

                ShareFriendsResponse body = response.body();
                // A successful response without a body is handled like an error, also without
                // advancing the page.
                if (body == null) {
                    mScrollListener.stopLoading(false);
                    mScrollListener.setLoaded(mRecycler);
                    return;
                }

                mPage++;

                // Results are appended to what earlier pages added; only onRefresh clears them.
                mAdapter.addAll(body.results);

                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(final Call<ShareFriendsResponse> call, final Throwable t) {
                mPullRefreshView.setRefreshing(false);

                // Network or parsing failures are logged with the request, and the listener is
                // settled the same way as for an HTTP error.
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);

                mScrollListener.stopLoading(false);
                mScrollListener.setLoaded(mRecycler);
            }
        });
    }

    private void clearFocus() {
        mNameText.clearFocus();

        hideKeyboard(getActivity());
    }

    private String getName() {
        // Guards calls made before onCreate has found the name field.
        if (mNameText == null) return null;

        return mNameText.getText().toString();
    }
}
