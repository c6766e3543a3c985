/*
 * Shows one won or purchased prize (ticket, mobile ticket, guest list, promo code or other) and
 * lets the user download its barcode or PDF, copy a promo code, open the CoronaCheck app, check
 * in, cancel the prize or e-mail support. The prize arrives either serialized in the arguments
 * built by instance, or by id only, in which case attemptGetPrizeData loads it and then calls
 * setPrizeData(false). setPrizeData either sends the user to another screen and finishes the host
 * activity, or fills every view; when it rendered a serialized prize and a network is available,
 * it asks the server once for fresh data. setBarcodeUI picks which barcode panel is visible and
 * may start a countdown timer, which onDestroyView stops. A successful barcode download queues a
 * MarkTicketDownloadedJob and records the prize id locally.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.adapters.PrizesRecyclerAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.contracts.FeatureEnabledResponse;
import com.bravelin.api.contracts.MarkTicketDownloadedContract;
import com.bravelin.api.data.Prize;
import com.bravelin.api.data.shop.v1.Price;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.MarkTicketDownloadedJob;
import com.bravelin.session.Session;
import com.bravelin.tools.Connectivity;
import com.bravelin.tools.CoronaCheckHelper;
import com.bravelin.tools.DateHelper;
import com.bravelin.tools.DeepLinkHelper;
import com.bravelin.tools.EmailHelper;
import com.bravelin.tools.ILocation;
import com.bravelin.tools.LocationBase;
import com.bravelin.tools.LocationHelper;
import com.bravelin.tools.PDFHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.TransitionsHelper;
import com.bravelin.tools.UILHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.ui.ElapsedTimer;
import com.bravelin.tools.ui.WebViewHelper;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.PhotoFullActivity;
import com.bravelin.view.activity.PrizeBarDealActivity;
import com.bravelin.view.activity.PrizeTicketActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.GenericDialog;
import com.bravelin.view.dialog.wingame.WinGamePrizeCancelDialog;
import com.bravelin.view.dialog.wingame.WinGameTicketCheckedInDialog;
import com.bravelin.view.dialog.wingame.WinGameTicketNoLocationDialog;
import com.bravelin.view.dialog.wingame.WinGameTicketWrongLocationDialog;
import com.bravelin.view.fragment.wingame.BaseWinGameFragment;
import com.bravelin.view.widget.progress.MaterialProgressBar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import permissions.dispatcher.PermissionRequest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment shown inside PrizeTicketActivity (setPrizeData casts its host to that type) that
 * listens for clicks on its own views and receives the location client's connection callbacks;
 * that client is connected in onResume and disconnected in onPause.
 */
