/*
 * Shows one tab of an event's media, either the photo list or the video list, and lets the user
 * like, share, report, delete and upload photos. It takes the event id, tab index and a details
 * flag from its arguments, and fills a paged list as the event bus delivers replies to repository
 * requests. Paging runs from the scroll listener: onLoadMore asks for page mPage, and the matching
 * onData handler advances mPage and appends items only when the reply has results. Picked images
 * are resized, uploaded as multipart parts, shown in the list with progress, and then swapped for
 * the server's photo once it is found on the event's first page.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.adapters.EventMediaRecyclerAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.EventsRepository;
import com.bravelin.api.contracts.LikeGenericContract;
import com.bravelin.api.contracts.PhotosResponse;
import com.bravelin.api.contracts.ReportPhotoContract;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.Movie;
import com.bravelin.api.data.Photo;
import com.bravelin.api.data.PhotoUpload;
import com.bravelin.api.data.UITheme;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.api.retrofit.progress.ProgressFileRequestBody;
import com.bravelin.bus.BusProvider;
import com.bravelin.db.SelectionsHelper;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.LikeGenericJob;
import com.bravelin.job.RemovePhotoJob;
import com.bravelin.job.ReportPhotoJob;
import com.bravelin.session.Session;
import com.bravelin.tools.ImageResizeHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.YouTubeHelper;
import com.bravelin.tools.font.FontHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.ui.EndlessRecyclerOnScrollListener;
import com.bravelin.view.activity.EventMediaActivity;
import com.bravelin.view.activity.PageActivity;
import com.bravelin.view.activity.PhotoFullActivity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.dialog.ConfirmDeleteDialog;
import com.bravelin.view.dialog.ReportPhotoNewDialog;
import com.bravelin.view.widget.recyclerview.RecyclerViewWithEmpty;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the screen's API callback target, its click listener for list items, the endless scroll
 * listener's load trigger and the pull-to-refresh handler. Most state is built in onCreateView and
 * used by the bus handlers that arrive between onResume and onPause.
 */
