/*
 * Shows the shop's product list, fetched page by page, under a header with a search field, a
 * points banner and a title. The first load starts in onViewCreated through the scroll listener,
 * which calls onLoadMore, and that requests the shop with the header's current filter.
 * API_LOAD_MORE_PRODUCTS parses the response and recomputes each product's is_new flag. It then
 * hands the products to returnRes on the UI thread, which either fills the adapter or picks an
 * empty-state panel. Search changes in HeaderWidget reach onDone, which calls onRefresh to clear
 * the list and reset paging. Bus and PointsManager registration is paired across onResume and
 * onPause.
 */
package com.bravelin.view.fragment.shopv2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.adapters.ProductAutocompleteAdapter;
import com.bravelin.adapters.ProductsV2Adapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.EventsRepository;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.contracts.ReportContract;
import com.bravelin.api.contracts.SearchShopContract;
import com.bravelin.api.contracts.search.SearchFilter;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.data.shop.v1.ProductAutocomplete;
import com.bravelin.api.data.shop.v2.ProductV2;
import com.bravelin.api.data.shop.v2.ShopV2;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.ReportJob;
import com.bravelin.session.Session;
import com.bravelin.shop.PointsAPI;
import com.bravelin.shop.PointsManager;
import com.bravelin.shop.PointsState;
import com.bravelin.shop.PointsStateChanged;
import com.bravelin.shop.products.ProductFreshnessManagerV2;
import com.bravelin.shop.products.TransactionManager;
import com.bravelin.tools.Connectivity;
import com.bravelin.tools.LocationHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.ui.ClearTextWatcher;
import com.bravelin.tools.ui.EndlessRecyclerOnScrollListener;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.IntentStarterActivity;
import com.bravelin.view.activity.shopv2.ProductActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.InviteDialog;
import com.bravelin.view.dialog.ProductUpcomingDialog;
import com.bravelin.view.dialog.ReportProblemDialog;
import com.bravelin.view.dialog.info.InfoDialog;
import com.bravelin.view.widget.autocomplete.DelayAutocompleteTextViewCompat;
import com.bravelin.view.widget.swiperefresh.AppSwipeRefreshProgressLayout;
import com.google.gson.JsonSyntaxException;
import com.squareup.otto.Subscribe;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Calendar;

import timber.log.Timber;

/**
 * The fragment is its own listener for row and empty-state clicks, endless-scroll paging, pull to
 * refresh, and the header's filter callback (onDone), so all of these lead back into the same few
 * methods.
 */
