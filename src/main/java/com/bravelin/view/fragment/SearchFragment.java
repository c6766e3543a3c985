/*
 * Runs a universal search screen. A HeaderWidget holds the editable SearchFilter: query text, city
 * and distance, date range, tags, music styles and result types. Each time it reports a finished
 * filter through onDone, the fragment saves it to the recent-search history, clears the list and
 * pages results from searchUniversal into a SearchAdapter. Every response page becomes a flat list
 * of category, suggestion, typo, result, section and report or invite rows, and a per-request UUID
 * lets only the latest request touch that list. While the filter is empty, an EmptyWidget shows
 * recent searches, filter presets and tags instead, and picking one feeds a filter back through
 * the header. SearchesManager stores the history in preferences, and MusicStylesWidget keeps a
 * short chip row and a full style picker matched to the filter.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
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
import com.bravelin.api.data.EventHighlighted;
import com.bravelin.api.data.community.Page;
import com.bravelin.api.data.shop.v2.ProductV2;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.api.retrofit.interceptors.APIServerTimeInterceptor;
import com.bravelin.apigeocoder.contracts.AutocompleteCityEntry;
import com.bravelin.bus.BusProvider;
import com.bravelin.community.CommunityStatusManager;
import com.bravelin.community.CommunityStatusRepository;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.ReportJob;
import com.bravelin.notification.NotificationsPermissionManager;
import com.bravelin.session.Session;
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
import com.bravelin.view.activity.PageActivity;
import com.bravelin.view.activity.SearchActivity;
import com.bravelin.view.activity.shopv2.ProductActivity;
import com.bravelin.view.activity.shopv2.ProductsOldActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.ProductUpcomingDialog;
import com.bravelin.view.dialog.ReportProblemDialog;
import com.bravelin.view.dialog.info.InfoDialog;
import com.bravelin.view.dialog.wingame.WinGameTicketNoLocationDialog;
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
import java.util.List;
import java.util.UUID;

import permissions.dispatcher.PermissionRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fragment fills several roles at once. It is the APIActivity that shows error toasts and the
 * load-more listener that starts every page request. It is the DoneHandler that receives each
 * finished filter from the header, the click listener that tries handleClick before the header,
 * and the pull-to-refresh listener. These roles meet in onDone, onRefresh and onLoadMore, which
 * restart and feed the results list.
 */
public class SearchFragment extends BaseFragment implements APIActivity, View.OnClickListener, EndlessRecyclerOnScrollListener.OnLoadMoreListener, DoneHandler<SearchFilter>, SwipeRefreshLayout.OnRefreshListener {

    // region PROPERTIES

    public static final double[] DISTANCES = new double[]{-1d, 0.1d, 0.2d, 0.5d, 1d, 2d, 5d, 10d, 15d, 25d, 50d, 100d, 250d};

    // ACTIVITY
    private HeaderWidget mHeaderWidget;
    /**
     * Shown in place of the results list. toggleEmpty always flips this widget and
     * mPullRefreshView to opposite visibility, so only one of them appears at a time.
     */
    private EmptyWidget mEmptyWidget;

    /**
     * The refresh spinner is turned on by onViewCreated and onRefresh. It is turned off by both
     * callbacks in onLoadMore and by showProgress(false).
     */
    private SwipeRefreshLayout mPullRefreshView;

    private RecyclerView mRecycler;
    /**
     * Set up in onCreateView with one screen height of extra layout space, so rows beyond the
     * viewport are laid out early.
     */
    private PreCachingLinearLayoutManager mLayoutManager;
    private EndlessRecyclerOnScrollListener mScrollListener;

    /**
     * Attached in onResume and detached in onPause, so keyboard changes only move toolbars while
     * the fragment is in the foreground.
     */
    private KeyboardLayoutListener mKeyboardListener;

    // DATA
    private String mToken;
    /**
     * Built once in onCreateView with the session token of that moment, and used by onLoadMore for
     * every page request.
     */
    private AppicClient mClient;
    private VariablesResponse mVariables;
    /**
     * Holds the latest non-null presets from onPresets. They are used to build summary texts for
     * typo rows and for the recent-search history.
     */
    private SearchPresetsResponse mPresets;
    private String mLang;

    private SearchAdapter mAdapter;
    private DoneHandler<SearchAdapter.Categories> mAdapterCategoriesChanged;
    // inner
    private UUID mRequestId;
    /**
     * Becomes true once the report button and the past-events header have been inserted for the
     * current result set. Later pages then skip that check and never insert a second header.
     * onRefresh resets it for each new search.
     */
    private boolean mPastHeaderAdded;

    // endregion PROPERTIES
    // region CREATION

    public static SearchFilter getDefaultFilter() {
        // Returns a new empty filter on every call, so callers may change it without touching any
        // other filter.
        return new SearchFilter();
    }

    /**
     * Stores the filter under the same Bundle key that HeaderWidget.buildFilter reads and
     * onSaveInstanceState writes. With a null filter no arguments are set, and buildFilter falls
     * back to getDefaultFilter.
     */
    public static SearchFragment newInstance(SearchFilter filter) {
        SearchFragment fragment = new SearchFragment();

        if (filter != null) {
            Bundle args = new Bundle(1);
            args.putSerializable("com.bravelin.extra.DATA", filter);
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initPaging only refreshes mToken from the session. It runs again in onRefresh before
        // each new search.
        initPaging();

        View root = inflater.inflate(R.layout.fragment_search, container, false);
        FragmentActivity activity = getActivity();
        // A detached fragment gets the bare layout with no widgets, adapter or listeners created.
        if (activity == null) {
            return root;
        }

        // region DATA

        mToken = Session.instance().getToken();
        mClient = AppicServiceGenerator.createService(AppicClient.class, mToken);
        mVariables = AssetsManager.getVariablesSafe();
        mLang = AppLanguage.getTwoLetter();

        // Reads the filter passed to newInstance. The HeaderWidget constructor then replaces it
        // with the saved-state filter when savedInstanceState is non-null, so a restored filter
        // takes priority over the initial arguments.
        final SearchFilter filter = HeaderWidget.buildFilter(getArguments());
        // The cast requires the host to be a SearchActivity. The fragment is passed twice: as the
        // fragment, which the locate button uses for its permission check, and as the listener
        // whose onDone runs each search.
        mHeaderWidget = new HeaderWidget(root, (SearchActivity) activity, this, savedInstanceState, filter, mToken, this);
        mEmptyWidget = new EmptyWidget(getAPIActivity(), root, mHeaderWidget, mVariables, mLang);

        // Callback for the category chip row. It copies the selected types into the header's live
        // filter (null when no categories object arrives). setFilter(..., true) then fires onDone,
        // which records the filter and restarts the search with those types.
        mAdapter = new SearchAdapter(activity, this, new DoneHandler<SearchAdapter.Categories>() {
            @Override
            public void onDone(SearchAdapter.Categories categories) {
                final SearchFilter filter = mHeaderWidget.getFilter();
                filter.setTypes(categories == null ? null : categories.getSelected());
                mHeaderWidget.setFilter(filter, true);
            }

            @Override
            public void onFailure(Throwable t) {

            }
        }, mVariables, mLang);

        // region RECYCLER

        mLayoutManager = new PreCachingLinearLayoutManager(activity);
        mLayoutManager.setExtraLayoutSpace(Tools.getScreenHeightPx(activity));

        // The fragment is the load-more listener here, so onLoadMore(page) is where every page
        // request begins, from the first page through each scroll-triggered page.
        mScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager, this, 1);
        mRecycler = root.findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(false);
        mRecycler.addOnScrollListener(mScrollListener);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);

        ViewHelper.disableItemChangeAnimations(mRecycler, false);

        // endregion RECYCLER
        // region SWIPE REFRESH VIEW

