/*
 * Shows a swipeable full-screen photo viewer whose content and loading source depend on a mode
 * string in the arguments, with a bottom bar to save, share or report the visible photo.
 * onCreateView reads the arguments and builds the pager adapter from a passed photo list; when no
 * list is passed, it starts loading by running loadMoreListItems on a new thread. Each mode's
 * response handler fills mLoadingToAddList, advances mPageIndex or sets mIsAllLoaded, and posts
 * returnRes to the UI thread, which appends the photos to the adapter and clears mLoadingMore.
 * Selecting the fourth-from-last page asks for the next batch while more remain. The bottom bar
 * hides itself 3000 ms after it is shown or used, and stays hidden in ticket and barcode modes.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.adapters.PhotoFullTabsPagerAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.APIClient;
import com.bravelin.api.APIClientResponseHandler;
import com.bravelin.api.TextCachedHttpResponseHandler;
import com.bravelin.api.contracts.GetContract;
import com.bravelin.api.contracts.PhotosResponse;
import com.bravelin.api.contracts.ReportContract;
import com.bravelin.api.contracts.ReportPhotoContract;
import com.bravelin.api.contracts.SearchResponse;
import com.bravelin.api.data.Artist;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.Photo;
import com.bravelin.api.data.ProfileInfo;
import com.bravelin.api.data.Venue;
import com.bravelin.api.data.VenueNew;
import com.bravelin.api.data.community.Page;
import com.bravelin.api.data.community.Post;
import com.bravelin.api.data.shop.v1.Product;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.ReportJob;
import com.bravelin.job.ReportPhotoJob;
import com.bravelin.session.Session;
import com.bravelin.tools.ShareHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.activity.PhotoFullActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.PostReportDialog;
import com.bravelin.view.dialog.ReportPhotoNewDialog;
import com.bravelin.view.dialog.ReportProblemDialog;
import com.google.gson.JsonSyntaxException;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class PhotoFullListFragment extends Fragment implements View.OnClickListener {

    /**
     * Entity id whose photos, profile, artist or product are requested; read from the arguments
     * and 0 when absent.
     */
    private int mId;
    private String mToken;
    /**
     * Mode string taken from the arguments ("profile" when absent); the mModeIs flags below are
     * all derived from it once in onCreateView.
     */
    private String mMode;
    /**
     * Next page number to request; a loader only increments it after a non-empty batch, so an
     * empty reply leaves it where it was.
     */
    protected int mPageIndex = 0;
    /**
     * Set once a source reports no further photos; onPageSelected stops asking for more after
     * that.
     */
    private boolean mIsAllLoaded;
    /**
     * True only when no photo list came in the arguments; attemptLoadMoreItems does nothing while
     * this is false, so a passed list is never extended from the network.
     */
    private boolean mIsAsyncLoading;
    /**
     * Prize id forwarded to the pager adapter; 0 when the argument is absent.
     */
    private int mPrizeId;

    private Event mEvent;
    private Venue mVenue;
    private VenueNew mVenueNew;

    private PhotoFullTabsPagerAdapter mAdapter;
    private ArrayList<Photo> mPhotos;
    private Photo mPhotoCurrent;
    private Page mPage;
    private Post mPost;

    /**
     * Guards against starting a second load while one is in flight; set in attemptLoadMoreItems
     * and cleared in returnRes.
     */
    protected boolean mLoadingMore;
    /**
     * Hand-off buffer: a response handler replaces it with the new batch, then returnRes on the UI
     * thread copies it into the adapter.
     */
    protected ArrayList<Photo> mLoadingToAddList;

    private boolean mModeIsTicket;
    private boolean mModeIsRotated;
    private boolean mModeIsProfile;
    private boolean mModeIsArtist;
    private boolean mModeIsProduct;
    private boolean mModeIsPost;
    private boolean mModeIsPage;

    private View mContentContainer;
    private TextView mTitleView;
    private TextView mDateView;

    private View mBottomMenuBar;
    /**
     * Created in onCreateView and shared by toggleMenuBar and scheduleHideMenuBar, so clearing its
     * queue cancels any pending auto-hide.
     */
    private Handler mBottomMenuBarHideHandler;

    private View mDownloadView;
    private View mShareView;
    private View mReportView;

    private ViewPager mViewPager;


    /**
     * Handles paged search results for the default modes (any mode not matched by the other
     * branches of loadMoreListItems).
     */
    protected APIClientResponseHandler API_LOAD_MORE_PHOTOS = new APIClientResponseHandler(new TextCachedHttpResponseHandler() {

        @Override
        public void onFailure(final int statusCode, final Header[] headers, final String responseString, final Throwable throwable) {
            // Ends the progress state before reporting; the error is shown only when
            // LoginActivity.handleAPIErrors reports it did not handle the status itself.
            showPageProgress(false);

            APIActivity baseActivity = (APIActivity) getActivity();
            if (baseActivity != null)
                if (!LoginActivity.handleAPIErrors(baseActivity.getActivity(), statusCode, false)) {
                    baseActivity.showUnknownAPIError();
                }
        }

        @Override
        public void onSuccess(final int statusCode, final Header[] headers, final String responseString) {
            // The fragment may already be detached when the reply arrives, in which case the
            // result is dropped.
            final BaseActivity activity = (BaseActivity) getActivity();

            if (activity == null) {
                return;
            }

            final SearchResponse response;
            try {
                // A malformed body is recorded with setThrowable and reported as an unknown error
                // instead of crashing.
                response = SearchResponse.fromJson(responseString, SearchResponse.class);
            } catch (JsonSyntaxException exp) {
                setThrowable(exp);
                activity.showUnknownAPIError();
                return;
            }

            if (response.hasErrors()) {
                // Errors reported by the server are appended to the generic message in
                // parentheses.
                activity.showAPIError(getString(R.string.error_api_unknown) + " (" + response.getErrors() + ")");
                return;
            }

            mLoadingToAddList = new ArrayList<>();
            mLoadingToAddList.addAll(response.photos);
            // An empty batch means the end was reached; otherwise the page index moves on, so page
            // 0 returning photos makes the next request ask for page 1.
            if (mLoadingToAddList.size() == 0) {
                mIsAllLoaded = true;
            } else {
                mPageIndex++;
            }

            activity.runOnUiThread(returnRes);
        }
    });

    /**
     * Retrofit callback for page mode, which pages by offset rather than by page number.
     */
    protected Callback<PhotosResponse> API_LOAD_MORE_PAGE_PHOTOS = new Callback<PhotosResponse>() {
        @Override
        public void onResponse(Call<PhotosResponse> call, Response<PhotosResponse> response) {
            final APIActivity activity = (APIActivity) getActivity();

            if (activity == null) {
                return;
            }

            // A non-success status or a missing body stops further paging by setting mIsAllLoaded,
            // after letting the login helper handle the status code.
            if (!response.isSuccessful()) {
                LoginActivity.handleAPIErrors(activity.getActivity(), response.code(), false);
                mIsAllLoaded = true;
                return;
            }

            final PhotosResponse photosResponse = response.body();

            if (photosResponse == null) {
                mIsAllLoaded = true;
                return;
            }

            mLoadingToAddList = new ArrayList<>();
            mLoadingToAddList.addAll(photosResponse.results);
            // Entries without a photo path are dropped before counting, so a batch made only of
            // such entries is treated as the end of the list.
            sanitizePhotos(mLoadingToAddList);

            if (mLoadingToAddList.size() == 0) {
                mIsAllLoaded = true;
            } else {
                mPageIndex++;
            }

            // Appending to the adapter must happen on the UI thread, hence returnRes is posted
            // rather than called.
            getActivity().runOnUiThread(returnRes);
        }

        @Override
        public void onFailure(Call<PhotosResponse> call, Throwable t) {
            showPageProgress(false);
        }
    };

    /**
     * Profile mode loads the profile once and shows all its photos; there is no paging, so
     * mIsAllLoaded is set after the single reply.
     */
    protected APIClientResponseHandler API_LOAD_PROFILE_PHOTOS = new APIClientResponseHandler(new TextCachedHttpResponseHandler() {

        @Override
        public void onFailure(final int statusCode, final Header[] headers, final String responseString, final Throwable throwable) {
            showPageProgress(false);

            APIActivity baseActivity = (APIActivity) getActivity();
            if (baseActivity != null)
                if (!LoginActivity.handleAPIErrors(baseActivity.getActivity(), statusCode, false)) {
                    baseActivity.showUnknownAPIError();
                }
        }

        @Override
        public void onSuccess(final int statusCode, final Header[] headers, final String responseString) {
            final BaseActivity activity = (BaseActivity) getActivity();

            if (activity == null) {
                return;
            }

            final ProfileInfo info;
            try {
                info = ProfileInfo.fromJson(responseString, ProfileInfo.class);
            } catch (JsonSyntaxException exp) {
                setThrowable(exp);
                activity.showUnknownAPIError();
                return;
            }

            if (info.hasErrors()) {
                activity.showAPIError(getString(R.string.error_api_unknown) + " (" + info.getErrors() + ")");
                return;
            }

            mLoadingToAddList = new ArrayList<>();
            mLoadingToAddList.addAll(info.getPhotos());
            mIsAllLoaded = true;

            activity.runOnUiThread(returnRes);
        }
    });

    /**
     * Artist mode shows a single full-size photo of the artist.
     */
    protected APIClientResponseHandler API_LOAD_ARTIST_PHOTO = new APIClientResponseHandler(new TextCachedHttpResponseHandler() {

        @Override
        public void onFailure(final int statusCode, final Header[] headers, final String responseString, final Throwable throwable) {
            showPageProgress(false);

            APIActivity apiActivity = (APIActivity) getActivity();
            if (apiActivity != null)
                if (!LoginActivity.handleAPIErrors(apiActivity.getActivity(), statusCode, false)) {
                    apiActivity.showUnknownAPIError();
                }
        }

        @Override
        public void onSuccess(final int statusCode, final Header[] headers, final String responseString) {
            final BaseActivity activity = (BaseActivity) getActivity();

            if (activity == null) {
                return;
            }

            final Artist model;
            try {
                model = Artist.fromJson(responseString, Artist.class);
            } catch (JsonSyntaxException exp) {
                setThrowable(exp);
                activity.showUnknownAPIError();
                return;
            }

            if (model.hasErrors()) {
                activity.showAPIError(getString(R.string.error_api_unknown) + " (" + model.getErrors() + ")");
                return;
            }

            // With no full photo there is nothing to display, so the host activity is closed.
            final String original = model.getFullPhoto();
            if (TextUtils.isEmpty(original)) {
                activity.finish();
                return;
            }

            mLoadingToAddList = new ArrayList<>();
            // The single URL is wrapped in a Photo so it flows through the same adapter path as
            // paged results.
            mLoadingToAddList.add(new Photo(original));
            mIsAllLoaded = true;

            activity.runOnUiThread(returnRes);
        }
    });

    /**
     * Product mode mirrors artist mode, using the product's photo field as the only image.
     */
    protected APIClientResponseHandler API_LOAD_PRODUCT_PHOTO = new APIClientResponseHandler(new TextCachedHttpResponseHandler() {

        @Override
        public void onFailure(final int statusCode, final Header[] headers, final String responseString, final Throwable throwable) {
            showPageProgress(false);

            final APIActivity baseActivity = (APIActivity) getActivity();
            if (baseActivity != null)
                if (!LoginActivity.handleAPIErrors(baseActivity.getActivity(), statusCode, false)) {
                    baseActivity.showUnknownAPIError();
                }
        }

        @Override
        public void onSuccess(final int statusCode, final Header[] headers, final String responseString) {
            final BaseActivity baseActivity = (BaseActivity) getActivity();

            if (baseActivity == null) {
                return;
            }

            final Product model;
            try {
                model = Product.fromJson(responseString, Product.class);
            } catch (JsonSyntaxException exp) {
                setThrowable(exp);
                baseActivity.showUnknownAPIError();
                return;
            }

            if (model.hasErrors()) {
                baseActivity.showAPIError(getString(R.string.error_api_unknown) + " (" + model.getErrors() + ")");
                return;
            }

            final String original = model.photo;
            // An empty product photo closes the host activity, since the viewer would otherwise be
            // blank.
            if (TextUtils.isEmpty(original)) {
                baseActivity.finish();
                return;
            }

            mLoadingToAddList = new ArrayList<>();
            mLoadingToAddList.add(new Photo(original));
            mIsAllLoaded = true;

            baseActivity.runOnUiThread(returnRes);
        }
    });


    /**
     * Builds a fragment whose arguments copy eleven known extras from the given bundle; a missing
     * int extra is stored as 0 and a missing serializable one as null, so every key is present in
     * the arguments even when its value is empty.
     */
    public static PhotoFullListFragment instance(final Bundle data) {
        final PhotoFullListFragment fragment = new PhotoFullListFragment();

        final Bundle args = new Bundle();
        args.putSerializable("com.bravelin.extra.DATA", data.getSerializable("com.bravelin.extra.DATA"));
        args.putInt("com.bravelin.extra.PAGE_INDEX", data.getInt("com.bravelin.extra.PAGE_INDEX"));
        args.putSerializable("com.bravelin.extra.PHOTO", data.getSerializable("com.bravelin.extra.PHOTO"));
        args.putInt("com.bravelin.extra.ID", data.getInt("com.bravelin.extra.ID"));
        args.putString("com.bravelin.extra.MODE", data.getString("com.bravelin.extra.MODE"));
        args.putSerializable("com.bravelin.extra.EVENT", data.getSerializable("com.bravelin.extra.EVENT"));
        args.putSerializable("com.bravelin.extra.VENUE", data.getSerializable("com.bravelin.extra.VENUE"));
        args.putSerializable("com.bravelin.extra.VENUENEW", data.getSerializable("com.bravelin.extra.VENUENEW"));
        args.putInt("com.bravelin.extra.PRIZE", data.getInt("com.bravelin.extra.PRIZE"));
        args.putSerializable("com.bravelin.extra.PAGE", data.getSerializable("com.bravelin.extra.PAGE"));
        args.putSerializable("com.bravelin.extra.POST", data.getSerializable("com.bravelin.extra.POST"));
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Chooses the request by mode, checked in order profile, artist, product, post, page, then the
     * default search; it runs on a separate thread started by attemptLoadMoreItems and each branch
     * hands its reply to the matching handler above.
     */
    private Runnable loadMoreListItems = new Runnable() {
        @Override
        public void run() {
            Timber.i("loadMoreListItems");
            if (mModeIsProfile) {
                APIClient.getProfile(getActivity(), mToken, mId, API_LOAD_PROFILE_PHOTOS);
            } else if (mModeIsArtist) {
                APIClient.getArtist(getActivity(), mToken, new GetContract(mId), API_LOAD_ARTIST_PHOTO);
            } else if (mModeIsProduct) {
                APIClient.getShopProduct(getActivity(), mToken, mId, API_LOAD_PRODUCT_PHOTO);
            } else if (mModeIsPost) {
                // Post mode has no remote source here; it only marks the list as complete.
                mIsAllLoaded = true;
            } else if (mModeIsPage) {
                // Requests 20 photos starting at offset mPageIndex * 20, so with mPageIndex 2 the
                // request covers items 40 to 59 of the page's photos.
                AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken())
                        .pagePhotos(mPage.getUuid(), mPageIndex * 20, 20).enqueue(API_LOAD_MORE_PAGE_PHOTOS);
            } else {
                APIClient.getPhotos(getActivity(), mToken, mMode, mId, mPageIndex, API_LOAD_MORE_PHOTOS);
            }
        }
    };

    /**
     * Runs on the UI thread after a reply: appends the buffered photos one by one, notifies the
     * adapter once, then ends the progress state and allows the next load.
     */
    private Runnable returnRes = new Runnable() {
        @Override
        public void run() {
            // A null or empty buffer skips the adapter update but still clears mLoadingMore and
            // the progress state.
            if (mLoadingToAddList != null && mLoadingToAddList.size() > 0) {
                for (int i = 0; i < mLoadingToAddList.size(); i++) {
                    mAdapter.add(mLoadingToAddList.get(i));
                }

                mAdapter.notifyDataSetChanged();
            }

            showPageProgress(false);
            mLoadingMore = false;
        }
    };

    /**
     * Reads every argument, sets up the views and pager, then either scrolls to the requested
     * photo or starts the first load when the adapter is empty.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final Activity activity = getActivity();

        mPhotos = (ArrayList<Photo>) args.getSerializable("com.bravelin.extra.DATA");
        mPageIndex = args.getInt("com.bravelin.extra.PAGE_INDEX", 0);
        mPhotoCurrent = (Photo) args.getSerializable("com.bravelin.extra.PHOTO");
        mId = args.getInt("com.bravelin.extra.ID", 0);
        // "barcode" sets both the ticket and rotated flags, so it shares the light background and
        // hidden menu bar of ticket mode.
        mMode = args.getString("com.bravelin.extra.MODE", "profile");
        mModeIsTicket = TextUtils.equals(mMode, "ticket") || TextUtils.equals(mMode, "barcode");
        mModeIsRotated = TextUtils.equals(mMode, "barcode");
        mModeIsProfile = TextUtils.equals(mMode, "profile");
        mModeIsArtist = TextUtils.equals(mMode, "artist");
        mModeIsProduct = TextUtils.equals(mMode, "product");
        mModeIsPost = TextUtils.equals(mMode, "post");
        mModeIsPage = TextUtils.equals(mMode, "page");

        // Each optional entity is read only when its key exists; a key stored by instance with a
        // null value still yields null.
        mEvent = args.containsKey("com.bravelin.extra.EVENT") ? (Event) args.getSerializable("com.bravelin.extra.EVENT") : null;
        mVenue = args.containsKey("com.bravelin.extra.VENUE") ? (Venue) args.getSerializable("com.bravelin.extra.VENUE") : null;
        mVenueNew = args.containsKey("com.bravelin.extra.VENUENEW") ? (VenueNew) args.getSerializable("com.bravelin.extra.VENUENEW") : null;
        mPrizeId = args.getInt("com.bravelin.extra.PRIZE", 0);
        mPage = args.containsKey("com.bravelin.extra.PAGE") ? (Page) args.getSerializable("com.bravelin.extra.PAGE") : null;
        mPost = args.containsKey("com.bravelin.extra.POST") ? (Post) args.getSerializable("com.bravelin.extra.POST") : null;

        final View view = inflater.inflate(R.layout.fragment_photo_full_list, container, false);

        // Page and post modes cannot work without their entity, so the activity is closed and the
        // bare inflated view is returned without any further setup.
        if (mModeIsPage && mPage == null) {
            activity.finish();
            return view;
        }
        if (mModeIsPost && mPost == null) {
            activity.finish();
            return view;
        }

        mToken = Session.instance().getToken();

        // Runs before the null check because sanitizePhotos accepts null; invalid entries are
        // removed from the passed list in place.
        sanitizePhotos(mPhotos);

        // No passed list means the viewer must fetch its photos, so an empty list is used and
        // network loading is enabled.
        if (mPhotos == null) {
            mPhotos = new ArrayList<>();
            mIsAsyncLoading = true;
        }

        mAdapter = new PhotoFullTabsPagerAdapter(getActivity().getSupportFragmentManager(), mMode, mPhotos, mPrizeId);

        mContentContainer = view.findViewById(R.id.content_container);
        // Tickets get a light background; every other mode gets a dark one.
        ViewHelper.setBackgroundResource(mContentContainer, mModeIsTicket ? R.color.text_light : R.color.text_black);

        mTitleView = view.findViewById(R.id.title);
        mDateView = view.findViewById(R.id.date);

        mBottomMenuBar = view.findViewById(R.id.toolbar_bottom);
        mBottomMenuBarHideHandler = new Handler();

        mDownloadView = view.findViewById(R.id.download_button);
        mShareView = view.findViewById(R.id.share_button);
        mReportView = view.findViewById(R.id.report_button);

        ViewHelper.setClickListener(this, mDownloadView, mShareView, mReportView);

        // The title comes from the event, else the venue, else the new-style venue; with none of
        // them set, setOrHide receives null.
        String title = null;
        if (mEvent != null) {
            title = mEvent.name;
        } else if (mVenue != null) {
            title = mVenue.name;
        } else if (mVenueNew != null) {
            title = mVenueNew.name;
        }
        ViewHelper.setOrHide(mTitleView, title);
        // The date comes only from the event's earliest date; without an event or date the date
        // view is removed from the layout.
        Calendar date = mEvent != null ? mEvent.getMinDate() : null;
        if (date != null) {
            mDateView.setText(BaseApplication.PlaneDateFormat.format(date.getTime()));
        } else {
            mDateView.setVisibility(View.GONE);
        }

        FontHelper.setTypeface(view);

        mViewPager = view.findViewById(R.id.pager);
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Fires only when the page exactly fourth from the end is selected; with 20 photos
                // that is index 16, letting the next batch arrive before the user reaches the last
                // page.
                if (position == mAdapter.getCount() - 4 && !mLoadingMore && !mIsAllLoaded) {
                    attemptLoadMoreItems();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Pages at or left of the center are reset to their normal position and size; a page
        // entering from the right fades and shrinks while its translation cancels the slide so it
        // stays in place underneath.
        mViewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
            private static final float MIN_SCALE = 0.75f;

            @Override
            public void transformPage(View page, float position) {
                if (position <= 0) {
                    page.setTranslationX(0);
                    page.setScaleX(1);
                    page.setScaleY(1);

                } else if (position <= 1) {
                    // Scale runs from 1 at position 0 down to MIN_SCALE at position 1; at position
                    // 0.5 this gives 0.75 + 0.25 * 0.5 = 0.875, with alpha 0.5 and a shift of half
                    // the page width to the left.
                    float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
                    page.setAlpha(1 - position);

                    page.setPivotY(page.getHeight() * 0.5f);
                    page.setTranslationX(page.getWidth() * -position);

                    page.setScaleX(scaleFactor);
                    page.setScaleY(scaleFactor);
                }
            }
        });

        // An empty adapter means nothing was passed (or everything was removed by sanitizing), so
        // loading starts; otherwise the pager jumps to the requested photo.
        if (mAdapter.getCount() == 0) {
            attemptLoadMoreItems();
        } else {
            scrollTo(mPhotoCurrent);
        }

        // The bar is shown on open and then auto-hides through scheduleHideMenuBar.
        toggleMenuBar(true);

        return view;
    }

    /**
     * Removes null entries and entries with an empty photo path; walking from the end keeps
     * indices of unvisited items stable when one is removed.
     */
    private void sanitizePhotos(final ArrayList<Photo> items) {
        if (items != null)
            for (int i = items.size() - 1; i >= 0; i--) {
                final Photo photo = items.get(i);
                if (photo == null || TextUtils.isEmpty(photo.getPhoto())) {
                    items.remove(i);
                }
            }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the bar again on every resume, restarting its 3000 ms auto-hide.
        toggleMenuBar(true);
    }

    @Override
    public void onDestroyView() {
        if (mBottomMenuBarHideHandler != null) {
            // Drops any pending auto-hide so it does not run against views that are being
            // destroyed.
            mBottomMenuBarHideHandler.removeCallbacksAndMessages(null);
        }

        super.onDestroyView();
    }

    /**
     * Reporting is allowed when the photo passed in the arguments has a path, or else when the
     * first photo in mPhotos has one; the photo actually reported is still taken from the pager.
     */
    private boolean isReportEnabled() {
        if (mPhotoCurrent != null && !TextUtils.isEmpty(mPhotoCurrent.getPhoto())) {
            return true;
        }

        if (!mPhotos.isEmpty()) {
            Photo photo = mPhotos.get(0);
            if (photo != null && !TextUtils.isEmpty(photo.getPhoto())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Photo.getIndexByPhoto gives a negative index when the photo is not found, and the pager then
     * stays on its current page.
     */
    private void scrollTo(final Photo photo) {
        final int index = Photo.getIndexByPhoto(mPhotos, photo);
        if (index < 0) return;

        mViewPager.setCurrentItem(index);
    }

    /**
     * Only fetches when the viewer started without a passed list; it marks a load as running and
     * starts the progress state before handing loadMoreListItems to a new thread.
     */
    protected void attemptLoadMoreItems() {
        if (!mIsAsyncLoading) return;

        mLoadingMore = true;
        showPageProgress(true);

        new Thread(null, loadMoreListItems).start();
    }

    /**
     * All actions are ignored once the fragment has no activity.
     */
    @Override
    public void onClick(View view) {
        final Activity context = getActivity();
        if (context == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.photo:
                // A tap on the photo flips the bar between visible and hidden.
                toggleMenuBar();
                break;

            case R.id.download_button: {
                // Each button press restarts the auto-hide timer so the bar stays up for another
                // 3000 ms.
                scheduleHideMenuBar();

                // Saving to pictures is done only when the host is PhotoFullActivity; in other
                // hosts the button just restarts the timer.
                if (context instanceof PhotoFullActivity) {
                    final Photo photo = getCurrentPhoto();
                    if (photo == null) {
                        break;
                    }

                    final String photoPath = photo.getPhoto();
                    if (TextUtils.isEmpty(photoPath)) {
                        break;
                    }

                    // Both save and share skip photos without a path.
                    ShareHelper.shareToPictures(getActivity(), photoPath, true);
                }
                break;
            }

            case R.id.share_button:
                scheduleHideMenuBar();

                final Photo photo = getCurrentPhoto();
                if (photo == null) {
                    break;
                }

                final String photoPath = photo.getPhoto();
                if (TextUtils.isEmpty(photoPath)) {
                    break;
                }

                ShareHelper.sharePhoto(getActivity(), photoPath, true);
                break;

            case R.id.report_button:
                // Reporting requires a logged-in user; the dialog flow runs in the success handler
                // that LoginActivity.authorize calls.
                LoginActivity.authorize(context, new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        if (context == null) {
                            return;
                        }

                        scheduleHideMenuBar();

                        if (isReportEnabled()) {
                            final Photo photo = getCurrentPhoto();
                            if (photo == null) {
                                return;
                            }

                            // Post and page photos are reported as community content with a reason
                            // chosen in PostReportDialog; other modes use the photo-link report
                            // below.
                            if (mModeIsPost || mModeIsPage) {
                                // In page mode the entity type is "page_photo"; post mode uses
                                // "post_photo".
                                final String  entityType = mModeIsPage ? "page_photo" : "post_photo";
                                final ReportContract data = new ReportContract();
                                data.post_uuid = mPost != null ? mPost.getUuid() : null;
                                // The page id comes from the page when one was passed, else from
                                // the post's destination if it has one, else null.
                                data.page_uuid = mPage != null ? mPage.getUuid() : mPost != null && mPost.hasDestination() ? mPost.destination.getUuid() : null;
                                data.photo_id = photo.getId();

                                final PostReportDialog dialog = new PostReportDialog(context, R.string.dialog_report_photo_title);
                                dialog.setSelection(0);
                                final String entity = entityType;
                                dialog.setListener(new SuccessHandler() {
                                    @Override
                                    public void onSuccess() {
                                        final int selection = dialog.getSelection();
                                        // The selected dialog option id is turned into a reason
                                        // value by ReportContract.
                                        data.reason = ReportContract.getReasonFromReportPostSelection(selection);

                                        // Options 6 and 7 first ask for free text in a second
                                        // dialog, and the report is queued only when that dialog
                                        // confirms; any other option queues it at once.
                                        if (selection == R.id.option_6 || selection == R.id.option_7) {
                                            final ReportProblemDialog dialogReportOther = new ReportProblemDialog(context, null);
                                            dialogReportOther.setListener(new SuccessHandler() {
                                                @Override
                                                public void onSuccess() {
                                                    data.comment = dialogReportOther.getText();
                                                    // The report is queued as a background job and the
                                                    // toast confirms at once, without waiting for the
                                                    // job to finish.
                                                    JobManagerProvider.getInstance().provide().addJobInBackground(new ReportJob(Session.instance().getToken(), entity, data));
                                                    Toast.makeText(context, R.string.sent, Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                            dialogReportOther.show();
                                        } else {
                                            JobManagerProvider.getInstance().provide().addJobInBackground(new ReportJob(Session.instance().getToken(), entity, data));
                                            Toast.makeText(context, R.string.sent, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                dialog.show();
                                // Returning here keeps the photo-link report below from also
                                // opening.
                                return;
                            }

                            // For all other modes the report sends the reason from the dialog and
                            // the photo's URL as a background job.
                            final ReportPhotoNewDialog dialog = new ReportPhotoNewDialog(context);
                            dialog.setListener(new SuccessHandler() {
                                @Override
                                public void onSuccess() {
                                    final ReportPhotoContract data = new ReportPhotoContract();
                                    data.reason = dialog.getReason();
                                    data.photo_link = photo.getPhoto();
                                    JobManagerProvider.getInstance().provide().addJobInBackground(new ReportPhotoJob(data, Session.instance().getToken()));

                                    Toast.makeText(context, R.string.report_photo_saved, Toast.LENGTH_SHORT).show();
                                }
                            });

                            dialog.show();
                        }
                    }
                });
                break;
        }
    }

    /**
     * In ticket and barcode modes the bar is always hidden; otherwise any pending hide is
     * cancelled before the new visibility is set, and showing schedules the next auto-hide.
     */
    private void toggleMenuBar(boolean show) {
        if (mModeIsTicket) {
            ViewHelper.setVisible(mBottomMenuBar, false);
            return;
        }

        mBottomMenuBarHideHandler.removeCallbacksAndMessages(null);
        ViewHelper.toggleVisibility(mBottomMenuBar, show);

        if (show) {
            scheduleHideMenuBar();
        }
    }

    private void toggleMenuBar() {
        // Passes true when the bar is hidden or gone and false when it is visible, so each call
        // flips it.
        toggleMenuBar(mBottomMenuBar.getVisibility() != View.VISIBLE);
    }

    /**
     * Cancels any earlier pending hide so only the latest one runs, 3000 ms after this call; does
     * nothing before onCreateView has created the handler.
     */
    private void scheduleHideMenuBar() {
        if (mBottomMenuBarHideHandler == null) return;
        mBottomMenuBarHideHandler.removeCallbacksAndMessages(null);
        mBottomMenuBarHideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewHelper.toggleVisibility(mBottomMenuBar, false);
            }
        }, 3000);
    }

    /**
     * Reads the adapter item at the pager's current index; the adapter's list, not mPhotoCurrent,
     * decides which photo is saved, shared or reported.
     */
    private Photo getCurrentPhoto() {
        return mAdapter.getDataItem(mViewPager.getCurrentItem());
    }


    /**
     * Called with true when a load starts and with false when a reply is applied or a request
     * fails.
     */
    public void showPageProgress(boolean visible) {
    }
}
