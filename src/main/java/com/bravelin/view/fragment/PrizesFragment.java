/*
 * Shows the user's wallet of prizes and tickets as a paged, pull-to-refresh list filtered by two
 * categories, upcoming and expired, and turns taps on rows and buttons into dialogs, screens and
 * API calls. The endless scroll listener asks PrizesActivityRepository for pages through
 * onLoadMore. Results come back as ListChangedRequest events on the repository's bus, which the
 * fragment listens to only between onResume and onPause. onData filters each page, numbers the
 * kept prizes, adds them to the adapter and re-sorts it. Row actions such as pay, cancel, archive,
 * email, transfer, personalize and remove go through the AppicClient built in onCreateView, and
 * most end with onRefresh(false), which clears the rows and restarts paging from the first page.
 * The force flag set by a user pull travels with exactly one page request and is then cleared.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.adapters.PrizesRecyclerAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.PrizesActivityRepository;
import com.bravelin.api.contracts.BooleanValueContract;
import com.bravelin.api.contracts.PrizePersonalizeContract;
import com.bravelin.api.contracts.PrizePersonalizeResponse;
import com.bravelin.api.contracts.PrizePersonalizeV5Response;
import com.bravelin.api.contracts.PrizeTransferByEmailContract;
import com.bravelin.api.contracts.TicketCodeImportErrorResponse;
import com.bravelin.api.contracts.TicketCodeImportResponse;
import com.bravelin.api.contracts.TicketUploadResponse;
import com.bravelin.api.contracts.TokenShortLivedResponse;
import com.bravelin.api.data.Prize;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.ReportPrizeOpenedJob;
import com.bravelin.session.Session;
import com.bravelin.tools.Connectivity;
import com.bravelin.tools.PDFHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.UrlWithTokenHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.preferences.PreferenceTimed;
import com.bravelin.tools.ui.EndlessRecyclerOnScrollListener;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.IntentStarterActivity;
import com.bravelin.view.activity.PhotoFullActivity;
import com.bravelin.view.activity.PrizeBarDealActivity;
import com.bravelin.view.activity.PrizePersonalizeActivity;
import com.bravelin.view.activity.PrizeTicketActivity;
import com.bravelin.view.activity.TicketAddActivity;
import com.bravelin.view.activity.shopv2.ProductsActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.ConfirmDeleteDialog;
import com.bravelin.view.dialog.InviteDialog;
import com.bravelin.view.dialog.TicketAddDialog;
import com.bravelin.view.dialog.TicketCancelConfirmDialog;
import com.bravelin.view.dialog.TicketEmailDialog;
import com.bravelin.view.dialog.TicketErrorDialog;
import com.bravelin.view.dialog.TicketOptionsDialog;
import com.bravelin.view.dialog.TicketPersonalizeDialog;
import com.bravelin.view.dialog.UpdateRequiredDialog;
import com.bravelin.view.dialog.info.InfoDialog;
import com.bravelin.view.widget.recyclerview.RecyclerViewWithEmpty;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This one object serves as the APIActivity that shows progress and errors, as the paging
 * listener, as the pull-to-refresh listener and as the click listener. That click listener covers
 * the fragment's own buttons and the row views, which onClick maps back to rows through
 * mAdapter.getPosition.
 */
