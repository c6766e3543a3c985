/*
 * Runs a product and universal search screen: a header holds the editable search filter, a paged
 * list shows results, and an empty-state panel offers recent searches, presets and tags.
 * HeaderWidget owns the live SearchFilter and reports a finished filter through
 * DoneHandler.onDone. The fragment then records it in SearchesManager and calls onRefresh, which
 * clears the adapter and resets paging. Pages are fetched in onLoadMore, and processResults turns
 * each response into adapter rows. EmptyWidget and MusicStylesWidget feed their taps back into the
 * header, so the header's filter is the single state they share. Bus and points subscriptions are
 * registered in onResume and removed in onPause, so bus events only reach the fragment while it is
 * resumed.
 */
package com.bravelin.view.fragment.shopv2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.adapters.MusicStylesPickerRecyclerAdapter;
import com.bravelin.adapters.SearchAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.PreferencesResponse;
import com.bravelin.api.contracts.ReportContract;
import com.bravelin.api.contracts.SettingsContract;
import com.bravelin.api.contracts.VariablesResponse;
import com.bravelin.api.contracts.search.SearchDateRange;
import com.bravelin.api.contracts.search.SearchFilter;
import com.bravelin.api.contracts.search.SearchLocation;
import com.bravelin.api.contracts.search.SearchPresetsResponse;
import com.bravelin.api.contracts.search.SearchResult;
import com.bravelin.api.contracts.search.SearchSuggestion;
import com.bravelin.api.contracts.search.SearchTag;
import com.bravelin.api.contracts.search.SearchUniversalResponse;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.data.community.Page;
import com.bravelin.api.data.shop.v1.Price;
import com.bravelin.api.data.shop.v2.ProductV2;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.api.retrofit.interceptors.APIServerTimeInterceptor;
import com.bravelin.apigeocoder.contracts.AutocompleteCityEntry;
import com.bravelin.bus.BusProvider;
import com.bravelin.community.CommunityStatusRepository;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.ReportJob;
import com.bravelin.session.Session;
import com.bravelin.shop.PointsAPI;
import com.bravelin.shop.PointsManager;
import com.bravelin.shop.PointsState;
import com.bravelin.shop.PointsStateChanged;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.AssetsManager;
import com.bravelin.tools.ILocation;
import com.bravelin.tools.LocationBase;
import com.bravelin.tools.LocationHelper;
import com.bravelin.tools.SlidingBuffer;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.Maison;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.preferences.PreferenceCustom;
import com.bravelin.tools.search.SearchPresetsManager;
import com.bravelin.tools.ui.ClearTextWatcher;
import com.bravelin.tools.ui.EndlessRecyclerOnScrollListener;
import com.bravelin.tools.ui.KeyboardLayoutListener;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.EventMainActivity;
import com.bravelin.view.activity.IntentStarterActivity;
import com.bravelin.view.activity.PageActivity;
import com.bravelin.view.activity.shopv2.ProductActivity;
import com.bravelin.view.activity.shopv2.ProductsActivity;
import com.bravelin.view.activity.shopv2.ProductsOldActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.ProductUpcomingDialog;
import com.bravelin.view.dialog.ReportProblemDialog;
import com.bravelin.view.dialog.info.InfoDialog;
import com.bravelin.view.dialog.wingame.WinGameTicketNoLocationDialog;
import com.bravelin.view.fragment.BaseFragment;
import com.bravelin.view.fragment.SearchFragment;
import com.bravelin.view.widget.DelayedTextWatcher;
import com.bravelin.view.widget.TextThumbSeekBar;
import com.bravelin.view.widget.autocomplete.implementations.AppicGeocoderAutocompleteCity;
import com.bravelin.view.widget.recyclerview.PreCachingLinearLayoutManager;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.UUID;

import permissions.dispatcher.PermissionRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Besides being the screen, the fragment is the callback target for API error display, list row
 * clicks, paging, completed filters from the header, and pull-to-refresh.
 */