        mPullRefreshView = root.findViewById(R.id.pull);
        mPullRefreshView.setColorSchemeColors(ContextCompat.getColor(activity, R.color.appic), Color.BLACK);
        mPullRefreshView.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(activity, R.color.appic_toolbar_bg));
        mPullRefreshView.setOnRefreshListener(this);

        // endregion SWIPE REFRESH VIEW
        // region KEYBOARD

        mKeyboardListener = new KeyboardLayoutListener(root) {
            @Override
            protected void onKeyboardShown(int height) {
                toggleKeyboardVisible(true);
            }

            @Override
            protected void onKeyboardHidden() {
                toggleKeyboardVisible(false);
            }

            private void toggleKeyboardVisible(boolean keyboardVisible) {
                FragmentActivity activity = getActivity();
                if (activity == null || mHeaderWidget == null) {
                    return;
                }

                BaseActivity baseActivity = (BaseActivity) activity;

                boolean visible = !keyboardVisible;
                // While a filter panel is open, the panel's own action bar follows the keyboard
                // instead, and the bottom toolbar stays hidden. For example, with the filters
                // panel open, showing the keyboard hides the Apply bar, and hiding it shows the
                // Apply bar again. In both cases the bottom toolbar stays hidden.
                if (mHeaderWidget.isFilterVisible() || mHeaderWidget.isTagsVisible() || mHeaderWidget.isMusicStylesVisible()) {
                    mHeaderWidget.toggleFilterBottomToolbar(!keyboardVisible);
                    visible = false;
                }

                // Calls toggleBottomToolbar only when the wanted state differs from the current
                // one, so repeated keyboard events cause no repeated toggles.
                if (baseActivity.isBottomToolbarVisible() != visible) {
                    baseActivity.toggleBottomToolbar(visible);
                }
            }
        };

        // endregion KEYBOARD

        // endregion DATA

        onPresets(SearchPresetsManager.instance().scheduleGet());

        return root;
    }

    @Nullable
    private String getTerm() {
        // Returns the current query or null. processResults stores it in report-button rows, and
        // the report dialog sends it as the searched term.
        if (mHeaderWidget == null) {
            return null;
        }

        SearchFilter filter = mHeaderWidget.getFilter();
        if (filter == null) {
            return null;
        }

        return filter.getQuery();
    }

    @Override
    public void onDestroyView() {
        if (mHeaderWidget != null) {
            mHeaderWidget.onDestroy();
        }
        super.onDestroyView();
    }

    private void initPaging() {
        mToken = Session.instance().getToken();
    }

    // endregion CREATION
    // region INTERACTION

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The first page is requested only when the filter has some criterion or at least one
        // type. A completely empty filter starts with no request and no spinner.
        if (mHeaderWidget != null && mHeaderWidget.isFilterEmptyIncludingType()) {
            return;
        }

        // The spinner is started by hand before the first load. Both callbacks in onLoadMore stop
        // it once the response or failure arrives.
        mPullRefreshView.setRefreshing(true);
        mScrollListener.load(mRecycler);
    }

    // endregion INTERACTION
    // region PROGRESS

    @Override
    public void showProgress(boolean progress) {
        // A request to start progress is ignored because this fragment drives the spinner itself.
        // Only progress=false has an effect, which stops the pull spinner.
        if (progress) {
            return;
        }

        if (mPullRefreshView != null) {
            mPullRefreshView.setRefreshing(false);
        }
    }

    // endregion PROGRESS
    // region UI

    @Override
    public void showUnknownAPIError() {
        showAPIError(R.string.error_api_unknown);
    }

    @Override
    public void showAPIError(String error) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(@StringRes int error) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(@StringRes int title, @StringRes int content) {
        // Resolves both string resources and falls through to the String overload. That overload
        // joins them with one space into a single short toast.
        showAPIError(getString(title), getString(content));
    }

    @Override
    public void showAPIError(String title, String content) {
        showAPIError(Tools.join(" ", title, content));
    }

    @Override
    public void onClick(View v) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Row clicks go first to the shared static handler. Only when it returns false does the
        // header widget get the view, so header buttons and adapter buttons can share one
        // listener.
        if (handleClick(activity, v, mAdapter, mHeaderWidget)) {
            return;
        }

        if (mHeaderWidget != null) {
            mHeaderWidget.onClick(v);
        }
    }

    /**
     * Shared click logic that returns true when it handled the view. Each case that reads a row
     * looks up its item with adapter.getItem(v). It returns false when that item is missing or of
     * the wrong type, so clicks from unrelated rows fall through to the caller.
     */
    public static boolean handleClick(Activity activity, View v, SearchAdapter adapter, HeaderWidget header) {
        if (activity == null) {
            return false;
        }

        switch (v.getId()) {
            case R.id.attending: {
                // Attending works only for event results with an id.
                // DiscoverFragment.toggleAttending does the change, success refreshes the whole
                // adapter so the row shows the new state, and failure is ignored.
                final SearchAdapter adapter1 = adapter;
                Object object = adapter1.getItem(v);
                if (object == null) {
                    return false;
                }

                if (!(object instanceof SearchResult)) {
                    return false;
                }

                SearchResult sr = (SearchResult) object;
                if (!sr.isTypeEvent()) {
                    return false;
                }

                if (!sr.hasId()) {
                    return false;
                }

                DiscoverFragment.toggleAttending(activity, sr.source_id, new DoneHandler<Integer>() {
                    @Override
                    public void onDone(Integer attending) {
                        if (adapter1 != null) {
                            adapter1.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                    }
                });
                return true;
            }
            case R.id.category_artists:
            case R.id.category_concepts:
            case R.id.category_events:
            case R.id.category_people:
            case R.id.category_tickets:
            case R.id.category_venues: {
                Object object = adapter.getItem(v);
                if (object == null) {
                    return false;
                }

                if (!(object instanceof SearchAdapter.Categories)) {
                    return false;
                }

                final SearchAdapter.Categories categories = (SearchAdapter.Categories) object;
                // The Categories row toggles the clicked chip's own state, and
                // adapter.onCategoriesChanged then lets the adapter act on the new selection.
                categories.onClick(v.getId());
                adapter.onCategoriesChanged();
                return true;
            }
            case R.id.did_you_mean: {
                Object object = adapter.getItem(v);
                if (object == null) {
                    return false;
                }

                if (!(object instanceof SearchAdapter.Typo)) {
                    return false;
                }

                final SearchAdapter.Typo typo = (SearchAdapter.Typo) object;
                if (TextUtils.isEmpty(typo.did_you_mean)) {
                    return false;
                }

                if (header == null) {
                    return false;
                }

                // Replaces the query with the suggested spelling and drops any event ids, so the
                // corrected search is not limited to specific events. setFilter(..., true) starts
                // it. This case ends with break rather than returning true, so the method returns
                // false and onClick also passes the view to the header, which has no case for it.
                SearchFilter filter = header.getFilter();
                filter.setQuery(typo.did_you_mean);
                if (filter.hasEventId()) {
                    filter.setEventIds(null);
                }
                header.setFilter(filter, true);
                break;
            }
            case R.id.heart: {
                Object object = adapter.getItem(v);
                if (object == null) {
                    return false;
                }

                if (!(object instanceof SearchResult)) {
                    return false;
                }

                final SearchResult sr = (SearchResult) object;

                // Builds a minimal Page from the result so PageFragment.follow can be reused.
                // is_followed starts from CommunityStatusManager's known status for that uuid.
                final Page page = new Page();
                page.uuid = sr.getUuid();
                page.source_id = sr.source_id;
                page.name = sr.name;
                page.type = sr.type;
                page.photo = sr.thumbnail;
                page.is_followed = CommunityStatusManager.instance().isPageFollowed(page.uuid);

                final Activity activity1 = activity;
                final SearchAdapter adapter1 = adapter;
                PageFragment.follow(activity1, page, true, new DoneHandler<Page>() {
                    @Override
                    public void onDone(Page response) {
                        if (sr == null || response == null) {
                            return;
                        }

                        // Copies the follow state that came back into the row. When the page is
                        // now followed with any notification on, the notification-permission
                        // prompt is shown if needed.
                        sr.is_liked = response.is_followed;
                        if (adapter1 != null) {
                            adapter1.notifyDataSetChanged();
                        }

                        if (response.isFollowed() && response.hasAnyNotification()) {
                            NotificationsPermissionManager.showIfNeeded(activity1, "space_following");
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                    }
                });
                return true;
            }
            case R.id.interested: {
                Object object = adapter.getItem(v);
                if (object == null) {
                    return false;
                }

                if (!(object instanceof SearchResult)) {
                    return false;
                }

                SearchResult sr = (SearchResult) object;
                if (!sr.isTypeEvent()) {
                    return false;
                }

                if (!sr.hasId()) {
                    return false;
                }

                // Only the event id is filled in because toggleInterested needs just that. Success
                // refreshes the adapter and failure is ignored.
                final EventHighlighted event = new EventHighlighted();
                event.id = sr.source_id;
                final SearchAdapter adapter1 = adapter;
                DiscoverFragment.toggleInterested(activity, event, new DoneHandler<EventHighlighted>() {
                    @Override
                    public void onDone(EventHighlighted object) {
                        if (adapter1 != null) {
                            adapter1.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {

                    }
                });
                return true;
            }
            case R.id.invite_button: {
                // Runs the same path as the activity's invite menu action.
                BaseActivity.onOptionsItemSelected(activity, R.id.action_facebook_invite_shop);
                return true;
            }
            case R.id.item: {
                Object object = adapter.getItem(v);
                if (object == null) {
                    return false;
                }

                if (!(object instanceof SearchResult)) {
                    return false;
                }

                SearchResult result = (SearchResult) object;
                // Ticket rows marked _showAsProduct are turned into a product using the device
                // clock and the server time difference. A product is only built for such rows, so
                // other rows always take the overview path below.
                ProductV2 product = null;
                if (result._showAsProduct) {
                    product = result.getCombined(Calendar.getInstance(), adapter.getServerTimeDifference());
                }

                // With no product, the row opens as an event by id when it is an event with an id.
                // Otherwise it opens as a page by uuid, and as a last resort as a page by id and
                // type.
                if (product == null) {
                    // launch overview
                    if (result.isTypeEvent() && result.hasId()) {
                        // event by ID
                        EventMainActivity.startActivity(activity, result.source_id, null, null);
                    } else if (!TextUtils.isEmpty(result.getUuid())) {
                        // page by UUID
                        PageActivity.startActivity(activity, result.getUuid());
                    } else {
                        // page by ID and type
                        PageActivity.startActivity(activity, result.source_id, result.type);
                    }
                } else if (!product.hasUuid()) {
                    // A product without a uuid opens the old product screen by source id. If the
                    // result has no id either, the case still returns true without opening
                    // anything.
                    if (result.hasId()) {
                        ProductsOldActivity.startActivity(activity, result.source_id);
                        return true;
                    }
                } else if (product.isSoldOut()) {
                    // The product checks run in a fixed order: sold out, then future, then past.
                    // For example, a product that is sold out and also already past shows only the
                    // sold-out dialog, because the first match wins.
                    InfoDialog dialog = new InfoDialog(activity,
                            R.string.shop_product_error_sold_out_title,
                            R.string.shop_product_error_sold_out_desc,
                            R.string.ok, R.string.empty, null);
                    dialog.setPhoto(result.getPhoto()).show();
                    return true;
                } else if (product.isFuture(Calendar.getInstance(), adapter.getServerTimeDifference())) {
                    final ProductUpcomingDialog dialogUpcoming = new ProductUpcomingDialog(activity);
                    dialogUpcoming.setData(product);
                    dialogUpcoming.setListener(new SuccessHandler() {
                        @Override
                        public void onSuccess() {
                            dialogUpcoming.handleData();
                        }
                    });
                    dialogUpcoming.show();
                    return true;
                } else if (product.isPast(Calendar.getInstance(), adapter.getServerTimeDifference())) {
                    InfoDialog dialog = new InfoDialog(activity,
                            R.string.shop_product_error_expired_title,
                            R.string.empty,
                            R.string.ok, R.string.empty, null);
                    dialog.setPhoto(result.getPhoto()).show();
                    return true;
                } else {
                    // Only a product with a uuid that is not sold out, not future and not past
                    // opens the product screen.
                    ProductActivity.startActivity(activity, product.getUuid(), null);
                }
                return true;
            }
            case R.id.report_button: {
                final Object object = adapter.getItem(v);
                if (object == null) {
                    return false;
                }

                if (!(object instanceof SearchAdapter.ReportButton)) {
                    return false;
                }

                // Reporting requires login. LoginActivity.authorize runs the handler only once the
                // user is authorized. The dialog's own success listener then does the actual
                // submission.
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
                                final SearchAdapter.ReportButton reportButton = (SearchAdapter.ReportButton) object;
                                final ReportContract contract = new ReportContract();
                                contract.comment = dialog.getText();
                                contract.searched_term = reportButton.getTerm();

                                // Queues a background ReportJob with the dialog's comment and the
                                // searched term. The report is labelled missing_event for event
                                // rows and missing_space otherwise, so this click does not wait
                                // for the network.
                                JobManagerProvider.getInstance().provide().addJobInBackground(new ReportJob(Session.instance().getToken(), reportButton.isEvent() ? "missing_event" : "missing_space", contract));

                                if (activity != null) {
                                    Toast.makeText(activity, R.string.thanks_for_passing_on, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        dialog.show();
                    }
                });

                return true;
            }
            case R.id.suggestion_apply: {
                Object object = adapter.getItem(v);
                if (object == null) {
                    return false;
                }

                if (!(object instanceof SearchSuggestion)) {
                    return false;
                }

                SearchSuggestion suggestion = (SearchSuggestion) object;
                // A deeplink suggestion returns whatever startActivityFromUri reports. A filter
                // suggestion replaces the header's whole filter and starts the search. Any other
                // mode is not handled.
                if (suggestion.isModeDeeplink()) {
                    return BaseActivity.startActivityFromUri(activity, Uri.parse(suggestion.suggested_deeplink));
                }

                if (suggestion.isModeFilter()) {
                    if (header == null) {
                        return false;
                    }

                    header.setFilter(suggestion.suggested_filters, true);
                    return true;
                }

                return false;
            }
            case R.id.suggestion_close: {
                // Removes the suggestion row at its adapter position and redraws the full list.
                final int position = adapter.getPosition(v);
                adapter.removeAt(position);
                adapter.notifyDataSetChanged();
                return true;
            }
        }

        return false;
    }

    public boolean onBackPressed() {
        // Returns true only when the header consumed the press by closing or resetting a filter
        // panel. The activity handles every other case.
        return mHeaderWidget != null && mHeaderWidget.onBackPressed();

    }

    // endregion UI
    // region DATA

    @Override
    public void onLoadMore(final int page) {
        // The live header filter is sent as is. Every page of one search shares this same object
        // until the header replaces it.
        final SearchFilter filter = mHeaderWidget.getFilter();
        if (filter == null) {
            return;
        }

        // Each call stores a fresh UUID and captures it in the callback. processResults compares
        // references, so only the newest request's response is applied. For example, if page 1 of
        // an old query answers after a new query was sent, it is dropped.
        final UUID requestId = mRequestId = UUID.randomUUID();
        // Starts a search session once per filter, so later pages of the same search send the same
        // session. SearchesManager.add may already have set one from onDone.
        if (!filter.hasSession()) {
            filter.startSession();
        }

        mClient.searchUniversal(filter, page).enqueue(new Callback<SearchUniversalResponse>() {
            @Override
            public void onResponse(Call<SearchUniversalResponse> call, Response<SearchUniversalResponse> response) {
                // Adapter count and header state are read when the response arrives, not when the
                // request was sent. The insert position therefore matches the list as it is now.
                processResults(mAdapter.getItemCount(), page, call, response, null, filter, mHeaderWidget.isFilterEmpty(), mHeaderWidget.isNameFocused(), requestId);
                mPullRefreshView.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<SearchUniversalResponse> call, Throwable t) {
                mPullRefreshView.setRefreshing(false);
                processResults(mAdapter.getItemCount(), page, call, null, t, filter, mHeaderWidget.isFilterEmpty(), mHeaderWidget.isNameFocused(), requestId);
            }
        });
    }

    private void processResults(int adapterCount, int page, Call<SearchUniversalResponse> call, Response<SearchUniversalResponse> response, Throwable t, SearchFilter filter, boolean isFilterEmpty, boolean isNameFocused, UUID requestId) {
        if (mRequestId != requestId) {
            return;
        }

        // When the filter is empty and the user is focused in the name field, the response is
        // dropped. The empty widget is shown and paging stops, which keeps recents visible while
        // typing a new query.
        if (isFilterEmpty && isNameFocused) {
            toggleEmpty(true);
            mScrollListener.stopLoading(false);
            return;
        } else {
            toggleEmpty(false);
        }

        final List<Object> list = new ArrayList<>();
        if ((t == null) && (response != null) && response.isSuccessful()) {
            SearchUniversalResponse body = response.body();
            if (body == null) {
                // A successful response with no body stops paging and adds no rows.
                mScrollListener.stopLoading(false);
                return;
            }

            if (mAdapter != null) {
                // Stores the offset between server and device clocks. Item clicks later use it to
                // decide whether a product is future or past.
                mAdapter.setServerTimeDifference(APIServerTimeInterceptor.getServerTimeDifference(response, Calendar.getInstance()));
            }

            // Page 1 starts with the category chips, then at most one suggestion row, then a typo
            // row when there are no results. Later pages append results only.
            if (page == 1) {
                final SearchAdapter.Categories categories = new SearchAdapter.Categories();
                categories.setTypes(filter.types);

                list.add(categories);

                // A deeplink suggestion row appears only when the body has no filter suggestion.
                // Each suggestion row is a JSON copy of the whole body with the other mode's
                // fields nulled, so a row carries a single mode. Because of that condition, at
                // most one suggestion row is added per page 1.
                if (body.hasSuggestedDeeplink() && !body.hasSuggesterFilters()) {
                    categories.setNextToSuggestedFilter(true);

                    final SearchSuggestion suggestionDeeplink = SearchSuggestion.fromJson(body.toJson(), SearchSuggestion.class);
                    suggestionDeeplink.suggested_filters_name = null;
                    suggestionDeeplink.suggested_filters = null;
                    suggestionDeeplink.setNextToSuggestedFilters(body.hasSuggesterFilters());
                    list.add(suggestionDeeplink);
                }
                if (body.hasSuggesterFilters()) {
                    categories.setNextToSuggestedFilter(true);

                    final SearchSuggestion suggestionFilter = SearchSuggestion.fromJson(body.toJson(), SearchSuggestion.class);
                    suggestionFilter.suggested_deeplink = null;
                    suggestionFilter.suggested_deeplink_name = null;
                    list.add(suggestionFilter);
                }

                // An empty result adds a typo row with the server's did-you-mean text. When there
                // was no query text, the row shows the filter's summary text instead and is
                // flagged no_query.
                if (body.isEmpty()) {
                    final SearchAdapter.Typo typo = new SearchAdapter.Typo();
                    typo.did_you_mean = body.did_you_mean;
                    typo.query = filter.getQuery();
                    if (TextUtils.isEmpty(typo.query)) {
                        typo.query = filter.getSummaryText(mVariables, mLang, mPresets, false);
                        typo.no_query = true;
                    }
                    list.add(typo);
                }
            }

            boolean adding = true;
            // Event-only searches split upcoming from past results. Before the first past result,
            // a report button and a past-events section header are inserted once. For example, [A
            // future, B future, C past, D past] becomes A, B, ReportButton, header, C, D. Once the
            // header is in, later pages skip the check entirely.
            if (filter.typesCount() == 1 && filter.hasTypeEvent()) {
                for (SearchResult result : body.results) {
                    if (!mPastHeaderAdded && adding) {
                        final boolean past = result.isPast();
                        adding = !past;
                        if (past) {
                            mPastHeaderAdded = true;

                            list.add(new SearchAdapter.ReportButton(getTerm(), true));
                            list.add(new SearchAdapter.SectionHeader(getString(R.string.search_title_universal_past_events), false));
                        }
                    }

                    list.add(result);
                }

                // An empty event-only page with no past header yet still gets a report button, so
                // the user can report a missing event.
                if (body.isEmpty() && !mPastHeaderAdded) {
                    list.add(new SearchAdapter.ReportButton(getTerm(), true));
                }
            } else if (filter.typesCount() == 1 && filter.hasTypeTicket()) {
                // Ticket-only searches skip null results and mark every row to display and open as
                // a product.
                for (SearchResult result : body.results) {
                    if (result == null) {
                        continue;
                    }

                    result.showAsProduct(true);
                    list.add(result);
                }

                if (body.isEmpty()) {
                    list.add(new SearchAdapter.ReportButton(getTerm(), false));
                }
            } else {
                // Mixed or other single-type searches add results as they come. An empty page gets
                // an invite button when the only type is pages, and a report button otherwise.
                list.addAll(body.results);

                if (body.isEmpty()) {
                    if (filter.typesCount() == 1 && filter.hasTypePage()) {
                        list.add(new SearchAdapter.InviteButton());
                    } else {
                        list.add(new SearchAdapter.ReportButton(getTerm(), false));
                    }
                }
            }

            // Rows are appended after the old count, and exactly that range is announced as
            // inserted. For example, 20 existing rows plus 11 new ones report an insert of 11 at
            // position 20.
            mAdapter.addAll(list);
            mAdapter.notifyItemRangeInserted(adapterCount, list.size());

            // An empty page means the results have run out, so no further pages are requested.
            if (body.isEmpty()) {
                mScrollListener.stopLoading(false);
            }

            mScrollListener.setLoaded(mRecycler);
            return;
        }

        // Failure path: an unsuccessful HTTP response is logged with its body text, a thrown error
        // is logged as is, a generic error toast is shown and paging stops.
        if (t == null) {
            APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
        } else {
            APIFabricLoggingInterceptor.logAPIException(call.request(), t);
        }

        showUnknownAPIError();

        mScrollListener.stopLoading(false);
    }

    // endregion DATA
    // region EVENTS

    @Subscribe
    public void onPresets(SearchPresetsResponse presets) {
        // Called directly from onCreateView with the value scheduleGet returns, and later by the
        // bus while the fragment is registered between onResume and onPause. A null value leaves
        // the current presets in place.
        if (presets == null) {
            return;
        }

        mPresets = presets;

        mHeaderWidget.setPresets(mPresets);
        mEmptyWidget.setPresets(mPresets);
    }

    @Subscribe
    public void onLikedChanged(CommunityStatusRepository.RequestViewUpdate update) {
        if (update != null && mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    // endregion EVENTS
    // region INSTANCE CALLBACKS

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the live filter under the argument key so HeaderWidget restores it on recreation.
        if (mHeaderWidget != null) {
            mHeaderWidget.onSaveInstanceState(outState);
        }

        super.onSaveInstanceState(outState);
    }

    // endregion INSTANCE CALLBACKS
    // region HANDLERS

    @Override
    public void onDone(SearchFilter filter) {
        // Receives every finished filter from the header. It returns to the search section and
        // records the filter in the history. An empty filter then shows the empty widget instead
        // of refreshing.
        if (mAdapter == null || mScrollListener == null) {
            return;
        }

        mHeaderWidget.toggleView(R.string.search);

        // Recording happens before the search starts. SearchesManager.add may give the live filter
        // a new session, which the first onLoadMore then sends.
        SearchesManager.instance().add(filter, mVariables, mLang, mPresets);

        if (mHeaderWidget.isFilterEmpty()) {
            toggleEmpty(true);
        } else {
            onRefresh();
        }
    }

    @Override
    public void onRefresh() {
        // Starts a fresh result set. It clears the past-header flag, shows the list with its
        // spinner, resets and resumes paging, and empties the adapter before the scroll listener
        // is marked loaded.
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

    // endregion HANDLERS
    // region ACTIVITY CALLBACKS

    @Override
    public void onResume() {
        super.onResume();

        // The bus subscription only lasts between onResume and onPause, which bounds when
        // onPresets and onLikedChanged can be called from the bus.
        BusProvider.instance().register(this);

        if (mKeyboardListener != null) {
            mKeyboardListener.attach();
        }
        if (mHeaderWidget != null) {
            mHeaderWidget.onResume();
        }
        if (mEmptyWidget != null) {
            // EmptyWidget.onResume rebuilds the recent-search rows, so searches added elsewhere
            // appear on return.
            mEmptyWidget.onResume();
        }
        if (mAdapter != null) {
            // Redraws rows so like, attend and interested states changed on other screens show up.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        if (mKeyboardListener != null) {
            mKeyboardListener.detach();
        }
        if (mEmptyWidget != null) {
            mEmptyWidget.onPause();
        }

        BusProvider.instance().unregister(this);

        super.onPause();
    }

    // endregion ACTIVITY CALLBACKS
    // region HELPERS

    private void toggleEmpty(boolean toggle) {
        // Shows either the empty widget or the results list. Whenever the empty widget is shown,
        // it is rebuilt from the current history and presets.
        mEmptyWidget.toggle(toggle);

        ViewHelper.setVisible(mPullRefreshView, !toggle);
        if (toggle) {
            mEmptyWidget.onRefresh();
        }
    }

    public void onSpeech(String term) {
        if (mHeaderWidget != null) {
            // Voice input is passed to the header. There it goes through the delayed text watcher
            // and starts a search like typed text.
            mHeaderWidget.onSpeech(term);
        }
    }

    public void onLocate() {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        final LocationBase location = new LocationBase();
        // Fills the location from the device. If that fails, a dialog offers to open GPS settings
        // and shows a toast when no settings screen could be started.
        if (!LocationHelper.fillLocation(context, true, location)) {
            final WinGameTicketNoLocationDialog dialog = new WinGameTicketNoLocationDialog(context, new SuccessHandler() {
                @Override
                public void onSuccess() {

                    if (context == null) {
                        return;
                    }

                    if (!LocationHelper.startGPSSettings(context)) {
                        Toast.makeText(context, R.string.error_no_gps_settings, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure() {

                }
            });
            dialog.show();
            return;
        }

        // A found location becomes the filter's city, country and coordinates. No search is fired
        // here; the user applies the filter.
        mHeaderWidget.setFilterLocation(location);
    }

    /**
     * These three callbacks cast the host to BaseActivity and let it show the location-permission
     * rationale, denial and never-ask messages.
     */
    public void showRationaleForLocation(final PermissionRequest request) {
        ((BaseActivity) getActivity()).showRationaleForLocation(request);
    }

    public void showDeniedForLocation() {
        ((BaseActivity) getActivity()).showDeniedForLocation();
    }

    public void showNeverAskForLocation() {
        ((BaseActivity) getActivity()).showNeverAskForLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards permission results to SearchFragmentPermissionsDispatcher, which the locate
        // button also uses to call onLocate behind a permission check.
        SearchFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    // endregion HELPERS
    // region STATISTICS

    @Override
    public String getStatEventName() {
        // Name sent with this screen's statistics events. Statistics are not sent when switching
        // tabs.
        return "Search";
    }

    @Override
    public boolean isSendingStatsOnChangingTab() {
        return false;
    }

    // endregion STATISTICS
    // region API CALLBACKS

    @Override
    public void onFailure(Throwable t) {

    }

    @Override
    public void onFinishLoading(boolean finished) {

    }

    @Override
    public void setProgressText(int text) {

    }

    // endregion API CALLBACKS
    // region NESTED
    // region HEADER

    private static class HeaderWidget implements View.OnClickListener, DoneHandler<AutocompleteCityEntry>,
            com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener {

        // region PROPERTIES

        private final View mFocusThief;
        private final String mToken;
        private final SearchActivity mActivity;
        private final SearchFragment mFragment;
        private final View mRoot;
        private final View mEmpty;
        private final View mResults;
        private final View mVoiceButton;
        // region TITLE
        private final View mTitleContainer;
        private final TextView mTitleText;
        private final View mTitleBack;
        private final View mTitleFill;
        // endregion TITLE
        // region NAME
        private final View mNameContainer;
        private final View mNameClear;
        private final EditText mNameText;
        private final DelayedTextWatcher mNameTextWatcher;
        private final TextView mNameTag;
        // endregion NAME
        // region FILTER
        private final View mFilterButton;
        private final ImageView mFilterButtonIcon;
        private final NestedScrollView mFilterContainer;
        private final View mClearFilters;
        private TextView mFilterBadge;
        // region NEAR
        private final View mNearClear;
        private final View mNearLocate;
        private final AutoCompleteTextView mNearText;
        private final AppicGeocoderAutocompleteCity mCityAutocomplete;
        private final TextThumbSeekBar mRangeSeekBar;
        // endregion NEAR
        // region DATE
        private final View mDateFilters;
        private final ViewGroup mDateFiltersList;
        private final View mStartDateClear;
        private final TextView mStartDate;
        private final View mEndDateClear;
        private final TextView mEndDate;
        // endregion DATE
        // region MUSIC STYLES
        private final MusicStylesWidget mMusicStylesHighlightedWidget;
        private final RecyclerView mMusicStylesFull;
        private final View mMusicStylesShowAll;
        // endregion MUSIC STYLES
        // region TAGS
        private final View mTags;
        private final View mTagsShowAll;
        private final ViewGroup mTagsList;
        // endregion TAGS
        // region TAGS FULL
        private final View mTagsFull;
        private final ViewGroup mTagsFullList;
        private final View mFilterActionsContainer;
        private final View mApplyButton;
        // endregion TAGS FULL
        // endregion FILTER

        // region DATA

        private final DoneHandler<SearchFilter> mListener;
        /**
         * The single live filter. setFilterData fills every header view from it, each control
         * writes straight back into it, and setFilter replaces it. The same object reaches the
         * fragment through mListener.onDone.
         */
        private SearchFilter mFilter;
        private SearchPresetsResponse mPresets;

        // endregion DATA
        // region CREATION

        public HeaderWidget(View root, SearchActivity activity, SearchFragment fragment, Bundle savedInstanceState, final SearchFilter filter, String token, DoneHandler<SearchFilter> listener) {
            // properties
            mActivity = activity;
            // The given filter is taken first, or a default when it is null.
            mFragment = fragment;

            // data
            mFilter = filter;
            if (mFilter == null) {
                mFilter = buildFilter(null);
            }
            // Saved state is read after the constructor argument, so a filter from
            // savedInstanceState replaces the one passed in.
            onLoadInstanceState(savedInstanceState);
            mToken = token;
            mListener = listener;

            // region UI
            // region MAIN

            mFocusThief = root.findViewById(R.id.focus_thief);
            mRoot = root;

            mEmpty = root.findViewById(R.id.pull_empty);
            mResults = root.findViewById(R.id.pull);

            mVoiceButton = root.findViewById(R.id.search_voice);

            // endregion MAIN
            // region TITLE

            mTitleContainer = root.findViewById(R.id.title_row);
            mTitleText = root.findViewById(R.id.title);
            mTitleBack = root.findViewById(R.id.back);
            mTitleFill = root.findViewById(R.id.title_fill);

            // endregion TITLE
            // region NAME

            // main
            mNameContainer = root.findViewById(R.id.search_container);
            mNameClear = root.findViewById(R.id.search_clear);

            // text
            mNameText = root.findViewById(R.id.search);
            // Shows the clear and voice buttons for the search field. When the watcher reports
            // them visible and the filter is limited to events, the event ids are dropped and the
            // event tag is hidden, so typed text searches broadly.
            mNameText.addTextChangedListener(new ClearTextWatcher(mNameClear, mVoiceButton) {
                @Override
                protected void onVisibilityChanged(boolean anyVisible) {
                    super.onVisibilityChanged(anyVisible);

                    if (!anyVisible || mFilter == null) {
                        return;
                    }

                    if (mFilter.hasEventId()) {
                        mFilter.setEventIds(null);
                        updateNameTag(false);
                    }
                }
            });
            // Waits 500 ms after the last edit before writing the text into the query. For
            // example, typing "tech" and pausing sets the query to "tech" and starts a search, but
            // only when no filter, tag or music panel is open. Text that matches the query,
            // including empty matching empty, does nothing.
            mNameTextWatcher = new DelayedTextWatcher(activity, 500) {
                @Override
                public void afterTextChangedDelayed() {
                    if (mFilter == null) {
                        return;
                    }

                    final String text = ViewHelper.getText(mNameText);
                    final String filterText = mFilter.getQuery();
                    if (TextUtils.isEmpty(filterText) && TextUtils.isEmpty(text)) {
                        return;
                    }
                    if (TextUtils.equals(filterText, text)) {
                        return;
                    }

                    mFilter.setQuery(text);

                    if (!isFilterVisible() && !isMusicStylesVisible() && !isTagsVisible() && mListener != null) {
                        mListener.onDone(mFilter);
                    }
                }
            };
            mNameText.addTextChangedListener(mNameTextWatcher);
            mNameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only a hardware Enter key event triggers this. Editor actions with no
                    // KeyEvent return false and are left to the default handling.
                    if ((event == null) || (event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
                        return false;
                    }

                    // pressed Enter
                    if (mFilter == null) {
                        return false;
                    }

                    // Enter writes the query at once without waiting for the delay. It redraws the
                    // form and clears focus, then starts the search under the same rule that no
                    // filter panel is open.
                    mFilter.setQuery(ViewHelper.getText(mNameText));
                    setFilterData();

                    clearFocus();
                    if (!isFilterVisible() && !isMusicStylesVisible() && !isTagsVisible() && mListener != null) {
                        mListener.onDone(mFilter);
                    }
                    return true;
                }
            });

            // tag
            mNameTag = root.findViewById(R.id.search_multiple_events_tag);

            // endregion NAME
            // region FILTERS

            mFilterButton = root.findViewById(R.id.filters_button);
            mFilterButtonIcon = root.findViewById(R.id.filters_icon);
            mFilterBadge = root.findViewById(R.id.filters_count);

            // main
            mFilterContainer = root.findViewById(R.id.filter_container);
            mClearFilters = root.findViewById(R.id.action_clear_filters);

            // region NEAR

            // main
            mNearClear = root.findViewById(R.id.near_clear);

            // locate
            mNearLocate = root.findViewById(R.id.locate_button);

            // text
            mNearText = root.findViewById(R.id.near);
            mNearText.addTextChangedListener(new ClearTextWatcher(mNearClear, mNearLocate));
            mNearText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if ((event == null) || (event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
                        return false;
                    }

                    // pressed Enter
                    if (mFilter == null) {
                        return false;
                    }

                    // Coordinates are cleared before geocoding the typed city, so old coordinates
                    // never survive. If LocationHelper finds none, a toast reports that the city
                    // was not found and the form is left as typed.
                    mFilter.setLat(null);
                    mFilter.setLon(null);
                    mFilter.setCity(mNearText.getText().toString());
                    LocationHelper.fillLatLonFromCity(v.getContext(), mFilter);

                    if (!mFilter.hasLocation()) {
                        Toast.makeText(v.getContext(), R.string.error_city_not_found, Toast.LENGTH_SHORT).show();
                    } else {
                        setFilterData();
                        clearFocus();
                    }

                    return true;
                }
            });

            // autocomplete
            mCityAutocomplete = new AppicGeocoderAutocompleteCity(root.getContext());
            // City predictions chosen from the dropdown arrive in onDone(AutocompleteCityEntry).
            mCityAutocomplete.setPredictionHandler(this);
            mCityAutocomplete.connect(mNearText);

            // range
            mRangeSeekBar = root.findViewById(R.id.range);
            // The seek bar moves over the indices of DISTANCES, 0 to 12. Index 0 holds -1, for no
            // distance, and index 7 holds 10.
            mRangeSeekBar.setMax(DISTANCES.length - 1);
            mRangeSeekBar.setProgress(getRangeProgress(mFilter));
            mRangeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (mFilter == null) {
                        return;
                    }

                    // Each progress step writes the matching distance into the filter. Releasing
                    // the thumb also fills in a default location and updates the badge.
                    updateRange(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (mFilter == null) {
                        return;
                    }

                    updateRange(seekBar.getProgress());
                    fixFilterLocationDistance(mFilter);
                    updateFilterBadge();
                }
            });
            mRangeSeekBar.setTextFormatter(new TextThumbSeekBar.ProgressTextFormatter() {
                @Override
                public String format(int progress) {
                    // The thumb label is the display text for the distance at that index, such as
                    // index 8 for 15.
                    return SearchFilter.getDistanceDisplay(DISTANCES[progress]);
                }
            });
            mRangeSeekBar.getTextPaint().setColor(ContextCompat.getColor(activity, R.color.gray_22));
            mRangeSeekBar.getTextPaint().setTypeface(Maison.getInstance().getRegular(activity.getAssets()));
            mRangeSeekBar.setTextOffsetY(Tools.dpToPx(14));
            ViewHelper.setProgressColor(mRangeSeekBar, R.color.appic);
            // Writes the starting index back into the filter. A distance missing from DISTANCES,
            // such as 3, maps to index 0 and so becomes -1.
            updateRange(mRangeSeekBar.getProgress());

            // endregion NEAR
            // region DATE

            // main
            mDateFilters = root.findViewById(R.id.date_filters_container);
            mDateFiltersList = root.findViewById(R.id.date_filters);

            // from
            mStartDateClear = root.findViewById(R.id.from_clear);
            mStartDate = root.findViewById(R.id.from);
            mStartDate.addTextChangedListener(new ClearTextWatcher(mStartDateClear));

            // to
            mEndDateClear = root.findViewById(R.id.to_clear);
            mEndDate = root.findViewById(R.id.to);
            mEndDate.addTextChangedListener(new ClearTextWatcher(mEndDateClear));

            // endregion DATE
            // region MUSIC STYLES

            mMusicStylesHighlightedWidget = new MusicStylesWidget(activity, root, new DoneHandler<Collection<String>>() {
                @Override
                public void onDone(Collection<String> selectedKeys) {
                    if (mFilter == null) {
                        return;
                    }

                    // An empty or null selection is stored as null rather than an empty list.
                    mFilter.music_styles = selectedKeys == null || selectedKeys.isEmpty() ? null : new ArrayList<>(selectedKeys);
                }

                @Override
                public void onFailure(Throwable t) {

                }
            });
            // Presets are still null at this point. setPresets later reloads the chips when
            // presets arrive.
            mMusicStylesHighlightedWidget.setPresets(mPresets, mFilter, true);
            mMusicStylesFull = root.findViewById(R.id.recycler_music_styles_full);
            mMusicStylesShowAll = root.findViewById(R.id.action_show_all_music_styles);

            // endregion MUSIC STYLES
            // region TAGS

            // main
            mTags = root.findViewById(R.id.tags_container);
            mTagsShowAll = root.findViewById(R.id.action_show_all_tags);

            // tags
            mTagsList = root.findViewById(R.id.tags);

            // endregion TAGS
            // region TAGS FULL

            // main
            mTagsFull = root.findViewById(R.id.tags_full_container);

            // tags
            mTagsFullList = root.findViewById(R.id.tags_full);

            // endregion TAGS FULL
            // region ACTIONS

            // main
            mFilterActionsContainer = root.findViewById(R.id.filter_actions_container);

            // apply
            mApplyButton = root.findViewById(R.id.action_apply);

            // endregion ACTIONS
            // endregion FILTERS

            // hooks
            ViewHelper.setClickListener(mMusicStylesShowAll, this);
            // Header buttons share this widget as click listener, and onClick tells them apart by
            // view id.
            ViewHelper.setClickListener(this,
                    mTitleContainer, mVoiceButton, mNameClear, mNameTag,
                    mFilterButton, mClearFilters,
                    mNearClear, mNearLocate, mStartDateClear, mStartDate, mEndDateClear, mEndDate,
                    mTagsShowAll, mApplyButton);

            // The first fill detaches the query watcher so restoring the query text does not
            // schedule a search. It forces the small music-style row to be built.
            setFilterData(true, false, true);
            updateFilterBadge();

            // Starts with no text field focused and the keyboard hidden.
            clearFocus();
            // endregion UI
        }

        public void setTitle(String title, boolean backToo) {
            // With the back arrow shown, the filler view is hidden, and the reverse.
            ViewHelper.set(mTitleText, title);
            ViewHelper.setVisible(mTitleBack, backToo);
            ViewHelper.setVisible(mTitleFill, !backToo);
        }

        public boolean isBackVisible() {
            // The title row and the cancel action act as back only when the back arrow is visible.
            return ViewHelper.anyVisible(mTitleBack);
        }

        // endregion CREATION
        // region API/SPEECH

        public void onSpeech(String term) {
            updateNameText(term, false);
        }

        public String getToken() {
            return mToken;
        }

        // endregion API/SPEECH
        // region TEXT

        private void updateNearText(String text, boolean ignoreListener) {
            if (ignoreListener) {
                // Detaches the city autocomplete while the text is set in code, then reattaches
                // it. Setting the text therefore does not go through the autocomplete.
                mCityAutocomplete.disconnect(mNearText, false);
            }

            ViewHelper.set(mNearText, text, "");

            if (ignoreListener) {
                mCityAutocomplete.connect(mNearText);
            }
        }

        private void updateNameText(String text, boolean ignoreListener) {
            // With ignoreListener true, the delayed watcher is removed while the text is set, so
            // no query update or search is scheduled. Without it, the watcher still does nothing
            // when the text equals the filter's query.
            if (ignoreListener) {
                mNameText.removeTextChangedListener(mNameTextWatcher);
            }

            ViewHelper.set(mNameText, text, "");

            if (ignoreListener) {
                mNameText.addTextChangedListener(mNameTextWatcher);
            }
        }

        // endregion TEXT
        // region VIEW

        public void toggleView(@StringRes int section) {
            // Shows one section at a time: search, filters, tags or music styles. It sets the
            // title and back arrow, the visible container, the filter action bar and the
            // activity's bottom toolbar, which shows only for search.
            if (mActivity == null) {
                return;
            }

            mActivity.setBackgroundColor(section == R.string.search || section == R.id.music_styles ? R.color.appic_bg : R.color.text_light);

            boolean anyFilter = section == R.string.filters || section == R.string.tags || section == R.string.music_styles;
            setTitle(mActivity.getString(section), anyFilter);

            ViewHelper.setVisible(mNameContainer, section == R.string.search);
            ViewHelper.setVisible(mResults, section == R.string.search);

            ViewHelper.setVisible(mFilterContainer, section == R.string.filters);
            ViewHelper.setVisible(mTagsFull, section == R.string.tags);
            ViewHelper.setVisible(mMusicStylesFull, section == R.string.music_styles);

            toggleFilterBottomToolbar(section == R.string.filters || section == R.string.tags || section == R.string.music_styles);

            // Every non-search section hides the empty widget's view.
            if (section != R.string.search) {
                ViewHelper.setVisible(mEmpty, false);
            }

            updateFilterBadge();

            mActivity.toggleBottomToolbar(section == R.string.search);
        }

        public void toggleFilterBottomToolbar(boolean show) {
            ViewHelper.setVisible(mFilterActionsContainer, show);
        }

        public boolean isFilterVisible() {
            return ViewHelper.anyVisible(mFilterContainer);
        }

        public boolean isTagsVisible() {
            return ViewHelper.anyVisible(mTagsFull);
        }

        public boolean isMusicStylesVisible() {
            return ViewHelper.anyVisible(mMusicStylesFull);
        }

        // endregion VIEW
        // region LOCATION

        private void clearFilterLocation() {
            // Clears city, country and coordinates but keeps the distance. The near_clear click
            // also resets the distance.
            if (mFilter == null) {
                return;
            }

            mFilter.setCity(null);
            mFilter.setCountry_name(null);
            mFilter.setCountry(null);
            mFilter.setLon(null);
            mFilter.setLat(null);
        }

        // endregion LOCATION
        // region RANGE

        public View getRoot() {
            return mRoot;
        }

        /**
         * progress must be a valid index into DISTANCES, 0 to 12. Values outside that range are
         * not checked here.
         */
        private void updateRange(int progress) {
            mFilter.setDistance(DISTANCES[progress]);
        }

        /**
         * Maps a distance to its index. Zero or negative distances map to index 0, and a value not
         * in the table also falls back to 0. For example, 25 gives index 9 and 0 gives index 0.
         */
        private static int getRangeProgress(SearchFilter filter) {
            double distance = filter.getDistance();
            if (distance <= 0) {
                distance = -1d;
            }

            for (int i = 0; i < DISTANCES.length; i++) {
                if (DISTANCES[i] == distance) {
                    return i;
                }
            }

            return 0;
        }

        // endregion RANGE
        // region FORM

        public void setFilter(SearchFilter filter, boolean fireChanges) {
            // Replaces the live filter, or uses a default one for null, redraws the whole form and
            // hides the keyboard. Only with fireChanges true is the fragment told to record it and
            // search.
            mFilter = filter;
            if (filter == null) {
                mFilter = buildFilter(null);
            }

            setFilterData();
            clearFocus();

            if (fireChanges && mListener != null) {
                mListener.onDone(mFilter);
            }
        }

        private void setFilterData() {
            setFilterData(false, false, false);
        }

        /**
         * Order matters here. The location and distance defaults are fixed before the range bar
         * reads the distance, so a location without a distance shows 10 (index 7). Date presets
         * are matched before fixDates adjusts the dates, and the badge is recounted last from the
         * final filter.
         */
        private void setFilterData(boolean ignoreQueryWatcher, boolean ignoreMusicStylesSmallUpdate, boolean updateMusicStylesSmall) {
            if (mFilter == null) {
                return;
            }

            fixFilterLocationDistance(mFilter);

            updateNameText(mFilter.getQuery(), ignoreQueryWatcher);
            updateNameTag(mFilter.hasEventId());

            updateNearText(mFilter.getCity(), true);
            mRangeSeekBar.setProgress(getRangeProgress(mFilter));
            updateRange(mRangeSeekBar.getProgress());

            selectDatePreset();
            mFilter.fixDates();
            ViewHelper.set(mStartDate, mFilter.getDateFromCalendar(), BaseApplication.PlaneDateFormat, "");
            ViewHelper.set(mEndDate, mFilter.getDateToCalendar(), BaseApplication.PlaneDateFormat, "");

            mMusicStylesHighlightedWidget.setPresets(mPresets, mFilter, updateMusicStylesSmall);

            selectTags();

            updateFilterBadge();
        }

        private void updateNameTag(boolean anyEvent) {
            // The event tag and the hint are exclusive. When the filter is limited to events, the
            // tag shows and the hint is emptied.
            ViewHelper.setHint(mNameText, ViewHelper.setVisible(mNameTag, anyEvent) ? R.string.empty : R.string.search_universal_hint);
        }

        /**
         * Keeps location and distance consistent. A distance without a city takes city and
         * coordinates from the logged-in user, when there is one. A location without a distance
         * gets 10 km, so choosing a city alone searches within 10.
         */
        private void fixFilterLocationDistance(SearchFilter filter) {
            if (filter == null) {
                return;
            }

            if (filter.hasDistance() && !filter.hasCity()) {
                if (mActivity != null) {
                    LoginResponse login = Session.instance().get();
                    if (login != null) {
                        filter.setCity(login.getCity());
                        filter.setLon(login.getLon());
                        filter.setLat(login.getLat());
                    }
                }
            }

            if (filter.hasLocation() && !filter.hasDistance()) {
                filter.setDistance(10d);
            }
        }

        // endregion FORM
        // region FILTER/CLICKS

        private void clearFocus() {
            // Moving focus to the invisible focus-thief view takes it off every text field before
            // the keyboard is hidden.
            mNameText.clearFocus();
            mFocusThief.requestFocus();

            BaseActivity.hideKeyboard(getActivity());
        }

        private void onLoadInstanceState(Bundle savedInstanceState) {
            if (savedInstanceState == null) {
                return;
            }

            // The saved filter replaces the current one. buildFilter falls back to a default when
            // the Bundle lacks the key.
            mFilter = buildFilter(savedInstanceState);
        }

        public void onSaveInstanceState(Bundle outState) {
            outState.putSerializable("com.bravelin.extra.DATA", mFilter);
        }

        @Override
        public void onClick(View v) {
            // Each case updates the live filter or the visible section. Only search_clear,
            // action_clear_filters, action_apply (from the filters section) and
            // search_multiple_events_tag call the listener, so other edits wait for Apply.
            switch (v.getId()) {
                case R.id.title_row: {
                    if (!isBackVisible()) {
                        return;
                    }

                    clearFocus();
                    mActivity.onBackPressed();
                    break;
                }
                case R.id.filters_button:
                case R.id.action_filter: {
                    clearFocus();
                    setFilterData(false, false, true);
                    toggleView(R.string.filters);
                    break;
                }
                case R.id.search_voice: {
                    mActivity.promptSpeechInput();
                    break;
                }
                case R.id.search_clear: {
                    // Clears the query and starts a search at once. The final setFilter fires
                    // onDone with the same filter.
                    mFilter.setQuery(null);
                    setFilterData();
                    clearFocus();
                    setFilter(mFilter, true);
                    break;
                }
                case R.id.date_filter: {
                    // Date preset chips work as a toggle. Clicking a new preset copies its from
                    // and to dates and its name, while clicking the selected preset again, or one
                    // without a name, clears the date range.
                    SearchDateRange preset = (SearchDateRange) ViewHelper.getTag(v, SearchDateRange.class);

                    if (mFilter == null) {
                        mFilter = getDefaultFilter();
                    }

                    if (preset == null || TextUtils.isEmpty(preset.preset_name) || TextUtils.equals(mFilter.date_preset_name, preset.preset_name)) {
                        mFilter.setFrom(null);
                        mFilter.setTo(null);
                        mFilter.date_preset_name = null;
                    } else {
                        mFilter.setFrom(preset.date_from);
                        mFilter.setTo(preset.date_to);
                        mFilter.date_preset_name = preset.preset_name;
                    }

                    setFilterData();
                    clearFocus();
                    break;
                }
                case R.id.action_show_all_music_styles: {
                    clearFocus();
                    toggleView(R.string.music_styles);
                    break;
                }
                case R.id.action_show_all_tags: {
                    clearFocus();
                    toggleView(R.string.tags);
                    break;
                }
                case R.id.tag: {
                    SearchTag tag = (SearchTag) ViewHelper.getTag(v, SearchTag.class);

                    // Toggles the tag's key in the filter. setFilterData then recolours the chips
                    // in both tag lists.
                    mFilter.toggleTag(tag.key);

                    setFilterData();
                    clearFocus();
                    break;
                }
                case R.id.to: {
                    clearFocus();
                    final Calendar calendar1 = mFilter.getDateToCalendar();
                    final Calendar date1 = (calendar1 == null ? Calendar.getInstance() : calendar1);
                    // The picker opens on the current end date, or today when none is set. Its
                    // fragment tag "to" tells onDateSet which end it edits.
                    final com.wdullaer.materialdatetimepicker.date.DatePickerDialog dialog = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(this, date1.get(Calendar.YEAR), date1.get(Calendar.MONTH), date1.get(Calendar.DAY_OF_MONTH));
                    dialog.setAccentColor(ContextCompat.getColor(mActivity, R.color.appic));
                    dialog.setFirstDayOfWeek(Calendar.MONDAY);
                    dialog.show(getActivity().getSupportFragmentManager(), "to");
                    // Only when an end date exists does the cancel button read Clear, and
                    // cancelling then removes that date. The preset name is re-derived from the
                    // remaining dates.
                    if (mFilter.getDateToCalendar() != null) {
                        dialog.setCancelText(R.string.clear);
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (mFilter == null) {
                                    return;
                                }

                                mFilter.setTo(null);
                                mFilter.ensureDatePresetName(mPresets);
                                setFilterData();
                            }
                        });
                    }
                    break;
                }
                case R.id.to_clear: {
                    if (mFilter == null) {
                        return;
                    }

                    // The clear icon removes the end date without opening the picker.
                    mFilter.setTo(null);
                    mFilter.ensureDatePresetName(mPresets);
                    setFilterData();
                    clearFocus();
                    break;
                }
                case R.id.from: {
                    clearFocus();
                    final Calendar calendar2 = mFilter.getDateFromCalendar();
                    final Calendar date2 = (calendar2 == null ? Calendar.getInstance() : calendar2);
                    final com.wdullaer.materialdatetimepicker.date.DatePickerDialog dialog = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(this, date2.get(Calendar.YEAR), date2.get(Calendar.MONTH), date2.get(Calendar.DAY_OF_MONTH));
                    dialog.setAccentColor(ContextCompat.getColor(mActivity, R.color.appic));
                    dialog.setFirstDayOfWeek(Calendar.MONDAY);
                    // Same flow as the end date, with the tag "from" for the start date.
                    dialog.show(getActivity().getSupportFragmentManager(), "from");

                    if (mFilter.getDateFromCalendar() != null) {
                        dialog.setCancelText(R.string.clear);
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (mFilter == null) {
                                    return;
                                }

                                mFilter.setFrom(null);
                                mFilter.ensureDatePresetName(mPresets);
                                setFilterData();
                            }
                        });
                    }
                    break;
                }
                case R.id.from_clear: {
                    if (mFilter == null) {
                        return;
                    }

                    mFilter.setFrom(null);
                    mFilter.ensureDatePresetName(mPresets);
                    setFilterData();
                    clearFocus();
                    break;
                }
                case R.id.action_clear_filters: {
                    // Resets every criterion except the query and event ids. setFilter with false
                    // followed by an explicit onDone has the same end result as setFilter with
                    // true.
                    final SearchFilter previous = getFilter();
                    final SearchFilter filter = getDefaultFilter();
                    if (previous != null) {
                        filter.setQuery(previous.getQuery());
                        filter.setEventIds(previous.event_ids);
                    }
                    setFilter(filter, false);
                    if (mListener != null) {
                        mListener.onDone(mFilter);
                    }
                    break;
                }
                case R.id.near_clear: {
                    // Clears the location and then the distance, so fixFilterLocationDistance does
                    // not set 10 again.
                    clearFilterLocation();
                    mFilter.setDistance(null);
                    setFilterData();
                    clearFocus();
                    break;
                }
                case R.id.locate_button: {
                    if (mFragment != null) {
                        // Goes through the fragment's permission dispatcher, which reaches
                        // onLocate only once location permission is granted.
                        SearchFragmentPermissionsDispatcher.onLocateWithPermissionCheck(mFragment);
                    }
                    break;
                }
                case R.id.action_cancel: {
                    if (!isBackVisible()) {
                        return;
                    }

                    clearFocus();
                    mActivity.onBackPressed();
                    break;
                }
                case R.id.action_apply: {
                    clearFocus();
                    setFilterData(false, false, true);

                    // Apply in the tags or music panel only returns to the filters section. Only
                    // Apply in the filters section sends the filter to be searched.
                    if (isTagsVisible() || isMusicStylesVisible()) {
                        toggleView(R.string.filters);
                        return;
                    }

                    if (mListener != null) {
                        mListener.onDone(mFilter);
                    }
                    break;
                }
                case R.id.search_multiple_events_tag: {
                    if (mFilter == null || !mFilter.hasEventId()) {
                        return;
                    }

                    // Removing the event tag widens the search to all events and searches again
                    // right away.
                    mFilter.setEventIds(null);

                    setFilter(mFilter, false);
                    if (mListener != null) {
                        mListener.onDone(mFilter);
                    }
                    break;
                }
            }
        }

        @Override
        public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog dialog, int year, int month, int day) {
            // The picker only gives year, month and day. These are set on the filter's existing
            // date when there is one, so its other fields stay as they were, and on today
            // otherwise.
            if (mFilter == null) {
                return;
            }

            final Calendar calendar;
            // The fragment tag given in show, "from" or "to", decides which end of the range is
            // set.
            final boolean isFrom = TextUtils.equals(dialog.getTag(), "from");
            if (isFrom) {
                calendar = mFilter.getDateFromCalendar();
            } else {
                calendar = mFilter.getDateToCalendar();
            }
            Calendar _return = (calendar == null ? Calendar.getInstance() : calendar);
            _return.set(Calendar.YEAR, year);
            _return.set(Calendar.MONTH, month);
            _return.set(Calendar.DAY_OF_MONTH, day);

            if (isFrom) {
                mFilter.setDateFrom(_return, false);
            } else {
                mFilter.setDateTo(_return, false);
            }

            // After a manual date change, the preset name is re-derived from the presets, so a
            // chip stays selected only while the dates still match it.
            mFilter.ensureDatePresetName(mPresets);
            setFilterData();
        }

        // endregion FILTER/CLICKS
        // region PERMISSIONS

        public void locateAndSearch() {
            // Blanks the stored city and country. If the filter then reports no city, it is
            // labelled with the your_location string before the form is redrawn.
            if (mFilter != null) {
                mFilter.setCity("");
                mFilter.setCountry("");
                mFilter.setCountry_name("");
            }
            if (!mFilter.hasCity()) {
                mFilter.setCity(mActivity.getString(R.string.your_location));
            }

            setFilterData();
            clearFocus();
        }

        public void setFilterLocation(ILocation location) {
            // A null location clears the filter's location object. Otherwise its city, country and
            // coordinates are copied in.
            if (mFilter == null) {
                mFilter = getDefaultFilter();
            }

            if (location == null) {
                mFilter.location = null;
            } else {
                mFilter.setCity(location.getCity());
                mFilter.setCountry(location.getCountry());
                mFilter.setCountry_name(location.getCountry_name());
                mFilter.setLat(location.getLat());
                mFilter.setLon(location.getLon());
            }

            setFilterData();
            clearFocus();
        }

        // endregion PERMISSIONS
        // region AUTOCOMPLETES

        public SearchFilter getFilter() {
            return mFilter;
        }

        @Override
        public void onDone(AutocompleteCityEntry entry) {
            if (mFilter == null) {
                mFilter = getDefaultFilter();
            }

            // A null entry installs a new empty SearchLocation. A real entry copies coordinates,
            // city, country code and translated country name.
            if (entry == null) {
                mFilter.location = new SearchLocation();
            } else {
                mFilter.setLat(entry.lat);
                mFilter.setLon(entry.lon);
                mFilter.setCity(entry.city);
                mFilter.setCountry(entry.country);
                mFilter.setCountry_name(entry.getCountryTranslation());
            }

            setFilterData();
            clearFocus();
        }

        @Override
        public void onFailure(Throwable t) {

        }

        // endregion AUTOCOMPLETES
        // region ACTIVITY CALLBACKS

        public SearchActivity getActivity() {
            return mActivity;
        }

        public void onResume() {

        }

        public void onDestroy() {

        }

        // endregion ACTIVITY CALLBACKS
        // region HELPERS

        public static SearchFilter buildFilter(Bundle bundle) {
            // Reads the filter stored under the extra key. A missing Bundle, a missing key or a
            // null value all give a new default filter.
            SearchFilter filter = null;
            if (bundle != null && bundle.containsKey("com.bravelin.extra.DATA")) {
                filter = (SearchFilter) bundle.getSerializable("com.bravelin.extra.DATA");
            }

            if (filter == null) {
                return getDefaultFilter();
            }

            return filter;
        }

        public void updateFilterBadge() {
            // The count comes from SearchFilter.getCount. At zero or below, the badge is hidden
            // and the filter button shows its plain style.
            final int badge = mFilter == null ? 0 : mFilter.getCount();
            final boolean invisible = badge <= 0;

            ViewHelper.set(mFilterBadge, String.valueOf(badge));
            ViewHelper.setVisible(mFilterBadge, !invisible);
            ViewHelper.setBackgroundResource(mFilterButton, invisible ? R.drawable.bg_white_64dp : R.drawable.bg_appic_64dp);
            ViewHelper.setTint(mFilterButtonIcon, invisible ? R.color.text : R.color.text_light);
        }

        // endregion HELPERS

        public boolean onBackPressed() {
            // Back closes the tags or music panel into filters first. In the filters section it
            // resets all criteria except the query and event ids and searches again. In the search
            // section it returns false.
            if (isTagsVisible() || isMusicStylesVisible()) {
                toggleView(R.string.filters);
                return true;
            }
            if (isFilterVisible()) {
                final SearchFilter previous = getFilter();
                final SearchFilter filter = getDefaultFilter();
                if (previous != null) {
                    filter.setQuery(previous.getQuery());
                    filter.setEventIds(previous.event_ids);
                }
                setFilter(filter, true);
                return true;
            }
            return false;
        }

        public boolean isFilterEmptyIncludingType() {
            // Unlike isFilterEmpty, a filter with only types chosen counts as non-empty here.
            // onViewCreated uses this, so a search with only types still loads its first page.
            return mFilter == null || (mFilter.isEmpty() && !mFilter.hasType());
        }

        public boolean isFilterEmpty() {
            return mFilter == null || mFilter.isEmpty();
        }

        public boolean isNameFocused() {
            return mNameText != null && mNameText.isFocused();
        }

        /**
         * Rebuilds the date preset chips, the music styles and both tag lists from the presets.
         * Nothing is drawn while the live filter is null, and the presets are then only stored.
         */
        public void setPresets(SearchPresetsResponse presets) {
            if (mActivity == null) {
                return;
            }

            mPresets = presets;

            if (mFilter == null) {
                return;
            }

            if (presets != null && presets.date_presets != null && !presets.date_presets.isEmpty()) {
                ViewHelper.setVisible(mDateFilters, true);
                mDateFiltersList.removeAllViews();
                LayoutInflater inflater = LayoutInflater.from(mActivity);
                // Each chip carries its SearchDateRange as view tag. The date_filter click reads
                // it back from there, and selectDatePreset compares against it.
                for (SearchDateRange preset : presets.date_presets) {
                    TextView text = (TextView) inflater.inflate(R.layout.list_view_row_date_filter, mDateFiltersList, false);
                    ViewHelper.setTag(preset, text);
                    ViewHelper.setOrHide(text, preset.preset_name);
                    ViewHelper.setClickListener(text, this);

                    mDateFiltersList.addView(text);
                }
                selectDatePreset();
            } else {
                ViewHelper.setVisible(mDateFilters, false);
            }

            mMusicStylesHighlightedWidget.setPresets(presets, mFilter, true);

            mTagsList.removeAllViews();
            mTagsFullList.removeAllViews();
            if (presets == null || presets.tags == null || presets.tags.isEmpty()) {
                ViewHelper.setVisible(mTagsList, false);
            } else {
                ViewHelper.setVisible(mTags, true);
                LayoutInflater inflater = LayoutInflater.from(mActivity);

                int i = 0;
                for (SearchTag tag : presets.tags) {
                    if (tag == null || TextUtils.isEmpty(tag.key)) {
                        continue;
                    }
                    boolean selected = mFilter != null && mFilter.hasTag(tag.key);
                    // selected tags and the first ten are shown in the short list
                    if (selected || i < 10) {
                        TextView text = buildTag(inflater, tag, mTagsList, selected);
                        mTagsList.addView(text);
                        i++;
                    }

                    TextView text = buildTag(inflater, tag, mTagsFullList, selected);
                    mTagsFullList.addView(text);
                }
            }
        }

        private TextView buildTag(LayoutInflater inflater, SearchTag tag, ViewGroup parent, boolean selected) {
            // Each chip carries its SearchTag as view tag, which the tag click case and selectTags
            // read back.
            TextView text = (TextView) inflater.inflate(R.layout.list_view_row_search_tag, parent, false);
            ViewHelper.setTag(tag, text);
            ViewHelper.setOrHide(text, tag.getDisplayName());
            ViewHelper.setClickListener(text, this);
            selectTag(text, selected, tag.getColorInt());
            return text;
        }

        /**
         * Recolours the existing chips in place without rebuilding them. Children without a
         * SearchTag tag are skipped.
         */
        public void selectTags() {
            if (mFilter == null) {
                return;
            }

            final int tagsCount = mTagsList.getChildCount();

            for (int i = 0; i < tagsCount; i++) {
                View child = mTagsList.getChildAt(i);
                if (child == null) {
                    continue;
                }

                Object tag = child.getTag();
                if (tag == null || !(tag instanceof SearchTag)) {
                    continue;
                }

                SearchTag smt = (SearchTag) tag;
                selectTag((TextView) child, mFilter.hasTag(smt.key), smt.getColorInt());
            }

            final int countTagsFull = mTagsFullList.getChildCount();

            for (int i = 0; i < countTagsFull; i++) {
                View child = mTagsFullList.getChildAt(i);
                if (child == null) {
                    continue;
                }

                Object tag = child.getTag();
                if (tag == null || !(tag instanceof SearchTag)) {
                    continue;
                }

                SearchTag smt = (SearchTag) tag;
                selectTag((TextView) child, mFilter.hasTag(smt.key), smt.getColorInt());
            }
        }

        private void selectTag(TextView text, boolean selected, int color) {
            // Selected chips use the tag's full colour. Unselected ones use Tools.getColorOpaqueTo
            // of that colour with 0.30.
            ViewHelper.setBackgroundTintInt(text, selected ? color : Tools.getColorOpaqueTo(color, 0.30f));
        }

        public void selectDatePreset() {
            String dateFrom = mFilter.date_from;
            String dateTo = mFilter.date_to;

            final int countDates = mDateFiltersList.getChildCount();

            for (int i = 0; i < countDates; i++) {
                View child = mDateFiltersList.getChildAt(i);
                if (child == null) {
                    continue;
                }

                Object date = child.getTag();
                boolean selected = false;
                if (date != null && date instanceof SearchDateRange) {
                    SearchDateRange season = (SearchDateRange) date;
                    // A preset chip counts as selected only when both the start and end strings
                    // equal the preset's. A range with only a start date matches no preset unless
                    // that preset's end is also empty.
                    selected = TextUtils.equals(dateFrom, season.date_from) && TextUtils.equals(dateTo, season.date_to);
                }

                selectDatePreset((TextView) child, selected);
            }
        }

        private void selectDatePreset(TextView text, boolean selected) {
            ViewHelper.setBackgroundResource(text, selected ? R.drawable.bg_appic_64dp : R.drawable.bg_black_outline_64dp);
            ViewHelper.setTextColor(text, selected ? R.color.text_light : R.color.text_black);
        }
    }

    // endregion HEADER
    // region EMPTY

    private static class EmptyWidget implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

        // region PROPERTIES

        private final APIActivity mAPIActivity;
        private final Activity mActivity;
        private final HeaderWidget mHeaderWidget;
        /**
         * 48dp in pixels, used to resize and crop preset icons to a square.
         */
        private final int photoSize;
        private final LayoutInflater mInflater;

        private final SwipeRefreshLayout mRoot;

        // region PRESETS
        private final ViewGroup mEmptyPresetsContainer;
        // endregion PRESETS
        // region RECENT SEARCHES
        private final View mEmptyRecentContainer;
        private final ViewGroup mEmptyRecentLine1;
        private final ViewGroup mEmptyRecentLine2;
        // endregion RECENT SEARCHES
        // region TAGS
        private final View mEmptyTagsContainer;
        private final ViewGroup mEmptyTagsLine1;
        private final ViewGroup mEmptyTagsLine2;
        // endregion TAGS

        // region DATA

        private final VariablesResponse variables;
        private final String lang;
        private SearchPresetsResponse mPresets;

        // endregion DATA

        // endregion PROPERTIES
        // region CREATION

        public EmptyWidget(APIActivity apiActivity, View root, HeaderWidget headerWidget, VariablesResponse variables, String lang) {
            mAPIActivity = apiActivity;
            // The Activity comes from the APIActivity. Inflater and colour lookups depend on it,
            // so the fragment must be attached when this widget is built.
            mActivity = apiActivity.getActivity();
            photoSize = Tools.dpToPx(48);
            this.variables = variables;
            this.lang = lang;
            mInflater = LayoutInflater.from(mActivity);

            mHeaderWidget = headerWidget;

            mRoot = root.findViewById(R.id.pull_empty);
            mRoot.setColorSchemeColors(ContextCompat.getColor(mActivity, R.color.appic), Color.BLACK);
            mRoot.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(mActivity, R.color.appic_toolbar_bg));
            // Pulling on the empty view only rebuilds recents and presets. It sends no search
            // request.
            mRoot.setOnRefreshListener(this);

            // region PRESETS
            mEmptyPresetsContainer = mRoot.findViewById(R.id.filter_presets_container);
            // endregion PRESETS
            // region RECENT SEARCHES
            mEmptyRecentContainer = mRoot.findViewById(R.id.recent_searches_container);
            mEmptyRecentLine1 = mRoot.findViewById(R.id.recent_search_line_1);
            mEmptyRecentLine2 = mRoot.findViewById(R.id.recent_search_line_2);
            // endregion RECENT SEARCHES
            // region TAGS
            mEmptyTagsContainer = mRoot.findViewById(R.id.filter_tags_container);
            mEmptyTagsLine1 = mRoot.findViewById(R.id.tags_line_1);
            mEmptyTagsLine2 = mRoot.findViewById(R.id.tags_line_2);
            // endregion TAGS
        }

        // endregion CREATION
        // region INTERACTION

        public void toggle(boolean empty) {
            ViewHelper.setVisible(mRoot, empty);
        }

        public void onResume() {
            // Rebuilding on resume shows searches added or removed elsewhere.
            onRefresh();
        }

        @Override
        public void onRefresh() {
            // Both line containers are emptied first, so repeated refreshes never duplicate rows.
            mEmptyRecentLine1.removeAllViews();
            mEmptyRecentLine2.removeAllViews();

            final Collection<SearchFilter> list = SearchesManager.instance().get();
            if (list != null && !list.isEmpty()) {
                int count = (int) Math.ceil(list.size() / 2d);
                if (count < 3) {
                    count = 3;
                }

                int i = 0;
                for (SearchFilter filter : list) {
                    ViewGroup line = i++ >= count ? mEmptyRecentLine2 : mEmptyRecentLine1;
                    View root = mInflater.inflate(R.layout.list_view_row_search_previous_search, line, false);

                    final TextView name = root.findViewById(R.id.name);
                    ViewHelper.set((TextView) root.findViewById(R.id.name), filter.getQuery());
                    // The summary text is shown with its summary items highlighted in the app
                    // colour.
                    ViewHelper.setTextOccurrences(name, R.color.appic, R.dimen.text_size_semi_medium, false, false, filter.getSummaryText(variables, lang, mPresets, false), filter.getSummaryItems(variables, lang, mPresets, true, false));
                    View remove = root.findViewById(R.id.remove_recent_search);

                    // Both the row and its remove icon carry the filter, so either click can find
                    // it.
                    ViewHelper.setTag(filter, root, remove);
                    ViewHelper.setClickListener(this, root, remove);

                    line.addView(root);
                }
            }

            ViewHelper.setVisible(mEmptyRecentLine1, mEmptyRecentLine1.getChildCount() > 0);
            ViewHelper.setVisible(mEmptyRecentLine2, mEmptyRecentLine2.getChildCount() > 0);
            ViewHelper.setVisible(mEmptyRecentContainer, ViewHelper.anyVisible(mEmptyRecentLine1, mEmptyRecentLine2));

            setPresets(mPresets);

            // Always stops the pull spinner at the end, including when there is no history.
            mRoot.setRefreshing(false);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.remove_recent_search: {
                    Object tag = v.getTag();
                    if (tag == null || !(tag instanceof SearchFilter)) {
                        return;
                    }

                    SearchFilter filter = (SearchFilter) tag;
                    // Removes the search from the stored history. The row is in one of the two
                    // lines, and removing it from the other changes nothing.
                    SearchesManager.instance().remove(filter);

                    mEmptyRecentLine1.removeView((View) v.getParent());
                    mEmptyRecentLine2.removeView((View) v.getParent());

                    // Line and container visibility are recomputed, so the section hides once the
                    // last recent search is removed.
                    ViewHelper.setVisible(mEmptyRecentLine1, mEmptyRecentLine1.getChildCount() > 0);
                    ViewHelper.setVisible(mEmptyRecentLine2, mEmptyRecentLine2.getChildCount() > 0);
                    ViewHelper.setVisible(mEmptyRecentContainer, ViewHelper.anyVisible(mEmptyRecentLine1, mEmptyRecentLine2));
                    break;
                }
                case R.id.recent_search:
                case R.id.filter_preset: {
                    Object tag = v.getTag();
                    if (tag == null || !(tag instanceof SearchFilter)) {
                        return;
                    }

                    // Works on a JSON copy, so later edits in the header do not change the stored
                    // recent search or preset. setFilter with true then starts the search.
                    SearchFilter copy = SearchFilter.fromJson(((SearchFilter) tag).toJson(), SearchFilter.class);
                    mHeaderWidget.setFilter(copy, true);
                    break;
                }
                case R.id.tag: {
                    Object tag = v.getTag();
                    if (tag == null || !(tag instanceof SearchTag)) {
                        return;
                    }

                    SearchTag smt = (SearchTag) tag;

                    // A tag chip starts a new search with only that tag, not added to the current
                    // filter.
                    final SearchFilter filter = getDefaultFilter();
                    filter.toggleTag(smt.key);

                    mHeaderWidget.setFilter(filter, true);
                    break;
                }
                case R.id.action_filter: {
                    // Opens the filters section, hiding the empty view first.
                    mHeaderWidget.clearFocus();
                    toggle(false);
                    mHeaderWidget.toggleView(R.string.filters);
                    break;
                }
            }
        }

        public void setPresets(SearchPresetsResponse presets) {
            // Keeps the presets for later refreshes. Preset rows and tag chips are rebuilt from
            // scratch each call, and each section hides when it has no children.
            mPresets = presets;

            // PRESETS
            mEmptyPresetsContainer.removeAllViews();
            if (presets != null && presets.filter_presets != null && !presets.filter_presets.isEmpty()) {
                final int lastIndex = presets.filter_presets.size() - 1;
                int i = 0;
                for (SearchFilter preset : presets.filter_presets) {
                    View vRow = mInflater.inflate(R.layout.list_view_row_search_filter_preset, mEmptyPresetsContainer, false);

                    ImageView icon = vRow.findViewById(R.id.filter_preset_icon);
                    if (!TextUtils.isEmpty(preset.preset_icon)) {
                        ViewHelper.setPicasso(icon, Picasso.get().load(preset.preset_icon).noFade().placeholder(R.drawable.bg_gray_8dp).resize(photoSize, photoSize).centerCrop(), false);
                    } else {
                        ViewHelper.setOrHide(icon, R.drawable.bg_gray_8dp);
                    }

                    TextView name = vRow.findViewById(R.id.filter_preset_name);
                    ViewHelper.set(name, preset.preset_name);
                    // Every preset row but the last shows a separator.
                    ViewHelper.setVisible(vRow.findViewById(R.id.filter_preset_separator), i++ != lastIndex);

                    ViewHelper.setTag(preset, vRow);
                    ViewHelper.setClickListener(vRow, this);

                    mEmptyPresetsContainer.addView(vRow);
                }
            }
            ViewHelper.setVisible(mEmptyPresetsContainer, mEmptyPresetsContainer.getChildCount() > 0);

            // TAGS
            mEmptyTagsLine1.removeAllViews();
            mEmptyTagsLine2.removeAllViews();
            if (presets != null && presets.tags != null && !presets.tags.isEmpty()) {
                ViewHelper.setVisible(mEmptyTagsContainer, true);

                // Uses the same two-line split as recent searches. For example, 10 tags give 5 per
                // line, and 5 tags give 3 and 2.
                int count = (int) Math.ceil(presets.tags.size() / 2d);
                if (count < 3) {
                    count = 3;
                }

                int i = 0;
                for (SearchTag tag : presets.tags) {
                    ViewGroup line = i++ >= count ? mEmptyTagsLine2 : mEmptyTagsLine1;
                    TextView text = (TextView) mInflater.inflate(R.layout.list_view_row_search_tag, line, false);
                    ViewHelper.setTag(tag, text);
                    ViewHelper.setOrHide(text, tag.getDisplayName());
                    ViewHelper.setClickListener(text, this);
                    ViewHelper.setBackgroundTintInt(text, tag.getColorInt());

                    line.addView(text);
                }
            }
            ViewHelper.setVisible(mEmptyTagsLine1, mEmptyTagsLine1.getChildCount() > 0);
            ViewHelper.setVisible(mEmptyTagsLine2, mEmptyTagsLine2.getChildCount() > 0);
            ViewHelper.setVisible(mEmptyTagsContainer, ViewHelper.anyVisible(mEmptyTagsLine1, mEmptyTagsLine2));
        }

        public void onPause() {

        }

        // endregion INTERACTION
    }

    // endregion EMPTY
    // region SEARCHES

    public static class SearchesManager {

        // region PROPERTIES

        private static SearchesManager THIS;

        /**
         * Preference key under which the whole history is stored.
         */
        private static final String KEY = "com.bravelin.searches.universal.v1";
        /**
         * Size passed to the SlidingBuffer that holds the history.
         */
        private static final int TOP = 8;

        private final PreferenceCustom<Searches> pref;
        private Searches list;

        // endregion PROPERTIES
        // region CREATION

        public static SearchesManager instance() {
            // Lazily creates the one instance, which loads the history from preferences once.
            if (THIS == null) {
                THIS = new SearchesManager();
            }

            return THIS;
        }

        private SearchesManager() {
            pref = new PreferenceCustom<>(BaseApplication.getAppContext(), KEY, Searches.class);
            // A missing stored value starts an empty history.
            list = pref.get();

            if (list == null) {
                list = new Searches();
            }
        }

        // endregion CREATION
        // region GET/SET

        public void add(SearchFilter filter, VariablesResponse variables, String lang, SearchPresetsResponse presets) {
            // Works on a JSON copy with its summary text fixed for storing. Filters the backspace
            // check rejects are not stored. Otherwise the copy replaces any matching entry, and
            // the updated history is written to preferences.
            if (filter == null) {
                return;
            }

            SearchFilter copy = SearchFilter.fromJson(filter.toJson(), SearchFilter.class);
            copy.ensureSummaryTextForStoring(variables, lang, presets);

            if (list.isBackspace(copy)) {
                return;
            }

            // A new session is started on the copy and given to the live filter when no matching
            // entry was removed, or when the live filter has none yet. Repeating a stored search
            // with a session keeps that session.
            if (!list.removeIfExists(copy) || !filter.hasSession()) {
                filter.setSession(copy.startSession());
            }

            list.add(copy);

            pref.set(list);
        }

        public Collection<SearchFilter> get() {
            return list.get();
        }

        public void remove(SearchFilter filter) {
            list.remove(filter);

            // Every change is written straight back to preferences.
            pref.set(list);
        }

        public void clear() {
            list = new Searches();
            pref.set(list);
        }

        // endregion GET/SET
        // region MODELS

        static class Searches extends SlidingBuffer<SearchFilter> {

            /**
             * Uses the summary-text comparator to match stored entries.
             */
            Searches() {
                super(TOP, new SearchSummaryTextComparator());
            }

            /**
             * Decides whether a filter should be skipped. It returns true for a null filter, an
             * empty summary, or a first entry without summary text. It also returns true when the
             * first entry's summary starts with the new one but differs. For example, first
             * "techno berlin" and new "techno ber" gives true and is skipped, while "techno
             * berlin" again or "house" gives false.
             */
            boolean isBackspace(SearchFilter filter) {
                if (filter == null) {
                    return true;
                }

                final String text = filter.getSummaryTextForStoring();
                if (TextUtils.isEmpty(text)) {
                    return true;
                }

                final Collection<SearchFilter> list = get();
                if (list == null || list.isEmpty()) {
                    return false;
                }

                final SearchFilter first = list.iterator().next();
                final String firstText = first == null ? null : first.getSummaryTextForStoring();
                if (TextUtils.isEmpty(firstText)) {
                    return true;
                }

                if (TextUtils.equals(firstText, text)) {
                    return false;
                }

                return firstText.startsWith(text);
            }

            // region SORT

            private static class SearchSummaryTextComparator implements Comparator<SearchFilter> {
                @Override
                public int compare(SearchFilter lhs, SearchFilter rhs) {
                    // Returns 0 only when both summaries are non-empty and the right one,
                    // lowercased, starts with the left one, lowercased. Every other pair,
                    // including empty summaries, gives -1. For example, "Tech" against "techno"
                    // gives 0, and "techno" against "tech" gives -1.
                    final String lhsText = lhs == null ? null : lhs.getSummaryTextForStoring();
                    final String rhsText = rhs == null ? null : rhs.getSummaryTextForStoring();

                    if (TextUtils.isEmpty(lhsText)) {
                        return -1;
                    }

                    if (TextUtils.isEmpty(rhsText)) {
                        return -1;
                    }

                    final String lhsTextLowercase = lhsText.toLowerCase();
                    final String rhsTextLowercase = rhsText.toLowerCase();

                    if (rhsTextLowercase.startsWith(lhsTextLowercase)) {
                        return 0;
                    }

                    return -1;
                }
            }

            // endregion SORT
        }

        // endregion MODELS
    }

    // endregion SEARCHES
    // region MUSIC STYLES

    private static class MusicStylesWidget implements View.OnClickListener {

        // region PROPERTIES

        private final ViewGroup mContainerSmall;

        private final RecyclerView mRecyclerFull;
        private final MusicStylesPickerRecyclerAdapter mAdapterFull;

        private final DoneHandler<Collection<String>> mHandler;

        private final LayoutInflater mInflater;

        // region DATA
        private SearchPresetsResponse mPresets;

        private final VariablesResponse mVariables;
        private final String mLang;
        private final PreferencesResponse mPreferences;
        // endregion DATA

        // endregion PROPERTIES
        // region CREATION

        public MusicStylesWidget(Activity activity, View root, DoneHandler<Collection<String>> listener) {
            // The handler receives the selected style keys after each change. An empty set means
            // no restriction, since getSelected returns empty when every style is selected.
            mHandler = listener;

            mInflater = LayoutInflater.from(activity);

            mPreferences = AssetsManager.getPreferencesSafe(activity);
            mVariables = AssetsManager.getVariablesSafe(activity);
            mLang = AppLanguage.getTwoLetter();

            // SMALL

            mContainerSmall = root.findViewById(R.id.music_styles);

            // FULL

            mAdapterFull = new MusicStylesPickerRecyclerAdapter(activity, mPreferences, mVariables, new SettingsContract(), mLang, mInflater, new View.OnClickListener() {
                @Override
                public void onClick(View _v) {
                    // A click in the full picker toggles that key and redraws its row. It then
                    // rebuilds the small chip row from a temporary filter holding the new
                    // selection, so both views match before the handler is told.
                    if (_v.getId() == R.id.subitem) {
                        final int position = mAdapterFull.getPosition(_v);
                        final String key = mAdapterFull.getKey(_v);
                        if (!TextUtils.isEmpty(key)) {
                            final boolean selected = mAdapterFull.isSelected(key);
                            mAdapterFull.setSelected(key, !selected);
                            mAdapterFull.notifyItemChanged(position);
                            mAdapterFull.refreshFilters();

                            final SearchFilter filter = new SearchFilter();
                            filter.music_styles = new ArrayList<>(mAdapterFull.getSelected());
                            setMusicStylesSmall(mPresets, filter, true);

                            if (mHandler != null) {
                                mHandler.onDone(getSelected());
                            }
                        }
                    }
                }
            }, R.layout.list_view_row_empty, R.layout.list_view_row_search_universal_music_styles_full_group, R.layout.list_view_row_search_universal_music_style_full, null, new MusicStylesPickerRecyclerAdapter.SetCheckedFunc<TextView>() {
                @Override
                public void apply(TextView root, boolean selected) {
                    if (root == null) {
                        return;
                    }

                    ViewHelper.setBackgroundResource(root, selected ? R.drawable.bg_appic_64dp : R.drawable.bg_black_outline_64dp);
                    ViewHelper.setTextColor(root, selected ? R.color.text_light : R.color.text_black);
                }
            }, -1);

            mRecyclerFull = root.findViewById(R.id.recycler_music_styles_full);
            // Calls setNestedScrollingEnabled on the full list.
            mRecyclerFull.setHasFixedSize(true);
            mRecyclerFull.setLayoutManager(new LinearLayoutManager(activity));
            mRecyclerFull.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
            mRecyclerFull.setAdapter(mAdapterFull);
            mRecyclerFull.setNestedScrollingEnabled(true);

            ViewHelper.disableItemChangeAnimations(mRecyclerFull, false);
        }

        // endregion CREATION
        // region STATE

        private void setMusicStylesSmall(SearchPresetsResponse presets, SearchFilter filter, boolean ignoreDefault) {
            // Without ignoreDefault, an already filled small row is left as is. Only calls with
            // ignoreDefault true rebuild it.
            if (!ignoreDefault && mContainerSmall != null && mContainerSmall.getChildCount() > 0) {
                return;
            }

            final Collection<String> list = buildSmallList(presets, filter);
            ArrayList<Page.MusicStyle> styles;

            mContainerSmall.removeAllViews();

            styles = new ArrayList<>(list.size());
            // The keys are translated into named styles for the current language. Styles without a
            // name are skipped below.
            BaseResponse.translateMusicStyles2(mVariables, mLang, list, styles);

            if (styles != null && !styles.isEmpty()) {
                for (Page.MusicStyle ms : styles) {
                    if (ms == null || TextUtils.isEmpty(ms.name)) {
                        continue;
                    }

                    // A chip is selected when the filter contains its key. The filter is null on
                    // the first build, so no chip is selected then.
                    TextView text = buildMusicStyleSmall(mInflater, ms, mContainerSmall, filter != null && filter.hasMusicStyle(ms.key));
                    mContainerSmall.addView(text);
                }
            }
        }

        private TextView buildMusicStyleSmall(LayoutInflater inflater, Page.MusicStyle ms, ViewGroup parent, boolean selected) {
            TextView text = (TextView) inflater.inflate(R.layout.list_view_row_search_universal_music_style, parent, false);
            ViewHelper.setTag(ms, text);
            ViewHelper.setOrHide(text, ms.name);
            ViewHelper.setClickListener(text, this);
            toggleSelectedSmall(text, selected);
            return text;
        }

        private Collection<String> buildSmallList(SearchPresetsResponse presets, SearchFilter filter) {
            // LinkedHashSet keeps insertion order and drops duplicates. Sources are added by
            // priority: the filter's styles, then the user's styles, then highlighted presets,
            // then six fixed keys. Each source is added only while fewer than desiredMax keys are
            // held.
            final LinkedHashSet<String> list = new LinkedHashSet<>();
            int desiredMax = 8;

            if (filter != null && filter.hasMusicStyle()) {
                list.addAll(filter.music_styles);
                // The limit is 8, or higher when the filter already has more styles, so no
                // selected style is ever cut. For example, with 10 selected styles the limit is 10
                // and no other source is added.
                desiredMax = Math.max(desiredMax, filter.music_styles.size());
            }
            if (list.size() < desiredMax) {
                if (mAdapterFull != null) {
                    final MusicStylesPickerRecyclerAdapter.MusicStylesManager manager = mAdapterFull.getManager();
                    if (manager != null && manager.userMusicStyles != null) {
                        list.addAll(manager.userMusicStyles);
                    }
                }
            }
            if (list.size() < desiredMax && presets != null && presets.highlighted_music_styles != null) {
                list.addAll(presets.highlighted_music_styles);
            }
            if (list.size() < desiredMax) {
                final List<String> ms = Arrays.asList(
                        "music_electronic_dance_music",
                        "music_latin",
                        "music_hardcore",
                        "music_hip_hop_rap",
                        "music_commercial_rock",
                        "music_heavy_metal"
                );
                list.addAll(ms);
            }
            // The list is cut to the first desiredMax keys by priority. For example, 2 filter
            // styles plus 5 user styles plus 6 highlighted styles give 13 keys, cut to 8.
            if (list.size() > desiredMax) {
                final ArrayList<String> gotList = new ArrayList<>(list);
                return gotList.subList(0, desiredMax);
            }

            return list;
        }

        private void toggleSelectedSmall(TextView root, boolean selected) {
            ViewHelper.setBackgroundResource(root, selected ? R.drawable.bg_appic_64dp : R.drawable.bg_black_outline_64dp);
            ViewHelper.setTextColor(root, selected ? R.color.text_light : R.color.text_black);
        }

        // endregion STATE
        // region DATA

        public void setPresets(SearchPresetsResponse presets, SearchFilter filter, boolean updateDefault) {
            mPresets = presets;

            // The full picker is refreshed before the small row, so buildSmallList can read the
            // user styles from the full adapter's manager.
            setMusicStylesFull(filter);
            setMusicStylesSmall(presets, filter, updateDefault);
        }

        private void setMusicStylesFull(SearchFilter filter) {
            mAdapterFull.clear();
            // Reloads every preference style, then selects the filter's styles, or none when the
            // filter has no style.
            mAdapterFull.addAll(new ArrayList<>(mPreferences));

            if (filter != null && filter.hasMusicStyle()) {
                mAdapterFull.setSelected(filter.music_styles);
            } else {
                mAdapterFull.selectNone();
            }

            mAdapterFull.notifyDataSetChanged();
        }

        // endregion DATA
        // region INTERACTION

        public HashSet<String> getSelected() {
            // All styles selected counts the same as none, an empty set. The caller then stores
            // music_styles as null.
            if (mAdapterFull.isAllSelected()) {
                return new HashSet<>();
            }

            return new HashSet<String>(mAdapterFull.getSelected());
        }

        @Override
        public void onClick(View v) {
            // A small chip toggles its own look and the matching key in the full picker, then
            // reports the new selection. The selected state is read from the full adapter, not
            // from the chip.
            if (v.getId() == R.id.subitem) {
                Object tag = ViewHelper.getTag(v);
                if (tag == null || !(tag instanceof Page.MusicStyle)) {
                    return;
                }

                HashSet<String> list = getSelected();

                Page.MusicStyle ms = (Page.MusicStyle) tag;

                boolean selected = list.contains(ms.key);
                toggleSelectedSmall((TextView) v, !selected);

                if (mAdapterFull != null) {
                    mAdapterFull.setSelected(ms.key, !selected);
                    mAdapterFull.notifyDataSetChanged();
                }
                if (mHandler != null) {
                    mHandler.onDone(getSelected());
                }
            }
        }

        // endregion INTERACTION
    }

    // endregion MUSIC STYLES
    // endregion NESTED

}