public class ProductsOldFragment extends BasePublicAPIFragment implements APIActivity, View.OnClickListener,
        EndlessRecyclerOnScrollListener.OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener,
        DoneHandler<SearchShopContract> {

    /**
     * Compile-time flag that gates the filtered empty-state summary in returnRes and the
     * report-missing click handler; since it is true, both paths run.
     */
    private static final boolean PHASE4 = true;

    private UITheme mUI;

    private View mRootView;

    private SwipeRefreshLayout mPullRefreshView;
    private RecyclerView mRecycler;
    private View mRetryButton;
    private View mEmpty;
    private View mEmptyNoConnectionContainer;
    private ImageView mEmptyNoConnectionIcon;
    private TextView mEmptyNoConnectionTitle;
    private TextView mEmptyNoConnectionDescription;
    private Button mEmptyNoConnectionRetryButton;
    private View mEmptyNoFilterContainer;
    private ImageView mEmptyNoFilterIcon;
    private TextView mEmptyNoFilterText;
    private View mEmptyWithFilterContainer;
    private View mEmptyWithFilterBackground;
    private TextView mEmptyWithFilterTitle;
    private TextView mEmptyWithFilterSubtitle;
    private View mEmptyWithFilterSeparator1;
    private TextView mEmptyWithFilterTitle2;
    private TextView mEmptyWithFilterDesc2;
    private View mEmptyWithFilterSeparator2;
    private TextView mEmptyReport;

    private DividerItemDecoration mRecyclerDividerItemDecoration;

    private ProductsV2Adapter mAdapter;
    private HeaderWidget mHeaderWidget;

    private LinearLayoutManager mLayoutManager;
    private EndlessRecyclerOnScrollListener mScrollListener;
    /**
     * Set to null by initPaging and by every successful response; while it is empty, a successful
     * response calls stopLoading on the scroll listener.
     */
    private String mNextPageUrl;

    /**
     * Read from the session in initPaging, so each refresh picks up the current token; it is sent
     * with every page request.
     */
    private String mToken;
    /**
     * Taken from the last successful response and used both by the adapter and by click handling
     * to judge whether a product is upcoming or expired.
     */
    private int mServerTimeDifference;
    /**
     * Copied onto a product just before ProductActivity is opened for it.
     */
    private String mShopDescription;

    /**
     * Handoff buffer between the network callback and returnRes; onSuccess replaces it with a
     * fresh list on each response, and returnRes reads it on the UI thread.
     */
    private ArrayList<ProductV2> mLoadingToAddList = new ArrayList<>();

    public static ProductsOldFragment instance() {
        return new ProductsOldFragment();
    }

    /**
     * If the fragment has no activity, only the inflated root is returned and none of the widgets
     * or listeners are set up. Otherwise the adapter gets the device location, falling back to the
     * session's home location when none is available.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_products_old, container, false);

        final BaseActivity activity = (BaseActivity)getActivity();
        if (activity == null) {
            return mRootView;
        }

        // The header gets this fragment both as its DoneHandler, so filter changes reach onDone,
        // and as a click listener; it restores its filter from savedInstanceState.
        mHeaderWidget = new HeaderWidget(mRootView, activity, savedInstanceState, this, this);

        mAdapter = new ProductsV2Adapter(activity, this);
        mAdapter.setLocation(LocationHelper.getLatLon(activity, true, true));
        if (!mAdapter.hasLocation()) {
            mAdapter.setLocation(Session.instance().getHomeLocation());
        }

        mLayoutManager = new LinearLayoutManager(activity);
        // The scroll listener shares the layout manager with the recycler and calls back into
        // onLoadMore when more rows are needed.
        mScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager, this);

        mEmpty = mRootView.findViewById(R.id.empty);
        mEmptyNoFilterContainer = mRootView.findViewById(R.id.empty_no_filter_container);
        mEmptyNoFilterIcon = mRootView.findViewById(R.id.empty_no_filter_icon);
        mEmptyNoFilterText = mRootView.findViewById(R.id.empty_no_filter_text);
        mEmptyWithFilterContainer = mRootView.findViewById(R.id.empty_with_filter_container);
        mEmptyWithFilterBackground = mRootView.findViewById(R.id.empty_with_filter_background);
        mEmptyWithFilterTitle = mRootView.findViewById(R.id.empty_with_filter_title);
        mEmptyWithFilterSubtitle = mRootView.findViewById(R.id.subtitle);
        mEmptyWithFilterSeparator1 = mRootView.findViewById(R.id.empty_with_filter_separator_1);
        mEmptyWithFilterTitle2 = mRootView.findViewById(R.id.empty_with_filter_title_2);
        mEmptyWithFilterDesc2 = mRootView.findViewById(R.id.empty_with_filter_desc_2);
        mEmptyWithFilterSeparator2 = mRootView.findViewById(R.id.empty_with_filter_separator_2);
        mEmptyReport = mRootView.findViewById(R.id.report_missing_page);
        mEmptyNoConnectionContainer = mRootView.findViewById(R.id.no_connection_container);
        mEmptyNoConnectionIcon = mRootView.findViewById(R.id.empty_no_connection_icon);
        mEmptyNoConnectionTitle = mRootView.findViewById(R.id.empty_no_connection_title);
        mEmptyNoConnectionDescription = mRootView.findViewById(R.id.empty_no_connection_desc);
        mEmptyNoConnectionDescription = mRootView.findViewById(R.id.empty_no_connection_desc);
        mRetryButton = mRootView.findViewById(R.id.retry_button);

        mRecyclerDividerItemDecoration = new DividerItemDecoration(activity, mLayoutManager.getOrientation());

        mRecycler = mRootView.findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(false);
        mRecycler.addOnScrollListener(mScrollListener);
        mRecycler.addItemDecoration(mRecyclerDividerItemDecoration);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.addItemDecoration(new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL));

        mRecycler.setAdapter(mAdapter);
        ViewHelper.disableItemChangeAnimations(mRecycler, false);

        mPullRefreshView = mRootView.findViewById(R.id.pull);
        mPullRefreshView.setColorSchemeColors(ContextCompat.getColor(activity, R.color.appic), Color.BLACK);
        mPullRefreshView.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(activity, R.color.appic_toolbar_bg));
        // Offsets are converted from dp to pixels so the refresh spinner appears below the header
        // rather than over it.
        mPullRefreshView.setProgressViewOffset(false, Tools.dpToPx(118), Tools.dpToPx(158));
        mPullRefreshView.setOnRefreshListener(this);

        ViewHelper.setClickListener(this, mEmptyReport, mRetryButton);

        // Paging is reset and the one-shot intent values are applied before setFilterData writes
        // the filter into the search field, so the first load in onViewCreated already uses any
        // requested query or event.
        initPaging();
        handleInitial();
        mHeaderWidget.setFilterData();

        // Theming runs last so the header, adapter and divider already exist when their colors are
        // set.
        setUI();

        return mRootView;
    }

    /**
     * Builds a theme for the current dark-mode setting and reapplies colors only when this is the
     * first call or the dark flag has flipped. For example, the first call sees mUI null and
     * paints everything; a later onResume in the same mode sees equal isDark values and skips all
     * view updates.
     */
    private void setUI() {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        // build theme
        final UITheme uiTheme = UITheme.buildDefault(context, ViewHelper.isDarkMode(context, false));
        final boolean uiUpdated = mUI == null || (mUI.isDark() != uiTheme.isDark());
        mUI = uiTheme;

        if (uiUpdated) {
            ViewHelper.setBackgroundColorInt(mRootView, uiTheme.getBackgroundColor());

            ViewHelper.setTintInt(mEmptyNoFilterIcon, uiTheme.getBackgroundTextColorOpaque());
            ViewHelper.setTextColorInt(mEmptyNoFilterText, uiTheme.getBackgroundTextColorOpaque());

            // In dark mode the filtered empty panel gets a gray backing; in light mode it is
            // transparent.
            ViewHelper.setBackgroundTintInt(mEmptyWithFilterBackground, ContextCompat.getColor(context,
                    uiTheme.isDark() ? R.color.gray_22 : android.R.color.transparent
            ));
            ViewHelper.setTextColorInt(mEmptyWithFilterTitle, uiTheme.getBackgroundTextColor());
            ViewHelper.setTextColorInt(mEmptyWithFilterSubtitle, uiTheme.getBackgroundTextColor());
            ViewHelper.setBackgroundColorInt(mEmptyWithFilterSeparator1, uiTheme.getBackgroundTextColorOpaque());
            ViewHelper.setTextColorInt(mEmptyWithFilterTitle2, uiTheme.getBackgroundTextColor());
            ViewHelper.setTextColorInt(mEmptyWithFilterDesc2, uiTheme.getBackgroundTextColor());
            ViewHelper.setBackgroundColorInt(mEmptyWithFilterSeparator2, uiTheme.getBackgroundTextColorOpaque());
            ViewHelper.setTextColorInt(mEmptyReport, uiTheme.getPrimaryColor());

            ViewHelper.setTintInt(mEmptyNoConnectionIcon, mUI.getBackgroundTextColorOpaque());
            ViewHelper.setTextColorInt(mEmptyNoConnectionTitle, mUI.getBackgroundTextColorOpaque());
            ViewHelper.setTextColorInt(mEmptyNoConnectionDescription, mUI.getBackgroundTextColorOpaque());
            // The retry button uses the shop color in dark mode and the primary color in light
            // mode.
            ViewHelper.setBackgroundTintInt(mRetryButton, uiTheme.isDark() ? uiTheme.getShopColor() : uiTheme.getPrimaryColor());

            if (mHeaderWidget != null) {
                mHeaderWidget.setUI(uiTheme);
            }

            if (mPullRefreshView != null) {
                mPullRefreshView.setColorSchemeColors(mUI.getShopColor(), Color.BLACK);
            }

            if (mRecyclerDividerItemDecoration != null) {
                mRecyclerDividerItemDecoration.setDrawable(new ColorDrawable(mUI.getBackgroundTextColorOpaque()));
            }

            if (mAdapter != null) {
                mAdapter.setUI(mUI);
            }
        }
    }

    /**
     * Theme is rechecked on every resume because the system mode may have changed while paused. If
     * the filter names an event whose display name is not yet known, the event is requested; the
     * answer arrives later through onData.
     */
    @Override
    public void onResume() {
        super.onResume();
        setUI();
        PointsManager.register(this);
        EventsRepository.instance().getBus().register(this);

        if (mHeaderWidget != null) {
            final SearchShopContract filter = mHeaderWidget.getFilter();
            if (filter != null && filter.hasEventId() && !filter.hasEventNameOfEventId()) {
                EventsRepository.instance().requestEvent(filter.event_id, true);
            }
        }
    }

    /**
     * Bus callback for event lookups. It does nothing unless the current filter targets an event.
     * An error result shows the generic error only when the event is flagged as cached; a good
     * result for the same id stores the event name in the filter and rewrites the search field.
     */
    @Subscribe
    public void onData(EventsRepository.EventDataChangedRequest event) {
        if (event == null || mHeaderWidget == null) {
            return;
        }

        final SearchShopContract filter = mHeaderWidget.getFilter();
        if (filter == null || !filter.hasEventId()) {
            return;
        }

        if (event == null || event.hasError() || event.result == null) {
            if (event != null && event.cached) {
                showUnknownAPIError();
            }
            return;
        }

        // Only the event the filter refers to may update the name, because other screens can
        // trigger lookups for other events on the same bus.
        if (filter.event_id == event.result.getId()) {
            filter._event_name_of_event_id = event.result.name;
            mHeaderWidget.setFilterData();
        }
    }

    /**
     * Unregisters from the same two sources that onResume registered with, so bus events are not
     * delivered while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        EventsRepository.instance().getBus().unregister(this);
        PointsManager.unregister(this);
    }

    /**
     * Not a fragment lifecycle override; when called, it forces every visible row to rebind.
     */
    public void onRestart() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Bus callback that pushes the new points total into the header.
     */
    @Subscribe
    public void onGetPointsStateChanged(final PointsStateChanged event) {
        if (event == null || mHeaderWidget == null) {
            return;
        }

        mHeaderWidget.setPoints(event.getTotal());
    }

    /**
     * Bus callback asking for a points refresh; it reads the shared PointsManager state and does
     * nothing if there is no state yet or no header.
     */
    @Subscribe
    public void onGetPointsUpdateRequested(final PointsAPI.RequestPointsViewUpdate event) {
        if (event == null) {
            return;
        }

        final PointsState state = PointsManager.getState();
        if (state == null) {
            return;
        }

        if (mHeaderWidget == null) {
            return;
        }

        mHeaderWidget.setPoints(state.getTotalCount());
    }

    /**
     * Consumes one-shot values left in IntentStarterActivity.Temp. Each is cleared after use, so
     * recreating the view does not open the product again or reapply the filter. The filter is
     * applied only when it carries a query or exactly one event id, and that id is taken from
     * event_ids.get(0).
     */
    private void handleInitial() {
        // product request
        final String productUuid = IntentStarterActivity.Temp.getInstance().productUuid;
        if (!TextUtils.isEmpty(productUuid)) {
            IntentStarterActivity.Temp.getInstance().productUuid = null;
            ProductActivity.startActivity(getActivity(), productUuid, null);
        }

        final SearchFilter filter = IntentStarterActivity.Temp.getInstance().searchShopContract;
        if (filter != null && (filter.hasQuery() || filter.hasSingleEventId())) {
            // name or event requested
            mHeaderWidget.setInitialFilter(filter.getQuery(), filter.hasSingleEventId() ? filter.event_ids.get(0) : null);
            IntentStarterActivity.Temp.getInstance().searchShopContract = null;
        }
    }

    /**
     * Called on creation and on every refresh, so a token change in the session takes effect on
     * the next request.
     */
    private void initPaging() {
        mToken = Session.instance().getToken();
        mNextPageUrl = null;
    }

    /**
     * Requests points from the API, shows the spinner, then starts the first page load through the
     * scroll listener.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        PointsManager.getInstance().getFromAPI();

        showProgress(true);
        mScrollListener.load(mRecycler);
    }

    /**
     * Response handler for every shop page request. Each callback returns early when the fragment
     * is detached, so nothing touches views or resources after detach.
     */
    protected APIClientResponseHandler API_LOAD_MORE_PRODUCTS = new APIClientResponseHandler(new
                                                                                                      TextCachedHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            final Context context = getContext();
            if (context == null) {
                return;
            }

            showProgress(false);

            ShopV2 data;
            try {
                data = ShopV2.fromJson(responseString, ShopV2.class);

            } catch (JsonSyntaxException exc) {
                Timber.e(exc);
                setThrowable(exc);
                setShouldClearCacheDueToError(true);
                showUnknownAPIError();
                return;
            }

            if (data == null) {
                showAPIError(getString(R.string.error_api_unknown));
                return;
            }
            // Server-reported errors are appended to the generic message in parentheses.
            if (data.hasErrors()) {
                showAPIError(getString(R.string.error_api_unknown) + " (" + data.getErrors() + ")");
                return;
            }

            mNextPageUrl = null;

            mShopDescription = data.description;
            // The server time offset and shop identity are stored before the products, because row
            // rendering and clicks depend on the offset. The points state's last request time is
            // set to the current local time, formatted with APIClient.DateTimeFormat.
            mServerTimeDifference = data.getServerTimeDifference();
            TransactionManager.instance().setShop(data.getUuid(), data.description);
            PointsManager.getInstance();
            PointsManager.getState().setLastRequestDateTime(APIClient.DateTimeFormat.format(Calendar
                                                                                                  .getInstance().getTime()));

            // With no next page, paging is stopped; the argument tells the listener whether this
            // response carried any products.
            if (TextUtils.isEmpty(mNextPageUrl)) {
                mScrollListener.stopLoading(!data.isEmpty());
            }

            mLoadingToAddList = new ArrayList<>();
            ProductFreshnessManagerV2 productFreshnessManagerV2 = ProductFreshnessManagerV2.getInstance(Session.instance().getId());
            // Saving is switched off while the batch is processed and switched back on afterwards.
            // isNew is asked before add, so each answer reflects what the manager knew before this
            // response recorded that uuid.
            productFreshnessManagerV2.disableSave();
            for (final ProductV2 product : data.products) {
                if (product == null) {
                    continue;
                }

                // recalculate is_new
                final String productUuid = product.getUuid();
                product.is_new = productFreshnessManagerV2.isNew(productUuid);
                productFreshnessManagerV2.add(productUuid);
            }
            productFreshnessManagerV2.enableSave();

            // The whole product list goes into the handoff buffer; returnRes applies it on the UI
            // thread.
            mLoadingToAddList.addAll(data.products);

            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(returnRes);
            }
        }

        // Login-related status codes are handled first by LoginActivity. Lost connectivity then
        // overrides everything with the no-connection panel, so for example a server error while
        // offline shows that panel and no generic error. Any case still unhandled falls back to
        // the generic error.
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            final Context context = getContext();
            if (context == null) {
                return;
            }
            showProgress(false);

            boolean handled = LoginActivity.handleAPIErrors(context, statusCode, false);

            if (!Connectivity.hasAny(context)) {
                showNoConnectionApiError(true);
                handled = true;
            }

            if (!handled) {
                showUnknownAPIError();
            }
        }
    });

    /**
     * Applies mLoadingToAddList on the UI thread. start is the row count before insertion, so new
     * rows are announced from that position.
     */
    private Runnable returnRes = new Runnable() {
        @Override
        public void run() {
            final int start = mAdapter.getItemCount();

            // Both an empty adapter and an empty batch mean nothing to show: the empty panel
            // replaces the list, and the filtered variant with its search summary is used when the
            // search field holds a name.
            if (start == 0 && mLoadingToAddList.size() == 0) {
                // needsSearchSummary first copies the search field's text into the filter, so the
                // decision follows what is currently typed.
                final boolean hasHeaderFilter = PHASE4 && mHeaderWidget.needsSearchSummary();
                ViewHelper.setVisible(mEmpty, true);
                ViewHelper.setVisible(mRecycler, false);
                ViewHelper.setVisible(mEmptyNoFilterContainer, !hasHeaderFilter);
                ViewHelper.setVisible(mEmptyWithFilterContainer, hasHeaderFilter);
                ViewHelper.setVisible(mEmptyNoConnectionContainer, false);
                if (hasHeaderFilter) {
                    ViewHelper.setOrHide(mEmptyWithFilterSubtitle, R.string.search_pages_typo_subtitle_format,
                            mHeaderWidget.getSearchSummary()
                    );
                }
            } else {
                ViewHelper.setVisible(mEmpty, false);
                ViewHelper.setVisible(mRecycler, true);
                mAdapter.setServerTimeDifference(mServerTimeDifference);

                // addAllUnique reports true when the new data forces a full rebind; otherwise only
                // the appended range is announced. For example, 20 existing rows plus 10 new ones
                // give notifyItemRangeInserted(20, 10).
                boolean laterDataLoaded = mAdapter.addAllUnique(mLoadingToAddList);
                if (laterDataLoaded) {
                    mAdapter.notifyDataSetChanged();
                } else {
                    mAdapter.notifyItemRangeInserted(start, mLoadingToAddList.size());
                }
            }

            // Marks the load finished in both branches, so the scroll listener can start the next
            // page.
            mScrollListener.setLoaded(mRecycler);
        }
    };

    /**
     * Showing the panel hides the list and both other empty variants. Hiding it touches only the
     * no-connection container and leaves the rest as it was.
     */
    private void showNoConnectionApiError(boolean show) {
        if (show) {
            ViewHelper.setVisible(mRecycler, false);
            ViewHelper.setVisible(mEmpty, true);
            ViewHelper.setVisible(mEmptyNoFilterContainer, false);
            ViewHelper.setVisible(mEmptyWithFilterContainer, false);
        }
        ViewHelper.setVisible(mEmptyNoConnectionContainer, show);
    }

    /**
     * Posted through the refresh layout's helper rather than set directly.
     */
    @Override
    public void showProgress(final boolean on) {
        AppSwipeRefreshProgressLayout.postRefreshing(mPullRefreshView, on);
    }

    /**
     * Name under which this screen's statistics are reported.
     */
    @Override
    public String getStatEventName() {
        return "Shop";
    }

    @Override
    public boolean isSendingStatsOnChangingTab() {
        return true;
    }

    @Override
    public void onFinishLoading(final boolean smthAddedOrUpdated) {

    }

    @Override
    public void onFailure(final Throwable error) {

    }

    /**
     * Owns the header views: the autocomplete search field with its clear, loading and focus
     * helpers, the points banner and the title. It keeps the SearchShopContract the fragment reads
     * through getFilter and reports filter changes to the DoneHandler.
     */
    public static class HeaderWidget implements View.OnClickListener {

        private final String mFilterSummarySeparator;

        private final View mRoot;
        private final BaseActivity mActivity;
        private final LayoutInflater mInflater;
        private final DoneHandler<SearchShopContract> mListener;
        private final View mSearchContainer;
        private final DelayAutocompleteTextViewCompat mSearchText;
        private final ImageView mSearchClearView;
        private final ImageView mSearchButton;
        private final ProductAutocompleteAdapter mSearchTextAdapter;
        private final View mSearchFocusThief;
        private final ImageView mSearchIcon;
        private final ProgressBar mSearchLoading;

        /**
         * Restored from the saved bundle or a default. Listeners change it in place, so onDone
         * always receives this same object.
         */
        private SearchShopContract mFilter;

        // points
        private final TextView mPoints;
        private final TextView mPointsMore;
        private final View mPointsClose;
        private final View mPointsContainer;

        private final View mTitleContainer;
        private final TextView mTitle;

        private UITheme mUI;
        private final View mPull;
        private final RecyclerView mRecycler;

        /**
         * The filter is built before any view is wired, because the text and item listeners write
         * into it. Clearing the text to empty drops the name and notifies the listener, which
         * reloads the unfiltered list.
         */
        public HeaderWidget(final View root, final BaseActivity activity, Bundle savedInstanceState, DoneHandler<SearchShopContract> listener, View.OnClickListener onClickListener) {
            mFilter = buildFilter(savedInstanceState);
            mFilterSummarySeparator = "," + Tools.getNewLine();

            mActivity = activity;
            mInflater = activity.getLayoutInflater();
            mListener = listener;
            mRoot = root;

            mSearchButton = root.findViewById(R.id.action_search);
            mSearchContainer = root.findViewById(R.id.search_container);
            mSearchClearView = root.findViewById(R.id.search_clear);
            mSearchTextAdapter = new ProductAutocompleteAdapter(activity);
            mSearchFocusThief = root.findViewById(R.id.focus_thief);
            mSearchIcon = root.findViewById(R.id.search_icon);
            mSearchLoading = root.findViewById(R.id.pb_loading_indicator);
            mSearchText = root.findViewById(R.id.search);
            // Suggestions start after one character. The field is enabled from the start.
            mSearchText.setThreshold(1);
            mSearchText.setEnabled(true);
            mSearchText.setAdapter(mSearchTextAdapter);
            mSearchText.setLoadingIndicator(mSearchLoading);
            mSearchText.setClearView(mSearchClearView);
            mSearchText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                    if (mSearchTextAdapter != null) {
                        mSearchTextAdapter.setHighlightText(s);
                    }

                    if (TextUtils.isEmpty(s)) {
                        mFilter.name = null;

                        if (mListener != null) {
                            mListener.onDone(mFilter);
                        }
                    }
                }

                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

                }

                @Override
                public void afterTextChanged(final Editable s) {

                }
            });
            mSearchText.addTextChangedListener(new ClearTextWatcher(mSearchClearView));
            // Picking a suggestion searches by its name and drops any event filter, then notifies
            // the listener and hides the keyboard.
            mSearchText.setOnItemClickListener((parent, viewRef, position, id) -> {
                final ProductAutocomplete item = (ProductAutocomplete)parent.getItemAtPosition(position);
                mFilter.name = item == null ? null : item.name;
                mFilter.event_id = null;
                mFilter._event_name_of_event_id = null;

                if (mListener != null) {
                    mListener.onDone(mFilter);
                }

                BaseActivity.hideKeyboard(activity);
            });
            mSearchText.setOnEditorActionListener((v, actionId, event) -> {
                // Only real Enter key events trigger a search. An editor action that arrives
                // without a key event returns here without searching.
                if (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                    return false;
                }

                if (mFilter == null) {
                    return false;
                }

                updateFilterData();
                if (mListener != null) {
                    mListener.onDone(mFilter);
                }

                BaseActivity.hideKeyboard(activity);

                // Returning false leaves the event unconsumed, so the field's default handling
                // still runs.
                return false;
            });

            mPointsContainer = root.findViewById(R.id.points_container);
            mPoints = root.findViewById(R.id.toolbar_points);
            mPointsMore = root.findViewById(R.id.points_more);
            mPointsClose = root.findViewById(R.id.points_close);

            mTitleContainer = root.findViewById(R.id.title_container);
            mTitle = root.findViewById(R.id.title);

            mPull = root.findViewById(R.id.pull);
            mRecycler = root.findViewById(R.id.recycler);

            ViewHelper.setClickListener(this, mPoints, mPointsMore, mPointsClose, mTitle,
                    mSearchButton, mSearchClearView
            );
        }

        /**
         * Renders the points string resource as HTML into the points view, then shows the banner
         * without animation only if that view ended up visible.
         */
        public void setPoints(final float total) {
            String strPoints = mActivity.getString(R.string.products_toolbar_points_text);
            Spanned pointsText = Html.fromHtml(strPoints);
            ViewHelper.setOrHide(mPoints, pointsText);
            togglePoints(ViewHelper.anyVisible(mPoints), false);
        }

        public View getRoot() {
            return mRoot;
        }

        /**
         * Writes the query into the field with the cursor at the end. The search container is
         * opened only when a name or event id was given.
         */
        public void setInitialFilter(final String query, final Integer eventId) {
            if (mFilter == null) {
                return;
            }

            mFilter.name = query;
            mFilter.event_id = eventId;

            ViewHelper.set(mSearchText, mFilter.name);
            ViewHelper.selectEnd(mSearchText);
            if (!mFilter.hasName() && !mFilter.hasEventId()) {
                return;
            }

            toggleSearch(true);
        }

        /**
         * A typed name takes precedence. Otherwise, for an event filter, the event's trimmed name
         * is shown once it is known; onData calls this again after the lookup completes.
         */
        private void setFilterData() {
            if (mFilter == null) {
                return;
            }

            if (!TextUtils.isEmpty(mFilter.name)) {
                mSearchText.setText(mFilter.name);
            } else if (mFilter.hasEventId()) {
                if (mFilter.hasEventNameOfEventId()) {
                    ViewHelper.set(mSearchText, mFilter._event_name_of_event_id.trim(), false);
                    ViewHelper.selectEnd(mSearchText);
                }
            }
        }

        /**
         * Syncs the field's current text into the filter name; with no field, the name becomes
         * null.
         */
        private void updateFilterData() {
            mFilter.name = mSearchText == null ? null : mSearchText.getText().toString();
        }

        private void onLoadInstanceState(Bundle savedInstanceState) {
            mFilter = buildFilter(savedInstanceState);
        }

        /**
         * Uses the same key that buildFilter reads back.
         */
        public void onSaveInstanceState(Bundle outState) {
            outState.putSerializable("com.bravelin.extra.FILTER", mFilter);
        }

        /**
         * Both the clear icon and the search button close the host activity. The points close icon
         * toggles the banner with animation, and "more" forwards R.id.action_points to the
         * activity's options handler.
         */
        @Override
        public void onClick(final View view) {
            switch (view.getId()) {
                case R.id.search_clear: {
                    // treated as back
                    if (mActivity != null) {
                        mActivity.finish();
                    }
                    break;
                }
                case R.id.points_close:
                    togglePoints(!isPointsVisible(), true);
                    break;
                case R.id.action_search: {
                    if (mActivity != null) {
                        mActivity.finish();
                    }
                    break;
                }
                case R.id.points_more: {
                    if (mActivity == null) {
                        break;
                    }

                    mActivity.onOptionsItemSelected(R.id.action_points);
                    break;
                }
            }
        }

        /**
         * Hiding clears the filter first. Opening swaps the title for the search container,
         * switches to a back chevron, focuses the field and shows the keyboard. Closing moves
         * focus to the focus thief and posts the keyboard hide so it runs after the focus change.
         */
        public void toggleSearch(final boolean show) {
            if (!show) {
                clearSearch();
            }

            if (show) {
                ViewHelper.setVisible(mTitle, !show);
                mSearchButton.setImageResource(R.drawable.ic_chevron_left_24dp);
                ViewHelper.setVisible(mSearchContainer, show);
                mSearchText.requestFocus();
                BaseActivity.showKeyboard(mActivity);

            } else {
                ViewHelper.setVisible(mSearchContainer, show);
                mSearchButton.setImageResource(R.drawable.ic_action_search_24dp);
                ViewHelper.setVisible(mTitle, !show);
                mSearchText.clearFocus();
                mSearchFocusThief.requestFocus();
                mSearchText.post(() -> BaseActivity.hideKeyboard(mActivity));
            }

            // The icon was just replaced, so it is tinted again with the current theme.
            if (mUI != null) {
                ViewHelper.setTintInt(mSearchButton, mUI.getBackgroundTextColor());
            }
        }

        /**
         * The name is set to an empty string rather than null, and the event filter is dropped;
         * the field is then emptied to match.
         */
        public void clearSearch() {
            mFilter.name = "";
            mFilter.event_id = null;

            ViewHelper.set(mSearchText, mFilter.name);
        }

        public boolean isSearchVisible() {
            return ViewHelper.anyVisible(mSearchContainer);
        }

        /**
         * Animated calls expand or collapse the container; otherwise visibility is switched
         * instantly.
         */
        private void togglePoints(boolean show, boolean animate) {
            if (animate) {
                if (show) {
                    ViewHelper.expand(mPointsContainer);
                } else {
                    ViewHelper.collapse(mPointsContainer);
                }
            } else {
                ViewHelper.setVisible(mPointsContainer, show);
            }
        }

        private boolean isPointsVisible() {
            return ViewHelper.anyVisible(mPointsContainer);
        }

        /**
         * Sanitizes the filter in place before returning it, so the caller gets the same live
         * object, now cleaned.
         */
        public SearchShopContract getFilter() {
            if (mFilter != null) {
                mFilter.sanitize();
            }

            return mFilter;
        }

        /**
         * A missing key or a stored null both fall back to the default filter, so this never
         * returns null.
         */
        public static SearchShopContract buildFilter(Bundle savedInstanceState) {
            SearchShopContract filter = null;
            if (savedInstanceState != null && savedInstanceState.containsKey("com.bravelin.extra.FILTER")) {
                filter = (SearchShopContract)savedInstanceState.getSerializable("com.bravelin.extra.FILTER");
            }

            if (filter == null) {
                filter = SearchShopContract.getDefaultFilter();
            }

            return filter;
        }

        /**
         * True when the current text gives the filter a name, after syncing it from the field.
         */
        public boolean needsSearchSummary() {
            updateFilterData();
            return mFilter.hasName();
        }

        /**
         * Returns null when the root has no context; otherwise it is the currently typed text.
         */
        public String getSearchSummary() {
            final Context context = mRoot.getContext();
            if (context == null) {
                return null;
            }

            updateFilterData();
            return mFilter.name;
        }

        /**
         * Both type checks sync the typed text into the filter before asking it.
         */
        public boolean isFilterTypeAll() {
            updateFilterData();
            return mFilter.isAll();
        }

        public boolean isFilterTypeBarDeals() {
            updateFilterData();
            return mFilter.isBarDeals();
        }

        /**
         * The theme is stored even before the null check, so toggleSearch can read it later.
         * Search colors switch between gray and light shades by dark mode, and the points banner
         * uses the shop color in dark mode and the primary color in light mode.
         */
        public void setUI(final UITheme ui) {
            if (mActivity == null) {
                return;
            }

            mUI = ui;
            if (mUI == null) {
                return;
            }

            ViewHelper.setBackgroundColorInt(mTitleContainer, mUI.getBackgroundColor());
            ViewHelper.setTextColorInt(mTitle, mUI.getBackgroundTextColor());

            ViewHelper.setTintInt(mSearchButton, mUI.getBackgroundTextColor());
            ViewHelper.setBackgroundTintInt(mSearchText, ContextCompat.getColor(mActivity, mUI.isDark() ? R.color.gray_22 : R.color.gray_e5e6eb));
            ViewHelper.setTextColorInt(mSearchText, ContextCompat.getColor(mActivity, mUI.isDark() ? R.color.text_light : R.color.gray_22));
            ViewHelper.setDrawableTintInt(mSearchText, ContextCompat.getColor(mActivity, mUI.isDark() ? R.color.text_light : R.color.gray_22));
            ViewHelper.setDrawableTintInt(mSearchText, ContextCompat.getColor(mActivity, mUI.isDark() ? R.color.text_light : R.color.gray_22));
            if (mSearchText != null) {
                mSearchText.setDropDownBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(mActivity, mUI.isDark() ? R.color.gray_22 : R.color.gray_e5e6eb)));
            }

            if (mSearchTextAdapter != null) {
                mSearchTextAdapter.setUI(mUI);
            }
            ViewHelper.setTintInt(mSearchIcon, ContextCompat.getColor(mActivity, mUI.isDark() ? R.color.text_light : R.color.gray_22));
            ViewHelper.setTintInt(mSearchClearView, ContextCompat.getColor(mActivity, mUI.isDark() ? R.color.text_light : R.color.gray_22));
            ViewHelper.setTintInt(mSearchLoading, ContextCompat.getColor(mActivity, mUI.isDark() ? R.color.text_light : R.color.gray_22));

            ViewHelper.setBackgroundColorInt(mPointsContainer, mUI.isDark() ? mUI.getShopColor() : mUI.getPrimaryColor());
            ViewHelper.setTextColorInt(mPoints, mUI.isDark() ? mUI.getShopTextColor() : mUI.getPrimaryTextColor());
            ViewHelper.setBackgroundTintInt(mPointsMore, mUI.isDark() ? ContextCompat.getColor(mActivity, R.color.gray_22) : mUI.getPrimaryTextColor());
            ViewHelper.setTextColorInt(mPointsMore, ContextCompat.getColor(mActivity, mUI.isDark() ? R.color.text_light : R.color.gray_22));
        }
    }

    /**
     * Returning false leaves back handling to the host activity.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Row clicks branch on product state in a fixed order. Sold out is checked first, then
     * upcoming, then expired, all judged against the current time adjusted by the server offset.
     * Only a product that passes all three opens ProductActivity, carrying the shop description.
     */
    @Override
    public void onClick(final View view) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.item:
                ProductV2 product = mAdapter.getItem(view);
                if (product == null) {
                    break;
                }

                if (product.isSoldOut()) {
                    new InfoDialog(activity, R.string.shop_product_error_sold_out_title, R.string.shop_product_error_sold_out_desc, R.string.ok, R.string.empty, null).setPhoto(product.photo_url).show();
                } else if (product.isFuture(Calendar.getInstance(), mServerTimeDifference)) { // upcoming
                    final ProductUpcomingDialog dialog = new ProductUpcomingDialog(activity);
                    dialog.setData(product);
                    dialog.setListener(new SuccessHandler() {
                        @Override
                        public void onSuccess() {
                            // The upcoming dialog's success callback just hands control back to
                            // the dialog's own handleData.
                            dialog.handleData();
                        }
                    });
                    dialog.show();
                } else if (product.isPast(Calendar.getInstance(), mServerTimeDifference)) { // expired already
                    new InfoDialog(activity, R.string.shop_product_error_expired_title, R.string.empty, R.string.ok, R.string.empty, null).setPhoto(product.photo_url).show();
                } else {
                    product.shop_description = mShopDescription;
                    ProductActivity.startActivity(activity, product.getUuid(), product);
                }

                break;

            case R.id.report_missing_page:
                if (PHASE4) {
                    // Reporting requires a logged-in user. After authorization, the comment typed
                    // in the dialog is queued as a background ReportJob of type "missing_event"
                    // with the session token, and a thank-you toast is shown.
                    LoginActivity.authorize(activity, new SuccessHandler() {
                        @Override
                        public void onSuccess() {
                            if (activity == null) {
                                return;
                            }

                            final ReportProblemDialog dialog = new ReportProblemDialog(activity, null);
                            dialog.setListener(new SuccessHandler() {
                                @Override
                                public void onSuccess() {
                                    final ReportContract data = new ReportContract();
                                    data.comment = dialog.getText();
                                    JobManagerProvider.getInstance().provide()
                                                      .addJobInBackground(new ReportJob(Session.instance().getToken(), "missing_event", data));

                                    if (activity != null) {
                                        Toast.makeText(activity, R.string.thanks_for_passing_on, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                            dialog.show();
                        }
                    });
                }
                break;

            // Retry uses the same full reset as pull to refresh.
            case R.id.retry_button:
                onRefresh();
                break;

            // Share opens an invite dialog with a "product" context and the product's uuid.
            case R.id.share:
                ProductV2 entity = null;
                entity = mAdapter.getItem(view);
                if (entity != null) {
                    final InviteDialog inviteDialog = new InviteDialog(activity);
                    inviteDialog.setSharingContext("product");
                    inviteDialog.setObjectId(entity.getUuid());
                    inviteDialog.show();
                }

                break;
        }
    }

    /**
     * The page number from the listener is not passed on; each request is built from the token and
     * the header's sanitized filter, and the result goes to API_LOAD_MORE_PRODUCTS.
     */
    @Override
    public void onLoadMore(int currentPage) {
        APIClient.getShopV2(getActivity(), mToken, mHeaderWidget.getFilter(),
                false, false,API_LOAD_MORE_PRODUCTS
        );
    }

    /**
     * The header writes its filter into the bundle before the superclass saves its own state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mHeaderWidget != null) {
            mHeaderWidget.onSaveInstanceState(outState);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Any filter change triggers a full refresh; the argument is not needed because the header's
     * filter object is read live on the next request.
     */
    @Override
    public void onDone(final SearchShopContract data) {
        onRefresh();
    }

    /**
     * Refreshes the location with the same home-location fallback used at creation, then resets
     * paging to page 0 and rereads the token. The adapter is emptied and redrawn before the
     * listener is marked loaded, so the next load starts from an empty list.
     */
    @Override
    public void onRefresh() {
        mAdapter.setLocation(LocationHelper.getLatLon(getContext(), true, true));
        if (!mAdapter.hasLocation()) {
            mAdapter.setLocation(Session.instance().getHomeLocation());
        }
        showProgress(true);

        mScrollListener.setPage(0);
        mScrollListener.resumeLoading();
        initPaging();
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        mScrollListener.setLoaded(mRecycler);
    }
}