public class ProductsFragment extends BaseFragment implements APIActivity,
        View.OnClickListener,
        EndlessRecyclerOnScrollListener.OnLoadMoreListener,
        DoneHandler<SearchFilter>,
        SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout mPullRefreshView;
    private RecyclerView mRecycler;
    private PreCachingLinearLayoutManager mLayoutManager;
    /**
     * Paging driver: onRefresh resets it, processResults calls stopLoading when a page is empty or
     * fails, and setLoaded after each page.
     */
    private EndlessRecyclerOnScrollListener mScrollListener;
    /**
     * Holds mixed row objects: category chips, suggestions, typo hints, search results, report and
     * invite buttons, and section headers; handleClick type-checks each one.
     */
    private SearchAdapter mAdapter;
    private EmptyWidget mEmptyWidget;

    private AppicClient mClient;

    private UITheme mUI;

    private VariablesResponse mVariables;
    private String mLang;
    /**
     * Set once the first past event in an event-only search has been preceded by a report button
     * and a past-events header. It persists across pages so the header appears at most once per
     * result set; onRefresh clears it.
     */
    private boolean mPastHeaderAdded;
    private String mToken;
    private KeyboardLayoutListener mKeyboardListener;
    private SearchPresetsResponse mPresets;
    private HeaderWidget mHeaderWidget;
    /**
     * Id of the latest search request; processResults drops any response carrying a different id,
     * so a slow older page cannot be appended after a newer search began.
     */
    private UUID mRequestId;

    /**
     * Fresh filter limited to the "tickets" type; clear-filters, back from the filter view, and
     * tag taps in the empty panel all restart from it.
     */
    public static SearchFilter getDefaultFilter() {
        SearchFilter filter = new SearchFilter();
        filter.setType("tickets");
        return filter;
    }

    /**
     * The filter is stored under the same extra key that HeaderWidget.buildFilter reads back from
     * the arguments bundle. A null filter leaves no arguments, and buildFilter then falls back to
     * the default filter.
     */
    public static ProductsFragment instance(SearchFilter filter) {
        ProductsFragment instance = new ProductsFragment();
        if (filter != null) {
            Bundle bundle = new Bundle(1);
            bundle.putSerializable("com.bravelin.extra.DATA", filter);
            instance.setArguments(bundle);
        }
        return instance;
    }

    /**
     * Only re-reads the session token into mToken; it is called on create and on every refresh.
     */
    private void initPaging() {
        mToken = Session.instance().getToken();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initPaging();
        View view = inflater.inflate(R.layout.fragment_products, container, false);
        // With no host activity the bare layout is returned and every member field stays null,
        // which is why later callbacks null-check them.
        if (getActivity() == null)
            return view;


        mToken = Session.instance().getToken();

        // The API client is built once per view with the token read just above.
        mClient = AppicServiceGenerator.createService(AppicClient.class, mToken);

        mVariables = AssetsManager.getVariablesSafe();
        mLang = AppLanguage.getTwoLetter();

        // The header starts from the arguments filter, but a non-null savedInstanceState replaces
        // it inside the constructor. The fragment is passed as the DoneHandler, so completed
        // filters come back to onDone here.
        mHeaderWidget = new HeaderWidget(view, (ProductsActivity) getActivity(), this, savedInstanceState, HeaderWidget.buildFilter(getArguments()), mToken, this);
        // The empty panel gets the header so its recent-search, preset and tag taps can apply
        // filters.
        mEmptyWidget = new EmptyWidget(getAPIActivity(), view, mHeaderWidget, mVariables, mLang);

        // Category chip callback: writes the chosen types into the current filter, or clears them
        // when the contract is null, then fires setFilter with an event, which reaches onDone and
        // refreshes the list.
        mAdapter = new SearchAdapter(getActivity(), this, new DoneHandler<SearchAdapter.Categories>() {
            @Override
            public void onDone(SearchAdapter.Categories contract) {
                SearchFilter filter = mHeaderWidget.getFilter();
                filter.setTypes(contract == null ? null : contract.getSelected());
                mHeaderWidget.setFilter(filter, true);
            }

            @Override
            public void onFailure(Throwable e) {

            }
        }, mVariables, mLang);

        mLayoutManager = new PreCachingLinearLayoutManager(getActivity());
        // The layout manager pre-lays out one extra screen height of rows beyond the visible area.
        mLayoutManager.setExtraLayoutSpace(Tools.getScreenHeightPx(getActivity()));

        // The paging listener reports pages back through onLoadMore. processResults treats page 1
        // as the first page, where suggestion and typo rows are added.
        mScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager, this, 1);

        mRecycler = view.findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(false);
        mRecycler.addOnScrollListener(mScrollListener);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);

        ViewHelper.disableItemChangeAnimations(mRecycler, false);

        mPullRefreshView = view.findViewById(R.id.pull);
        mPullRefreshView.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.appic), Color.BLACK);
        mPullRefreshView.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(getActivity(), R.color.appic_toolbar_bg));
        mPullRefreshView.setOnRefreshListener(this);

        // Attached in onResume and detached in onPause, so keyboard callbacks only arrive while
        // the fragment is resumed.
        mKeyboardListener = new KeyboardLayoutListener(view) {
            @Override
            protected void onKeyboardShown(int height) {
                toggleKeyboardVisible(true);
            }

            @Override
            protected void onKeyboardHidden() {
                toggleKeyboardVisible(false);
            }

            // In the shop view the activity bottom toolbar is shown only while the keyboard is
            // hidden. In the filter, tags or music-styles views that toolbar stays hidden and the
            // header's own action bar is hidden while the keyboard is up. Example: the keyboard
            // opens on the filters view, so the action bar is hidden and showToolbar stays false.
            private void toggleKeyboardVisible(boolean visible) {
                if (getActivity() == null || mHeaderWidget == null)
                    return;

                BaseActivity activity = (BaseActivity) getActivity();
                boolean showToolbar = !visible;
                if ((mHeaderWidget.isFilterVisible() || mHeaderWidget.isTagsVisible() || mHeaderWidget.isMusicStylesVisible())) {
                    mHeaderWidget.toggleFilterBottomToolbar(!visible);
                    showToolbar = false;
                }

                // Only toggles when the current state differs, avoiding repeated show or hide
                // calls on every layout pass.
                if (activity.isBottomToolbarVisible() != showToolbar)
                    activity.toggleBottomToolbar(showToolbar);
            }
        };

        {
            // Presets available now are applied at once; onPresets ignores null, and it is also
            // subscribed on the bus for presets delivered later while the fragment is resumed.
            SearchPresetsResponse presets = SearchPresetsManager.instance().scheduleGet();
            onPresets(presets);
        }

        setUI();

        // Runs after the widgets exist because it may open a product screen or apply a filter
        // through the header.
        handleInitial();

        return view;
    }

    /**
     * Consumes one-shot values left on IntentStarterActivity.Temp. A product uuid opens the
     * product screen, and a search filter is applied with an event, which triggers a search. Each
     * value is nulled before use so it is handled once.
     */
    private void handleInitial() {
        IntentStarterActivity.Temp instance = IntentStarterActivity.Temp.getInstance();
        String uuid = instance.productUuid;
        if (!TextUtils.isEmpty(uuid)) {
            instance.productUuid = null;
            ProductActivity.startActivity(getActivity(), uuid, null);
        }

        SearchFilter filter = instance.searchShopContract;
        if (filter != null) {
            instance.searchShopContract = null;
            mHeaderWidget.setFilter(filter, true);
        }
    }


    /**
     * Current text query, or null when there is no header or filter; used as the searched term
     * carried by report buttons.
     */
    private String getTerm() {
        if (mHeaderWidget == null)
            return null;

        SearchFilter filter = mHeaderWidget.getFilter();
        if (filter == null)
            return null;

        return filter.getQuery();
    }

    @Override
    public void onDestroyView() {
        if (mHeaderWidget != null)
            mHeaderWidget.onDestroy();

        super.onDestroyView();
    }

    /**
     * Loads the points balance for the header badge, then starts the first page unless the filter
     * has neither criteria nor a type. In that case nothing is requested here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        PointsManager.getInstance().getFromAPI();

        if (mHeaderWidget != null && mHeaderWidget.isFilterEmptyIncludingType())
            return;

        // Shows the refresh spinner and hands the first load to the paging listener.
        mPullRefreshView.setRefreshing(true);
        mScrollListener.load(mRecycler);
    }

    @Override
    public void setProgressText(int resId) {

    }

    /**
     * Only the hide request is acted on; showing progress is left to the pull-to-refresh spinner
     * set elsewhere.
     */
    @Override
    public void showProgress(boolean show) {
        if (!show) {
            if (mPullRefreshView != null)
                mPullRefreshView.setRefreshing(false);
        }
    }

    @Override
    public void onFailure(Throwable t) {

    }

    @Override
    public void showUnknownAPIError() {
        showAPIError(R.string.error_api_unknown);
    }

    /**
     * Toasts need a context, so errors arriving after the fragment detached are dropped.
     */
    @Override
    public void showAPIError(String message) {
        if (getActivity() == null)
            return;

        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int messageResId) {
        if (getActivity() == null)
            return;

        Toast.makeText(getActivity(), messageResId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Both resources are resolved to strings and passed to the two-string overload, which joins
     * them with a space into one toast.
     */
    @Override
    public void showAPIError(int messageResId, int subtitleResId) {
        showAPIError(getString(messageResId), getString(subtitleResId));
    }

    @Override
    public void showAPIError(String messageResId, String subtitleResId) {
        showAPIError(Tools.join(" ", messageResId, subtitleResId));
    }

    /**
     * List rows are handled by the static handleClick first. Ids it does not consume, or for which
     * it returns false, fall through to the header widget's own switch.
     */
    @Override
    public void onClick(View view) {
        Activity activity = getActivity();
        if (activity == null)
            return;

        if (handleClick(activity, view, mAdapter, mHeaderWidget))
            return;

        if (mHeaderWidget != null)
            mHeaderWidget.onClick(view);
    }

    /**
     * Static so any adapter and header pair can reuse it. It returns true when the click was
     * consumed. Most cases fetch the row object with adapter.getItem(view) and return false when
     * it is missing or of the wrong type.
     */
    public static boolean handleClick(
            final Activity activity,
            View view,
            final SearchAdapter adapter,
            final HeaderWidget widget) {
        if (activity == null)
            return false;

        int id = view.getId();
        switch (id) {
            // Category chips: the Categories row toggles the tapped id, and the adapter is told
            // the categories changed.
            case R.id.category_artists:
            case R.id.category_concepts:
            case R.id.category_events:
            case R.id.category_people:
            case R.id.category_tickets:
            case R.id.category_venues: {
                Object o = adapter.getItem(view);
                if (o == null)
                    return false;

                if (!(o instanceof SearchAdapter.Categories))
                    return false;

                ((SearchAdapter.Categories) o).onClick(id);
                adapter.onCategoriesChanged();
                return true;
            }
            // Dismisses a suggestion row by its adapter position and rebinds the whole list.
            case R.id.suggestion_close: {
                int position = adapter.getPosition(view);
                adapter.removeAt(position);
                adapter.notifyDataSetChanged();

                return true;
            }
            // A suggestion either opens its deeplink, returning whether an activity was started,
            // or applies its suggested filter with an event, which starts a new search. Neither
            // mode returns false.
            case R.id.suggestion_apply: {
                Object o = adapter.getItem(view);
                if (o == null)
                    return false;

                if (!(o instanceof SearchSuggestion))
                    return false;

                SearchSuggestion contract = (SearchSuggestion) o;
                if (contract.isModeDeeplink())
                    return BaseActivity.startActivityFromUri(activity, Uri.parse(contract.suggested_deeplink));
                else if (contract.isModeFilter()) {
                    if (widget == null)
                        return false;

                    widget.setFilter(contract.suggested_filters, true);

                    return true;
                }

                return false;
            }
            // Result rows flagged _showAsProduct, which processResults sets for ticket-only
            // searches, are resolved to a product and routed by state. Without a uuid the row goes
            // to the old product screen when it has an id, and is consumed either way. Otherwise
            // sold out shows an info dialog, then upcoming, then expired, then the product screen.
            // Because sold out is checked first, a sold-out upcoming product shows the sold-out
            // dialog.
            case R.id.item: {
                Object o = adapter.getItem(view);
                if (o == null) {
                    return false;
                }

                if (!(o instanceof SearchResult))
                    return false;

                final SearchResult contract = (SearchResult) o;
                // The product is combined from the result using the current time corrected by the
                // server time offset that processResults stored on the adapter, so the future and
                // past checks below use server-relative time.
                ProductV2 product = contract._showAsProduct ? contract.getCombined(Calendar.getInstance(), adapter.getServerTimeDifference()) : null;
                if (product != null) {
                    if (!product.hasUuid()) {
                        if (contract.hasId())
                            ProductsOldActivity.startActivity(activity, contract.source_id);

                        return true;
                    }

                    if (product.isSoldOut()) {
                        new InfoDialog(
                                activity,
                                R.string.shop_product_error_sold_out_title,
                                R.string.shop_product_error_sold_out_desc,
                                R.string.ok,
                                R.string.empty,
                                null)
                                .setPhoto(contract.getPhoto())
                                .show();

                        return true;
                    }

                    if (product.isFuture(Calendar.getInstance(), adapter.getServerTimeDifference())) {
                        // The upcoming dialog is given the product, and its success callback lets
                        // the dialog act on that data via handleData.
                        final ProductUpcomingDialog dialog = new ProductUpcomingDialog(activity);
                        dialog.setData(product);
                        dialog.setListener(new SuccessHandler() {
                            @Override
                            public void onSuccess() {
                                dialog.handleData();
                            }
                        });
                        dialog.show();
                        return true;
                    }

                    if (product.isPast(Calendar.getInstance(), adapter.getServerTimeDifference())) {
                        new InfoDialog(
                                activity,
                                R.string.shop_product_error_expired_title,
                                R.string.empty,
                                R.string.ok,
                                R.string.empty,
                                null)
                                .setPhoto(contract.getPhoto())
                                .show();

                        return true;
                    }

                    ProductActivity.startActivity(activity, product.getUuid(), null);
                    return true;
                }

                // Non-product rows: events with an id open the event screen; other rows open a
                // page by uuid when present, otherwise by source id and type.
                if (contract.isTypeEvent() && contract.hasId())
                    EventMainActivity.startActivity(activity, contract.source_id, null, null);
                else if (!TextUtils.isEmpty(contract.getUuid()))
                    PageActivity.startActivity(activity, contract.getUuid());
                else
                    PageActivity.startActivity(activity, contract.source_id, contract.type);

                return true;
            }
            // Replaces the query with the did-you-mean suggestion, drops any event-id restriction,
            // and re-runs the search. This case breaks rather than returning, so the method ends
            // with false and the fragment also passes the view on to the header widget.
            case R.id.did_you_mean: {
                Object o = adapter.getItem(view);
                if (o == null)
                    return false;

                if (!(o instanceof SearchAdapter.Typo))
                    return false;

                SearchAdapter.Typo contract = (SearchAdapter.Typo) o;
                if (TextUtils.isEmpty(contract.did_you_mean))
                    return false;

                if (widget == null)
                    return false;

                SearchFilter filter = widget.getFilter();

                filter.setQuery(contract.did_you_mean);

                if (filter.hasEventId())
                    filter.setEventIds(null);

                widget.setFilter(filter, true);
                break;
            }
            // Report rows require login first. After authorization a report dialog opens, and on
            // submit a ReportJob is queued in the background with the typed comment and searched
            // term. The job kind is "missing_event" for event buttons and "missing_space"
            // otherwise, followed by a thanks toast.
            case R.id.report_button: {
                final Object o = adapter.getItem(view);
                if (o == null)
                    return false;

                if (!(o instanceof SearchAdapter.ReportButton))
                    return false;

                LoginActivity.authorize(activity, new SuccessHandler() {
                    @Override
                    public void onSuccess() {

                        if (activity == null)
                            return;

                        final ReportProblemDialog dialog = new ReportProblemDialog(activity, null);
                        dialog.setListener(new SuccessHandler() {
                            @Override
                            public void onSuccess() {
                                // The row object captured before login is cast here, inside the
                                // dialog callback, after the type check above.
                                SearchAdapter.ReportButton reportButton = (SearchAdapter.ReportButton) o;
                                ReportContract request = new ReportContract();
                                request.comment = dialog.getText();
                                request.searched_term = reportButton.getTerm();

                                JobManagerProvider.getInstance().provide().addJobInBackground(new ReportJob(Session.instance().getToken(), reportButton.isEvent() ? "missing_event" : "missing_space", request));

                                if (activity != null)
                                    Toast.makeText(activity, R.string.thanks_for_passing_on, Toast.LENGTH_LONG).show();
                            }
                        });
                        dialog.show();
                    }
                });

                return true;
            }
        }

        return false;
    }


    /**
     * True when the header consumed back, either leaving a sub view or leaving the filter view.
     */
    public boolean onBackPressed() {
        return mHeaderWidget != null && mHeaderWidget.onBackPressed();
    }

    /**
     * Each call creates a new request id, stores it as the latest, and captures it for the
     * callbacks. A search session is started on the filter if it has none. The callbacks read the
     * adapter item count and the header's empty and focus state at response time, not at request
     * time.
     */
    @Override
    public void onLoadMore(final int page) {
        SearchFilter filter = mHeaderWidget.getFilter();
        if (filter == null)
            return;

        final UUID requestId = mRequestId = UUID.randomUUID();
        if (!filter.hasSession())
            filter.startSession();

        final Calendar requestTime = Calendar.getInstance();

        // The same callback pair handles success and failure through processResults, so the
        // refresh spinner is stopped on both paths.
        mClient.searchUniversal(filter, page).enqueue(new Callback<SearchUniversalResponse>() {
            @Override
            public void onResponse(Call<SearchUniversalResponse> call, Response<SearchUniversalResponse> response) {
                processResults(mAdapter.getItemCount(), page, call, response, null, filter, mHeaderWidget.isFilterEmptyIncludingType(), mHeaderWidget.isNameFocused(), requestId);
                mPullRefreshView.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<SearchUniversalResponse> call, Throwable t) {
                mPullRefreshView.setRefreshing(false);
                processResults(mAdapter.getItemCount(), page, call, null, t, filter, mHeaderWidget.isFilterEmptyIncludingType(), mHeaderWidget.isNameFocused(), requestId);
            }
        });
    }

    /**
     * Turns one response page into adapter rows. positionStart is the adapter size when the
     * response arrived, so the inserted range matches the appended tail. A failure, empty body or
     * empty page stops further paging.
     */
    private void processResults(final int positionStart, final int page, final Call<SearchUniversalResponse> call, Response<SearchUniversalResponse> response, Throwable t, final SearchFilter filter, boolean filterEmptyIncludingType, boolean nameFocused, UUID requestId) {
        // Ignore responses to superseded requests
        if (mRequestId != requestId)
            return;

        // If the filter became empty while the user is typing in the search field, the empty panel
        // replaces the results and paging stops.
        if (filterEmptyIncludingType && nameFocused) {
            toggleEmpty(true);
            mScrollListener.stopLoading(false);
            return;
        }

        toggleEmpty(false);

        final ArrayList items = new ArrayList<>();


        // HTTP errors log the response body, transport errors log the throwable; either way a
        // generic error toast is shown and paging stops.
        if (t != null || response == null || !response.isSuccessful()) {
            if (t == null)
                APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
            else
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);

            showUnknownAPIError();
            mScrollListener.stopLoading(false);
            return;
        }

        SearchUniversalResponse data = response.body();
        // A successful response without a body stops paging without an error toast.
        if (data == null) {
            mScrollListener.stopLoading(false);
            return;
        }

        // The server-minus-device time offset is kept on the adapter for the product timing checks
        // in handleClick.
        if (mAdapter != null)
            mAdapter.setServerTimeDifference(APIServerTimeInterceptor.getServerTimeDifference(response, Calendar.getInstance()));

        // The first page alone may get suggestion rows and a typo row ahead of the results.
        if (page == 1) {
            SearchAdapter.Categories contractCategories = new SearchAdapter.Categories();
            contractCategories.setTypes(filter.types);

            // A deeplink-only suggestion row: the response JSON is reparsed as a SearchSuggestion
            // and its filter fields are blanked. Inside this branch hasSuggesterFilters is false,
            // so setNextToSuggestedFilters receives false.
            if (data.hasSuggestedDeeplink() && !data.hasSuggesterFilters()) {
                contractCategories.setNextToSuggestedFilter(true);
                SearchSuggestion contract = SearchSuggestion.fromJson(data.toJson(), SearchSuggestion.class);
                contract.suggested_filters_name = null;
                contract.suggested_filters = null;
                contract.setNextToSuggestedFilters(data.hasSuggesterFilters());
                items.add(contract);
            }

            // A filter suggestion row with its deeplink fields blanked. When the response has both
            // a deeplink and filters, this is the one suggestion row added and the deeplink is
            // dropped.
            if (data.hasSuggesterFilters()) {
                contractCategories.setNextToSuggestedFilter(true);
                SearchSuggestion contract = SearchSuggestion.fromJson(data.toJson(), SearchSuggestion.class);
                contract.suggested_deeplink = null;
                contract.suggested_deeplink_name = null;
                items.add(contract);
            }

            // An empty first page adds a typo row carrying did_you_mean. With no text query, the
            // filter's summary text stands in as the query and no_query is set.
            if (data.isEmpty()) {
                SearchAdapter.Typo contract2 = new SearchAdapter.Typo();
                contract2.did_you_mean = data.did_you_mean;
                contract2.query = filter.getQuery();

                if (TextUtils.isEmpty(contract2.query)) {
                    contract2.query = filter.getSummaryText(mVariables, mLang, mPresets, false);
                    contract2.no_query = true;
                }

                items.add(contract2);
            }
        }

        // Event-only search: before the first past event in the result set, a report button and a
        // past-events header are inserted. Example: upcoming A, B, then past C, D gives A, B,
        // report, header, C, D. A later page does not repeat them because mPastHeaderAdded stays
        // set, and firstEvent resets per page only while no header was added.
        if (filter.typesCount() == 1 && filter.hasTypeEvent()) {
            boolean firstEvent = true;
            for (SearchResult event : data.results) {
                if (!mPastHeaderAdded && firstEvent) {
                    firstEvent = !event.isPast();
                    if (!firstEvent) {
                        mPastHeaderAdded = true;
                        items.add(new SearchAdapter.ReportButton(getTerm(), true));
                        items.add(new SearchAdapter.SectionHeader(getString(R.string.search_title_universal_past_events), false));
                    }
                }

                items.add(event);
            }

            // Empty event results with no past header yet still get a report button.
            if (data.isEmpty() && !mPastHeaderAdded)
                items.add(new SearchAdapter.ReportButton(getTerm(), true));
        } else if (filter.typesCount() == 1 && filter.hasTypeTicket()) {
            for (SearchResult event : data.results) {
                if (event == null)
                    continue;

                event.showAsProduct(true);

                items.add(event);
            }

            if (data.isEmpty())
                items.add(new SearchAdapter.ReportButton(getTerm(), false));
        } else {
            items.addAll(data.results);

            if (data.isEmpty()) {
                if (filter.typesCount() == 1 && filter.hasTypePage())
                    items.add(new SearchAdapter.InviteButton());
                else
                    items.add(new SearchAdapter.ReportButton(getTerm(), false));
            }
        }

        mAdapter.addAll(items);
        mAdapter.notifyItemRangeInserted(positionStart, items.size());

        // An empty page ends paging; setLoaded then marks the current load finished either way.
        if (data.isEmpty())
            mScrollListener.stopLoading(false);

        mScrollListener.setLoaded(mRecycler);
    }

    /**
     * Stores the presets and forwards them to the header and empty panel. It is called directly
     * during view creation and through the bus while resumed; null is ignored.
     */
    @Subscribe
    public void onPresets(final SearchPresetsResponse contract) {
        if (contract == null)
            return;

        mPresets = contract;
        mHeaderWidget.setPresets(mPresets);
        mEmptyWidget.setPresets(mPresets);
    }

    /**
     * Like-status changes can alter row content, so every row is rebound.
     */
    @Subscribe
    public void onLikedChanged(CommunityStatusRepository.RequestViewUpdate contract) {
        if (contract != null) {
            if (mAdapter != null)
                mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The header writes its filter under the same key buildFilter reads, so the filter survives
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mHeaderWidget != null)
            mHeaderWidget.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * A completed filter from the header: the header returns to the shop view, the search is
     * recorded in the recent list, and the list refreshes. It is ignored before the adapter and
     * paging listener exist.
     */
    @Override
    public void onDone(SearchFilter contract) {
        if (mAdapter == null || mScrollListener == null)
            return;

        mHeaderWidget.toggleView(R.string.shop);

        SearchesManager.instance().add(contract, mVariables, mLang, mPresets);

        onRefresh();
    }

    /**
     * Restarts the result set: clears the past-header flag, hides the empty panel, shows the list
     * with its spinner, resets and resumes paging, re-reads the token, and empties the adapter
     * before marking the load state.
     */
    @Override
    public void onRefresh() {
        mPastHeaderAdded = false;

        mEmptyWidget.toggle(false);

        ViewHelper.setVisible(mPullRefreshView, true);
        mPullRefreshView.setRefreshing(true);
        mScrollListener.resetPage();
        mScrollListener.resumeLoading();
        initPaging();
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();

        mScrollListener.setLoaded(mRecycler);
    }


    /**
     * Rebuilds the theme from the current dark-mode setting but reapplies it to the views only on
     * first use or when dark mode flipped. Example: on the first call mUI is null, so changed is
     * true; a later call in the same mode stores the new theme and returns.
     */
    private void setUI() {
        Context context = getContext();
        if (context == null)
            return;

        boolean darkMode = ViewHelper.isDarkMode(context, false);

        UITheme ui = UITheme.buildDefault(context, darkMode);
        boolean changed = mUI == null || (mUI.isDark() != ui.isDark());

        mUI = ui;

        if (!changed)
            return;

        if (mAdapter != null)
            mAdapter.setUI(ui);

        if (mPullRefreshView != null)
            mPullRefreshView.setColorSchemeColors(ui.getShopColor(), Color.BLACK);

        if (mHeaderWidget != null)
            mHeaderWidget.setUI(ui);
    }

    /**
     * Re-themes in case dark mode changed while paused, subscribes to points and bus events,
     * re-attaches the keyboard listener, rebuilds the empty panel's recent searches, and rebinds
     * the rows.
     */
    @Override
    public void onResume() {
        super.onResume();

        setUI();

        PointsManager.register(this);

        BusProvider.instance().register(this);

        if (mKeyboardListener != null)
            mKeyboardListener.attach();

        if (mHeaderWidget != null)
            mHeaderWidget.onResume();

        if (mEmptyWidget != null)
            mEmptyWidget.onResume();

        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    /**
     * Mirrors onResume, so no bus, points or keyboard callbacks arrive while paused.
     */
    @Override
    public void onPause() {
        if (mKeyboardListener != null)
            mKeyboardListener.detach();

        if (mEmptyWidget != null)
            mEmptyWidget.onPause();

        BusProvider.instance().unregister(this);
        PointsManager.unregister(this);

        super.onPause();
    }

    @Subscribe
    public void onGetPointsStateChanged(PointsStateChanged contract) {
        if (contract == null || mHeaderWidget == null)
            return;

        mHeaderWidget.setPoints(contract.getTotal());
    }

    /**
     * A view-update request re-reads the current points state and shows its total; a missing state
     * or header is skipped.
     */
    @Subscribe
    public void onGetPointsUpdateRequested(PointsAPI.RequestPointsViewUpdate contract) {
        if (contract == null)
            return;

        PointsState state = PointsManager.getState();
        if (state == null || mHeaderWidget == null)
            return;

        mHeaderWidget.setPoints(state.getTotalCount());
    }

    /**
     * Swaps the empty panel and the results list; when the panel is shown, its recent searches and
     * presets are rebuilt.
     */
    private void toggleEmpty(boolean visible) {
        mEmptyWidget.toggle(visible);
        ViewHelper.setVisible(mPullRefreshView, !visible);
        if (visible)
            mEmptyWidget.onRefresh();
    }

    /**
     * Recognized speech is written into the search field with its delayed watcher still attached,
     * so it goes through the same delayed query handling as typed text.
     */
    public void onSpeech(String speech) {
        if (mHeaderWidget != null)
            mHeaderWidget.onSpeech(speech);
    }


    /**
     * Reached from the locate button through the permission dispatcher. When no location can be
     * filled, a dialog offers the GPS settings, with a toast if they cannot be opened; otherwise
     * the location is copied into the header's filter without starting a search.
     */
    public void onLocate() {
        Context context = getContext();
        if (context == null)
            return;

        LocationBase location = new LocationBase();
        if (!LocationHelper.fillLocation(context, true, location)) {
            WinGameTicketNoLocationDialog noLocationDialog = new WinGameTicketNoLocationDialog(context, new SuccessHandler() {
                @Override
                public void onSuccess() {
                    if (context != null && !LocationHelper.startGPSSettings(context))
                        Toast.makeText(context, R.string.error_no_gps_settings, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure() {

                }
            });
            noLocationDialog.show();
            return;
        }

        mHeaderWidget.setFilterLocation(location);
    }

    /**
     * These three permission callbacks only delegate to the hosting BaseActivity.
     */
    public void showRationaleForLocation(PermissionRequest request) {
        ((BaseActivity) getActivity()).showRationaleForLocation(request);
    }

    public void showDeniedForLocation() {
        ((BaseActivity) getActivity()).showDeniedForLocation();
    }

    public void showNeverAskForLocation() {
        ((BaseActivity) getActivity()).showNeverAskForLocation();
    }


    /**
     * Results are also forwarded to ProductsFragmentPermissionsDispatcher so the
     * permission-checked locate flow can proceed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ProductsFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onFinishLoading(boolean success) {
    }

    public void onRestart() {
    }

    /**
     * Tab changes do not send stats for this screen; its stats name is "Search".
     */
    @Override
    public boolean isSendingStatsOnChangingTab() {
        return false;
    }

    @Override
    public String getStatEventName() {
        return "Search";
    }

    /**
     * Owns the live SearchFilter and every view that edits it. It switches between four modes
     * keyed by string resource ids: shop (search field and results), filters, the full tag list
     * and the full music-styles list. Most edits mutate mFilter in place and refresh the widgets
     * through setFilterData. A search fires only through mListener.onDone, which the fragment
     * turns into a refresh.
     */
    private static class HeaderWidget implements View.OnClickListener, DoneHandler<AutocompleteCityEntry>, DatePickerDialog.OnDateSetListener {

        private final ProductsActivity mActivity;
        private final ProductsFragment mFragment;
        private final View mRoot;
        private final View mNameContainer;
        private final ImageView mNameClear;
        private final EditText mNameText;
        private final DelayedTextWatcher mNameTextWatcher;
        private final TextView mNameTag;
        private final DoneHandler<SearchFilter> mListener;
        private final View mResults;
        private final View mEmpty;
        private final View mFocusThief;
        private final TextView mTitleText;
        private final ImageView mTitleBack;
        private final View mTitleFill;
        private final TextView mPoints;


        private UITheme mUI;
        private final View mTitleContainer;
        /**
         * The filter being edited; handlers mutate it in place and setFilter replaces it.
         */
        private SearchFilter mFilter;
        private final String mToken;
        private View mFilterButton;
        private final ImageView mFilterButtonIcon;
        private TextView mFilterBadge;
        private final TextView mClearFilters;
        private final ImageView mVoiceButton;

        private final NestedScrollView mFilterContainer;

        private final TextView mLocationTitle;
        private final ImageView mNearClear;
        private final ImageView mNearLocate;
        private final AutoCompleteTextView mNearText;
        private final AppicGeocoderAutocompleteCity mCityAutocomplete;

        private final TextView mRangeTitle;
        private final TextThumbSeekBar mRangeSeekBar;

        private final TextView mDatesTitle;
        private final View mDateFilters;
        private final ViewGroup mDateFiltersList;

        private final TextView mStartDateTitle;
        private final ImageView mStartDateClear;
        private final TextView mStartDate;

        private final TextView mEndDateTitle;
        private final ImageView mEndDateClear;
        private final TextView mEndDate;

        private final View mTags;
        private final TextView mTagsTitle;
        private final TextView mTagsShowAll;
        private final ViewGroup mTagsList;
        private final MusicStylesWidget mMusicStylesHighlightedWidget;

        private final View mTagsFull;
        private final ViewGroup mTagsFullList;
        private final View mFilterActionsContainer;
        private final View mApplyContainer;
        private final View mApplyButton;


        private final RecyclerView mMusicStylesFull;
        private final TextView mMusicStylesTitle;
        private final TextView mMusicStylesShowAll;
        private SearchPresetsResponse mPresets;

        /**
         * The filter comes from the arguments, then a non-null saved state replaces it. Views and
         * listeners are wired next, and setFilterData(true, false, true) fills every widget with
         * the delayed query watcher detached, so construction itself does not start a search.
         */
        public HeaderWidget(View view, ProductsActivity activity, ProductsFragment fragment, Bundle savedInstanceState, SearchFilter filter, String token, DoneHandler<SearchFilter> listener) {
            mActivity = activity;
            mFragment = fragment;
            mUI = UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));

            mFilter = filter != null ? filter : buildFilter(null);
            onLoadInstanceState(savedInstanceState);

            mToken = token;
            mListener = listener;
            mFocusThief = view.findViewById(R.id.focus_thief);

            mRoot = view;
            mTitleContainer = view.findViewById(R.id.title_row);
            mTitleText = view.findViewById(R.id.title);
            mTitleBack = view.findViewById(R.id.back);
            mTitleFill = view.findViewById(R.id.title_fill);
            mPoints = view.findViewById(R.id.points);

            mEmpty = view.findViewById(R.id.pull_empty);

            mResults = view.findViewById(R.id.pull);

            mVoiceButton = view.findViewById(R.id.search_voice);

            mNameContainer = view.findViewById(R.id.search_container);

            mNameClear = view.findViewById(R.id.search_clear);

            mNameText = view.findViewById(R.id.search);
            // When the watcher reports visible and the filter is restricted to event ids, that
            // restriction is dropped and the event tag hidden, so the query is no longer tied to
            // those events.
            mNameText.addTextChangedListener(new ClearTextWatcher(mNameClear, mVoiceButton) {
                @Override
                protected void onVisibilityChanged(boolean visible) {
                    super.onVisibilityChanged(visible);
                    if (visible && mFilter != null && mFilter.hasEventId()) {
                        mFilter.setEventIds(null);
                        updateNameTag(false);
                    }
                }
            });

            // After typing pauses, the text is stored as the query when it differs from the
            // filter's and at least one of them is non-empty. A search fires only in the shop
            // view. Example: query null and empty field changes nothing; query "rock" and field
            // "rocks" stores "rocks" and searches.
            mNameTextWatcher = new DelayedTextWatcher(mActivity, 500) {
                @Override
                public void afterTextChangedDelayed() {
                    if (mFilter != null) {
                        String text = ViewHelper.getText(mNameText);
                        String filterText = mFilter.getQuery();

                        if ((!TextUtils.isEmpty(filterText) || !TextUtils.isEmpty(text)) && !TextUtils.equals(filterText, text)) {
                            mFilter.setQuery(text);

                            if (isFilterVisible() || isMusicStylesVisible() || isTagsVisible())
                                return;

                            if (mListener != null)
                                mListener.onDone(mFilter);
                        }
                    }
                }
            };
            mNameText.addTextChangedListener(mNameTextWatcher);

            // Only a real Enter key event counts; a null event returns false. The query is
            // committed, the widgets synced and the keyboard hidden, and a search fires only when
            // no filter sub view is open.
            mNameText.setOnEditorActionListener((v, actionId, event) -> {
                if (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)
                    return false;

                if (mFilter == null)
                    return false;

                mFilter.setQuery(ViewHelper.getText(mNameText));
                setFilterData();
                clearFocus();

                if (isFilterVisible() || isMusicStylesVisible() || isTagsVisible())
                    return true;

                if (mListener != null)
                    mListener.onDone(mFilter);

                return true;
            });

            mNameTag = view.findViewById(R.id.search_multiple_events_tag);

            mFilterButton = view.findViewById(R.id.filters_button);

            mFilterButtonIcon = view.findViewById(R.id.filters_icon);

            mFilterBadge = view.findViewById(R.id.filters_count);

            mFilterContainer = view.findViewById(R.id.filter_container);

            mClearFilters = view.findViewById(R.id.action_clear_filters);

            mLocationTitle = view.findViewById(R.id.filter_title_location);

            mNearClear = view.findViewById(R.id.near_clear);
            mNearLocate = view.findViewById(R.id.locate_button);

            mNearText = view.findViewById(R.id.near);
            mNearText.addTextChangedListener(new ClearTextWatcher(mNearClear, mNearLocate));
            // Enter in the place field drops old coordinates, sets the typed city and geocodes it
            // into the filter. A city that resolves to no location shows a toast. Neither path
            // starts a search.
            mNearText.setOnEditorActionListener((v, actionId, event) -> {
                if (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)
                    return false;

                if (mFilter == null)
                    return false;

                mFilter.setLat(null);
                mFilter.setLon(null);
                mFilter.setCity(mNearText.getText().toString());
                LocationHelper.fillLatLonFromCity(v.getContext(), mFilter);

                if (!mFilter.hasLocation())
                    Toast.makeText(v.getContext(), R.string.error_city_not_found, Toast.LENGTH_SHORT).show();
                else {
                    setFilterData();
                    clearFocus();
                }

                return true;
            });


            // City autocomplete picks arrive at onDone(AutocompleteCityEntry) below.
            mCityAutocomplete = new AppicGeocoderAutocompleteCity(view.getContext());
            mCityAutocomplete.setPredictionHandler(this);
            mCityAutocomplete.connect(mNearText);

            mRangeTitle = view.findViewById(R.id.filter_title_distance);

            mRangeSeekBar = view.findViewById(R.id.range);
            // Progress is an index into SearchFragment.DISTANCES, so the maximum is the last valid
            // index.
            mRangeSeekBar.setMax(SearchFragment.DISTANCES.length - 1);
            mRangeSeekBar.setProgress(getRangeProgress(mFilter));
            // Dragging updates the distance live. Releasing also fills a missing city from the
            // user profile through fixFilterLocationDistance and refreshes the badge.
            mRangeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (mFilter == null)
                        return;

                    updateRange(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (mFilter == null)
                        return;

                    updateRange(seekBar.getProgress());

                    fixFilterLocationDistance(mFilter);
                    updateFilterBadge();
                }
            });
            // The thumb label shows the distance at the current index.
            mRangeSeekBar.setTextFormatter(new TextThumbSeekBar.ProgressTextFormatter() {
                @Override
                public String format(int progress) {
                    return SearchFilter.getDistanceDisplay(SearchFragment.DISTANCES[progress]);
                }
            });
            mRangeSeekBar.getTextPaint().setColor(ContextCompat.getColor(activity, R.color.gray_22));
            mRangeSeekBar.getTextPaint().setTypeface(Maison.getInstance().getRegular(activity.getAssets()));
            mRangeSeekBar.setTextOffsetY(Tools.dpToPx(14));
            ViewHelper.setProgressColor(mRangeSeekBar, R.color.appic);
            // Aligns the filter's distance with whatever progress the bar settled on.
            updateRange(mRangeSeekBar.getProgress());

            mDatesTitle = view.findViewById(R.id.filter_title_date);

            mDateFilters = view.findViewById(R.id.date_filters_container);
            mDateFiltersList = view.findViewById(R.id.date_filters);

            mStartDateTitle = view.findViewById(R.id.filter_title_date_start);
            mStartDateClear = view.findViewById(R.id.from_clear);
            mStartDate = view.findViewById(R.id.from);
            mStartDate.addTextChangedListener(new ClearTextWatcher(mStartDateClear));

            mEndDateTitle = view.findViewById(R.id.filter_title_date_end);
            mEndDateClear = view.findViewById(R.id.to_clear);
            mEndDate = view.findViewById(R.id.to);
            mEndDate.addTextChangedListener(new ClearTextWatcher(mEndDateClear));

            mMusicStylesTitle = view.findViewById(R.id.filter_title_music_styles);

            // Music style picks are stored as a list copy, or null when nothing is picked.
            mMusicStylesHighlightedWidget = new MusicStylesWidget(activity, view, new DoneHandler<Collection<String>>() {
                @Override
                public void onDone(Collection<String> contract) {

                    if (mFilter == null)
                        return;

                    mFilter.music_styles = contract == null || contract.isEmpty() ? null : new ArrayList<>(contract);
                }

                @Override
                public void onFailure(Throwable e) {

                }
            });

            // mPresets has not been assigned yet in the constructor, so the compact styles are
            // built without presets here; setPresets rebuilds them later.
            SearchPresetsResponse presets = mPresets;
            SearchFilter filter1 = mFilter;
            mMusicStylesHighlightedWidget.setPresets(presets, filter1, true);

            mMusicStylesFull = view.findViewById(R.id.recycler_music_styles_full);
            mMusicStylesShowAll = view.findViewById(R.id.action_show_all_music_styles);


            mTags = view.findViewById(R.id.tags_container);
            mTagsTitle = view.findViewById(R.id.filter_title_tags);
            mTagsShowAll = view.findViewById(R.id.action_show_all_tags);
            mTagsList = view.findViewById(R.id.tags);

            mTagsFull = view.findViewById(R.id.tags_full_container);
            mTagsFullList = view.findViewById(R.id.tags_full);

            mFilterActionsContainer = view.findViewById(R.id.filter_actions_container);
            mApplyContainer = view.findViewById(R.id.action_apply_container);
            mApplyButton = view.findViewById(R.id.action_apply);

            // Header controls share this widget's click handler.
            ViewHelper.setClickListener(
                    this,
                    mTitleContainer,
                    mPoints,
                    mVoiceButton,
                    mNameClear,
                    mNameTag,
                    mFilterButton,
                    mClearFilters,
                    mNearClear,
                    mNearLocate,
                    mStartDateClear,
                    mStartDate,
                    mEndDateClear,
                    mEndDate,
                    mMusicStylesShowAll,
                    mTagsShowAll,
                    mApplyButton);

            setFilterData(true, false, true);
            updateFilterBadge();
            clearFocus();
        }


        /**
         * The theme is stored even when null, but only a non-null theme is applied to the views.
         */
        public void setUI(UITheme theme) {
            if (mActivity == null)
                return;

            mUI = theme;

            if (theme == null)
                return;

            ViewHelper.setTintInt(mTitleBack, theme.getBackgroundTextColor());
            ViewHelper.setTextColorInt(mTitleText, theme.getBackgroundTextColor());
            ViewHelper.setBackgroundTintInt(mPoints, theme.getPrimaryColor());
            ViewHelper.setTextColorInt(mPoints, theme.getPrimaryTextColor());

            ViewHelper.setBackgroundTintInt(mNameText, ContextCompat.getColor(mActivity, theme.isDark() ? R.color.gray_22 : R.color.gray_f5f7fb));
            ViewHelper.setTextColorInt(mNameText, theme.getBackgroundTextColor());

            ViewHelper.setBackgroundTintInt(mNameTag, theme.getPrimaryColor());
            ViewHelper.setDrawableTintInt(mNameTag, theme.getPrimaryTextColor());
            ViewHelper.setTextColorInt(mNameTag, theme.getPrimaryTextColor());

            ViewHelper.setTintInt(mNameClear, theme.getBackgroundTextColor());
            ViewHelper.setTintInt(mVoiceButton, theme.getBackgroundTextColor());

            ViewHelper.setTextColorInt(mClearFilters, theme.getPrimaryColor());

            ViewHelper.setTextColorInt(mLocationTitle, theme.getBackgroundTextColor());
            if (mCityAutocomplete != null)
                mCityAutocomplete.setUI(theme);

            ViewHelper.setBackgroundResource(mNearText, theme.isDark() ? R.drawable.bg_input_v4_dark : R.drawable.bg_input_v2, true);
            if (mNearText != null)
                mNearText.setDropDownBackgroundResource(theme.isDark() ? R.drawable.bg_venue_neavy_2_12dp : R.drawable.bg_gray_8dp);
            ViewHelper.setTextColorInt(mNearText, theme.getBackgroundTextColor());
            ViewHelper.setHintColorInt(mNearText, theme.getBackgroundTextColorOpaque());
            ViewHelper.setTintInt(mNearClear, theme.getBackgroundTextColor());
            ViewHelper.setTintInt(mNearLocate, theme.getBackgroundTextColor());

            ViewHelper.setTextColorInt(mRangeTitle, theme.getBackgroundTextColor());
            ViewHelper.setProgressColorInt(mRangeSeekBar, theme.getPrimaryColor());
            if (mRangeSeekBar != null)
                mRangeSeekBar.getTextPaint().setColor(theme.getBackgroundTextColor());

            ViewHelper.setTextColorInt(mDatesTitle, theme.getBackgroundTextColor());

            ViewHelper.setTextColorInt(mStartDateTitle, theme.getBackgroundTextColor());
            ViewHelper.setBackgroundResource(mStartDate, theme.isDark() ? R.drawable.bg_input_v4_dark : R.drawable.bg_input_v2, true);
            ViewHelper.setTextColorInt(mStartDate, theme.getBackgroundTextColor());
            ViewHelper.setHintColorInt(mStartDate, theme.getBackgroundTextColorOpaque());
            ViewHelper.setTintInt(mStartDateClear, theme.getBackgroundTextColor());

            ViewHelper.setTextColorInt(mEndDateTitle, theme.getBackgroundTextColor());
            ViewHelper.setBackgroundResource(mEndDate, theme.isDark() ? R.drawable.bg_input_v4_dark : R.drawable.bg_input_v2, true);
            ViewHelper.setTextColorInt(mEndDate, theme.getBackgroundTextColor());
            ViewHelper.setHintColorInt(mEndDate, theme.getBackgroundTextColorOpaque());
            ViewHelper.setTintInt(mEndDateClear, theme.getBackgroundTextColor());

            // Date preset buttons are restyled because their look depends on the dark flag.
            selectDatePreset();

            ViewHelper.setTextColorInt(mMusicStylesTitle, theme.getBackgroundTextColor());
            ViewHelper.setTextColorInt(mMusicStylesShowAll, theme.getPrimaryColor());

            if (mMusicStylesHighlightedWidget != null)
                mMusicStylesHighlightedWidget.setUI(theme);

            ViewHelper.setTextColorInt(mTagsTitle, theme.getBackgroundTextColor());
            ViewHelper.setTextColorInt(mTagsShowAll, theme.getPrimaryColor());

            ViewHelper.setBackgroundTintInt(mApplyContainer, theme.getBackgroundColor());
        }

        /**
         * The back arrow and the title filler are shown alternately, never together.
         */
        public void setTitle(String title, boolean backVisible) {
            ViewHelper.set(mTitleText, title);

            ViewHelper.setVisible(mTitleBack, backVisible);
            ViewHelper.setVisible(mTitleFill, !backVisible);
        }

        /**
         * The back arrow is visible exactly in the filter, tags and music-styles views set by
         * toggleView, so this doubles as an in-sub-view check.
         */
        public boolean isBackVisible() {
            return ViewHelper.anyVisible(mTitleBack);
        }


        public void onSpeech(String speech) {
            updateNameText(speech, false);
        }

        public String getToken() {
            return mToken;
        }

        /**
         * With skipEvent the autocomplete is disconnected while the text is set, so programmatic
         * text does not reach it, then reconnected.
         */
        private void updateNearText(String text, boolean skipEvent) {
            if (skipEvent)
                mCityAutocomplete.disconnect(mNearText, false);

            ViewHelper.set(mNearText, text, "");

            if (skipEvent)
                mCityAutocomplete.connect(mNearText);
        }

        /**
         * With skipEvent the delayed query watcher is removed while the text is set, so syncing
         * the field does not schedule a search; the clear-button watcher stays attached.
         */
        private void updateNameText(String text, boolean skipEvent) {
            if (skipEvent)
                mNameText.removeTextChangedListener(mNameTextWatcher);

            ViewHelper.set(mNameText, text, "");

            if (skipEvent)
                mNameText.addTextChangedListener(mNameTextWatcher);
        }

        /**
         * The string id doubles as the mode key: shop shows the search field and results; filters,
         * tags and music_styles show their panel with a back arrow and the action bar. The
         * activity bottom toolbar is shown only in shop mode, and the empty panel is hidden
         * outside it.
         */
        public void toggleView(int typeString) {
            if (mActivity == null)
                return;

            String title = mActivity.getString(typeString);
            setTitle(title, typeString == R.string.filters || typeString == R.string.tags || typeString == R.string.music_styles);

            ViewHelper.setVisible(mNameContainer, typeString == R.string.shop);
            ViewHelper.setVisible(mResults, typeString == R.string.shop);
            ViewHelper.setVisible(mFilterContainer, typeString == R.string.filters);
            ViewHelper.setVisible(mTagsFull, typeString == R.string.tags);
            ViewHelper.setVisible(mMusicStylesFull, typeString == R.string.music_styles);
            toggleFilterBottomToolbar(typeString == R.string.filters || typeString == R.string.tags || typeString == R.string.music_styles);

            if (typeString != R.string.shop)
                ViewHelper.setVisible(mEmpty, false);

            updateFilterBadge();

            mActivity.toggleBottomToolbar(typeString == R.string.shop);
        }

        public void toggleFilterBottomToolbar(boolean visible) {
            ViewHelper.setVisible(mFilterActionsContainer, visible);
        }


        /**
         * These visibility checks decide whether query edits fire a search or wait for Apply.
         */
        public boolean isFilterVisible() {
            return ViewHelper.anyVisible(mFilterContainer);
        }

        public boolean isTagsVisible() {
            return ViewHelper.anyVisible(mTagsFull);
        }

        public boolean isMusicStylesVisible() {
            return ViewHelper.anyVisible(mMusicStylesFull);
        }


        /**
         * Clears every place field; distance is left alone.
         */
        private void clearFilterLocation() {
            if (mFilter == null)
                return;

            mFilter.setCity(null);
            mFilter.setCountry_name(null);
            mFilter.setCountry(null);
            mFilter.setLon(null);
            mFilter.setLat(null);
        }

        public View getRoot() {
            return mRoot;
        }

        /**
         * progress must be a valid DISTANCES index.
         */
        private void updateRange(int progress) {
            mFilter.setDistance(SearchFragment.DISTANCES[progress]);
        }

        /**
         * Maps the filter's distance to a seek-bar index by exact match, with non-positive
         * distances looked up as -1. Example: a distance of 7.5 absent from DISTANCES gives index
         * 0.
         */
        private static int getRangeProgress(SearchFilter filter) {
            double distance = filter.getDistance();
            if (distance <= 0)
                distance = -1;

            for (int i = 0; i < SearchFragment.DISTANCES.length; i++) {
                if (SearchFragment.DISTANCES[i] == distance)
                    return i;
            }

            return 0;
        }

        /**
         * A null filter is replaced by the default-built filter. Widgets are refreshed and the
         * keyboard hidden, and with fireEvent the listener receives the filter, which starts a
         * search.
         */
        public void setFilter(SearchFilter filter, boolean fireEvent) {
            mFilter = filter;

            if (mFilter == null)
                mFilter = buildFilter(null);

            setFilterData();
            clearFocus();

            if (fireEvent && mListener != null)
                mListener.onDone(mFilter);
        }

        private void setFilterData() {
            setFilterData(false, false, false);
        }

        /**
         * skipEvent keeps the delayed query watcher off while the query is written. apply forces
         * the compact music styles to rebuild. The location and distance are fixed before the seek
         * bar reads them.
         */
        private void setFilterData(boolean skipEvent, boolean toggleLocations, boolean apply) {
            if (mFilter == null)
                return;

            fixFilterLocationDistance(mFilter);
            updateNameText(mFilter.getQuery(), skipEvent);
            updateNameTag(mFilter.hasEventId());

            updateNearText(mFilter.getCity(), true);
            mRangeSeekBar.setProgress(getRangeProgress(mFilter));
            updateRange(mRangeSeekBar.getProgress());

            selectDatePreset();
            mFilter.fixDates();
            ViewHelper.set(mStartDate, mFilter.getDateFromCalendar(), BaseApplication.PlaneDateFormat, "");
            ViewHelper.set(mEndDate, mFilter.getDateToCalendar(), BaseApplication.PlaneDateFormat, "");

            mMusicStylesHighlightedWidget.setPresets(mPresets, mFilter, apply);

            selectTags();

            updateFilterBadge();
        }

        /**
         * setVisible returns the visibility it applied, so the field hint is blanked while the
         * event tag shows.
         */
        private void updateNameTag(boolean visible) {
            ViewHelper.setHint(mNameText, ViewHelper.setVisible(mNameTag, visible) ? R.string.empty : R.string.search_universal_hint);
        }

        /**
         * A distance without a city borrows the logged-in user's city and coordinates. A location
         * without a distance gets 10.0. Example: a city picked with distance null ends at distance
         * 10.0.
         */
        private void fixFilterLocationDistance(SearchFilter filter) {
            if (filter == null)
                return;

            if (filter.hasDistance() && !filter.hasCity() && mActivity != null) {
                LoginResponse user = Session.instance().get();
                if (user != null) {
                    filter.setCity(user.getCity());
                    filter.setLon(user.getLon());
                    filter.setLat(user.getLat());
                }
            }

            if (filter.hasLocation() && !filter.hasDistance())
                filter.setDistance(10.0);
        }

        /**
         * Moves focus to a hidden view and hides the keyboard, which also makes isNameFocused
         * false for processResults.
         */
        private void clearFocus() {
            mNameText.clearFocus();
            mFocusThief.requestFocus();

            BaseActivity.hideKeyboard(getActivity());
        }

        private void onLoadInstanceState(Bundle savedInstanceState) {
            if (savedInstanceState == null)
                return;

            mFilter = buildFilter(savedInstanceState);
        }

        /**
         * Saved under the key buildFilter reads on recreation.
         */
        public void onSaveInstanceState(Bundle outState) {
            outState.putSerializable("com.bravelin.extra.DATA", mFilter);
        }


        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
                // The title row acts as back only while the back arrow is shown.
                case R.id.title_row:
                case R.id.action_cancel:
                    if (!isBackVisible())
                        break;

                    clearFocus();
                    mActivity.onBackPressed();
                    break;
                // Widgets are synced before the filter panel opens so it reflects the current
                // filter.
                case R.id.filters_button:
                case R.id.action_filter:
                    clearFocus();
                    setFilterData(false, false, true);
                    toggleView(R.string.filters);
                    break;
                case R.id.points:
                    if (mActivity == null)
                        break;

                    mActivity.onOptionsItemSelected(R.id.action_points);
                    break;
                case R.id.search_voice:
                    if (mActivity == null)
                        break;

                    mActivity.promptSpeechInput();
                    break;
                // Clearing the query goes through setFilter with an event, so the search reruns at
                // once.
                case R.id.search_clear:
                    mFilter.setQuery(null);
                    setFilterData();
                    clearFocus();
                    setFilter(mFilter, true);
                    break;
                // Dropping the event restriction applies the filter without an event and then
                // notifies the listener directly, starting one search.
                case R.id.search_multiple_events_tag:
                    if (mFilter == null || !mFilter.hasEventId())
                        break;

                    mFilter.setEventIds(null);
                    setFilter(mFilter, false);
                    if (mListener != null)
                        mListener.onDone(mFilter);
                    break;
                // In the tags or music-styles view, Apply returns to the filter panel. In the
                // filter panel it sends the filter to the listener, whose onDone switches back to
                // the shop view.
                case R.id.action_apply:
                    clearFocus();
                    setFilterData(false, false, true);
                    if (isTagsVisible() || isMusicStylesVisible())
                        toggleView(R.string.filters);
                    else if (mListener != null)
                        mListener.onDone(mFilter);
                    break;
                case R.id.action_show_all_tags:
                    clearFocus();
                    toggleView(R.string.tags);
                    break;
                case R.id.action_show_all_music_styles:
                    clearFocus();
                    toggleView(R.string.music_styles);
                    break;
                case R.id.locate_button:
                    if (mFragment != null)
                        ProductsFragmentPermissionsDispatcher.onLocateWithPermissionCheck(mFragment);
                    break;
                // Removing the place also removes the distance, so fixFilterLocationDistance will
                // not refill a city from the profile.
                case R.id.near_clear:
                    clearFilterLocation();
                    mFilter.setDistance(null);
                    setFilterData();
                    clearFocus();
                    break;
                // Resets to the default filter but keeps the text query and event ids, then
                // searches.
                case R.id.action_clear_filters:
                    SearchFilter oldFilter = getFilter();
                    SearchFilter filter = getDefaultFilter();
                    if (oldFilter != null) {
                        filter.setQuery(oldFilter.getQuery());
                        filter.setEventIds(oldFilter.event_ids);
                    }
                    setFilter(filter, false);
                    if (mListener != null)
                        mListener.onDone(mFilter);
                    break;
                // After clearing a date bound the preset name is re-derived from the remaining
                // range.
                case R.id.from_clear:
                    if (mFilter == null)
                        break;

                    mFilter.setFrom(null);
                    mFilter.ensureDatePresetName(mPresets);
                    setFilterData();
                    clearFocus();
                    break;
                // The picker opens on the current start date or today, with Monday first. Its
                // "from" tag tells onDateSet which bound it edits. When a start date exists,
                // cancel is relabelled clear and cancelling removes it.
                case R.id.from:
                    clearFocus();
                    Calendar filterFrom = mFilter.getDateFromCalendar();
                    if (filterFrom == null)
                        filterFrom = Calendar.getInstance();
                    DatePickerDialog fdpd = DatePickerDialog.newInstance(this, filterFrom.get(Calendar.YEAR), filterFrom.get(Calendar.MONTH), filterFrom.get(Calendar.DAY_OF_MONTH));
                    fdpd.setThemeDark(mUI.isDark());
                    fdpd.setAccentColor(mUI.getPrimaryColor());
                    fdpd.setFirstDayOfWeek(Calendar.MONDAY);
                    fdpd.show(getActivity().getSupportFragmentManager(), "from");
                    if (mFilter.getDateFromCalendar() != null) {
                        fdpd.setCancelText(R.string.clear);
                        fdpd.setOnCancelListener((dialog) -> {
                            if (mFilter == null)
                                return;

                            mFilter.setFrom(null);
                            mFilter.ensureDatePresetName(mPresets);
                            setFilterData();
                        });
                    }
                    break;
                case R.id.to_clear:
                    if (mFilter == null)
                        break;

                    mFilter.setTo(null);
                    mFilter.ensureDatePresetName(mPresets);
                    setFilterData();
                    clearFocus();
                    break;
                // Same flow for the end date, tagged "to"; this picker uses the fixed accent color
                // and is not switched to dark.
                case R.id.to:
                    clearFocus();
                    Calendar filterTo = mFilter.getDateToCalendar();
                    if (filterTo == null)
                        filterTo = Calendar.getInstance();
                    DatePickerDialog tdpd = DatePickerDialog.newInstance(this, filterTo.get(Calendar.YEAR), filterTo.get(Calendar.MONTH), filterTo.get(Calendar.DAY_OF_MONTH));
                    tdpd.setAccentColor(ContextCompat.getColor(mActivity, R.color.appic));
                    tdpd.setFirstDayOfWeek(Calendar.MONDAY);
                    tdpd.show(getActivity().getSupportFragmentManager(), "to");
                    if (mFilter.getDateToCalendar() != null) {
                        tdpd.setCancelText(R.string.clear);
                        tdpd.setOnCancelListener((dialog) -> {
                            if (mFilter == null)
                                return;

                            mFilter.setTo(null);
                            mFilter.ensureDatePresetName(mPresets);
                            setFilterData();
                        });
                    }

                    break;

                // Tapping the already selected preset, or a preset without a name, clears the
                // range. Any other preset copies its from, to and name. Example: with a preset
                // selected, tapping it again clears the dates.
                case R.id.date_filter: {
                    SearchDateRange contract = (SearchDateRange) ViewHelper.getTag(view, SearchDateRange.class);

                    if (mFilter == null)
                        mFilter = getDefaultFilter();

                    if (contract == null || TextUtils.isEmpty(contract.preset_name) || TextUtils.equals(mFilter.date_preset_name, contract.preset_name)) {
                        mFilter.setFrom(null);
                        mFilter.setTo(null);
                        mFilter.date_preset_name = null;
                    } else {
                        mFilter.setFrom(contract.date_from);
                        mFilter.setTo(contract.date_to);
                        mFilter.date_preset_name = contract.preset_name;
                    }

                    setFilterData();
                    clearFocus();
                    break;
                }
                // Toggles the tapped tag's key in the filter, then re-tints both tag lists via
                // setFilterData.
                case R.id.tag: {
                    SearchTag contract = (SearchTag) ViewHelper.getTag(view, SearchTag.class);

                    mFilter.toggleTag(contract.key);
                    setFilterData();
                    clearFocus();
                    break;
                }

            }
        }

        /**
         * The dialog tag picks the bound. The existing calendar is changed in place, keeping its
         * other fields, or today is used. The month arrives zero-based as Calendar expects; the
         * preset name is re-derived afterwards.
         */
        @Override
        public void onDateSet(DatePickerDialog dialog, int year, int month, int dayOfMonth) {
            if (mFilter == null)
                return;

            boolean from = TextUtils.equals(dialog.getTag(), "from");
            Calendar selected = from ? mFilter.getDateFromCalendar() : mFilter.getDateToCalendar();
            if (selected == null)
                selected = Calendar.getInstance();

            selected.set(Calendar.YEAR, year);
            selected.set(Calendar.MONTH, month);
            selected.set(Calendar.DATE, dayOfMonth);

            if (from)
                mFilter.setDateFrom(selected, false);
            else
                mFilter.setDateTo(selected, false);

            mFilter.ensureDatePresetName(mPresets);

            setFilterData();
        }

        /**
         * Blanks the place fields, then labels the city with the localized your-location string
         * when the filter reports no city; no search is started here.
         */
        public void locateAndSearch() {
            if (mFilter != null) {
                mFilter.setCity("");
                mFilter.setCountry("");
                mFilter.setCountry_name("");
            }

            if (!mFilter.hasCity())
                mFilter.setCity(mActivity.getString(R.string.your_location));

            setFilterData();
            clearFocus();
        }


        /**
         * Copies a resolved location into the filter, or clears the location for null, and
         * refreshes the widgets without searching.
         */
        public void setFilterLocation(ILocation contract) {
            if (mFilter == null)
                mFilter = getDefaultFilter();

            if (contract == null)
                mFilter.location = null;
            else {
                mFilter.setCity(contract.getCity());
                mFilter.setCountry(contract.getCountry());
                mFilter.setCountry_name(contract.getCountry_name());
                mFilter.setLat(contract.getLat());
                mFilter.setLon(contract.getLon());
            }

            setFilterData();
            clearFocus();
        }


        public SearchFilter getFilter() {
            return mFilter;
        }

        /**
         * An autocomplete pick copies coordinates, city, country code and translated country name.
         * A null pick resets the location to an empty SearchLocation.
         */
        @Override
        public void onDone(AutocompleteCityEntry contract) {
            if (mFilter == null)
                mFilter = getDefaultFilter();

            if (contract == null)
                mFilter.location = new SearchLocation();
            else {
                mFilter.setLat(contract.lat);
                mFilter.setLon(contract.lon);
                mFilter.setCity(contract.city);
                mFilter.setCountry(contract.country);
                mFilter.setCountry_name(contract.getCountryTranslation());
            }

            setFilterData();
            clearFocus();
        }

        @Override
        public void onFailure(Throwable t) {
        }


        public ProductsActivity getActivity() {
            return mActivity;
        }

        /**
         * Reads the filter stored by instance() or onSaveInstanceState under the shared key; a
         * missing or null entry yields the default tickets filter.
         */
        public static SearchFilter buildFilter(Bundle savedInstanceState) {

            SearchFilter filter = null;
            if (savedInstanceState != null && savedInstanceState.containsKey("com.bravelin.extra.DATA"))
                filter = (SearchFilter) savedInstanceState.getSerializable("com.bravelin.extra.DATA");

            if (filter == null)
                filter = getDefaultFilter();

            return filter;
        }

        /**
         * The badge shows the filter's criteria count and is hidden at zero or less. An active
         * filter tints the button with the primary color. Example: count 2 shows "2" on a primary
         * button.
         */
        public void updateFilterBadge() {
            int count = mFilter == null ? 0 : mFilter.getCount();
            boolean empty = count <= 0;

            ViewHelper.set(mFilterBadge, String.valueOf(count));
            ViewHelper.setVisible(mFilterBadge, !empty);

            ViewHelper.setBackgroundTintInt(mFilterButton, empty ? mUI.getBackgroundColor() : mUI.getPrimaryColor());
            ViewHelper.setTintInt(mFilterButtonIcon, empty ? mUI.getBackgroundTextColor() : mUI.getPrimaryTextColor());
        }

        /**
         * In the tags or music-styles view back returns to the filter panel. In the filter panel
         * it discards the edited criteria, keeping only query and event ids, and searches. In the
         * shop view it is not consumed.
         */
        public boolean onBackPressed() {
            if (isTagsVisible() || isMusicStylesVisible()) {
                toggleView(R.string.filters);
                return true;
            }

            if (isFilterVisible()) {
                SearchFilter oldFilter = getFilter();
                SearchFilter filter = getDefaultFilter();
                if (oldFilter != null) {
                    filter.setQuery(oldFilter.getQuery());
                    filter.setEventIds(oldFilter.event_ids);
                }
                setFilter(filter, true);

                return true;
            }

            return false;
        }

        /**
         * True when the filter has no criteria and no type restriction, or is missing.
         */
        public boolean isFilterEmptyIncludingType() {
            return mFilter == null || (mFilter.isEmpty() && !mFilter.hasType());
        }

        public boolean isFilterEmpty() {
            return mFilter == null || mFilter.isEmpty();
        }

        public boolean isNameFocused() {
            return mNameText != null && mNameText.isFocused();
        }

        /**
         * Rebuilds date preset buttons, music styles and tags from the presets. The compact tag
         * list takes selected tags plus unselected ones while fewer than 10 were added, and the
         * full list takes every tag with a key. Example: 12 tags with only the eleventh selected
         * puts 11 in the compact list and 12 in the full one.
         */
        public void setPresets(SearchPresetsResponse contract) {
            if (mActivity == null)
                return;

            mPresets = contract;

            if (mFilter == null)
                return;

            if (contract != null && contract.date_presets != null && !contract.date_presets.isEmpty()) {
                ViewHelper.setVisible(mDateFilters, true);
                mDateFiltersList.removeAllViews();
                LayoutInflater inflater = LayoutInflater.from(mActivity);
                for (SearchDateRange preset : contract.date_presets) {
                    TextView b = (TextView) inflater.inflate(R.layout.list_view_row_date_filter, mDateFiltersList, false);
                    ViewHelper.setTag(preset, b);
                    ViewHelper.setOrHide(b, preset.preset_name);
                    ViewHelper.setClickListener(b, this);
                    mDateFiltersList.addView(b);
                }
                selectDatePreset();
            } else {
                ViewHelper.setVisible(mDateFilters, false);
            }

            mMusicStylesHighlightedWidget.setPresets(contract, mFilter, true);

            mTagsList.removeAllViews();
            mTagsFullList.removeAllViews();

            // Without tags only the compact list is hidden here.
            if (contract == null || contract.tags == null || contract.tags.isEmpty()) {
                ViewHelper.setVisible(mTagsList, false);
                return;
            }

            ViewHelper.setVisible(mTags, true);

            LayoutInflater inflater = LayoutInflater.from(mActivity);
            int i = 0;
            for (SearchTag tag : contract.tags) {
                if (tag == null || TextUtils.isEmpty(tag.key))
                    continue;

                boolean selected = mFilter != null && mFilter.hasTag(tag.key);
                if (selected || i < 10) {
                    TextView b = buildTag(inflater, tag, mTagsList, selected);
                    mTagsList.addView(b);
                    i++;
                }

                TextView b = buildTag(inflater, tag, mTagsFullList, selected);
                mTagsFullList.addView(b);
            }
        }


        /**
         * The tag object is stored on the view so onClick and selectTags can read its key and
         * color.
         */
        private TextView buildTag(LayoutInflater inflater, SearchTag tag, ViewGroup container, boolean selected) {
            TextView b = (TextView) inflater.inflate(R.layout.list_view_row_search_tag, container, false);
            ViewHelper.setTag(tag, b);
            ViewHelper.setOrHide(b, tag.getDisplayName());
            ViewHelper.setClickListener(b, this);
            selectTag(b, selected, tag.getColorInt());

            return b;
        }


        /**
         * Re-tints both tag lists to match the filter's current tags.
         */
        public void selectTags() {
            if (mFilter == null)
                return;

            int count = mTagsList.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = mTagsList.getChildAt(i);
                if (v == null)
                    continue;

                Object tag = v.getTag();
                if (tag == null || !(tag instanceof SearchTag))
                    continue;

                SearchTag presets = (SearchTag) tag;
                selectTag((TextView) v, mFilter.hasTag(presets.key), presets.getColorInt());
            }

            count = mTagsFullList.getChildCount();
            for (int i = 0; i < count; i++) {
                View v = mTagsFullList.getChildAt(i);
                if (v == null)
                    continue;

                Object tag = v.getTag();
                if (tag == null || !(tag instanceof SearchTag))
                    continue;

                SearchTag presets = (SearchTag) tag;
                selectTag((TextView) v, mFilter.hasTag(presets.key), presets.getColorInt());
            }
        }

        /**
         * Selected tags use their full color; unselected ones use the result of
         * Tools.getColorOpaqueTo on that color with 0.3.
         */
        private void selectTag(TextView v, boolean selected, int color) {
            ViewHelper.setBackgroundTintInt(v, selected ? color : Tools.getColorOpaqueTo(color, 0.3f));
        }

        /**
         * A preset button is highlighted when its from and to strings exactly equal the filter's,
         * regardless of preset name.
         */
        public void selectDatePreset() {
            String from = mFilter.date_from;
            String to = mFilter.date_to;

            View v;
            Object tag;
            boolean selected;
            int count = mDateFiltersList.getChildCount();
            for (int i = 0; i < count; i++) {
                v = mDateFiltersList.getChildAt(i);
                if (v == null)
                    continue;

                tag = v.getTag();
                selected = tag != null && tag instanceof SearchDateRange && TextUtils.equals(from, ((SearchDateRange) tag).date_from) && TextUtils.equals(to, ((SearchDateRange) tag).date_to);
                selectDatePreset((TextView) v, selected);
            }
        }

        /**
         * Dark mode tints one shared drawable; light mode swaps between a filled and an outlined
         * drawable.
         */
        private void selectDatePreset(TextView v, boolean selected) {
            if (mUI.isDark()) {
                ViewHelper.setBackgroundResource(v, R.drawable.bg_appic_8dp);
                ViewHelper.setBackgroundTintInt(v, selected ? mUI.getPrimaryColor() : mUI.getBackgroundGradientColor());
            } else {
                ViewHelper.setBackgroundResource(v, selected ? R.drawable.bg_appic_8dp : R.drawable.bg_black_outline_10dp);
            }

            ViewHelper.setTextColorInt(v, selected ? mUI.getPrimaryTextColor() : mUI.getBackgroundTextColor());
        }


        /**
         * The points total is formatted for the header badge and set with setOrHide.
         */
        public void setPoints(float points) {
            String output = Price.formatPointsV2(points, true);
            ViewHelper.setOrHide(mPoints, output);
        }

        public void onDestroy() {
        }

        public void onResume() {
        }
    }

    /**
     * Keeps a compact chip row and a full grouped picker of music styles in step. It reports the
     * selection to the handler as a set of keys, which is empty when every style is selected.
     */
    private static class MusicStylesWidget implements View.OnClickListener {

        private final DoneHandler<Collection<String>> mHandler;

        private UITheme mUI;
        private final PreferencesResponse mPreferences;
        private final VariablesResponse mVariables;
        private final String mLang;
        private final ViewGroup mContainerSmall;
        private final RecyclerView mRecyclerFull;
        private final LayoutInflater mInflater;
        private final MusicStylesPickerRecyclerAdapter mAdapterFull;
        private SearchPresetsResponse mPresets;

        public MusicStylesWidget(Activity activity, View view, DoneHandler<Collection<String>> handler) {
            mUI = UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));
            mHandler = handler;

            mInflater = LayoutInflater.from(activity);
            mPreferences = AssetsManager.getPreferencesSafe(activity);
            mVariables = AssetsManager.getVariablesSafe(activity);
            mLang = AppLanguage.getTwoLetter();

            mContainerSmall = view.findViewById(R.id.music_styles);

            // Full-picker clicks: unselect-all or a group header rebuilds the compact row from the
            // adapter's selection. Tapping a style toggles its key, refreshes the adapter filters
            // and rebuilds the compact row. In both cases the handler then receives the new
            // selection.
            mAdapterFull = new MusicStylesPickerRecyclerAdapter(activity, mPreferences, mVariables, new SettingsContract(), mLang, mInflater, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();

                    switch (id) {
                        case R.id.action_unselect_all:
                        case R.id.item_header: {
                            SearchFilter filter = new SearchFilter();
                            filter.music_styles = new ArrayList<>(mAdapterFull.getSelected());
                            setMusicStylesSmall(mPresets, filter, true);

                            if (mHandler != null) {
                                mHandler.onDone(getSelected());
                            }
                            break;
                        }

                        case R.id.subitem: {
                            int position = mAdapterFull.getPosition(v);

                            String key = mAdapterFull.getKey(v);
                            if (TextUtils.isEmpty(key))
                                return;

                            boolean selected = mAdapterFull.isSelected(key);
                            mAdapterFull.setSelected(key, !selected);
                            mAdapterFull.notifyItemChanged(position);
                            mAdapterFull.refreshFilters();

                            SearchFilter filter = new SearchFilter();
                            filter.music_styles = new ArrayList<>(mAdapterFull.getSelected());
                            setMusicStylesSmall(mPresets, filter, true);

                            if (mHandler != null) {
                                mHandler.onDone(getSelected());
                            }
                            break;
                        }
                    }
                }
            }, R.layout.list_view_row_onboarding_music_styles_header, R.layout.list_view_row_search_universal_music_styles_full_group_v2, R.layout.list_view_row_search_universal_music_style_full_v2, null, new MusicStylesPickerRecyclerAdapter.SetCheckedFunc<TextView>() {
                @Override
                public void apply(TextView view, boolean isChecked) {
                    if (view == null || mUI == null)
                        return;

                    if (mUI.isDark()) {
                        ViewHelper.setBackgroundResource(view, R.drawable.bg_appic_8dp);
                        ViewHelper.setBackgroundTintInt(view, isChecked ? mUI.getPrimaryColor() : mUI.getBackgroundGradientColor());
                    } else {
                        ViewHelper.setBackgroundResource(view, isChecked ? R.drawable.bg_appic_8dp : R.drawable.bg_appic_inactive_8dp);
                    }

                    ViewHelper.setTextColorInt(view, isChecked ? mUI.getPrimaryTextColor() : mUI.getBackgroundTextColor());
                }
            }, -1);


            mRecyclerFull = view.findViewById(R.id.recycler_music_styles_full);

            mRecyclerFull.setHasFixedSize(true);
            mRecyclerFull.setLayoutManager(new LinearLayoutManager(activity));
            mRecyclerFull.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
            mRecyclerFull.setAdapter(mAdapterFull);
            mRecyclerFull.setNestedScrollingEnabled(true);

            ViewHelper.disableItemChangeAnimations(mRecyclerFull, false);
        }


        /**
         * Unless forced, an already populated compact row is kept. Otherwise it is rebuilt from
         * buildSmallList, translated to display names, with unnamed styles skipped and chips
         * marked selected from the filter.
         */
        private void setMusicStylesSmall(SearchPresetsResponse contract, SearchFilter filter, boolean force) {
            if (!force && mContainerSmall != null && mContainerSmall.getChildCount() > 0)
                return;

            Collection<String> styles = buildSmallList(contract, filter);

            mContainerSmall.removeAllViews();

            ArrayList<Page.MusicStyle> translations = new ArrayList<>(styles.size());
            BaseResponse.translateMusicStyles2(mVariables, mLang, styles, translations);

            for (Page.MusicStyle style : translations) {
                if (style == null || TextUtils.isEmpty(style.name))
                    continue;

                TextView b = buildMusicStyleSmall(mInflater, style, mContainerSmall, filter != null && filter.hasMusicStyle(style.key));
                mContainerSmall.addView(b);
            }
        }

        private TextView buildMusicStyleSmall(LayoutInflater inflater, Page.MusicStyle style, ViewGroup container, boolean selected) {
            TextView b = (TextView) inflater.inflate(R.layout.list_view_row_search_universal_music_style_full_v2, container, false);
            ViewHelper.setTag(style, b);
            ViewHelper.setOrHide(b, style.name);
            ViewHelper.setClickListener(b, this);
            toggleSelectedSmall(b, selected);

            return b;
        }

        /**
         * Fills the compact list in priority order: the filter's picks, the user's own styles, the
         * presets' highlighted styles, then a fixed fallback list. LinkedHashSet removes
         * duplicates and keeps order, and MAX grows to the number of picks so picks are not cut.
         * Example: 3 picks plus 4 user styles gives 7, below 8, so highlighted styles are added
         * and the list is trimmed to 8.
         */
        private Collection<String> buildSmallList(SearchPresetsResponse contract, SearchFilter filter) {
            int MAX = 8;
            LinkedHashSet<String> styles = new LinkedHashSet<>();
            if (filter != null && filter.hasMusicStyle()) {
                styles.addAll(filter.music_styles);
                MAX = Math.max(MAX, filter.music_styles.size());
            }

            if (styles.size() < MAX && mAdapterFull != null) {
                MusicStylesPickerRecyclerAdapter.MusicStylesManager manager = mAdapterFull.getManager();
                if (manager != null && manager.userMusicStyles != null) {
                    styles.addAll(manager.userMusicStyles);
                }
            }

            if (styles.size() < MAX) {
                if (contract != null && contract.highlighted_music_styles != null)
                    styles.addAll(contract.highlighted_music_styles);
            }

            if (styles.size() < MAX) {
                styles.addAll(Arrays.asList(
                        "music_electronic_dance_music",
                        "music_latin",
                        "music_hardcore",
                        "music_hip_hop_rap",
                        "music_commercial_rock",
                        "music_heavy_metal"
                ));
            }

            if (styles.size() > MAX)
                return new ArrayList<>(styles).subList(0, MAX);

            return styles;
        }


        private void toggleSelectedSmall(TextView view, boolean selected) {
            if (mUI == null)
                return;

            if (mUI.isDark()) {
                ViewHelper.setBackgroundResource(view, R.drawable.bg_appic_8dp);
                ViewHelper.setBackgroundTintInt(view, selected ? mUI.getPrimaryColor() : mUI.getBackgroundGradientColor());
            } else {
                ViewHelper.setBackgroundResource(view, selected ? R.drawable.bg_appic_8dp : R.drawable.bg_appic_inactive_8dp);
            }

            ViewHelper.setTextColorInt(view, selected ? mUI.getPrimaryTextColor() : mUI.getBackgroundTextColor());
        }

        /**
         * The full picker is reloaded before the compact row so buildSmallList can read the user's
         * styles from its manager.
         */
        public void setPresets(SearchPresetsResponse contract, SearchFilter filter, boolean force) {
            mPresets = contract;
            setMusicStylesFull(filter);
            setMusicStylesSmall(contract, filter, force);
        }

        /**
         * Reloads every preference and selects the filter's styles, or none.
         */
        private void setMusicStylesFull(SearchFilter filter) {
            mAdapterFull.clear();

            mAdapterFull.addAll(new ArrayList<>(mPreferences));
            if (filter != null && filter.hasMusicStyle()) {
                mAdapterFull.setSelected(filter.music_styles);
            } else {
                mAdapterFull.selectNone();
            }

            mAdapterFull.notifyDataSetChanged();
        }

        /**
         * All selected is reported as an empty set; otherwise a copy of the selection is returned.
         */
        public HashSet<String> getSelected() {
            if (mAdapterFull.isAllSelected())
                return new HashSet<>();

            return new HashSet<>(mAdapterFull.getSelected());
        }

        /**
         * A compact chip flips its own selection and the matching item in the full picker, then
         * reports the result. When every style is selected getSelected is empty, so the tapped
         * chip is treated as unselected.
         */
        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
                case R.id.subitem:
                    Object tag = ViewHelper.getTag(view);
                    if (tag == null || !(tag instanceof Page.MusicStyle))
                        break;

                    HashSet<String> selected = getSelected();

                    Page.MusicStyle element = (Page.MusicStyle) tag;
                    boolean isSelected = selected.contains(element.key);

                    toggleSelectedSmall((TextView) view, !isSelected);

                    if (mAdapterFull != null) {
                        mAdapterFull.setSelected(element.key, !isSelected);
                        mAdapterFull.notifyDataSetChanged();
                    }

                    if (mHandler != null)
                        mHandler.onDone(getSelected());
                    break;
            }
        }

        public void setUI(UITheme theme) {
            mUI = theme;

            if (mAdapterFull != null)
                mAdapterFull.setUI(theme);
        }

    }

    /**
     * Shown instead of results while the filter is empty and the search field is focused. It lists
     * recent searches, filter presets and tags, and applies taps through the header widget; its
     * own pull-to-refresh rebuilds the lists.
     */
    private static class EmptyWidget implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
        private final Activity mActivity;
        private final SwipeRefreshLayout mRoot;
        private final int photoSize;
        private final VariablesResponse variables;
        private final String lang;
        private final LayoutInflater mInflater;
        private final ViewGroup mEmptyRecentLine1;
        private final ViewGroup mEmptyRecentLine2;
        private final ViewGroup mEmptyPresetsContainer;
        private final View mEmptyRecentContainer;
        private final ViewGroup mEmptyTagsLine1;
        private final ViewGroup mEmptyTagsLine2;
        private final View mEmptyTagsContainer;
        private final APIActivity mAPIActivity;
        private SearchPresetsResponse mPresets;
        private final HeaderWidget mHeaderWidget;

        public EmptyWidget(APIActivity api, View view, HeaderWidget header, VariablesResponse variables, String lang) {
            mAPIActivity = api;

            int[] colors = new int[2];
            mActivity = api.getActivity();

            photoSize = Tools.dpToPx(48);
            this.variables = variables;
            this.lang = lang;
            mInflater = LayoutInflater.from(mActivity);
            mHeaderWidget = header;

            mRoot = view.findViewById(R.id.pull_empty);
            colors[0] = ContextCompat.getColor(mActivity, R.color.appic);
            colors[1] = Color.BLACK;
            mRoot.setColorSchemeColors(colors);
            mRoot.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(mActivity, R.color.appic_toolbar_bg));
            mRoot.setOnRefreshListener(this);

            // Hidden until toggleEmpty shows it.
            ViewHelper.setVisible(mRoot, false);

            mEmptyPresetsContainer = mRoot.findViewById(R.id.filter_presets_container);

            mEmptyRecentContainer = mRoot.findViewById(R.id.recent_searches_container);

            mEmptyRecentLine1 = mRoot.findViewById(R.id.recent_search_line_1);
            mEmptyRecentLine2 = mRoot.findViewById(R.id.recent_search_line_2);

            mEmptyTagsContainer = mRoot.findViewById(R.id.filter_tags_container);
            mEmptyTagsLine1 = mRoot.findViewById(R.id.tags_line_1);
            mEmptyTagsLine2 = mRoot.findViewById(R.id.tags_line_2);
        }

        public void toggle(boolean visible) {
            ViewHelper.setVisible(mRoot, visible);
        }


        public void onResume() {
            onRefresh();
        }


        /**
         * Recent searches are split over two lines with ceil(n/2) per line, at least 3. Example: 8
         * searches gives 4 and 4; 4 searches gives 3 and 1; 2 searches leaves the second line
         * empty and hidden.
         */
        @Override
        public void onRefresh() {
            mEmptyRecentLine1.removeAllViews();
            mEmptyRecentLine2.removeAllViews();

            Collection<SearchFilter> recent = SearchesManager.instance().get();
            if (recent != null && !recent.isEmpty()) {
                int MIN_PER_LINE = 3;
                int maxPerLine = (int) Math.ceil(recent.size() / 2d);
                if (maxPerLine < MIN_PER_LINE)
                    maxPerLine = MIN_PER_LINE;
                int i = 0;

                for (SearchFilter contract : recent) {
                    ViewGroup row = i < maxPerLine ? mEmptyRecentLine1 : mEmptyRecentLine2;

                    View container = mInflater.inflate(R.layout.list_view_row_search_previous_search, row, false);
                    TextView name = container.findViewById(R.id.name);
                    ViewHelper.set((TextView) container.findViewById(R.id.name), contract.getQuery());
                    // setTextOccurrences is given the summary text and its summary items with a
                    // color and text size resource.
                    ViewHelper.setTextOccurrences(name, R.color.appic, R.dimen.text_size_semi_medium, false, false, contract.getSummaryText(variables, lang, mPresets, false), contract.getSummaryItems(variables, lang, mPresets, true, false));

                    View rightIcon = container.findViewById(R.id.remove_recent_search);

                    // The filter is tagged on both the row and its remove icon so either click
                    // handler can read it.
                    ViewHelper.setTag(contract, container, rightIcon);
                    ViewHelper.setClickListener(this, container, rightIcon);

                    row.addView(container);

                    i++;
                }
            }

            ViewHelper.setVisible(mEmptyRecentLine1, mEmptyRecentLine1.getChildCount() > 0);
            ViewHelper.setVisible(mEmptyRecentLine2, mEmptyRecentLine2.getChildCount() > 0);
            ViewHelper.setVisible(mEmptyRecentContainer, ViewHelper.anyVisible(mEmptyRecentLine1, mEmptyRecentLine2));

            // Presets are rebuilt too, and the panel's own spinner is stopped.
            setPresets(mPresets);

            mRoot.setRefreshing(false);
        }

        /**
         * The filter button opens the filter panel. A tag starts a default filter with that tag
         * and searches. A recent search or preset is applied through a JSON copy, so the header's
         * in-place edits do not alter the stored object.
         */
        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
                case R.id.action_filter:
                    mHeaderWidget.clearFocus();
                    toggle(false);
                    mHeaderWidget.toggleView(R.string.filters);
                    break;
                case R.id.tag: {
                    Object tag = view.getTag();
                    if (tag == null || !(tag instanceof SearchTag))
                        break;

                    SearchTag contract = (SearchTag) tag;
                    SearchFilter filter = getDefaultFilter();
                    filter.toggleTag(contract.key);
                    mHeaderWidget.setFilter(filter, true);
                    break;
                }
                case R.id.recent_search:
                case R.id.filter_preset: {
                    Object tag = view.getTag();
                    if (tag == null || !(tag instanceof SearchFilter))
                        break;

                    SearchFilter filter = (SearchFilter) tag;

                    filter = SearchFilter.fromJson(filter.toJson(), SearchFilter.class);
                    mHeaderWidget.setFilter(filter, true);
                    break;
                }
                // The removed search leaves the stored list. Its row is removed from whichever
                // line holds it, then line and container visibility are recomputed.
                case R.id.remove_recent_search: {
                    Object tag = view.getTag();
                    if (tag == null || !(tag instanceof SearchFilter))
                        break;

                    SearchFilter filter = (SearchFilter) tag;

                    SearchesManager.instance().remove(filter);
                    mEmptyRecentLine1.removeView((View) view.getParent());
                    mEmptyRecentLine2.removeView((View) view.getParent());

                    ViewHelper.setVisible(mEmptyRecentLine1, mEmptyRecentLine1.getChildCount() > 0);
                    ViewHelper.setVisible(mEmptyRecentLine2, mEmptyRecentLine2.getChildCount() > 0);
                    ViewHelper.setVisible(mEmptyRecentContainer, ViewHelper.anyVisible(mEmptyRecentLine1, mEmptyRecentLine2));
                    break;
                }
            }
        }

        /**
         * Each preset row gets its icon loaded into a 48dp square with a placeholder, or the
         * placeholder alone. A separator is shown on every row but the last; size is the last
         * index.
         */
        public void setPresets(SearchPresetsResponse contract) {
            mPresets = contract;

            mEmptyPresetsContainer.removeAllViews();
            if (contract != null && contract.filter_presets != null && !contract.filter_presets.isEmpty()) {
                int size = contract.filter_presets.size() - 1;
                int index = 0;
                for (SearchFilter preset : contract.filter_presets) {
                    View container = mInflater.inflate(R.layout.list_view_row_search_filter_preset, mEmptyPresetsContainer, false);

                    ImageView icon = container.findViewById(R.id.filter_preset_icon);
                    if (!TextUtils.isEmpty(preset.preset_icon)) {
                        RequestCreator creator = Picasso.get().load(preset.preset_icon).noFade().placeholder(R.drawable.bg_gray_8dp);
                        ViewHelper.setPicasso(icon, creator.resize(photoSize, photoSize).centerCrop(), false);
                    } else
                        ViewHelper.setOrHide(icon, R.drawable.bg_gray_8dp);

                    ViewHelper.set((TextView) container.findViewById(R.id.filter_preset_name), preset.preset_name);
                    ViewHelper.setVisible(container.findViewById(R.id.filter_preset_separator), index != size);

                    index++;

                    ViewHelper.setTag(preset, container);
                    ViewHelper.setClickListener(container, this);
                    mEmptyPresetsContainer.addView(container);
                }
            }
            ViewHelper.setVisible(mEmptyPresetsContainer, mEmptyPresetsContainer.getChildCount() > 0);


            mEmptyTagsLine1.removeAllViews();
            mEmptyTagsLine2.removeAllViews();
            if (contract != null && contract.tags != null && !contract.tags.isEmpty()) {
                ViewHelper.setVisible(mEmptyTagsContainer, true);

                int MIN_PER_LINE = 3;
                // Tags use the same two-line split as recent searches. Example: 5 tags gives 3 on
                // the first line and 2 on the second.
                int maxPerLine = (int) Math.ceil(contract.tags.size() / 2d);
                if (maxPerLine < MIN_PER_LINE)
                    maxPerLine = MIN_PER_LINE;
                int i = 0;
                View.OnClickListener tagListener = EmptyWidget.this;

                TextView tagView;
                for (SearchTag tag : contract.tags) {

                    ViewGroup row = i < maxPerLine ? mEmptyTagsLine1 : mEmptyTagsLine2;
                    tagView = (TextView) mInflater.inflate(R.layout.list_view_row_search_tag, row, false);
                    ViewHelper.setTag(tag, tagView);
                    ViewHelper.setOrHide(tagView, tag.getDisplayName());
                    ViewHelper.setClickListener(tagView, tagListener);
                    ViewHelper.setBackgroundTintInt(tagView, tag.getColorInt());

                    row.addView(tagView);

                    i++;
                }
            }
            ViewHelper.setVisible(mEmptyTagsLine1, mEmptyTagsLine1.getChildCount() > 0);
            ViewHelper.setVisible(mEmptyTagsLine2, mEmptyTagsLine2.getChildCount() > 0);
            ViewHelper.setVisible(mEmptyTagsContainer, ViewHelper.anyVisible(mEmptyTagsLine1,  mEmptyTagsLine2));
        }

        public void onPause() {
        }
    }

    /**
     * Lazily created holder of the recent product searches, capped at TOP entries in a
     * SlidingBuffer and saved to preferences under KEY after each change.
     */
    public static class SearchesManager {
        private static final String KEY = "com.bravelin.searches.products.v1";
        private static final int TOP = 8;

        static class Searches extends SlidingBuffer<SearchFilter> {
            Searches() {
                super(TOP, new SearchSummaryTextComparator());
            }

            /**
             * Returns 0 when the second summary, lowercased, starts with the first, and -1
             * otherwise, including when either is empty. It is not symmetric: "rock" then "rock
             * live" gives 0, the reverse gives -1.
             */
            private static class SearchSummaryTextComparator implements Comparator<SearchFilter> {
                @Override
                public int compare(SearchFilter first, SearchFilter second) {
                    String t1 = first == null ? null : first.getSummaryTextForStoring();
                    String t2 = second == null ? null : second.getSummaryTextForStoring();

                    if (TextUtils.isEmpty(t1))
                        return -1;
                    if (TextUtils.isEmpty(t2))
                        return -1;

                    t1 = t1.toLowerCase();
                    t2 = t2.toLowerCase();

                    if (t2.startsWith(t1))
                        return 0;

                    return -1;
                }
            }

            /**
             * True for searches not worth storing: a null search or empty summary, or a summary
             * that is a strict prefix of the first stored entry. Example: stored "techno berlin"
             * and new "techno" is true; new "techno berlin" is false. An empty list gives false,
             * and a first entry with empty text gives true.
             */
            boolean isBackspace(SearchFilter search) {
                if (search == null)
                    return true;

                String searchText = search.getSummaryTextForStoring();
                if (TextUtils.isEmpty(searchText))
                    return true;

                Collection<SearchFilter> list = get();
                if (list == null || list.isEmpty())
                    return false;

                SearchFilter first = list.iterator().next();
                String firstText = first == null ? null : first.getSummaryTextForStoring();

                if (TextUtils.isEmpty(firstText))
                    return true;

                if (TextUtils.equals(firstText, searchText))
                    return false;

                return firstText.startsWith(searchText);
            }
        }

        private static SearchesManager THIS;
        private final PreferenceCustom<Searches> pref;
        private Searches list;

        public static SearchesManager instance() {
            if (THIS == null)
                THIS = new SearchesManager();

            return THIS;
        }

        /**
         * Loads the saved buffer, or starts an empty one when nothing is stored.
         */
        private SearchesManager() {
            pref = new PreferenceCustom<Searches>(BaseApplication.getAppContext(), KEY, Searches.class);
            list = pref.get();

            if (list == null)
                list = new Searches();
        }


        /**
         * Works on a JSON copy so the storing summary can be computed without touching the live
         * filter. Prefix-shortened searches are skipped. A new session is started on the copy and
         * given to the live filter when no matching entry was removed or the filter had no
         * session; a repeated search with a session keeps it. The copy is added and the buffer
         * saved.
         */
        public void add(SearchFilter filter, VariablesResponse variables, String lang, SearchPresetsResponse presets) {
            if (filter == null)
                return;

            SearchFilter copy = SearchFilter.fromJson(filter.toJson(), SearchFilter.class);
            copy.ensureSummaryTextForStoring(variables, lang, presets);

            if (list.isBackspace(copy))
                return;

            if (!list.removeIfExists(copy) || !filter.hasSession()) {
                String session = copy.startSession();
                filter.setSession(session);
            }

            list.add(copy);

            pref.set(list);
        }

        public Collection<SearchFilter> get() {
            return list.get();
        }

        /**
         * Removal and clear both save the buffer immediately.
         */
        public void remove(SearchFilter contract) {
            list.remove(contract);
            pref.set(list);
        }

        public void clear() {
            list = new Searches();
            pref.set(list);
        }
    }
}