public class PrizeTicketFragment
        extends BaseFragment
        implements View.OnClickListener,
                   GoogleApiClient.ConnectionCallbacks,
                   GoogleApiClient.OnConnectionFailedListener {
    /**
     * Prize id read from the arguments, or taken from the serialized prize when the id extra is 0;
     * a final value of 0 means there is nothing to show, and the activity is finished.
     */
    private int              mId;
    /**
     * Current prize; null until loaded when only an id was passed, and replaced by the server
     * response in attemptGetPrizeData, so callbacks re-read it rather than keeping a copy.
     */
    private Prize            mPrize;
    private GoogleApiClient  mGoogleApiClient;
    /**
     * Created in onCreateView with a handler that opens the finished PDF or restores the barcode
     * panel on failure; onResume and onPause are forwarded to it.
     */
    private PDFHelper.PDFDownloader mPdfDownloader;
    /**
     * Countdown to the moment the ticket becomes downloadable; at most one runs, because
     * setBarcodeUI stops the old one before creating another and onDestroyView stops and clears
     * it.
     */
    private ElapsedTimer            mWinGameTimer;
    /**
     * Client built once in onCreateView with the session token of that moment; used here for the
     * feature-flag query, while attemptGetPrizeData builds its own client per call.
     */
    private AppicClient             mService;

    private View       mRoot;
    private BaseWinGameFragment.HeaderWidgetPicasso mHeaderWidget;
    private TextView   mSubtitle;
    private TextView   mDate;
    private View       mPromoCodeContainer;
    private TextView   mPromoCode;
    private View       mNameContainer;
    private TextView   mNameTitle;
    private TextView   mName;
    private TextView   mNameEmail;
    private View       mSeatingContainer;
    private View       mSeatContainer;
    private TextView   mSeat;
    private View       mRowContainer;
    private TextView   mRow;
    private TextView   mDescription;
    private View       mBarcodeContainer;
    private View       mBarcodeTimerContainer;
    private TextView   mDays;
    private TextView   mHours;
    private TextView   mMinutes;
    private TextView   mSeconds;
    private View       mBarcodeAvailableContainer;
    private View       mBarcodeDownloadButton;
    private View       mBarcodeProgressContainer;
    private MaterialProgressBar mBarcodeProgress;
    private ImageView  mBarcode;
    private View       mProductsContainer;
    private TextView   mProducts;
    private WebView    mWebView;
    private View       mCoronaCheckButton;
    private View       mCheckinButton;
    private MaterialProgressBar mCheckinProgress;
    private TextView   mCheckinView;
    private View       mPointsContainer;
    private TextView   mPointsTitle;
    private TextView   mPoints;
    private TextView   mPointsSubtitle;
    private View       mCancelContainer;
    private TextView   mCancelButton;
    private TextView   mCancelDescription;
    private View       mContactContainer;
    private TextView   mContactInfo;
    private TextView   mContactEmail;

    /**
     * Copies only the id and prize extras into a fresh arguments bundle, so other intent extras
     * are dropped; a missing id becomes 0 and a missing prize becomes null. Returns null when the
     * intent carries no extras at all, so callers must handle a null fragment.
     */
    public static PrizeTicketFragment instance(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return null;
        }
        Bundle arguments = new Bundle();
        arguments.putInt("com.bravelin.extra.ID",
                extras.getInt("com.bravelin.extra.ID", 0));
        arguments.putSerializable("com.bravelin.extra.PRIZE",
                extras.getSerializable("com.bravelin.extra.PRIZE"));
        PrizeTicketFragment fragment = new PrizeTicketFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Each early exit returns an empty placeholder View; apart from the no-activity case it also
     * finishes the activity when the host is not an APIActivity, the arguments are missing or no
     * usable id is found. Example: id extra 0 with a prize whose id is 42 gives mId 42, while id 0
     * and no prize (or prize id 0) ends the screen.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        final Activity activity = getActivity();
        if (activity == null) {
            return new View(container.getContext());
        }
        if (getAPIActivity() == null) {
            activity.finish();
            return new View(container.getContext());
        }
        Bundle arguments = getArguments();
        if (arguments == null) {
            activity.finish();
            return new View(container.getContext());
        }
        mId = arguments.getInt("com.bravelin.extra.ID", 0);
        mPrize = (arguments.containsKey("com.bravelin.extra.PRIZE"))
                   ? (Prize) arguments.getSerializable("com.bravelin.extra.PRIZE")
                   : null;
        // A positive prize id fills in for a missing id extra, so either source alone is enough to
        // open the screen.
        if ((mId == 0) && (mPrize != null) && (mPrize.getId() > 0)) {
            mId = mPrize.getId();
        }
        if (mId == 0) {
            activity.finish();
            return new View(container.getContext());
        }
        View view = inflater.inflate(R.layout.fragment_prize_ticket, container, false);
        mRoot = view;
        FontHelper.setTypeface(mRoot);
        // The token is read once here, so this client keeps the token of view creation time.
        mService = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());
        // On a non-null Uri the PDF is opened and the host finished without a transition; a null
        // Uri changes nothing.
        mPdfDownloader = new PDFHelper.PDFDownloader(activity, new DoneHandler<Uri>() {
            @Override
            public void onDone(Uri PDFFileUri) {
                if (PDFFileUri != null) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        PDFHelper.showPDF(activity, PDFFileUri, false);
                        TransitionsHelper.setNone(activity);
                        activity.finish();
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // The failure can be reported after the fragment has detached, when its views must
                // not be touched.
                if (getContext() == null) {
                    return;
                }
                // Rebuilding the barcode panel replaces the progress state that
                // attemptDownloadTicket showed, and cancel visibility is restored by the same
                // SwipeLogic rule that setPrizeData uses.
                setBarcodeUI();
                ViewHelper.setVisible(mCancelContainer, PrizesRecyclerAdapter.SwipeLogic.isCancelEnabled(mPrize));
                APIActivity apiActivity = getAPIActivity();
                if (apiActivity != null) {
                    apiActivity.showUnknownAPIError();
                }
            }
        });
        mSubtitle = view.findViewById(R.id.subtitle);
        mHeaderWidget = new BaseWinGameFragment.HeaderWidgetPicasso(view.findViewById(R.id.header));
        mDate = view.findViewById(R.id.date);
        mPromoCodeContainer = view.findViewById(R.id.promo_container);
        ViewHelper.setClickListener(mPromoCodeContainer, this);
        mPromoCode = view.findViewById(R.id.promo);
        mNameContainer = view.findViewById(R.id.name_container);
        mNameTitle = view.findViewById(R.id.name_title);
        mName = view.findViewById(R.id.name);
        mNameEmail = view.findViewById(R.id.name_email);
        mSeatingContainer = view.findViewById(R.id.seating_container);
        mSeatContainer = view.findViewById(R.id.seat_container);
        mSeat = view.findViewById(R.id.seat);
        mRowContainer = view.findViewById(R.id.row_container);
        mRow = view.findViewById(R.id.row);
        mDescription = view.findViewById(R.id.desc);
        mBarcodeContainer = view.findViewById(R.id.barcode_container);
        mBarcodeTimerContainer = view.findViewById(R.id.barcode_timer_container);
        mDays = view.findViewById(R.id.days);
        mHours = view.findViewById(R.id.hours);
        mMinutes = view.findViewById(R.id.minutes);
        mSeconds = view.findViewById(R.id.seconds);
        mBarcodeAvailableContainer = view.findViewById(R.id.barcode_available_container);
        mBarcodeDownloadButton = view.findViewById(R.id.download_button);
        mBarcodeProgressContainer = view.findViewById(R.id.barcode_progress_container);
        mBarcodeProgress = view.findViewById(R.id.barcode_progress);
        // Started once here; the download path only toggles the visibility of this bar and of its
        // container.
        mBarcodeProgress.start();
        mBarcode = view.findViewById(R.id.barcode);
        mProductsContainer = view.findViewById(R.id.products_container);
        mProducts = view.findViewById(R.id.products);
        mCoronaCheckButton = view.findViewById(R.id.corona_check_button);
        mWebView = view.findViewById(R.id.webview);
        WebViewHelper.setupWebView(mWebView);
        mCheckinButton = view.findViewById(R.id.checkin_button);
        mCheckinView = view.findViewById(R.id.checkin_text);
        mCheckinProgress = view.findViewById(R.id.progress);
        mPointsContainer = view.findViewById(R.id.points_container);
        mPointsTitle = view.findViewById(R.id.points_title);
        mPoints = view.findViewById(R.id.points);
        mPointsSubtitle = view.findViewById(R.id.points_subtitle);
        mCancelContainer = view.findViewById(R.id.cancel_container);
        mCancelButton = view.findViewById(R.id.cancel_button);
        mCancelDescription = view.findViewById(R.id.cancel_description);
        mContactContainer = view.findViewById(R.id.contact_container);
        mContactInfo = view.findViewById(R.id.contact_info);
        mContactEmail = view.findViewById(R.id.email);

        // underline the contact e-mail address
        SpannableString content = new SpannableString(getString(R.string.contact_email));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        mContactEmail.setText(content);

        // This fragment is passed as both the connection and the failure listener; the client is
        // only built here and first connected in onResume.
        mGoogleApiClient = new GoogleApiClient.Builder(activity, this, this)
                .addApi(LocationServices.API)
                .build();
        // One listener serves all of these views, and onClick tells them apart by view id; the
        // promo container got the same listener separately above.
        ViewHelper.setClickListener(this,
                mBarcodeDownloadButton,
                mBarcode,
                mCoronaCheckButton,
                mCheckinButton,
                mCancelButton,
                mContactEmail);
        // Without a serialized prize the server is asked first and setPrizeData runs from the
        // response; with one, the screen renders at once and setPrizeData(true) may trigger a
        // single refresh.
        if (mPrize == null) {
            attemptGetPrizeData();
        } else {
            setPrizeData(true);
        }
        return view;
    }

    /**
     * Connects the location client each time the fragment becomes visible and lets the PDF
     * downloader resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
        if (mPdfDownloader != null) {
            mPdfDownloader.onResume();
        }
    }

    /**
     * Mirrors onResume, so the location client stays connected only while the fragment is visible.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        if (mPdfDownloader != null) {
            mPdfDownloader.onPause();
        }
    }

    /**
     * Stopping the timer keeps its tick callback from writing into views of a destroyed layout;
     * clearing the field makes the next setBarcodeUI start a new timer.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mWinGameTimer != null) {
            mWinGameTimer.stop();
            mWinGameTimer = null;
        }
    }

    /**
     * The prize type is checked in a fixed order: a ticket whose PDF image was already saved opens
     * the image viewer; a ticket without a PDF image whose PDF was saved opens the PDF; a prize
     * that needs personalization or has no action view just closes; a bar deal opens its own
     * screen. Each of these finishes the host without a transition. Only the remaining prizes are
     * rendered here. The flag is true only for the first render of a serialized prize and false
     * when called from the server response, so a refresh cannot start another refresh.
     */
    private void setPrizeData(boolean tryToGetFreshData) {
        if (mPrize == null) {
            return;
        }
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if ((mPrize.isTicket())
                && mPrize.hasPdfImage()
                && Prize.isTicketPdfImageDownloaded(
                    mPrize.getPdfImage(),
                    mPrize.getId())) {
            PhotoFullActivity.startActivity(activity,
                    "profile",
                    mPrize.getPdfImage());
            TransitionsHelper.setNone(activity);
            activity.finish();
            return;
        }

        if ((mPrize.isTicket())
                && (!mPrize.hasPdfImage())
                && Prize.isTicketPdfDownloaded(mPrize.ticket, mPrize.getId())) {
            // The download is handed to mPdfDownloader and the activity is finished right after,
            // without waiting for the download to complete.
            PDFHelper.downloadAndShowPdf(getActivity(),
                    mPrize.getTicket(),
                    getString(R.string.game_ticket_download_name_format, mPrize.title),
                    mPdfDownloader);
            TransitionsHelper.setNone(activity);
            activity.finish();
            return;
        }

        if (mPrize.isPersonalizationRequired()) {
            TransitionsHelper.setNone(activity);
            activity.finish();
            return;
        }
        if (!mPrize.hasActionView()) {
            TransitionsHelper.setNone(activity);
            activity.finish();
            return;
        }

        if (mPrize.isBarDeal()) {
            PrizeBarDealActivity.startActivity(activity, mPrize.getId(), mPrize);
            TransitionsHelper.setNone(activity);
            activity.finish();
            return;
        }

        ((PrizeTicketActivity) activity).toggleContent(true);
        // These six string ids are chosen by prize type below; R.string.empty is passed where a
        // type has no such text.
        int titleResId;
        int subtitleResId;
        int contactInfoResId;
        int nameTitleResId;
        int cancelTextResId;
        int cancelDescriptionResId;
        // Prizes that are neither kind of ticket: guest list, other, promo code, and a fallback
        // with only a name title. Cancel texts are set only when the prize came from the win game,
        // and guest-list contact info only when it was bought in the shop. Example: a guest list
        // from the shop gets empty cancel texts and the purchased contact text.
        if ((!mPrize.isTicketMobile())
                && (!mPrize.isTicket())) {
            if (mPrize.isGuestList()) {
                if (mPrize.isSourceWinGame()) {
                    cancelTextResId = R.string.cancel_guest_list;
                    cancelDescriptionResId = R.string.game_ticket_mobile_guest_list_free_cancel_info;
                } else {
                    cancelTextResId = R.string.empty;
                    cancelDescriptionResId = R.string.empty;
                }
                if (mPrize.isSourceShop()) {
                    contactInfoResId = R.string.game_ticket_mobile_guest_list_purchased_contact_info;
                } else {
                    contactInfoResId = R.string.empty;
                }
                titleResId = R.string.your_guest_list;
                subtitleResId = R.string.empty;
                nameTitleResId = R.string.game_guest_list_name_title;
            } else if (mPrize.isOther()) {
                if (mPrize.isSourceWinGame()) {
                    cancelTextResId = R.string.win_game_prize_dialog_cancel_other_title;
                    cancelDescriptionResId = R.string.win_game_prize_other_free_cancel_info;
                } else {
                    cancelTextResId = R.string.empty;
                    cancelDescriptionResId = R.string.empty;
                }
                titleResId = R.string.your_prize;
                subtitleResId = R.string.empty;
                nameTitleResId = R.string.win_game_prize_other_name_title;
                contactInfoResId = R.string.win_game_prize_other_won_cancel_info;
            } else if (mPrize.isPromoCode()) {
                titleResId = R.string.your_promo_code;
                subtitleResId = R.string.empty;
                nameTitleResId = R.string.game_ticket_mobile_name_title;
                cancelTextResId = R.string.empty;
                contactInfoResId = R.string.game_ticket_mobile_promo_code_contact_info;
                cancelDescriptionResId = R.string.empty;
            } else {
                titleResId = R.string.empty;
                subtitleResId = R.string.empty;
                nameTitleResId = R.string.game_ticket_mobile_name_title;
                cancelTextResId = R.string.empty;
                contactInfoResId = R.string.empty;
                cancelDescriptionResId = R.string.empty;
            }
        } else {
            titleResId = R.string.mobile_ticket;
            subtitleResId = R.string.game_ticket_mobile_info;
            nameTitleResId = R.string.game_ticket_mobile_name_title;
            cancelTextResId = R.string.cancel_ticket;
            cancelDescriptionResId = R.string.game_ticket_mobile_ticket_cancel_info;
            // Both ticket kinds share their texts, but the purchased contact info appears only
            // when the ticket can be shared or transferred and its barcode is already downloaded.
            if (((mPrize.hasActionShare())
                    || (mPrize.hasActionTransfer())
                 ) && Prize.isTicketBarcodeDownloaded(mPrize.ticket,
                        mPrize.getId())) {
                contactInfoResId = R.string.game_ticket_mobile_ticket_purchased_contact_info;
            } else {
                contactInfoResId = R.string.empty;
            }
        }
        activity.setTitle(titleResId);
        ViewHelper.setOrHide(mSubtitle,
                subtitleResId);
        mHeaderWidget.setPrizeData(mPrize);
        ViewHelper.setOrHide(mDate,
                mPrize.getValidUntil(),
                BaseApplication.PlaneDateFormatFullMonthAndTime);
        ViewHelper.setOrHide(mNameTitle,
                nameTitleResId);
        // The name shown is the guest-list name, else the owner name, else the signed-in user's
        // full name.
        ViewHelper.setOrHide(mName,
                (TextUtils.isEmpty(mPrize.guest_list_name))
                        ? ((TextUtils.isEmpty(mPrize.owner_name))
                              ? Session.instance().getFullName()
                              : mPrize.owner_name)
                        : mPrize.guest_list_name);
        // The user's e-mail is shown only for guest-list and other prizes; passing null for every
        // other type.
        ViewHelper.setOrHide(mNameEmail,
                (mPrize.isGuestList() || mPrize.isOther())
                        ? Session.instance().getEmail()
                        : null);
        // Each container is shown only if one of its inner views ended up visible, so the inner
        // views must be set first; seat and row go before the seating container for the same
        // reason.
        ViewHelper.setVisible(mNameContainer,
                ViewHelper.anyVisible(mName));
        ViewHelper.setOrHide(mSeat,
                mPrize.seat_number);
        ViewHelper.setOrHide(mRow,
                mPrize.seat_row);
        ViewHelper.setVisible(mRowContainer,
                ViewHelper.anyVisible(mRow));
        ViewHelper.setVisible(mSeatContainer,
                ViewHelper.anyVisible(mSeat));
        ViewHelper.setVisible(mSeatingContainer,
                ViewHelper.anyVisible(mSeatContainer, mRowContainer));
        // The description appears only for ticket types that actually carry a ticket.
        ViewHelper.setVisible(mDescription,
                (mPrize.isTicket() || mPrize.isTicketMobile()) && mPrize.hasTicket());
        // The code text is built only for promo-code prizes that have a code, and its container
        // follows that text's visibility.
        ViewHelper.setOrHide(mPromoCode,
                (mPrize.isPromoCode() && mPrize.hasCode())
                        ? getString(R.string.game_ticket_promo_code_format, mPrize.code)
                        : null);
        ViewHelper.setVisible(mPromoCodeContainer,
                ViewHelper.anyVisible(mPromoCode));
        setBarcodeUI();
        ViewHelper.setOrHide(mProducts,
                mPrize.getProductNames(Tools.getNewLine()));
        ViewHelper.setVisible(mProductsContainer,
                ViewHelper.anyVisible(mProducts));

        // The CoronaCheck button needs a mobile ticket, the installed app and the server flag
        // "corona-check". The conditions are checked again in the callback because mPrize may have
        // been replaced by a refresh in the meantime; an unsuccessful or empty response is only
        // logged or ignored, and the button visibility is left unchanged.
        if ((mPrize.isTicketMobile())
                && (CoronaCheckHelper.isInstalled(activity))) {
            mService.getFeatureEnabled("corona-check").enqueue(new Callback<FeatureEnabledResponse>() {
                @Override
                public void onResponse(Call<FeatureEnabledResponse> call, Response<FeatureEnabledResponse> response) {
                    if (!response.isSuccessful()) {
                        APIFabricLoggingInterceptor.logAPIException(call.request(), APIFabricLoggingInterceptor.bodyToString(response));
                        return;
                    }
                    FeatureEnabledResponse featureEnabledResponse = response.body();
                    if (featureEnabledResponse == null) {
                        return;
                    }
                    if (mPrize == null) {
                        return;
                    }
                    ViewHelper.setVisible(mCoronaCheckButton,
                            (mPrize.isTicketMobile())
                                    && (CoronaCheckHelper.isInstalled(activity))
                                    && (featureEnabledResponse.isEnabled()));
                }

                @Override
                public void onFailure(Call<FeatureEnabledResponse> call, Throwable t) {
                    APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                }
            });
        } else {
            ViewHelper.setVisible(mCoronaCheckButton, false);
        }

        // A non-empty description is rendered as HTML in the WebView with the text and accent
        // colors; an empty one hides the WebView.
        String webContent = mPrize.prize_description;
        if (!TextUtils.isEmpty(webContent)) {
            ViewHelper.setVisible(mWebView, true);
            WebViewHelper.setWebView(mWebView,
                    webContent,
                    0,
                    0,
                    WebViewHelper.colorResIdToHex(activity,
                            R.color.text),
                    WebViewHelper.colorResIdToHex(activity,
                            R.color.twoxpr_color));
        } else {
            ViewHelper.setVisible(mWebView, false);
        }
        // Example: a 999-character description, or none at all, gives a hardware layer, while a
        // 1000-character one keeps the default layer type.
        if ((TextUtils.isEmpty(webContent))
                || (webContent.length() < 1000)) {
            // hardware layer only for short descriptions
            mRoot.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        // Resetting to the not-checked-in state also makes the cancel container visible, which is
        // why the SwipeLogic rule is applied after it below and wins.
        setCheckInUI(false);
        // Points are shown only when the prize gives more than zero points, and the points text is
        // filled only then.
        ViewHelper.setVisible(mPointsContainer, mPrize.getPointsToGain().floatValue() > 0.0f);
        if (ViewHelper.allVisible(mPointsContainer)) {
            ViewHelper.setOrHide(mPoints,
                    R.string.game_ticket_mobile_points_format,
                    Price.formatPoints(mPrize.getPointsToGain(), false));
        }

        ViewHelper.setOrHide(mCancelButton, cancelTextResId);
        ViewHelper.setOrHide(mCancelDescription, cancelDescriptionResId);
        ViewHelper.setVisible(mCancelContainer, PrizesRecyclerAdapter.SwipeLogic.isCancelEnabled(mPrize));

        ViewHelper.setOrHide(mContactInfo, contactInfoResId);
        ViewHelper.setVisible(mContactContainer, ViewHelper.anyVisible(mContactInfo));

        // The refresh runs only for the first render and only with a network; its response calls
        // back with false.
        if ((tryToGetFreshData)
                && (Connectivity.hasAny(activity))) {
            attemptGetPrizeData();
        }
    }

    /**
     * All five barcode views are hidden first, then exactly one state is shown: the saved barcode
     * image, a download button, a countdown to availability, or a timer filled from a default
     * Period. Types other than the two ticket kinds leave everything hidden.
     */
    private void setBarcodeUI() {
        if (mPrize == null) {
            return;
        }
        ViewHelper.setVisible(mBarcode, false);
        ViewHelper.setVisible(mBarcodeContainer, false);
        ViewHelper.setVisible(mBarcodeTimerContainer, false);
        ViewHelper.setVisible(mBarcodeAvailableContainer, false);
        ViewHelper.setVisible(mBarcodeProgressContainer, false);

        if (!mPrize.isTicketMobile()
                && !mPrize.isTicket()) {
            return;
        }

        if (Prize.isTicketBarcodeDownloaded(mPrize.ticket, mPrize.getId())) {
            // When the saved barcode image does not end up visible, the container is shown in its
            // place.
            ViewHelper.setOrHide(mBarcode,
                    mPrize.ticket,
                    false);
            ViewHelper.setVisible(mBarcodeContainer, (!ViewHelper.anyVisible(mBarcode)));
        } else {
            if (mPrize.hasTicket()) {
                ViewHelper.setVisible(mBarcodeContainer, true);
                ViewHelper.setVisible(mBarcodeAvailableContainer, true);
            } else if (mPrize.canDownloadInFuture()) {
                ViewHelper.setVisible(mBarcodeContainer, true);
                ViewHelper.setVisible(mBarcodeTimerContainer, true);
                // Any previous timer is stopped so that two timers never update the same countdown
                // views.
                if (mWinGameTimer != null) {
                    mWinGameTimer.stop();
                    mWinGameTimer = null;
                }
                mWinGameTimer = new ElapsedTimer();
                // The timer counts toward getAvailableAt, adjusted by the server time difference,
                // and reports a Period on each tick. Once the period turns negative and the prize
                // can be downloaded now, the screen is reopened for the same id with no serialized
                // prize, so the current state is loaded from the server; otherwise the countdown
                // views are refreshed.
                mWinGameTimer.start(mPrize.getServerTimeDifference(),
                        this.mPrize.getAvailableAt(),
                        true,
                        new DoneHandler<DateHelper.Period>() {
                            @Override
                            public void onDone(DateHelper.Period period) {
                                if ((period != null)
                                        && (period.isNegative())
                                        && (mPrize != null)
                                        && (mPrize.canDownloadNow())) {
                                    Activity activity = getActivity();
                                    if (activity == null) {
                                        return;
                                    }
                                    if (mWinGameTimer != null) {
                                        mWinGameTimer.stop();
                                    }
                                    TransitionsHelper.setNone(activity);
                                    activity.finish();
                                    // The finished activity is still used as the context to start
                                    // its replacement.
                                    PrizeTicketActivity.startActivity(activity,
                                            mPrize.getId(),
                                            null);
                                } else {
                                    setTimer(period);
                                }
                            }

                            @Override
                            public void onFailure(Throwable t) {

                            }
                        });
            } else {
                // No ticket and no future download time: the timer panel is shown with the values
                // of a newly constructed Period.
                ViewHelper.setVisible(mBarcodeContainer, true);
                ViewHelper.setVisible(mBarcodeTimerContainer, true);
                setTimer(new DateHelper.Period());
            }
        }
    }

    /**
     * Only the day count is multiplied by -1 for a negative period; hours, minutes and seconds are
     * printed as returned, padded to two digits. Example: 3 days 4 h 5 min 6 s shows "3", "04",
     * "05", "06".
     */
    private void setTimer(DateHelper.Period period) {
        ViewHelper.set(mDays,
                String.format("%d", period.getDays() * (period.isNegative() ? -1 : 1)),
                "0");
        ViewHelper.set(mHours,
                String.format("%02d", period.getHours()),
                "00");
        ViewHelper.set(mMinutes,
                String.format("%02d", period.getMinutes()),
                "00");
        ViewHelper.set(mSeconds,
                String.format("%02d", period.getSeconds()),
                "00");
    }

    /**
     * Checked in disables the button, turns it green and switches the button and points texts to
     * their checked-in versions; not checked in is the enabled red state. The cancel container is
     * hidden once checked in.
     */
    private void setCheckInUI(boolean CheckedIn) {
        mCheckinButton.setEnabled(!CheckedIn);
        mCheckinButton.setBackgroundResource(CheckedIn
                                                 ? R.drawable.btn_bg_venue_green_8dp
                                                 : R.drawable.btn_bg_red_8dp);
        ViewHelper.setOrHide(mCheckinView,
                CheckedIn
                        ? R.string.checked_in
                        : R.string.check_in);
        ViewHelper.setOrHide(mPointsTitle,
                CheckedIn
                        ? R.string.game_ticket_mobile_checked_in_points_title
                        : R.string.game_ticket_mobile_check_in_points_title);
        ViewHelper.setOrHide(mPointsSubtitle,
                CheckedIn
                        ? R.string.game_ticket_mobile_checked_in_points_subtitle
                        : R.string.game_ticket_mobile_check_in_points_subtitle);
        ViewHelper.setVisible(mCancelContainer, !CheckedIn);
    }

    /**
     * Needs an attached APIActivity; it shows that activity's progress indicator and loads the
     * prize for mId. Every failure, whether a null response, an HTTP error, an empty body or a
     * body with errors, shows an error and finishes the activity. Only a valid prize reaches
     * setPrizeData(false).
     */
    private void attemptGetPrizeData() {
        final APIActivity apiActivity = getAPIActivity();
        if ((apiActivity == null)
                || (apiActivity.getActivity() == null)) {
            return;
        }
        apiActivity.setProgressText(R.string.event_venue_progress_getting_data);
        apiActivity.showProgress((true));

        AppicClient service = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());
        Call<Prize> call = service.ticketGet(mId);
        call.enqueue(new Callback<Prize>() {
            @Override
            public void onResponse(Call<Prize> call, Response<Prize> response) {
                // The fragment may have detached while the call ran, so the host is looked up
                // again instead of using the captured one.
                APIActivity apiActivity = getAPIActivity();
                if ((apiActivity == null)
                        || (getActivity() == null)) {
                    return;
                }
                apiActivity.showProgress(false);
                if (response == null) {
                    apiActivity.showUnknownAPIError();
                    apiActivity.getActivity().finish();
                    return;
                }
                if (!response.isSuccessful()) {
                    APIFabricLoggingInterceptor.logAPIException(call.request(), response);
                    // Status codes that LoginActivity handles itself do not get the generic error;
                    // the activity is finished either way.
                    if (!LoginActivity.handleAPIErrors(apiActivity.getActivity(), response.code(), false)) {
                        apiActivity.showUnknownAPIError();
                    }
                    apiActivity.getActivity().finish();
                    return;
                }
                mPrize = response.body();
                if ((mPrize == null)
                        || (mPrize.hasErrors())) {
                    apiActivity.showUnknownAPIError();
                    apiActivity.getActivity().finish();
                    return;
                }
                setPrizeData(false);
            }

            @Override
            public void onFailure(Call<Prize> call, Throwable t) {
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                APIActivity apiActivity = getAPIActivity();
                if (apiActivity == null) {
                    return;
                }
                apiActivity.showProgress(false);
                apiActivity.showUnknownAPIError();
                apiActivity.getActivity().finish();
            }
        });
    }

    /**
     * Clicks are ignored until a prize is loaded and while no activity is attached.
     */
    @Override
    public void onClick(View v) {
        if (mPrize == null) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.download_button:
                attemptDownloadTicket();
                break;
            // The full-screen viewer opens only once the barcode image has been downloaded; before
            // that, a tap on the barcode does nothing.
            case R.id.barcode:
                if ((mPrize != null)
                        && (mPrize.hasTicket())
                        && (Prize.isTicketBarcodeDownloaded(mPrize.ticket, mPrize.getId()))) {
                    PhotoFullActivity.startActivity(activity,
                            "barcode",
                            mPrize.ticket);
                }
                break;
            case R.id.promo_container:
                if ((mPrize.isPromoCode())
                        && (mPrize.hasCode())) {
                    Tools.copyToClipboard(activity, mPrize.code);
                    Toast.makeText(getContext(), R.string.code_copied, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.corona_check_button:
                CoronaCheckHelper.startActivity(activity, getDeeplink());
                break;
            case R.id.checkin_button:
                // Check-in goes through PrizeTicketFragmentPermissionsDispatcher for the location
                // permission; the show*ForLocation methods and onRequestPermissionsResult below
                // serve that dispatcher.
                PrizeTicketFragmentPermissionsDispatcher.locateAndCheckInWithPermissionCheck(this);
                break;
            // Cancelling needs a network and a confirmation in WinGamePrizeCancelDialog; after
            // PrizesFragment.attemptCancelPrize reports done the activity is closed whatever the
            // Boolean result, and failures change nothing here.
            case R.id.cancel_button: {
                if (!Connectivity.hasAny(activity)) {
                    new GenericDialog(activity,
                            R.string.win_game_prize_dialog_no_internet_title,
                            R.string.win_game_prize_dialog_no_internet_desc,
                            R.string.empty, R.string.close, R.color.twoxpr_color,
                            null).show();
                    return;
                }
                new WinGamePrizeCancelDialog(activity, mPrize, true, new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        PrizesFragment.attemptCancelPrize((BaseActivity) getActivity(), mPrize, new DoneHandler<Boolean>() {
                            @Override
                            public void onDone(Boolean param) {
                                Activity activity = getActivity();
                                if (activity == null) {
                                    return;
                                }
                                activity.finish();
                            }

                            @Override
                            public void onFailure(Throwable e) {

                            }
                        });
                    }

                    @Override
                    public void onFailure() {

                    }
                }).show();
                break;
            }
            // Opens a mail composer addressed to the contact e-mail with a fixed subject and an
            // empty body.
            case R.id.email: {
                EmailHelper.startActivity(activity,
                        activity.getString(R.string.contact_email),
                        getString(R.string.game_ticket_email_subject),
                        "");
                break;
            }
        }
    }

    /**
     * Link into the win game's ticket list for this prize id, handed to the CoronaCheck app; null
     * when no prize is loaded.
     */
    private Uri getDeeplink() {
        if (mPrize == null) {
            return null;
        }
        return DeepLinkHelper.create("wingame",
                "mytickets",
                String.valueOf(mPrize.getId()));
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Without a network it only shows a dialog. Otherwise it switches the barcode area to its
     * progress state and hides cancel, then takes one of three paths: a ticket with a PDF image
     * opens the image viewer and closes this screen; a ticket with a ticket file downloads the PDF
     * through mPdfDownloader, whose handler finishes or restores the screen; any other case loads
     * mPrize.ticket as an image into mBarcode.
     */
    private void attemptDownloadTicket() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (!Connectivity.hasAny(activity)) {
            new GenericDialog(activity,
                    R.string.win_game_prize_dialog_no_internet_title,
                    R.string.win_game_prize_dialog_no_internet_download_desc,
                    R.string.empty, R.string.close, R.color.twoxpr_color,
                    null).show();
            return;
        }
        ViewHelper.setVisible(mBarcode, false);
        ViewHelper.setVisible(mBarcodeContainer, true);
        ViewHelper.setVisible(mBarcodeTimerContainer, false);
        ViewHelper.setVisible(mBarcodeAvailableContainer, false);
        ViewHelper.setVisible(mBarcodeProgressContainer, true);
        ViewHelper.setVisible(mBarcodeProgress, true);
        ViewHelper.setVisible(mCancelContainer, false);
        if (mPrize != null) {
            if ((mPrize.isTicket())
                    && (mPrize.hasPdfImage())) {
                PhotoFullActivity.startActivityPrize(getContext(),
                        "ticket",
                        mPrize.getPdfImage(),
                        mPrize.getId());
                activity.finish();
                return;
            }
            if ((mPrize.isTicket())
                    && (mPrize.hasTicket())) {
                PDFHelper.downloadAndShowPdf(getActivity(),
                        mPrize.getTicket(),
                        getString(R.string.game_ticket_download_name_format, mPrize.title),
                        mPdfDownloader);
                return;
            }
            ViewHelper.setOrHide(mBarcode, mPrize.ticket, false,
                    BaseApplication.ImageDisplayOptionsSilent,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            if (view == null) {
                                return;
                            }
                            Context context = getContext();
                            if (context == null) {
                                return;
                            }
                            UILHelper.handleImageLoadingFailed(imageUri, view, failReason, context);
                            ViewHelper.setVisible(mBarcode, false);
                            ViewHelper.setVisible(mBarcodeContainer, true);
                            ViewHelper.setVisible(mBarcodeTimerContainer, false);
                            ViewHelper.setVisible(mBarcodeAvailableContainer, true);
                            ViewHelper.setVisible(mBarcodeProgressContainer, false);
                            ViewHelper.setVisible(mBarcodeProgress, false);
                            ViewHelper.setVisible(mCancelContainer, PrizesRecyclerAdapter.SwipeLogic.isCancelEnabled(mPrize));
                            int code = failReason.getHttpStatusCode();
                            if (code == 403) {
                                Toast.makeText(context,
                                        R.string.win_game_prize_dialog_already_cancelled,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context,
                                        getString(R.string.error_download_ticket, code),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (getContext() == null) {
                                return;
                            }
                            ViewHelper.setVisible(mBarcode, true);
                            ViewHelper.setVisible(mBarcodeContainer, false);
                            ViewHelper.setVisible(mBarcodeTimerContainer, false);
                            ViewHelper.setVisible(mBarcodeAvailableContainer, false);
                            ViewHelper.setVisible(mBarcodeProgressContainer, false);
                            ViewHelper.setVisible(mBarcodeProgress, false);
                            ViewHelper.setVisible(mCancelContainer, false);
                            // spool a job
                            MarkTicketDownloadedContract markTicketDownloadedContract = new MarkTicketDownloadedContract();
                            markTicketDownloadedContract.token = Session.instance().getToken();
                            markTicketDownloadedContract.prizeId = mPrize.getId();
                            JobManagerProvider.getInstance().provide().addJobInBackground(new MarkTicketDownloadedJob(markTicketDownloadedContract));
                            PrizesRecyclerAdapter.DownloadedLocalStore.instance().add(mPrize.getId());
                        }
                    }, BaseApplication.ImageLoaderUrlAdjusterThumbs);
        }

    }

    /**
     * Public because the permission dispatcher calls it once location access is granted. It shows
     * check-in progress and tries to read a location; when none is available a dialog offers the
     * GPS settings, and both answers end the progress. Toast is shown if the settings screen
     * cannot be opened.
     */
    public void locateAndCheckIn() {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        toggleCheckInProgress(true);
        LocationBase location = new LocationBase();
        if (!LocationHelper.fillLocation(context, true, location)) {
            new WinGameTicketNoLocationDialog(context, new SuccessHandler() {
                @Override
                public void onSuccess() {
                    if (context == null) {
                        return;
                    }
                    if (!LocationHelper.startGPSSettings(context)) {
                        Toast.makeText(context,
                                R.string.error_no_gps_settings,
                                Toast.LENGTH_SHORT).show();
                    }
                    toggleCheckInProgress(false);
                }

                @Override
                public void onFailure() {
                    toggleCheckInProgress(false);
                }
            }).show();
            return;
        }
        attemptCheckIn(location);
    }

    /**
     * The host must be a BaseActivity, which shows the rationale and passes on the permission
     * request.
     */
    public void showRationaleForLocation(PermissionRequest request) {
        ((BaseActivity) getActivity()).showRationaleForLocation(request);
    }

    /**
     * Delegates to the host BaseActivity, so the host must be of that type.
     */
    public void showDeniedForLocation() {
        ((BaseActivity) getActivity()).showDeniedForLocation();
    }

    /**
     * Delegates to the host BaseActivity, so the host must be of that type.
     */
    public void showNeverAskForLocation() {
        ((BaseActivity) getActivity()).showNeverAskForLocation();
    }

    /**
     * Passes the result on to the dispatcher so it can call locateAndCheckIn or one of the denial
     * handlers above.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PrizeTicketFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Ends the check-in progress, then shows the wrong-location dialog and, when a prize is
     * loaded, the checked-in dialog with its points. The button switches to the checked-in state
     * only from that dialog's onFailure callback.
     */
    private void attemptCheckIn(ILocation location) {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        toggleCheckInProgress(false);
        new WinGameTicketWrongLocationDialog(context, new SuccessHandler() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure() {

            }
        }).show();
        if (mPrize != null) {
            new WinGameTicketCheckedInDialog(context,
                        mPrize.getPointsToGain(), new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure() {
                        setCheckInUI(true);
                    }
                }).show();
        }
    }

    /**
     * Spinner and button are kept in opposite states, so the user cannot tap check-in again while
     * a location lookup is showing progress.
     */
    private void toggleCheckInProgress(boolean show) {
        ViewHelper.setVisible(mCheckinProgress, show);
        mCheckinButton.setEnabled(!show);
    }
}