public class EventMediaFragment extends Fragment implements APIActivity,
        View.OnClickListener,
        EndlessRecyclerOnScrollListener.OnLoadMoreListener,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * True for the photos tab and false for the videos tab. Set once from the INDEX argument, it
     * decides which bus replies this instance accepts.
     */
    private boolean mModeIsPhotos;
    private EndlessRecyclerOnScrollListener mScrollListener;
    private RecyclerViewWithEmpty mRecycler;
    private EventMediaRecyclerAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout mPullRefreshView;
    private EmptyWidget mEmpty;
    private Event mEvent;
    private UITheme mUI;

    private AppicClient mService;
    private int mUserId;
    private boolean mShowDetails;

    private int mEventId;
    /**
     * The next page to request from the repository. Paging restarts at 1 and only advances after a
     * reply that contains results.
     */
    private int mPage;
    /**
     * A tag sent with event requests so that replies can be matched to this tab. The class name
     * plus "|P" or "|M" keeps the photo and video tabs of the same screen apart.
     */
    private String mCaller;


    /**
     * Builds a fragment for one event tab. An index of 0 selects photos and any other value
     * selects videos, and showDetails starts the list in details mode instead of preview mode.
     */
    public static EventMediaFragment instance(
            int eventId,
            int index,
            boolean showDetails) {

        final EventMediaFragment fragment = new EventMediaFragment();

        final Bundle args = new Bundle();
        args.putSerializable("com.bravelin.extra.EVENTID", eventId);
        args.putSerializable("com.bravelin.extra.INDEX", index);
        args.putSerializable("com.bravelin.extra.DETAILS", showDetails);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        final Bundle args = getArguments();
        // A missing argument bundle or a missing id gives -1, which the check below treats as
        // invalid.
        mEventId = args != null ? args.getInt("com.bravelin.extra.EVENTID", -1) : -1;
        // With no arguments at all, the tab falls back to photos.
        mModeIsPhotos = args == null || (args.getInt("com.bravelin.extra.INDEX", 0) == 0);
        mShowDetails = args == null ? false : args.getBoolean("com.bravelin.extra.DETAILS", false);
        mCaller = EventMediaFragment.class.getName()+(mModeIsPhotos ? "|P" : "|M");

        final View root = inflater.inflate(R.layout.fragment_event_media, container, false);

        final Activity activity = getActivity();

        // Without a host activity or a positive event id the screen can't load anything, so the
        // host is closed and the bare layout is returned. The service, adapter and listeners are
        // then never created.
        if (activity == null || mEventId <= 0) {
            if (activity != null)
                activity.finish();
            return root;
        }

        mService = AppicServiceGenerator.createService(
                AppicClient.class,
                Session.instance().getToken()
        );
        mUserId = Session.instance().getId();
        // A default theme is used until the event arrives with its own theme in onData.
        mUI = UITheme.buildDefault(activity, ViewHelper.isDarkMode(activity, false));

        FontHelper.setTypeface(root);

        // The fragment is passed as the adapter's click listener, so every item tap is routed to
        // onClick below.
        mAdapter = new EventMediaRecyclerAdapter(activity, this);
        if (mShowDetails)
            mAdapter.setModeDetails();
        else
            mAdapter.setModePreview();
        mLayoutManager = new LinearLayoutManager(activity);
        // The scroll listener calls onLoadMore when the user nears the end of the list, and it
        // uses the layout manager to find the last visible item.
        mScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager, this);
        mRecycler = root.findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(true); //better performance, preventing relayout
        mRecycler.addOnScrollListener(mScrollListener);
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.setAdapter(mAdapter);
        mRecycler.setItemAnimator(new EventMediaRecyclerAdapter.ItemAnimator());
        ViewHelper.disableItemChangeAnimations(mRecycler, false); //better performance (disable animations)

        // The cast requires the host to be an EventMediaActivity, which also handles the empty
        // view's upload button.
        mEmpty = new EmptyWidget(root.findViewById(R.id.empty), mModeIsPhotos, (EventMediaActivity) activity);
        // The recycler shows this widget in place of the list whenever the adapter has no items.
        mEmpty.setupRecycler(mRecycler);

        mPullRefreshView = root.findViewById(R.id.pull);
        mPullRefreshView.setOnRefreshListener(this);
        mPullRefreshView.setColorSchemeColors(ContextCompat.getColor(activity, R.color.appic), Color.BLACK);
        mPullRefreshView.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(activity, R.color.appic_toolbar_bg));
        return root;
    }

    /**
     * Applies the event's own theme when it has one and the default light or dark theme otherwise,
     * then passes it on to the refresh spinner, the adapter and the empty view. It does nothing if
     * the fragment is detached.
     */
    private void setUI(Event event) {
        final Context context = getContext();
        if (context == null)
            return;
        mUI = event != null && event.ui != null
                ? event.ui
                : UITheme.buildDefault(context, ViewHelper.isDarkMode(context, false));
        mPullRefreshView.setColorSchemeColors(mUI.getPrimaryColor(), Color.BLACK);
        if (mAdapter != null)
            mAdapter.setUI(mUI);
        if (mEmpty != null)
            mEmpty.setUI(mUI);
    }

    /**
     * Picks the filled heart when the photo is in the local selection store and the outline heart
     * when it is not, so list rows can show the like state without a network call.
     */
    public static int getStatusIcon(int photoId) {
        return SelectionsHelper.isPhotoSelected(photoId)
                ? R.drawable.ic_heart_filled
                : R.drawable.ic_heart_outline;
    }

    @Override
    public void onPause() {
        // Unregistering before super means no bus reply reaches this fragment while it is paused.
        BusProvider.instance().unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment must be registered before the request goes out, so that the reply posted on
        // the bus is delivered to onData.
        BusProvider.instance().register(this);
        // The event is requested on every resume to refresh its name and theme. The media list is
        // only loaded on the first resume, so coming back from another screen keeps the loaded
        // pages.
        EventsRepository.instance().requestEvent(mEventId, false, mCaller);
        if (mFirst) {
            mFirst = false;
            initPaging();
            mScrollListener.load(mRecycler);
        }
    }

    /**
     * Handles the event details reply. Replies for other events, replies tagged with another
     * caller, failed replies and empty results are all dropped. Otherwise the event is stored, its
     * name goes into the empty view and its theme is applied.
     */
    @Subscribe
    public void onData(EventsRepository.EventDataChangedRequest request) {
        if (request == null || request.id != mEventId || !request.isCaller(mCaller))
            return;
        if (request.hasError() || request.result == null)
            return;
        mEvent = request.result;
        setEventData();
        setUI(mEvent);
    }

    private void setEventData() {
        if (mEmpty != null)
            mEmpty.setEvent(mEvent);
    }

    /**
     * The placeholder shown when the list is empty. Its icon and texts depend on the photo or
     * video mode, and the upload button is only visible in photo mode. Clicks on the upload button
     * go to the host activity.
     */
    private static class EmptyWidget {
        private final View root;
        private final ImageView icon;
        private final TextView title;
        private final TextView subtitle;
        private final View buttonContainer;
        private final TextView uploadButton;
        private final boolean isModePhotos;

        private Event event;
        private UITheme ui;

        public EmptyWidget(
                View view,
                boolean modePhotos,
                EventMediaActivity activity) {

            this.root = view;
            this.isModePhotos = modePhotos;
            this.icon = root.findViewById(R.id.photos_empty_icon);
            ViewHelper.setOrHide(
                    this.icon,
                    modePhotos ? R.drawable.ic_empty_photo : R.drawable.ic_empty_video);
            this.title = root.findViewById(R.id.photos_empty_title);
            ViewHelper.setOrHide(
                    this.title,
                    modePhotos ? R.string.photos_empty_title : R.string.videos_empty_title);
            this.subtitle = root.findViewById(R.id.photos_empty_subtitle);
            ViewHelper.setOrHide(
                    this.subtitle,
                    modePhotos ? R.string.photos_empty_subtitle : R.string.videos_empty_subtitle);

            this.buttonContainer = root.findViewById(R.id.buttons_container);
            ViewHelper.setVisible(this.buttonContainer, modePhotos);
            this.uploadButton = root.findViewById(R.id.upload_button);
            ViewHelper.setClickListener(activity, this.uploadButton);

            setUI(null);
        }

        public void setupRecycler(RecyclerViewWithEmpty recycler) {
            recycler.setEmptyView(root);
        }

        /**
         * Stores the given theme, or a default when it is null. The view colors are only changed
         * when a real theme is passed, so the constructor's call with null leaves the layout's own
         * colors in place.
         */
        public void setUI(UITheme ui) {
            this.ui = ui != null
                    ? ui
                    : UITheme.buildDefault(root.getContext(), ViewHelper.isDarkMode(root.getContext(), false));
            if (ui == null)
                return;

            ViewHelper.setTintInt(this.icon, ui.getBackgroundTextColor());
            ViewHelper.setTextColorInt(this.title, ui.getBackgroundTextColor());
            ViewHelper.setTextColorInt(this.subtitle, ui.getBackgroundTextColor());

            ViewHelper.setTextColorInt(this.uploadButton, ui.getPrimaryTextColor());
            ViewHelper.setBackgroundTintInt(this.uploadButton, ui.getPrimaryColor());
        }

        /**
         * In photo mode the subtitle is formatted with the event name, and "-" is used when there
         * is no event yet. Video mode keeps its fixed subtitle.
         */
        public void setEvent(Event event) {
            this.event = event;
            if (this.isModePhotos)
                ViewHelper.setOrHide(
                        this.subtitle,
                        R.string.photos_empty_subtitle,
                        event == null ? "-" : event.name);
        }
    }

    /**
     * Ensures the first page is loaded only on the first onResume.
     */
    private boolean mFirst = true;

    private void initPaging() {
        mPage = 1;
    }

    /**
     * Only the hide request has an effect, and it stops the pull-to-refresh spinner. Showing
     * progress is left to the swipe gesture and the scroll listener.
     */
    @Override
    public void showProgress(boolean show) {
        if (mPullRefreshView != null && !show) {
            mPullRefreshView.setRefreshing(false);
        }
    }

    @Override
    public void showUnknownAPIError() {
        showAPIError(R.string.error_api_unknown);
    }

    @Override
    public void showAPIError(String msg) {
        final FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int resolvedMsg) {
        final FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        Toast.makeText(activity, resolvedMsg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(int resolvedMsgTitle, int resolvedMsgDescription) {
        showAPIError(getString(resolvedMsgTitle), getString(resolvedMsgDescription));
    }

    /**
     * Joins the title and the description with a space and shows them as one short toast.
     */
    @Override
    public void showAPIError(String msgTitle, String msgDescription) {
        showAPIError(Tools.join(" ", new String[]{msgTitle, msgDescription}));
    }

    @Override
    public void onFinishLoading(boolean successfully) { }

    /**
     * Pull-to-refresh starts over. The page counter goes back to 1, the adapter is emptied, and
     * the scroll listener's page is reset and loading re-enabled after any earlier stop, before it
     * is told to load again. Replies then refill the list from the first page.
     */
    @Override
    public void onRefresh() {
        initPaging();

        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        mScrollListener.setPage(-1);
        mScrollListener.resumeLoading();
        mScrollListener.load(mRecycler);
    }

    @Override
    public void setProgressText(int resolvedText) { }

    /**
     * Routes every tap inside a list row by view id. Error markers, share, profile, the more menu
     * and the heart each handle the tap and return. Photo containers break out of the switch to
     * the open-or-expand logic below it. Any other id is ignored.
     */
    @Override
    public void onClick(final View v) {
        final Context context = getContext();
        if (context == null)
            return;

        final Activity activity = getActivity();
        if (activity == null)
            return;

        // The adapter resolves the tapped view to its item and position. The item may be a Photo,
        // a Movie or a pending PhotoUpload.
        final Object object = mAdapter.getItem(v);
        final int position = mAdapter.getPosition(v);

        switch (v.getId()) {
            case R.id.error:
            case R.id.error_1:
            case R.id.error_2:
            case R.id.error_3:
            case R.id.error_4:
            case R.id.error_5:
            case R.id.error_6:
            case R.id.error_7:
            case R.id.error_8:
            case R.id.error_9:
            case R.id.error_10:
            case R.id.error_11:
            case R.id.error_12:
            case R.id.error_13:
            case R.id.error_14:
            case R.id.error_15:
            case R.id.error_16:
                Object object1 = mAdapter.getItem(v);
                // Tapping the error marker of a failed upload shows that upload's error text in a
                // long toast. Any other item does nothing.
                if (object1 instanceof PhotoUpload) {
                    final PhotoUpload p = (PhotoUpload) object1;
                    if (p != null && p.hasError()) {
                        Toast.makeText(activity, p.error,  Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                return;
            case R.id.photo_container_1:
            case R.id.photo_container_2:
            case R.id.photo_container_3:
            case R.id.photo_container_4:
            case R.id.photo_container_5:
            case R.id.photo_container_6:
            case R.id.photo_container_7:
            case R.id.photo_container_8:
            case R.id.photo_container_9:
            case R.id.photo_container_10:
            case R.id.photo_container_11:
            case R.id.photo_container_12:
            case R.id.photo_container_13:
            case R.id.photo_container_14:
            case R.id.photo_container_15:
            case R.id.photo_container_16:
            case R.id.photo:
                break;
            // Sharing goes through the host activity, which checks permissions first. Only Photo
            // items can be shared.
            case R.id.share:
                if (activity instanceof EventMediaActivity) {
                    if (object != null && object instanceof Photo) {
                        final Photo photo = (Photo) object;
                        ((EventMediaActivity) activity).sharePhotoWithPermissionCheck(photo.getPhoto());

                    }
                }
                return;
            // The avatar opens the uploader's profile photo in full screen, and the name below
            // opens the uploader's profile page. Both need the photo to carry a user.
            case R.id.profile_photo:
                if (object != null) {
                    if (object instanceof Photo) {
                        Photo photo = (Photo) object;
                        if (photo.hasUser())
                            PhotoFullActivity.startActivity(
                                    context,
                                    "profile",
                                    Integer.valueOf(photo.user.getId()));
                    }
                }
                return;
            case R.id.profile_name:
                if (object != null) {
                    if (object instanceof Photo) {
                        Photo photo = (Photo) object;
                        if (photo.hasUser())
                            PageActivity.startActivity(context, Integer.valueOf(photo.user.getId()), "profile");
                    }
                }
                return;
            // For the user's own photo, the menu asks for delete confirmation. For anyone else's
            // photo, the user must be logged in and then picks a report reason. Deleting queues a
            // background job and removes the row at once, without waiting for the server.
            case R.id.more:
                if (object != null && object instanceof Photo) {
                    final Photo selectedPhoto = (Photo) object;
                    if (selectedPhoto.isUser(mUserId)) {
                        final ConfirmDeleteDialog d = new ConfirmDeleteDialog(activity, R.string.dialog_confirm_delete_photo_title);
                        d.setUI(mUI);
                        d.setListener(new SuccessHandler() {
                            @Override
                            public void onSuccess() {
                                if (activity == null)
                                    return;
                                JobManagerProvider.getInstance().provide()
                                        .addJobInBackground(new RemovePhotoJob(
                                        selectedPhoto.getId(),
                                        0,
                                        Session.instance().getToken()));
                                // Uses the position captured when the tap happened. If the list
                                // changes while the dialog is open, a different row may be at that
                                // position.
                                mAdapter.removeAt(position);
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                        d.show();
                    } else {
                        LoginActivity.authorize(activity, new SuccessHandler() {
                            @Override
                            public void onSuccess() {
                                if (activity == null)
                                    return;
                                final ReportPhotoNewDialog dialog = new ReportPhotoNewDialog(activity);
                                dialog.setListener(new SuccessHandler() {
                                    @Override
                                    public void onSuccess() {
                                        if (activity == null)
                                            return;
                                        // The report names the photo by its image URL, not by its
                                        // id, and is sent by a background job. The toast confirms
                                        // that the report was queued.
                                        ReportPhotoContract reportPhoto = new ReportPhotoContract();
                                        reportPhoto.reason = dialog.getReason();
                                        reportPhoto.photo_link = selectedPhoto.getPhoto();
                                        JobManagerProvider.getInstance().provide()
                                                .addJobInBackground(new ReportPhotoJob(reportPhoto, Session.instance().getToken()));
                                        Toast.makeText(activity, R.string.report_photo_saved, Toast.LENGTH_SHORT).show();
                                    }
                                });
                                dialog.show();
                            }
                        });
                    }
                }
                return;
            // Likes are toggled optimistically. The local count and the selection store change at
            // once, and a background job tells the server. For example, 5 likes on a photo that is
            // not selected become 6 and the photo becomes selected; tapping again gives 5 and
            // removes it from the selection.
            case R.id.heart:
                if (object == null) return;
                if (object instanceof Photo) {
                    final Photo photo = (Photo) object;
                    final boolean isSelected = SelectionsHelper.isPhotoSelected(photo.getId());
                    // A null like count from the server is treated as 0 before the increment.
                    if (photo.likes == null) photo.likes = 0;
                    photo.likes += isSelected ? -1 : 1;
                    SelectionsHelper.toggleSelect(photo, !isSelected);
                    // The "hearth" payload lets the adapter rebind only the heart part of the
                    // photo row. Movie rows below are rebound in full.
                    mAdapter.notifyItemChanged(position, "hearth");
                    final LikeGenericContract genericLikeContract = new LikeGenericContract(
                            Session.instance().getToken(),
                            photo.id,
                            !isSelected,
                            0);
                    JobManagerProvider.getInstance().provide()
                            .addJobInBackground(new LikeGenericJob(genericLikeContract));
                } else if (object instanceof Movie) {
                    final Movie movie = (Movie) object;
                    final boolean isSelected = SelectionsHelper.isMovieSelected(movie.getId());
                    if (movie.likes == null) movie.likes = 0;
                    movie.likes += isSelected ? -1 : 1;
                    SelectionsHelper.toggleSelect(movie, !isSelected);
                    mAdapter.notifyItemChanged(position);
                    final LikeGenericContract genericLikeContract = new LikeGenericContract(
                            Session.instance().getToken(),
                            movie.id,
                            !isSelected,
                            1);
                    JobManagerProvider.getInstance().provide()
                            .addJobInBackground(new LikeGenericJob(genericLikeContract));
                }
                return;
            default:
                return;
        }

        // Reached only from the photo container ids above.
        if (object == null)
            return;

        if (mModeIsPhotos) {
            // In details mode a tap opens the full-screen viewer, which gets all photos loaded so
            // far, the tapped photo and the event so the user can swipe through them. In preview
            // mode the first tap switches the list to details and scrolls to the same item.
            if (mAdapter.isModeDetails()) {
                if (object instanceof Photo) {
                    PhotoFullActivity.startActivity(
                            context,
                            Integer.valueOf(mEventId),
                            "event",
                            mAdapter.getPhotos(),
                            (Photo) object,
                            0,
                            mEvent,
                            null,
                            null,
                            0,
                            null,
                            null);
                }
            } else {
                if (object instanceof Photo) {
                    mAdapter.setModeDetails();
                    mAdapter.notifyDataSetChanged();
                    mLayoutManager.scrollToPosition(position);
                }
            }
        } else {
            // In the videos tab a tap plays the movie. YouTube links open through the YouTube
            // helper with the extracted video id, and any other URL opens in the browser.
            if (object instanceof Movie) {
                final Movie movie = (Movie) object;
                if (movie.isPlatformYoutube()) {
                    YouTubeHelper.startActivity(context, YouTubeHelper.getId(movie.url, true));
                } else
                    Tools.openBrowser(context, movie.url);
            }
        }
    }

    /**
     * The page requested comes from mPage, not from the listener's nextPage, so only successful
     * replies move paging forward. Photo and video requests use the same counter because each
     * fragment shows only one kind.
     */
    @Override
    public void onLoadMore(int nextPage) {
        if (mModeIsPhotos)
            EventsRepository.instance().requestPhotos(mEventId, mPage, true);
        else
            EventsRepository.instance().requestVideos(mEventId, mPage, true);
    }

    /**
     * Handles a page of photos. Videos-tab instances ignore it. Every exit path that ends loading
     * calls setLoaded, so the scroll listener can accept the next trigger. stopLoading ends paging
     * on a missing reply, a 404, an error or an empty page. Only the missing reply and the error
     * cases show a toast.
     */
    @Subscribe
    public void onData(EventsRepository.EventPhotosChangedRequest request) {
        if (!mModeIsPhotos)
            return;
        // The spinner is hidden before the id check, so a reply for another event also ends this
        // tab's refresh animation.
        showProgress(false);
        if (request == null) {
            mScrollListener.stopLoading(false);
            mScrollListener.setLoaded(mRecycler);
            showUnknownAPIError();
            return;
        }
        // Photo replies for other events are ignored.
        if (request.id != mEventId) {
            return;
        }

        // A 404 means there are no more pages, so paging stops quietly without an error toast.
        if (request.status == 404) {
            mScrollListener.stopLoading(false);
            mScrollListener.setLoaded(mRecycler);
            return;
        }

        if (request.hasError()) {
            mScrollListener.stopLoading(false);
            mScrollListener.setLoaded(mRecycler);
            showUnknownAPIError();
            return;
        }

        if (request.result == null || request.result.isEmpty()) {
            mScrollListener.stopLoading(false);
            mScrollListener.setLoaded(mRecycler);
            return;
        }

        mPage++;

        // Results are added without duplicates. If a page is requested twice, or a just-uploaded
        // photo is already in the list, no row is shown twice.
        mAdapter.addAllUnique(request.result.results);
        mAdapter.notifyDataSetChanged();
        mScrollListener.setLoaded(mRecycler);
    }

    /**
     * Handles a page of videos in the same way as photos, but only for the videos tab. Movies
     * without a thumbnail are left out of the list.
     */
    @Subscribe
    public void onData(EventsRepository.EventVideosChangedRequest request) {
        if (mModeIsPhotos)
            return;
        showProgress(false);
        if (request == null) {
            mScrollListener.stopLoading(false);
            mScrollListener.setLoaded(mRecycler);
            showUnknownAPIError();
            return;
        }
        // Video replies for other events are ignored.
        if (request.id != mEventId) {
            return;
        }

        if (request.status == 404) {
            mScrollListener.stopLoading(false);
            mScrollListener.setLoaded(mRecycler);
            return;
        }

        if (request.hasError()) {
            mScrollListener.stopLoading(false);
            mScrollListener.setLoaded(mRecycler);
            showUnknownAPIError();
            return;
        }

        // Unlike the photo handler, this check assumes the result itself is present.
        if (request.result.isEmpty()) {
            mScrollListener.stopLoading(false);
            mScrollListener.setLoaded(mRecycler);
            return;
        }

        // The page counter advances even if every movie on the page is then filtered out for
        // having no thumbnail. The next scroll trigger then requests the following page.
        mPage++;

        final ArrayList<Movie> withThumbnails = new ArrayList<>();
        for (Movie movie : request.result.results)
            if (movie != null && movie.hasThumbnail())
                withThumbnails.add(movie);
        mAdapter.addAllUnique(withThumbnails);
        mAdapter.notifyDataSetChanged();
        mScrollListener.setLoaded(mRecycler);
    }

    /**
     * Lets the host consume the back press. A list in details mode returns to preview mode and
     * true is returned. Otherwise false lets the activity handle back normally.
     */
    public boolean onBackPressed() {
        if (mAdapter == null)
            return false;
        if (mAdapter.isModeDetails()) {
            mAdapter.setModePreview();
            mAdapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    //region upload
    public boolean onActivityResultInternal(int requestCode, int resultCode, Intent result) {
        // Returns true whenever the result belongs to the image picker, even if no images came
        // back, so the host knows not to handle it elsewhere.
        if (ImagePicker.shouldHandle(requestCode, resultCode, result)) {
            List<Image> images = ImagePicker.getImages(result);
            if (images != null) {
                ArrayList<PhotoUpload> photos = new ArrayList<>();
                for (Image image : images) {
                    PhotoUpload photo = new PhotoUpload();
                    // The picker's long id is narrowed to int, and it becomes the key that ties
                    // progress, error and finish callbacks to the matching list row.
                    photo.id = (int) image.getId();
                    photo.path = image.getPathWithFallback();
                    photo.name = image.getName();
                    photo.file = new File(photo.path);
                    photos.add(photo);
                }
                upload(photos);
            }
            return true;
        }
        return false;
    }

    /**
     * Holds the resize targets so they are not garbage collected while the image is being resized.
     * The image loader keeps only weak references to its targets.
     */
    private ArrayList<Target> mTargets = new ArrayList<>();

    /**
     * Inserts the pending uploads at the top of the list so their progress shows at once, then
     * starts one upload for each. All uploads share one set of callbacks, and the upload id tells
     * them apart.
     */
    private void upload(Collection<? extends PhotoUpload> photos) {
        mAdapter.addAll(0, photos);
        mAdapter.notifyDataSetChanged();

        ProgressFileRequestBody.UploadCallbacks callbacks = new ProgressFileRequestBody.UploadCallbacks() {
            @Override
            public void onProgressUpdate(long id, int value) {
                if (mAdapter != null)
                    mAdapter.setProgress(id, value);
            }
            @Override
            public void onError(long id, Throwable er) {
                if (mAdapter != null)
                    mAdapter.setError(id, er);
            }
            @Override
            public void onFinish(long id) {
                if (mAdapter != null)
                    mAdapter.setFinish(id);
            }
        };

        for (PhotoUpload photo : photos) {
            upload(photo, callbacks);
        }
    }

    /**
     * Resizes the picked image to a JPEG at quality 80, bounded by 1920 by 1920, and then sends
     * it. After a successful upload it looks for the new photo on the first page of event photos,
     * so the pending row can be replaced by the server's full record.
     */
    private void upload(
            final PhotoUpload upload,
            final ProgressFileRequestBody.UploadCallbacks progressCallback) {

        final long uploadId = upload.getId();

        ImageResizeHelper.ResizeTarget targetFile = new ImageResizeHelper.ResizeTarget(
                1920,
                1920,
                Bitmap.CompressFormat.JPEG,
                80,
                new DoneHandler<File>() {

            @Override
            public void onDone(final File result) {
                final ProgressFileRequestBody requestBody = new ProgressFileRequestBody(
                        result,
                        uploadId,
                        0,
                        "image",
                        progressCallback);
                // The server reads the file from the multipart field "photo", and the picked
                // file's name is sent as the filename.
                MultipartBody.Part requestFile = MultipartBody
                        .Part
                        .createFormData("photo", upload.name, requestBody);
                Call<Photo> call = mService.photoEventUpload(requestFile, mEventId);
                call.enqueue(new Callback<Photo>() {
                    @Override
                    public void onResponse(Call<Photo> call, Response<Photo> response) {
                        // Once the fragment's view is gone the adapter can't show the result, so
                        // the reply is ignored.
                        if (mAdapter == null)
                            return;
                        if (response.isSuccessful()) {
                            final Photo result = response.body();
                            if (result != null) {
                                // The upload reply alone is not used for the row. The newest page
                                // is fetched, and the entry with the same image URL as the
                                // uploaded photo is found.
                                Call<PhotosResponse> call2 = mService.getEventPhotos(mEventId, 1);
                                call2.enqueue(new Callback<PhotosResponse>() {
                                    @Override
                                    public void onResponse(Call<PhotosResponse> call, Response<PhotosResponse> response) {
                                        Photo foundedPhoto = null;
                                        if (response != null && response.isSuccessful()) {
                                            final List<Photo> photosResult = response.body().results;
                                            for (Photo p : photosResult) {
                                                if (p != null && TextUtils.equals(p.getPhoto(), result.getPhoto())) {
                                                    foundedPhoto = p;
                                                    break;
                                                }
                                            }

                                            // A match replaces the pending upload row with the
                                            // real photo. No match on the first page marks the
                                            // upload as failed with the generic error.
                                            if (foundedPhoto != null) {
                                                if (mAdapter != null)
                                                    mAdapter.setFinished(upload, foundedPhoto);
                                            } else {
                                                if (mAdapter != null)
                                                    mAdapter.setError(uploadId, R.string.error_api_unknown);
                                                return;
                                            }
                                        } else {
                                            if (mAdapter != null)
                                                mAdapter.setError(uploadId, R.string.error_api_unknown);
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<PhotosResponse> call, Throwable t) {
                                        if (mAdapter != null)
                                            mAdapter.setError(uploadId, t);
                                        APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                                    }
                                });
                            } else {
                                if (mAdapter != null)
                                    mAdapter.setError(uploadId, R.string.error_api_unknown);
                            }
                        } else if (response.code() == 413) {
                            if (mAdapter != null)
                                mAdapter.setError(uploadId, R.string.error_api_request_too_large);
                        } else {
                            if (mAdapter != null)
                                mAdapter.setError(uploadId, R.string.error_api_unknown);
                        }
                    }

                    @Override
                    public void onFailure(Call<Photo> call, Throwable t) {

                        if (mAdapter != null)
                            mAdapter.setError(uploadId, t);
                        APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                    }
                });
                }

                @Override
                public void onFailure(Throwable t) {
                    if (mAdapter != null)
                        mAdapter.setError(uploadId, t);
                }
            });
        //add to strong reference untill finished.
        mTargets.add(targetFile);
        // The resize runs with this target, and its onDone callback starts the network upload
        // described above.
        ImageResizeHelper.resizeCenterCrop(upload.file, targetFile);
    }
    //endregion

}