public class PrizesFragment
        extends BaseFragment
        implements View.OnClickListener, APIActivity, EndlessRecyclerOnScrollListener.OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Recycler whose empty state is shown through mEmpty.
     */
    private RecyclerViewWithEmpty mRecycler;
    private LinearLayoutManager mLayoutManager;
    /**
     * Holds the rows, the upcoming and expired filter flags and the sort. onData, onClick and the
     * refresh paths all change it, and each change is followed by a notify call.
     */
    private PrizesRecyclerAdapter mAdapter;
    /**
     * Tracks the current page and whether a load is running or paging has stopped. onResume,
     * onData and onRefresh move it between those states.
     */
    private EndlessRecyclerOnScrollListener mScrollListener;
    private View mEmpty;
    private View mAdd;
    private View mEmptyAdd;
    /**
     * Pull-to-refresh container. Its spinner is only ever hidden by this class, through
     * showProgress(false).
     */
    private SwipeRefreshLayout mPullRefreshView;
    /**
     * Category chips. Their selected state is kept in the view tag by selectCategory and read back
     * by isCategorySelected.
     */
    private TextView mCategoryUpcoming;
    private TextView mCategoryExpired;
    /**
     * API client created once in onCreateView with the session token current at that moment. Every
     * instance method here uses it, so it is null when the view was built without an activity.
     */
    private AppicClient mServiceOnline;
    /**
     * Downloads ticket PDFs. The done handler given in onCreateView opens each finished file. It
     * is paused and resumed together with the fragment.
     */
    private PDFHelper.PDFDownloader mPdfDownloader;
    /**
     * Popup panel. Its open button starts the product list and its close button collapses it.
     */
    private View mPopup;
    private View mPopupOpen;
    private View mPopupClose;
    /**
     * Timed preference under the key "com.bravelin.WALLET_POPUP_V2". Closing the popup advances
     * it.
     */
    private PreferenceTimed mPopupPerf;

    /**
     * Takes no arguments because all state is built in onCreateView.
     */
    public static PrizesFragment instance() {
        return new PrizesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, so the container attaches the view itself.
        final View view = inflater.inflate(R.layout.fragment_prizes, container, false);

        final FragmentActivity activity = getActivity();
        // Without a host activity none of the helpers below can be built, so the bare layout is
        // returned and every field stays null. onResume checks mScrollListener and mRecycler for
        // that case.
        if (activity == null) {
            return view;
        }

        // Paging
        initPaging(false);

        // Api
        mServiceOnline = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());

        // Downloader
        mPdfDownloader = new PDFHelper.PDFDownloader(activity, new DoneHandler<Uri>() {
            @Override
            public void onDone(Uri uri) {
                // A null uri means there is no file to open.
                if (uri == null) {
                    return;
                }
                // The download can finish after the fragment has detached, so the context is read
                // when the download completes instead of being captured earlier.
                final Context context = getContext();
                if (context == null) {
                    return;
                }
                // Opens the downloaded PDF with the false option of PDFHelper.showPDF.
                PDFHelper.showPDF(context, uri, false);
            }
            @Override
            public void onFailure(Throwable error) {
            }
        });

        // Add option
        mAdd = view.findViewById(R.id.action_add);

        // Categories
        mCategoryUpcoming = view.findViewById(R.id.category_upcoming);
        // Starts with upcoming selected and expired unselected. The adapter flags set below are
        // read back from these tags, so the chips and the adapter agree from the start.
        selectCategory(mCategoryUpcoming, true);
        mCategoryExpired = view.findViewById(R.id.category_expired);
        selectCategory(mCategoryExpired, false);

        // Adapter & scroll listener
        boolean showExpired = isCategorySelected(mCategoryExpired);
        // The adapter receives this fragment. Row clicks come back to onClick, where the clicked
        // view is resolved to a position and a prize.
        mAdapter = new PrizesRecyclerAdapter(activity, this);
        mAdapter.toggleExpired(showExpired);
        mAdapter.toggleUpcoming(isCategorySelected(mCategoryUpcoming));
        mLayoutManager = new LinearLayoutManager(activity);
        // Paging is driven by this listener. When it loads, it calls onLoadMore with a page
        // number, and the results come back later through onData.
        mScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager, this, 1);

        // Set empty view
        mEmpty = view.findViewById(R.id.empty);
        // Second add button inside the empty view. onClick treats it the same as mAdd.
        mEmptyAdd = view.findViewById(R.id.action_add_empty);

        // Set up a recycler view
        mRecycler = view.findViewById(R.id.recycler);
        // Tells the recycler its size can change with the adapter content, because pages are
        // appended and rows are removed.
        mRecycler.setHasFixedSize(false);
        // With this listener attached, scrolling toward the end of the list lets it request the
        // next page.
        mRecycler.addOnScrollListener(mScrollListener);
        mRecycler.setLayoutManager(mLayoutManager);
        // Layout manager and adapter are set before the first load in onResume, so results have
        // somewhere to go.
        mRecycler.setAdapter(mAdapter);
        mRecycler.setEmptyView(mEmpty);

        // Do not animate dismiss & change
        ViewHelper.disableItemChangeAnimations(mRecycler, false);

        // Pull refresh
        mPullRefreshView = view.findViewById(R.id.pull);
        mPullRefreshView.setColorSchemeColors(
                ContextCompat.getColor(activity, R.color.appic), Color.BLACK);
        mPullRefreshView.setProgressBackgroundColorSchemeColor(
                ContextCompat.getColor(activity, R.color.appic_toolbar_bg));
        // The refresh spinner starts 134dp from the top and comes to rest at 174dp, converted to
        // pixels for the device density.
        mPullRefreshView.setProgressViewOffset(false, Tools.dpToPx(134), Tools.dpToPx(174));
        // A user pull calls onRefresh(), which always forces the next request.
        mPullRefreshView.setOnRefreshListener(this);

        // Wallet popup
        mPopupPerf = new PreferenceTimed(activity, "com.bravelin.WALLET_POPUP_V2", 0, 1);
        // The popup views are looked up here. Their clicks are handled in onClick.
        mPopup = view.findViewById(R.id.popup);
        mPopupOpen = view.findViewById(R.id.popup_open_button);
        mPopupClose = view.findViewById(R.id.popup_close);

        // Click listeners
        ViewHelper.setClickListener(this,
                mAdd,
                mCategoryUpcoming, mCategoryExpired,
                mEmptyAdd,
                mPopupOpen,
                mPopupClose
        );

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onPause() {
        // Unregistering means list events posted while the fragment is paused are not delivered to
        // onData, so the adapter is not changed while the screen is in the background.
        PrizesActivityRepository.instance().getBus().unregister(this);
        super.onPause();
        // Null when onCreateView returned early without an activity.
        if (mPdfDownloader != null) {
            mPdfDownloader.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPdfDownloader != null) {
            mPdfDownloader.onResume();
        }
        // Registered on every resume and unregistered on every pause, which keeps the
        // registrations paired.
        PrizesActivityRepository.instance().getBus().register(this);

        // Reset a load left pending
        if (mScrollListener != null) {
            // A page request still open at pause time would have delivered its result to no
            // subscriber, leaving the listener in its loading state. The page is reset and the
            // listener marked loaded so the load below can run again.
            if (mScrollListener.isLoading()) {
                mScrollListener.resetPage();
                mScrollListener.setLoaded(mRecycler);
            }
        }

        // Load wallet
        if (mRecycler != null) {
            // Posted to the recycler's message queue, so the load runs after the current pass on
            // the main thread. Every resume reloads the wallet this way.
            mRecycler.post(() -> mScrollListener.load(mRecycler));
        }
    }

    /**
     * Handles each list result from the bus. Cached and network results are both rendered. Only
     * network results report errors and decide whether paging stops.
     */
    @Subscribe
    public void onData(PrizesActivityRepository.ListChangedRequest request) {
        if (request == null) {
            return;
        }

        // Get context
        if (getContext() == null) {
            // The event can arrive after the fragment detached. Without a context the bar-deal
            // redemption lookup can't run.
            return;
        }

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Show progress only for network requests
        showProgress(request.fromCache);

        // Show errors
        if (request.hasError() && !request.fromCache) {
            // A failed network result shows one toast and leaves the current rows as they are. A
            // failed cache result is not stopped here and is handled like a page with no prizes. A
            // network result has already hidden the pull spinner at this point, while a cached one
            // leaves it running.
            showUnknownAPIError();
            return;
        }

        // Prepare list for adapter insert
        ArrayList<Prize> list = new ArrayList<>();

        // Continue based on results
        if (request.result != null && !request.result.isEmpty()) {

            // Prepare order from incoming data
            int order = mAdapter.getItemCount();

            // Fill up all prizes - unregistered with negative id are skipped
            for (Object object : request.result.results) {
                // Order numbers continue from the row count read before this loop. With 20 rows
                // shown, the first kept prize of the next page gets _order 20 and the next one 21,
                // and skipped entries use no number.
                if (object == null) {
                    continue;
                }
                // Results are untyped. Every non-null entry is cast to Prize, and the cast throws
                // for any other type.
                Prize prize = (Prize) object;

                // Get only wallet items
                if (prize.getId() <= 0) {
                    // Zero ids are dropped as well as negative ones.
                    continue;
                }

                // Skip items that will be blocked
                if (prize.willBeBlocked(Tools.getNow())) {
                    // The check uses the current time, so a prize kept on one load can be dropped
                    // on a later load.
                    continue;
                }

                // Take out redeemed bar deal coupons without current validity
                if (prize.isBarDeal()) {

                    // Skip invalidated items
                    if (prize.isInvalid()) {
                        continue;
                    }

                    // Check if redeemed
                    final Calendar redeemedAt = PrizeBarDealFragment.getRedeemed(activity, prize.getId());
                    // PrizeBarDealFragment keeps the redemption time for each prize id. No stored
                    // time means the deal was not redeemed and it stays in the list.
                    if (redeemedAt != null) {
                        // Redemption time plus claim_validity_seconds gives the moment the claim
                        // lapses. A deal redeemed at 20:00 with 3600 seconds stays until 21:00 and
                        // is dropped on any load after that. add changes the Calendar that
                        // getRedeemed returned.
                        redeemedAt.add(Calendar.SECOND, prize.claim_validity_seconds);
                        if (redeemedAt.getTimeInMillis() < Tools.getNow().getTimeInMillis()) {
                            continue;
                        }
                    }
                }

                // Set as last order item
                prize._order = order++;

                // Add prize to list
                list.add(prize);
            }
        }

        // Pause scroll loader in case of no results
        if (list.isEmpty() || !request.result.hasNext()) {
            // Only network results stop paging. Paging stops when a page keeps no prize after
            // filtering or when the result has no next page. When the list is empty the hasNext
            // check is not evaluated, so a null result never reaches it.
            if (!request.fromCache) {
                mScrollListener.stopLoading(false);
            }
        }

        // Request positions for add
        final int positionStart = mAdapter.getItemCount();
        final int itemCount = list.size();

        // Add items to adapter
        if (request.page == 1) {
            // A first page replaces all rows, whether it came from the cache or the network. Later
            // pages are appended.
            mAdapter.clear();
        }
        mAdapter.addAll(list);
        // The whole list is re-sorted after each append, so prizes from a new page can land above
        // earlier rows. That is why the full data set is notified instead of an inserted range.
        mAdapter.sort(new Prize.OwnershipPaymentRequiredTopComparator());
        if (request.page == 1) {
            mAdapter.notifyDataSetChanged();
        } else {
            mAdapter.notifyDataSetChanged();
        }
        // Marks the page as loaded so the listener can ask for the next page when the user nears
        // the end.
        mScrollListener.setLoaded(mRecycler);

        // Scroll to necessary wallet item
        if (request.page == 1) {
            // A ticket requested at start is looked up only after a first page, which can come
            // from the cache. handleInitialAfterLoad clears the request so this runs once.
            handleInitialAfterLoad();
        }
    }


    /*
        APIActivity
     */

    Boolean force = null;

    /**
     * Only true is written, so passing false leaves an earlier true in place. The flag stays set
     * until onLoadMore has sent it with one request, then onLoadMore sets it back to null.
     */
    private void initPaging(boolean forceRefresh) {
        if (forceRefresh) {
            force = true;
        }
    }

    /**
     * Only the stop half acts: false hides the pull spinner and true changes nothing. The spinner
     * is therefore only shown by a user pull, and network results and finished API calls hide it.
     */
    @Override
    public void showProgress(boolean progress) {
        if (mPullRefreshView != null) {
            if (!progress) {
                mPullRefreshView.setRefreshing(false);
            }
        }
    }

    /**
     * This screen shows no progress text, so calls from the shared cancel helper are accepted and
     * ignored.
     */
    @Override
    public void setProgressText(int text) {
    }

    @Override
    public void showUnknownAPIError() {
        showAPIError(R.string.error_api_unknown);
    }

    /**
     * Errors appear as short toasts, and only while an activity is attached, because callbacks can
     * arrive after detaching.
     */
    @Override
    public void showAPIError(String message) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int stringId) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, stringId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Both string ids are resolved and joined into one toast through the String overload below.
     */
    @Override
    public void showAPIError(int titleId, int messageId) {
        showAPIError(getString(titleId), getString(messageId));
    }

    /**
     * Title and message are joined with a single space into one line, so a title of "Error" and a
     * message of "Try again" give "Error Try again".
     */
    @Override
    public void showAPIError(String title, String message) {
        showAPIError(Tools.join(" ", new String[]{
                title, message
        }));
    }


    /*
        Utils
     */

    public static void openPrize(final Activity activity, final Prize prize, final DoneHandler<Prize> pdfDownload, final SuccessHandler successHandler) {
        // Static so screens without this fragment can open a prize. A null prize does nothing, not
        // even the opened report. The checks run in order: a downloaded ticket image or PDF, then
        // a claim error, then a bar deal, then personalization, then the plain ticket screen. Each
        // branch returns.
        if (prize == null) {
            return;
        }

        // Report prize opened
        JobManagerProvider.getInstance().provide().addJobInBackground(new ReportPrizeOpenedJob(prize.getId()));

        // For tickets
        if (prize.isTicket()) {

            // Show image if already downloaded
            if (prize.hasPdfImage() && Prize.isTicketPdfImageDownloaded(prize.getPdfImage(), prize.getId())) {
                // A ticket whose PDF image is already on the device opens full screen without any
                // network call.
                PhotoFullActivity.startActivity(activity, "ticket", prize.getPdfImage());
                return;
            }

            // Open downloaded pdf through the handler
            if (!prize.hasPdfImage() && Prize.isTicketPdfDownloaded(prize.ticket, prize.getId())) {
                // A downloaded PDF without an image goes back to the caller's handler. In onClick
                // that handler shows the file through mPdfDownloader. With a null handler nothing
                // opens.
                if (pdfDownload != null) {
                    pdfDownload.onDone(prize);
                }
                return;
            }
        }

        // Handle claim errors
        if (prize.hasPrizeError()) {
            // A prize with a claim error opens TicketErrorDialog instead of the ticket. The
            // caller's success handler goes with it, and onClick uses that handler to refresh the
            // list.
            new TicketErrorDialog(activity, prize, successHandler).show();
            return;
        }

        // Bar deal
        if (prize.isBarDeal()) {
            // A bar deal without an action view does nothing and does not fall through to the
            // checks below.
            if (prize.hasActionView()) {
                PrizeBarDealActivity.startActivity(activity, prize.getId(), prize);
            }
            return;
        }

        // Personalize field option
        if (prize.isPersonalizationRequired()) {
            // Passing null for the UI and client makes showPersonalizeDialog build its own client
            // and show no progress or errors. A successful personalization opens the ticket screen
            // with only the id, without passing the prize object.
            showPersonalizeDialog(prize, activity, null, null, new SuccessHandler() {
                @Override
                public void onSuccess() {
                    PrizeTicketActivity.startActivity(activity, prize.getId(), null);
                }
            });
            return;
        }

        // All other types of tickets
        if (prize.hasActionView()) {
            // Other prizes open the ticket screen with the prize object passed along. Without an
            // action view nothing happens.
            PrizeTicketActivity.startActivity(activity, prize.getId(), prize);
        }
    }

    /**
     * The selected state is stored in the view tag next to the styling, so isCategorySelected
     * reads the same flag that set the look. The adapter filters are not changed here.
     */
    public void selectCategory(TextView textView, boolean selected) {
        ViewHelper.setBackgroundResource(textView,
                (selected) ?  R.drawable.bg_appic_24dp : R.drawable.bg_white_64dp);
        ViewHelper.setTextColor(textView,
                (selected) ?  R.color.text_light : R.color.gray_22);
        ViewHelper.setTag(selected, textView);
    }

    /**
     * Reads the tag set by selectCategory. A view with no tag counts as unselected.
     */
    public boolean isCategorySelected(TextView textView) {
        return ViewHelper.getTagBoolean(textView, false);
    }

    @Override
    public void onClick(View view) {

        // Needed by every branch below for dialogs and screens. A click after detaching does
        // nothing.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Cache position for notify
        final int position = mAdapter.getPosition(view);
        // Position and prize are looked up for every click, and only the row cases use them. The
        // remove path reuses this position after a network round trip.
        final Prize prize = mAdapter.getItem(position);

        switch (view.getId()) {

            // Popup
            case R.id.popup_open_button: {
                // The popup's open button starts the product list.
                ProductsActivity.startActivity(activity);
                return;
            }

            // Close popup
            case R.id.popup_close: {
                // Advances the timed preference, then collapses the popup with no end callback.
                mPopupPerf.advance();
                ViewHelper.collapse(mPopup, null);
                return;
            }

            // Add button
            case R.id.action_add:
            case R.id.action_add_empty: {
                // Both add buttons open the same choice dialog. The activity starts only after a
                // choice is confirmed.
                final TicketAddDialog dialogTicketAdd = new TicketAddDialog(activity);
                dialogTicketAdd.setListener(new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        // Find selected option
                        int selection = dialogTicketAdd.getSelection();

                        // Prepare title for activity
                        int title = R.string.ticket_add_claim_code;
                        // The choice only picks the title passed to TicketAddActivity. option_1
                        // gives the scan title, option_3 the upload title, and any other selection
                        // the claim-code title.
                        switch (selection) {
                            case R.id.option_1 :
                                title = R.string.ticket_add_scan_code;
                                break;
                            case R.id.option_3 :
                                title = R.string.ticket_add_upload;
                                break;
                        }

                        // Start add activity
                        TicketAddActivity.startActivityForResult(
                                activity,
                                title
                        );
                    }
                });
                dialogTicketAdd.show();
                return;
            }

            // Upcoming category
            case R.id.category_upcoming: {
                if (mAdapter == null) {
                    return;
                }
                // Flips upcoming. If that leaves both chips unselected, upcoming is turned back
                // on, so at least one category is selected at all times. For example, with only
                // upcoming on, a tap turns both off and upcoming comes straight back on, so
                // nothing visible changes.
                selectCategory(mCategoryUpcoming, !isCategorySelected(mCategoryUpcoming));
                if (!isCategorySelected(mCategoryUpcoming) && !isCategorySelected(mCategoryExpired)) {
                    selectCategory(mCategoryUpcoming, true);
                }
                // Both flags go to the adapter and the whole list is redrawn, because a filter
                // change can show or hide rows anywhere.
                mAdapter.toggleUpcoming(isCategorySelected(mCategoryUpcoming));
                mAdapter.toggleExpired(isCategorySelected(mCategoryExpired));
                mAdapter.notifyDataSetChanged();
                return;
            }

            // Expired category
            case R.id.category_expired: {
                if (mAdapter == null) {
                    return;
                }
                // Expired flips freely. When both end up off, upcoming is re-selected instead of
                // expired, so with only expired on, a tap on expired switches the view to upcoming
                // only.
                selectCategory(mCategoryExpired, !isCategorySelected(mCategoryExpired));
                if (!isCategorySelected(mCategoryUpcoming) && !isCategorySelected(mCategoryExpired)) {
                    selectCategory(mCategoryUpcoming, true);
                }
                mAdapter.toggleUpcoming(isCategorySelected(mCategoryUpcoming));
                mAdapter.toggleExpired(isCategorySelected(mCategoryExpired));
                mAdapter.notifyDataSetChanged();
                return;
            }

            case R.id.action_decline: {
                // _payment_inactive is set at the start of the pay and cancel flows. A second tap
                // on decline during one of these flows is ignored.
                if (!isPaymentActive(prize)) {
                    return;
                }
                cancelPrize(prize, activity);
                return;
            }

            case R.id.action_pay: {
                // Same guard as decline, so pay and decline can't run at the same time for one
                // prize.
                if (!isPaymentActive(prize)) {
                    return;
                }
                payPrize(prize, activity);
                return;
            }

            // More options
            case R.id.more: {
                // A more button without a resolvable prize breaks out of the switch, which ends
                // the method.
                if (prize == null) {
                    break;
                }
                final TicketOptionsDialog dialogPrizeOptions = new TicketOptionsDialog(activity);
                // Options are set up once the dialog's views exist. Enabled and shown are decided
                // by separate SwipeLogic rules, so an option can be visible but disabled. The
                // selection handler below checks email, archive and remove again before acting.
                dialogPrizeOptions.setOnCreatedListener(new SuccessHandler() {
                    @Override
                    public void onSuccess() {

                        // Personalize
                        dialogPrizeOptions.enableOption(R.id.option_1,
                                PrizesRecyclerAdapter.SwipeLogic.isPersonalizeAddEnabled(prize));
                        dialogPrizeOptions.toggleOption(R.id.option_1,
                                ! PrizesRecyclerAdapter.SwipeLogic.isPersonalizeAddHidden(prize));

                        // Personalize edit
                        dialogPrizeOptions.enableOption(R.id.option_2,
                                PrizesRecyclerAdapter.SwipeLogic.isPersonalizeEditEnabled(prize));
                        dialogPrizeOptions.toggleOption(R.id.option_2,
                                ! PrizesRecyclerAdapter.SwipeLogic.isPersonalizeEditHidden(prize));

                        // Personalize view
                        dialogPrizeOptions.enableOption(R.id.option_3,
                                PrizesRecyclerAdapter.SwipeLogic.isPersonalizeViewEnabled(prize));
                        dialogPrizeOptions.toggleOption(R.id.option_3,
                                ! PrizesRecyclerAdapter.SwipeLogic.isPersonalizeViewHidden(prize));

                        // Email
                        dialogPrizeOptions.enableOption(R.id.option_4,
                                PrizesRecyclerAdapter.SwipeLogic.isEmailEnabled(prize));
                        dialogPrizeOptions.toggleOption(R.id.option_4,
                                ! PrizesRecyclerAdapter.SwipeLogic.isEmailHidden(prize));

                        // Send as gift
                        dialogPrizeOptions.enableOption(R.id.option_5,
                                PrizesRecyclerAdapter.SwipeLogic.isTransferEnabled(prize));
                        dialogPrizeOptions.toggleOption(R.id.option_5,
                                ! PrizesRecyclerAdapter.SwipeLogic.isTransferHidden(prize));

                        // Share
                        dialogPrizeOptions.enableOption(R.id.option_6,
                                PrizesRecyclerAdapter.SwipeLogic.isShareEnabled(prize));
                        dialogPrizeOptions.toggleOption(R.id.option_6,
                                ! PrizesRecyclerAdapter.SwipeLogic.isShareHidden(prize));

                        // Cancel
                        dialogPrizeOptions.enableOption(R.id.option_7,
                                PrizesRecyclerAdapter.SwipeLogic.isCancelEnabled(prize));
                        dialogPrizeOptions.toggleOption(R.id.option_7,
                                ! PrizesRecyclerAdapter.SwipeLogic.isCancelHidden(prize));

                        // Archive
                        dialogPrizeOptions.enableOption(R.id.option_8,
                                PrizesRecyclerAdapter.SwipeLogic.isArchiveEnabled(prize));
                        dialogPrizeOptions.toggleOption(R.id.option_8,
                                ! PrizesRecyclerAdapter.SwipeLogic.isArchiveHidden(prize));
                        // The archive label follows the current filter. It reads unarchive while
                        // expired rows are shown.
                        dialogPrizeOptions.setOption(R.id.option_8,
                                (mAdapter.isShowExpired()) ?
                                        R.string.unarchive_ticket : R.string.archive_ticket);

                        // Remove
                        dialogPrizeOptions.enableOption(R.id.option_9,
                                PrizesRecyclerAdapter.SwipeLogic.isRemoveEnabled(prize));
                        dialogPrizeOptions.toggleOption(R.id.option_9,
                                ! PrizesRecyclerAdapter.SwipeLogic.isRemoveHidden(prize));
                    }
                });
                dialogPrizeOptions.setListener(new SuccessHandler() {
                    @Override
                    public void onSuccess() {

                        // The choice can arrive after the fragment has detached.
                        if (getActivity() == null) {
                            return;
                        }

                        if (dialogPrizeOptions == null) {
                            return;
                        }

                        // Every choice needs a connection first. Offline, an info dialog with the
                        // prize thumbnail is shown and no option runs.
                        if (!Connectivity.hasAny(activity)) {
                            new InfoDialog(activity,
                                    R.string.win_game_prize_dialog_no_internet_title,
                                    R.string.win_game_prize_dialog_no_internet_desc,
                                    R.string.empty, R.string.close, null)
                                    .setPhoto(prize.thumbnail)
                                    .show();
                            return;
                        }

                        switch (dialogPrizeOptions.getSelection()) {
                            case R.id.option_1: {
                                // Personalizes with this fragment as the UI and the shared client.
                                // The list refreshes, unforced, when the server accepts without
                                // asking for a form.
                                showPersonalizeDialog(prize, activity, PrizesFragment.this, mServiceOnline, new SuccessHandler() {
                                    @Override
                                    public void onSuccess() {
                                        onRefresh(false);
                                    }
                                });
                                break;
                            }

                            case R.id.option_2: {
                                // option_2 and option_3 open the same personalize screen by id.
                                // The last argument is false here and true for option_3.
                                PrizePersonalizeActivity.startActivity(
                                        activity,
                                        prize.getId(),
                                        null,
                                        false
                                );
                                break;
                            }

                            case R.id.option_3: {
                                PrizePersonalizeActivity.startActivity(
                                        activity,
                                        prize.getId(),
                                        null,
                                        true
                                );
                                break;
                            }

                            case R.id.option_4: {
                                // Email is checked again because a disabled option can still be
                                // chosen. The explanation differs between prizes that are neither
                                // imported nor uploaded and prizes that are one of the two.
                                if (!PrizesRecyclerAdapter.SwipeLogic.isEmailEnabled(prize)) {

                                    // Default
                                    if (!prize.isProviderImported() && !prize.isProviderUploaded()) {
                                        new InfoDialog(activity,
                                                R.string.win_game_prize_dialog_default_disabled_title,
                                                R.string.win_game_prize_dialog_default_disabled_desc,
                                                R.string.empty, R.string.close, null)
                                                .setPhoto(prize.thumbnail)
                                                .show();

                                    } else {
                                        new InfoDialog(activity,
                                                R.string.win_game_prize_dialog_imported_disabled_title,
                                                R.string.win_game_prize_dialog_imported_disabled_desc,
                                                R.string.empty, R.string.close, null)
                                                .setPhoto(prize.thumbnail)
                                                .show();
                                    }
                                    return;
                                }
                                // The typed text goes to attemptEmailPrize, which sends nothing
                                // for empty text.
                                final TicketEmailDialog ticketEmailDialog = new TicketEmailDialog(activity);
                                ticketEmailDialog.setListener(new SuccessHandler() {
                                    @Override
                                    public void onSuccess() {
                                        if (ticketEmailDialog == null) {
                                            return;
                                        }
                                        String text = ticketEmailDialog.getText();
                                        attemptEmailPrize(prize, text);
                                    }
                                });
                                ticketEmailDialog.show();
                                break;
                            }

                            case R.id.option_5: {
                                // Both outcomes of the transfer handler refresh the list without
                                // forcing.
                                transferPrize(prize, activity, PrizesFragment.this, new SuccessHandler() {
                                    @Override
                                    public void onSuccess() {
                                        onRefresh(false);
                                    }
                                    @Override
                                    public void onFailure() {
                                        onRefresh(false);
                                    }
                                });
                                break;
                            }

                            case R.id.option_6: {
                                sharePrize(prize, activity, mServiceOnline);
                                break;
                            }

                            case R.id.option_7: {
                                // Runs the same cancel flow as the decline button, which disables
                                // payment while its dialog is open.
                                cancelPrize(prize, activity);
                                break;
                            }

                            case R.id.option_8: {
                                // The requested state is the opposite of the current filter: true
                                // (archive) while upcoming rows are shown, false (unarchive) while
                                // expired rows are shown.
                                if (!PrizesRecyclerAdapter.SwipeLogic.isArchiveEnabled(prize)) {
                                    break;
                                }
                                attemptToggleArchived(prize, !mAdapter.isShowExpired());
                                break;
                            }

                            case R.id.option_9: {
                                if (!PrizesRecyclerAdapter.SwipeLogic.isRemoveEnabled(prize)) {
                                    break;
                                }
                                // Removal asks for confirmation first. The request is sent only
                                // after the user confirms.
                                final ConfirmDeleteDialog dialog = new ConfirmDeleteDialog(activity, R.string.dialog_confirm_delete_prize_title);
                                dialog.setListener(new SuccessHandler() {
                                    @Override
                                    public void onSuccess() {
                                        mServiceOnline.ticketRemove(prize.getId()).enqueue(new Callback<Void>() {
                                            @Override
                                            public void onResponse(Call<Void> call, Response<Void> response) {
                                                // A rejected removal is logged with its body and
                                                // leaves the row in place.
                                                if (!response.isSuccessful()) {
                                                    APIFabricLoggingInterceptor.logAPIException(call.request(),
                                                            APIFabricLoggingInterceptor.bodyToString(response));
                                                    showUnknownAPIError();
                                                    return;
                                                }

                                                if (mAdapter != null) {
                                                    // Removes the row at the position captured when the
                                                    // more button was tapped, then redraws the full
                                                    // list.
                                                    mAdapter.removeAt(position);
                                                    mAdapter.notifyDataSetChanged();
                                                }

                                                final Context context = getContext();
                                                if (context == null) {
                                                    return;
                                                }
                                                // The toast needs a context, which may be gone by
                                                // the time the reply arrives.
                                                Toast.makeText(context, R.string.removed,Toast.LENGTH_LONG).show();
                                            }
                                            @Override
                                            public void onFailure(Call<Void> call, Throwable t) {
                                                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                                                showUnknownAPIError();
                                            }
                                        });
                                    }
                                });
                                dialog.show();
                                break;
                            }
                        }
                    }
                });
                dialogPrizeOptions.show();
                return;
            }

            // View item
            case R.id.item:
            case R.id.personalize_warning: {
                if (prize == null) {
                    return;
                }

                mAdapter.notifyItemChanged(position);

                // The PDF handler downloads the ticket under a name formatted from the prize title
                // and shows it through mPdfDownloader. A success reported by the claim-error
                // dialog refreshes the list.
                openPrize(activity, prize, new DoneHandler<Prize>() {
                    @Override
                    public void onDone(Prize result) {
                        PDFHelper.downloadAndShowPdf(
                                getActivity(),
                                prize.getTicket(),
                                getString(R.string.game_ticket_download_name_format, prize.title),
                                mPdfDownloader);
                    }
                    @Override
                    public void onFailure(Throwable error) {
                    }
                }, new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        onRefresh(false);
                    }
                });
                return;
            }
        }
    }

    /**
     * Disables payment first so pay and decline ignore further taps. It is re-enabled when no
     * payment url exists, when the token request gets an error reply, or when the request fails.
     * After a deeplink or an opened url it stays disabled on this prize object.
     */
    private void payPrize(final Prize prize, final Activity activity) {
        setPaymentActive(prize, false);

        if (prize == null) {
            return;
        }

        // Abort if no payment url provided
        if (!prize.hasPaymentUrl()) {
            setPaymentActive(prize, true);
            return;
        }

        // Use deeplink
        if (prize.hasPaymentDeeplink()) {
            // A deeplink opens directly, with no token request.
            BaseActivity.startActivityFromUri(activity, prize.payment_url);
            return;
        }

        // A short-lived token is fetched and added to the payment url. On an error reply the url
        // is still opened, with a null token.
        mServiceOnline.getTokenShortLived().enqueue(new Callback<TokenShortLivedResponse>() {
            @Override
            public void onResponse(Call<TokenShortLivedResponse> call, Response<TokenShortLivedResponse> response) {

                String token = null;
                if (!response.isSuccessful()) {
                    APIFabricLoggingInterceptor.logAPIException(call.request(),
                            APIFabricLoggingInterceptor.bodyToString(response));
                    setPaymentActive(prize, true);
                } else {
                    final TokenShortLivedResponse body = response.body();
                    if (body != null) {
                        token = body.token;
                    }
                }

                // Open url with token
                UrlWithTokenHelper.openUrl(getContext(), prize.payment_url, token);
            }
            // A network failure shows a long toast, re-enables payment and does not open the url.
            @Override
            public void onFailure(Call<TokenShortLivedResponse> call, Throwable t) {
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);

                final Context context = getContext();
                if (context == null) {
                    return;
                }
                Toast.makeText(context, R.string.error_api_unknown, Toast.LENGTH_LONG).show();
                setPaymentActive(prize, true);

            }
        });
    }

    /**
     * A null prize counts as inactive, so pay and decline ignore clicks that can't be resolved to
     * a prize.
     */
    private boolean isPaymentActive(final Prize prize) {
        if (prize == null) {
            return false;
        }
        return !prize._payment_inactive;
    }


    /**
     * Redraws the row only when the flag actually changes. With _payment_inactive false and active
     * false, change is true, the flag becomes true and the row redraws. A second call with false
     * finds no change and skips the redraw.
     */
    private void setPaymentActive(final Prize prize, final boolean active) {
        if (prize == null) {
            return;
        }
        boolean change = prize._payment_inactive != !active;
        prize._payment_inactive = !active;

        if (!change) {
            return;
        }
        if (mAdapter != null) {
            mAdapter.notifyItemChangedObject(prize);
        }
    }

    /**
     * Payment stays disabled while the cancel confirmation is open. It is re-enabled when the user
     * backs out, when the cancel fails or when cancel isn't allowed. A successful cancel refreshes
     * the list instead.
     */
    private void cancelPrize(final Prize prize, final Activity activity) {
        setPaymentActive(prize, false);

        if (PrizesRecyclerAdapter.SwipeLogic.isCancelEnabled(prize)) {
            final TicketCancelConfirmDialog dialog = new TicketCancelConfirmDialog(activity, prize, false);
            dialog.setListener(new SuccessHandler() {
                @Override
                public void onSuccess() {
                    // The shared static cancel helper runs with this fragment as its APIActivity,
                    // so its progress and error calls land on the methods above.
                    attemptCancelPrize(PrizesFragment.this, prize, new DoneHandler<Boolean>() {
                        @Override
                        public void onDone(Boolean result) {
                            onRefresh(false);
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            setPaymentActive(prize, true);
                        }
                    });
                }
                @Override
                public void onFailure() {
                    setPaymentActive(prize, true);
                }
            });
            dialog.show();

        } else {
            new InfoDialog(activity,
                    R.string.win_game_prize_dialog_cancel_ticket_disabled_title,
                    R.string.win_game_prize_dialog_cancel_ticket_disabled_desc,
                    R.string.empty, R.string.close, null)
                    .setPhoto(prize.thumbnail)
                    .show();

            setPaymentActive(prize, true);
        }
    }

    /**
     * Nothing is shared here. When sharing is enabled for the prize an update-required dialog
     * appears, otherwise the call does nothing.
     */
    private static void sharePrize(final Prize prize, final Activity activity, final AppicClient client) {

        if (activity == null) {
            return;
        }

        // Share not available
        if (PrizesRecyclerAdapter.SwipeLogic.isShareEnabled(prize)) {
            new UpdateRequiredDialog(activity, null).show();
        }
    }

    /**
     * A disabled transfer gets an explanation picked by type: guest-list prizes won in a game,
     * guest-list prizes from other sources, and every other prize.
     */
    private static void transferPrize(final Prize prize, final Activity activity, final APIActivity api, final SuccessHandler successHandler) {
        if (!PrizesRecyclerAdapter.SwipeLogic.isTransferEnabled(prize)) {
            if (prize.isGuestList()) {
                if (prize.isSourceWinGame()) {
                    new InfoDialog(activity,
                            R.string.win_game_prize_dialog_transfer_guest_list_won_disabled_title,
                            R.string.win_game_prize_dialog_transfer_guest_list_won_disabled_desc,
                            R.string.empty, R.string.close, null)
                            .setPhoto(prize.thumbnail)
                            .show();
                } else {
                    new InfoDialog(activity,
                            R.string.win_game_prize_dialog_transfer_guest_list_purchased_disabled_title,
                            R.string.win_game_prize_dialog_transfer_guest_list_purchased_disabled_desc,
                            R.string.empty, R.string.close, null)
                            .setPhoto(prize.thumbnail)
                            .show();
                }
            } else {
                new InfoDialog(activity,
                        R.string.win_game_prize_dialog_default_disabled_title,
                        R.string.win_game_prize_dialog_default_disabled_desc,
                        R.string.empty, R.string.close, null)
                        .setPhoto(prize.thumbnail)
                        .show();
            }
            return;
        }

        // Checked only after the enabled rule, so offline users still see why a transfer is
        // disabled.
        if (!Connectivity.hasAny(activity)) {
            new InfoDialog(activity,
                    R.string.win_game_prize_dialog_no_internet_title,
                    R.string.win_game_prize_dialog_no_internet_desc,
                    R.string.empty, R.string.close, null)
                    .setPhoto(prize.thumbnail)
                    .show();
            return;
        }

        // The invite dialog carries out the transfer with sharing context "ticket_transfer" and
        // this prize id. The caller's handler hears the outcome.
        final InviteDialog dialog = new InviteDialog(activity);
        dialog.setSharingContext("ticket_transfer");
        dialog.setObjectId(prize.getId());
        dialog.setListener(successHandler);
        dialog.show();
    }

    /**
     * Static so openPrize can call it without a fragment. A null apiUI means progress and errors
     * are not shown. A null client is replaced by a new one built with the current session token.
     */
    private static void showPersonalizeDialog(final Prize prize, final Activity activity, final PrizesFragment apiUI, AppicClient client, final SuccessHandler handler) {
        final AppicClient clientLocal = (client == null) ?
                AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken()) : client;

        final TicketPersonalizeDialog dialog = new TicketPersonalizeDialog(activity, prize);
        // Options are set up once the dialog is created. option_1 and option_4 follow the same
        // personalize-add rules.
        dialog.setOnCreatedListener(new SuccessHandler() {
            @Override
            public void onSuccess() {

                // Show personalize add if available
                dialog.enableOption(R.id.option_1, PrizesRecyclerAdapter.SwipeLogic.isPersonalizeAddEnabled(prize));
                dialog.toggleOption(R.id.option_1, ! PrizesRecyclerAdapter.SwipeLogic.isPersonalizeAddHidden(prize));

                // Show transfer if available
                dialog.enableOption(R.id.option_2, PrizesRecyclerAdapter.SwipeLogic.isTransferEnabled(prize));
                dialog.toggleOption(R.id.option_2, ! PrizesRecyclerAdapter.SwipeLogic.isTransferHidden(prize));

                // Show share if available
                dialog.enableOption(R.id.option_3, PrizesRecyclerAdapter.SwipeLogic.isShareEnabled(prize));
                dialog.toggleOption(R.id.option_3, ! PrizesRecyclerAdapter.SwipeLogic.isShareHidden(prize));

                // Show personalize add if available
                dialog.enableOption(R.id.option_4, PrizesRecyclerAdapter.SwipeLogic.isPersonalizeAddEnabled(prize));
                dialog.toggleOption(R.id.option_4, ! PrizesRecyclerAdapter.SwipeLogic.isPersonalizeAddHidden(prize));
            }
        });
        dialog.setListener(new SuccessHandler() {
            @Override
            public void onSuccess() {
                switch (dialog.getSelection()) {
                    case R.id.option_1: {
                        if (apiUI != null) {
                            apiUI.showProgress(true);
                        }

                        // Asks the server to register the prize to the user, with owner_status
                        // "user".
                        PrizePersonalizeContract contract = new PrizePersonalizeContract();
                        contract.owner_status = "user";

                        clientLocal.ticketPersonalize(prize.getId(), contract).enqueue(new Callback<PrizePersonalizeResponse>() {
                            @Override
                            public void onResponse(Call<PrizePersonalizeResponse> call, Response<PrizePersonalizeResponse> response) {
                                if (activity == null) {
                                    return;
                                }
                                if (apiUI != null) {
                                    apiUI.showProgress(false);
                                }
                                // The raw body is read once and used for both parsing and logging.
                                // An empty body is parsed as an empty object, which yields data
                                // without a form.
                                String body = APIFabricLoggingInterceptor.bodyToString(response);

                                // Safety parse
                                try {
                                    PrizePersonalizeV5Response data = PrizePersonalizeV5Response.fromJson(
                                                        (!TextUtils.isEmpty(body)) ? body : "{}",
                                                        PrizePersonalizeV5Response.class);
                                    boolean formEmpty = (data == null) || data.form == null || data.form.isEmpty();

                                    // There are three outcomes. A successful reply without a form
                                    // counts as done. A reply with a form opens the personalize
                                    // screen, whatever its status. A failed reply without a form
                                    // is logged and shown as an unknown error.
                                    if (formEmpty && response.isSuccessful()) {
                                        // Add without extra fields
                                        if (handler != null) {
                                            handler.onSuccess();
                                        }
                                    } else if (!formEmpty) {
                                        // Open add form
                                        final Prize copy = Prize.fromJson(prize.toJson(), Prize.class);
                                        copy.personalization = data.form;
                                        if (handler != null) {
                                            handler.onFailure();
                                        }
                                        PrizePersonalizeActivity.startActivity(activity,
                                                copy.getId(), copy, false);
                                    } else {
                                        APIFabricLoggingInterceptor.logAPIException(call.request(), body);
                                        if (apiUI != null) {
                                            apiUI.showUnknownAPIError();
                                        }
                                    }
                                } catch (Throwable e) {
                                    APIFabricLoggingInterceptor.logAPIException(call.request(), body);
                                    if (apiUI != null) {
                                        apiUI.showUnknownAPIError();
                                    }
                                }
                            }
                            @Override
                            public void onFailure(Call<PrizePersonalizeResponse> call, Throwable t) {
                                // A network failure hides progress, shows the error and tells the
                                // caller's handler.
                                if (apiUI != null) {
                                    apiUI.showProgress(false);
                                }
                                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                                if (apiUI != null) {
                                    apiUI.showUnknownAPIError();
                                }
                                if (handler != null) {
                                    handler.onFailure();
                                }
                            }
                        });
                        break;
                    }

                    case R.id.option_2: {
                        // Transfer passes the caller's handler through unchanged.
                        transferPrize(prize, activity, apiUI, handler);
                        break;
                    }

                    case R.id.option_3: {
                        // Share uses the same client as the personalize call.
                        sharePrize(prize, activity, clientLocal);
                        break;
                    }

                    case R.id.option_4: {
                        // option_4 opens the personalize screen by id with the false option,
                        // without an API call.
                        PrizePersonalizeActivity.startActivity(
                                activity,
                                prize.getId(),
                                null,
                                false
                        );
                        break;
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Sends null when the requested state already matches the prize's expiry, and the requested
     * flag otherwise. An expired prize asked to archive sends null. A non-expired prize asked to
     * archive sends true. The nulls are kept in the request body.
     */
    private void attemptToggleArchived(final Prize prize, final boolean archived) {
        if (prize == null) {
            return;
        }
        showProgress(true);

        Boolean archive = (prize.isExpired() == archived) ? null : archived;
        mServiceOnline.ticketArchive(prize.getId(), new BooleanValueContract(archive).toRequestBodyWithNulls()).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                showProgress(false);
                if (!response.isSuccessful()) {
                    APIFabricLoggingInterceptor.logAPIException(call.request(),
                            APIFabricLoggingInterceptor.bodyToString(response));
                    showUnknownAPIError();
                    return;
                }
                // On success the list reloads from page one without forcing, as long as a context
                // remains.
                if (getContext() == null) {
                    return;
                }
                onRefresh(false);
            }
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                showProgress(false);
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                showUnknownAPIError();
            }
        });
    }

    private void attemptEmailPrize(final Prize prize, String text) {
        // A null prize or empty text sends nothing.
        if (prize == null || TextUtils.isEmpty(text)) {
            return;
        }

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Session.instance().getToken();
        // Neither call has a visible effect in this fragment: progress text is ignored, and
        // showProgress(true) leaves the spinner alone.
        setProgressText(R.string.event_venue_progress_saving_data);
        showProgress(true);

        // Prepare email field contract
        PrizeTransferByEmailContract contract = new PrizeTransferByEmailContract(text);

        // Send ticket by email
        mServiceOnline.ticketEmail(prize.getId(), contract).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                showProgress(false);
                if (!response.isSuccessful()) {
                    APIFabricLoggingInterceptor.logAPIException(call.request(),
                            APIFabricLoggingInterceptor.bodyToString(response));
                    // LoginActivity.handleAPIErrors gets the status code first. The generic toast
                    // is shown only when it returns false.
                    if (!LoginActivity.handleAPIErrors(activity, response.code(), false)) {
                        showUnknownAPIError();
                    }
                    return;
                }
                Toast.makeText(activity, R.string.progress_ticket_emailed, Toast.LENGTH_LONG).show();
                // After a sent email the list reloads without forcing.
                onRefresh(false);
            }
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                showProgress(false);
                showUnknownAPIError();
            }
        });
    }

    /**
     * Static and driven through APIActivity so any screen implementing it can cancel a ticket. It
     * builds its own client from the current session token. Nothing happens without an activity.
     */
    public static void attemptCancelPrize(final APIActivity api, final Prize prize, final DoneHandler<Boolean> handler) {
        if (api == null || prize == null || api.getActivity() == null) {
            return;
        }

        final String token = Session.instance().getToken();
        api.setProgressText(R.string.event_venue_progress_saving_data);
        api.showProgress(true);

        // Cancel ticket
        AppicClient service = AppicServiceGenerator.createService(AppicClient.class, token);
        service.ticketCancel(prize.getId()).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // The activity is read again when the reply arrives. If it is gone, the reply is
                // dropped without touching the UI or the handler.
                final Activity activity = api.getActivity();
                if (activity == null) {
                    return;
                }
                api.showProgress(false);
                // Failed replies are told apart by status. 400 and 404 each get their own warning
                // dialog. Other codes go to LoginActivity.handleAPIErrors first and fall back to
                // the generic error. Every failure is logged and passed to the handler with a null
                // error.
                if (!response.isSuccessful()) {

                    // Ticket already downloaded
                    if (response.code() == 400) {
                        new InfoDialog(activity,
                                R.string.warning,
                                R.string.win_game_prize_dialog_already_downloaded,
                                R.string.empty, R.string.close, null)
                                .show();

                    } else if (response.code() == 404) {
                        // Cancel no longer possible
                        new InfoDialog(activity,
                                R.string.warning,
                                R.string.win_game_prize_dialog_cancel_timeout,
                                R.string.empty, R.string.close, null)
                                .show();

                    } else {
                        if (!LoginActivity.handleAPIErrors(activity, response.code(), false)) {
                            api.showUnknownAPIError();
                        }
                    }

                    APIFabricLoggingInterceptor.logAPIException(call.request(),
                            APIFabricLoggingInterceptor.bodyToString(response));
                    if (handler != null) {
                        handler.onFailure(null);
                    }
                    return;
                }

                // Success shows a long toast and passes true to the handler.
                Toast.makeText(activity, R.string.progress_cancelled, Toast.LENGTH_LONG).show();
                if (handler != null) {
                    handler.onDone(true);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                // The failure is logged even after the activity has gone. The UI and the handler
                // are told only while it remains.
                if (api.getActivity() == null) {
                    return;
                }
                api.showProgress(false);
                api.showUnknownAPIError();
                if (handler != null) {
                    handler.onFailure(t);
                }
            }
        });
    }


    /*
        Paging
     */

    @Override
    public void onLoadMore(int page) {
        // Each page request carries the current force flag, which resets to null after one forced
        // request, so later pages of the same refresh go out unforced. For example, a pull sets
        // force to true, page one is sent forced, force becomes null, and page two is sent with
        // null.
        PrizesActivityRepository.instance().request(page, false, false, force);

        if (force != null && force) {
            force = null;
        }
    }

    @Override
    public void onFinishLoading(boolean moreDataAvailable) {
    }

    @Override
    public void onRefresh() {
        // A user pull forces the refresh.
        onRefresh(true);
    }

    /**
     * Restarts paging: resets the page, resumes loading after an earlier stop at the end of data,
     * sets force when asked, clears the rows and marks the listener loaded. Nothing happens before
     * the view exists.
     */
    public void onRefresh(boolean forceRefresh) {
        if (mScrollListener == null || mAdapter == null) {
            return;
        }
        mScrollListener.resetPage();
        mScrollListener.resumeLoading();

        if (forceRefresh) {
            initPaging(true);
        }

        // Rows are cleared before marking the listener loaded, so the next page arrives in an
        // empty list.
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        mScrollListener.setLoaded(mRecycler);
    }

    /**
     * Sends ticket import and upload results to TicketAddActivity.handleImportResult according to
     * their runtime type and ignores any other type. The host activity has to be a BaseActivity
     * because of the cast.
     */
    public void onResult(Object result) {
        if (result == null) {
            return;
        }
        if (result instanceof TicketCodeImportResponse) {
            TicketAddActivity.handleImportResult(
                    (BaseActivity) getActivity(),
                    (TicketCodeImportResponse) result,
                    false);

        } else if (result instanceof TicketCodeImportErrorResponse) {
            TicketAddActivity.handleImportResult(
                    (BaseActivity) getActivity(),
                    (TicketCodeImportErrorResponse) result,
                    false);

        } else if (result instanceof TicketUploadResponse) {
            TicketAddActivity.handleImportResult(
                    (BaseActivity) getActivity(),
                    (TicketUploadResponse) result,
                    false);
        }
    }

    /**
     * Uses a one-shot flag in IntentStarterActivity.Temp. The flag is cleared before the click so
     * the add dialog opens once, and the add button's normal click path runs it.
     */
    public void handleInitial() {

        // Show add dialog if requested at start
        if (IntentStarterActivity.Temp.getInstance().ticketAddShowDialog) {
            IntentStarterActivity.Temp.getInstance().ticketAddShowDialog = false;
            onClick(mAdd);
        }
    }

    /**
     * The ticket id in IntentStarterActivity.Temp is cleared before use so it is handled once.
     * Zero or a negative id means no request.
     */
    public void handleInitialAfterLoad() {

        // Ticket requested at start
        final int id = IntentStarterActivity.Temp.getInstance().ticketId;
        if (id <= 0) {
            return;
        }
        IntentStarterActivity.Temp.getInstance().ticketId = 0;

        // Scroll if item is loaded
        final int position = mAdapter.indexOfId(id);
        // The ticket is not among the loaded rows, so it is fetched and appended. If a page added
        // it in the meantime, its existing position is used.
        if (position < 0) {
            // Fetch from API if not in list
            mServiceOnline.ticketGet(id).enqueue(new Callback<Prize>() {
                @Override
                public void onResponse(Call<Prize> call, Response<Prize> response) {
                    if (!response.isSuccessful()) {
                        APIFabricLoggingInterceptor.logAPIException(call.request(),
                                APIFabricLoggingInterceptor.bodyToString(response));
                        showUnknownAPIError();
                        return;
                    }
                    Prize prize = response.body();
                    if (prize == null) {
                        showUnknownAPIError();
                        return;
                    }
                    if (mAdapter == null) {
                        return;
                    }
                    // Find position
                    int position = mAdapter.indexOfId(id);

                    // Add prize
                    if (position < 0) {
                        // Appended at the end, outside the sort order, and the whole list is
                        // redrawn.
                        position = mAdapter.getItemCount();
                        mAdapter.add(position, prize);

                        // Just refresh list
                        mAdapter.notifyDataSetChanged();
                    }

                    // Scroll & shake
                    scrollToPosition(position);
                }
                @Override
                public void onFailure(Call<Prize> call, Throwable t) {
                    APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                    showUnknownAPIError();
                }
            });
        } else {
            // Scroll to position
            scrollToPosition(position);
        }
    }

    /**
     * Waits one second before acting and 400 ms more before shaking, both on a Handler created on
     * the calling thread. The item and the view are looked up only when each delay ends, because
     * the rows can change in between.
     */
    private void scrollToPosition(final int position) {
        if (position < 0) {
            return;
        }
        new Handler().postDelayed(() -> {
            if (mLayoutManager == null || mAdapter == null) {
                return;
            }

            // Try to load any item
            final Prize item = mAdapter.getItem(position);

            // Show expired category for archived or expired items
            if (item != null) {
                // An item with an explicit archived flag is judged by that flag, and otherwise by
                // expiry. An expired prize with archived set to false doesn't switch the filter. A
                // non-expired prize with archived set to true does.
                if ((item.isArchivedSet()) ? item.isArchived() : item.isExpired()) {
                    if (!isCategorySelected(mCategoryExpired)) {
                        selectCategory(mCategoryExpired, true);
                        mAdapter.toggleExpired(true);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }

            // Do not scroll to the top items
            if (position > 1) {
                // Positions 0 and 1 stay where they are. Farther positions are scrolled so the row
                // sits 60dp below the top.
                mLayoutManager.scrollToPositionWithOffset(position, Tools.dpToPx(60));
            }

            // Shake
            new Handler().postDelayed(() -> {

                if (mLayoutManager == null) {
                    return;
                }

                // Get view after scroll
                final View view = mLayoutManager.findViewByPosition(position);
                ViewHelper.shake(view);

            }, 400);
        }, 1000);
    }
}
