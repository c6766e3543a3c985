/*
 * Shows the signed-in user's loyalty-point transactions as a paged list, with a balance header
 * above it. The EndlessRecyclerOnScrollListener is given this fragment as its OnLoadMoreListener
 * and calls onLoadMore, which requests a page using the session token and the stored next-page
 * URL. API_LOAD_MORE_TRANSACTIONS parses each reply, saves the next URL, updates the balance and
 * stages the rows in mLoadingToAddList. It then posts returnRes to the UI thread, which appends
 * those rows or shows the empty view and releases the listener for the next page. Pull-to-refresh
 * resets the paging state and clears the list, and while resumed the fragment also takes balance
 * updates from PointsManager.
 */
package com.bravelin.view.fragment.shop;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.adapters.TransactionsRecyclerAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.contracts.shop.TransactionsResponse;
import com.bravelin.api.data.shop.v1.Price;
import com.bravelin.api.data.shop.v1.Transaction;
import com.bravelin.session.Session;
import com.bravelin.shop.PointsAPI;
import com.bravelin.shop.PointsManager;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.ui.EndlessRecyclerOnScrollListener;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.BaseFragment;
import com.google.gson.JsonSyntaxException;
import com.squareup.otto.Subscribe;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

public class TransactionsFragment extends BaseFragment implements
    APIActivity, View.OnClickListener, EndlessRecyclerOnScrollListener.OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener
{
    private TransactionsRecyclerAdapter mAdapter;
    private RecyclerView mRecycler;
    private LinearLayoutManager mLayoutManager;
    private EndlessRecyclerOnScrollListener mScrollListener;
    private SwipeRefreshLayout mPullRefreshView;

    /**
     * mToken is read from the session in initPaging. mNextPageUrl is null before the first page
     * and after a refresh; otherwise it holds the "next" link from the last reply.
     */
    private String mToken, mNextPageUrl;
    /**
     * Rows from the latest reply, written by the response handler and read later by returnRes;
     * each success replaces the list instead of clearing it.
     */
    private ArrayList<Transaction> mLoadingToAddList = new ArrayList<>();

    private View mEmpty, mEmptyInviteFriends;
    private ImageView mEmptyImageSecond;

    private View mBalanceContainer;
    private TextView mBalanceTotal, mBalanceSpent, mBalanceRemaining;

    public static TransactionsFragment instance()
    {
        return new TransactionsFragment();
    }

    /**
     * A null balance leaves whatever figures are already on screen; each field passes "0" to
     * ViewHelper.set as its fallback text.
     */
    private void setBalance(TransactionsResponse.Balance balance)
    {
        if (balance == null)
        {
            return;
        }
        ViewHelper.set(mBalanceTotal, Price.formatPoints(balance.loyalty_points_total, false), "0");
        ViewHelper.set(mBalanceSpent, Price.formatPoints(balance.loyalty_points_spent, false), "0");
        ViewHelper.set(mBalanceRemaining, Price.formatPoints(balance.loyalty_points_balance, false), "0");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_transactions, container, false);

        mAdapter = new TransactionsRecyclerAdapter(getContext(), this);
        mLayoutManager = new LinearLayoutManager(getContext());
        mScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager, this);
        mEmpty = view.findViewById(R.id.empty);
        mEmptyInviteFriends = view.findViewById(R.id.empty_invite_friends);
        mEmptyImageSecond = view.findViewById(R.id.empty_image_second);
        mBalanceContainer = view.findViewById(R.id.balance_container);
        mBalanceTotal = view.findViewById(R.id.balance_total);
        mBalanceSpent = view.findViewById(R.id.balance_spent);
        mBalanceRemaining = view.findViewById(R.id.balance_remaining);

        mRecycler = view.findViewById(R.id.recycler);
        // The size is not fixed because every loaded page appends rows to the adapter.
        mRecycler.setHasFixedSize(false);
        mRecycler.addOnScrollListener(mScrollListener);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);
        ViewHelper.disableItemChangeAnimations(mRecycler, false);

        mPullRefreshView = view.findViewById(R.id.pull);
        mPullRefreshView.setOnRefreshListener(this);

        ViewHelper.setClickListener(mEmptyInviteFriends, this);

        // Paging state must be set before onViewCreated starts the first load, so that the first
        // request carries the token and a null next URL.
        initPaging();

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Balance events are received only between onResume and onPause; the unregister in onPause
        // keeps the two calls paired.
        PointsManager.register(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        PointsManager.unregister(this);
    }

    private void initPaging()
    {
        mToken = Session.instance().getToken();
        mNextPageUrl = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The first page is requested only once the view exists, since returnRes touches mRecycler
        // and mEmpty.
        mScrollListener.load(mRecycler);
    }

    @Override
    public void showProgress(boolean show)
    {
        // This only ever stops the refresh spinner; a true argument is ignored because
        // SwipeRefreshLayout starts its own spinner on the pull gesture.
        if (mPullRefreshView != null && !show)
        {
            mPullRefreshView.setRefreshing(false);
        }
    }

    @Override
    public void showUnknownAPIError()
    {
        showAPIError(R.string.error_api_unknown);
    }

    @Override
    public void showAPIError(String message)
    {
        FragmentActivity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(@StringRes int message)
    {
        FragmentActivity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(@StringRes int title, @StringRes int message)
    {
        showAPIError(getString(title), getString(message));
    }

    @Override
    public void showAPIError(String title, String message)
    {
        // The title and message are joined with a space into a single toast rather than shown as a
        // dialog.
        showAPIError(Tools.join(" ", new String[]{title, message}));
    }

    @Override
    public void onClick(View v)
    {
        FragmentActivity activity = getActivity();
        if (activity == null)
        {
            return;
        }

        switch (v.getId())
        {
            case R.id.empty_invite_friends:
                BaseActivity.onOptionsItemSelected(activity, R.id.action_facebook_invite_shop);
                break;
            case R.id.item:
                Transaction transaction = mAdapter.getItem(v);
                break;
        }
    }

    @Override
    public void onLoadMore(int page)
    {
        // The page number is not used; where the list continues is fixed only by mNextPageUrl.
        APIClient.getShopTransactions(getActivity(), mToken, mNextPageUrl, 0, API_LOAD_MORE_TRANSACTIONS);
    }

    protected APIClientResponseHandler API_LOAD_MORE_TRANSACTIONS = new APIClientResponseHandler(new TextCachedHttpResponseHandler()
    {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
        {
            showProgress(false);
            // The listener is released without a recycler so that a later scroll can retry; when
            // LoginActivity.handleAPIErrors returns false, a generic toast is shown.
            mScrollListener.setLoaded(null);
            if (!LoginActivity.handleAPIErrors(getActivity(), statusCode, false))
            {
                showUnknownAPIError();
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString)
        {
            // A reply that arrives after the fragment has detached is dropped, with no UI update.
            if (getContext() == null)
            {
                return;
            }

            showProgress(false);

            TransactionsResponse response;
            try
            {
                response = TransactionsResponse.fromJson(responseString, TransactionsResponse.class);
            }
            catch (JsonSyntaxException e)
            {
                setThrowable(e);
                // The reply text could not be parsed, so the cached copy is flagged to be cleared
                // and will not be served again.
                setShouldClearCacheDueToError(true);
                mScrollListener.setLoaded(null);
                showUnknownAPIError();
                return;
            }

            if (response.hasErrors())
            {
                mScrollListener.setLoaded(null);
                showAPIError(getString(R.string.error_api_unknown) + " (" + response.getErrors() + ")");
                return;
            }

            mNextPageUrl = response.next;

            ViewHelper.setVisible(mBalanceContainer, response.balance != null);
            setBalance(response.balance);

            // With no next link, the listener stops asking for pages; the flag passed tells it
            // whether this last reply had any content.
            if (TextUtils.isEmpty(mNextPageUrl))
            {
                // don't load more if next is empty
                mScrollListener.stopLoading(!response.isEmpty());
            }

            mLoadingToAddList = new ArrayList<>();
            mLoadingToAddList.addAll(response.results);

            Activity activity = getActivity();
            if (activity != null)
            {
                // returnRes runs on the UI thread because it changes views and the adapter.
                activity.runOnUiThread(returnRes);
            }
        }
    });

    private Runnable returnRes = new Runnable()
    {
        @Override
        public void run()
        {
            // The count is taken before addAll, so the insert range starts at the old end. With 20
            // rows and 10 new ones, items 20 through 29 are announced.
            int count = mAdapter.getItemCount();
            // if no items yet and no more to add, show no items
            if (count == 0 && mLoadingToAddList.size() == 0)
            {
                mEmpty.setVisibility(View.VISIBLE);
                mRecycler.setVisibility(View.GONE);
            }
            else
            {
                mEmpty.setVisibility(View.GONE);
                mRecycler.setVisibility(View.VISIBLE);

                mAdapter.addAll(mLoadingToAddList);
                mAdapter.notifyItemRangeInserted(count, mLoadingToAddList.size());
            }

            mScrollListener.setLoaded(mRecycler);
        }
    };

    @Override
    public void onRefresh()
    {
        // The page counter is reset and loading is resumed, undoing any stopLoading from a
        // previous last page.
        mScrollListener.setPage(0);
        mScrollListener.resumeLoading();

        initPaging();

        mAdapter.clear();
        mAdapter.notifyDataSetChanged();

        // Handing the recycler back to the listener lets it fetch again from the cleared list; the
        // spinner is turned off by showProgress(false) when that reply arrives.
        mScrollListener.setLoaded(mRecycler);
    }

    @Subscribe
    public void onGetPointsUpdateRequested(PointsAPI.RequestPointsViewUpdate resp)
    {
        if (resp == null)
        {
            return;
        }
        // The event carries a balance in the same form as the transactions reply, so the same
        // setter fills the header.
        setBalance(resp.response);
    }

    @Override
    public void onFinishLoading(boolean finished)
    {
    }

    @Override
    public void setProgressText(@StringRes int message)
    {
    }
}
