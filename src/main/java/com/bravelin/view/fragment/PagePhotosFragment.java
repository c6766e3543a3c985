/*
 * Shows one profile's photos in a two-column grid, loaded page by page through
 * CommunityRepository, and lets the user open, delete, drag to reorder and upload photos. Pages
 * arrive as PhotosEvent posts on an Otto bus; onData accepts only those whose uuid matches mUuid
 * and whose correlation is CORRELATION. Deletes, reorders and uploads change the adapter first and
 * then go to the server, as background jobs or Retrofit calls on mService. After such a change the
 * adapter's main photo is requeued at position 0, and its thumbnail is pushed to the session and
 * the drawer. onCreateView must set the fields before onViewCreated starts the first load. Bus
 * events are delivered only between onResume and onPause.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravelin.R;
import com.bravelin.adapters.PagePhotosRecyclerAdapter;
import com.bravelin.api.APIActivity;
import com.bravelin.api.CommunityRepository;
import com.bravelin.api.contracts.ProfilePhotosOrderContract;
import com.bravelin.api.data.Photo;
import com.bravelin.api.data.PhotoUpload;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.api.retrofit.progress.ProgressFileRequestBody;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.ProfilePhotosOrderJob;
import com.bravelin.job.RemovePhotoJob;
import com.bravelin.session.Session;
import com.bravelin.tools.ImageResizeHelper;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.facebook.FacebookHelper;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.picasso.ImagePickerPicassoImageLoader;
import com.bravelin.tools.ui.EndlessRecyclerOnScrollListener;
import com.bravelin.view.activity.PhotoFullActivity;
import com.bravelin.view.dialog.PhotoSourceDialog;
import com.bravelin.view.widget.recyclerview.PreCachingGridLayoutManager;
import com.bravelin.view.widget.recyclerview.RecyclerViewWithEmpty;
import com.bravelin.view.widget.recyclerview.drag.OnStartDragListener;
import com.bravelin.view.widget.recyclerview.drag.SimpleItemTouchHelperCallback;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.features.ImagePickerComponentHolder;
import com.esafirm.imagepicker.features.ReturnMode;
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

public class PagePhotosFragment extends BaseFragment implements APIActivity, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, EndlessRecyclerOnScrollListener.OnLoadMoreListener, OnStartDragListener {
    /**
     * Each cell gets 12dp on its left, right and bottom but only 2dp on top. Two neighbouring
     * columns are therefore 24dp apart (12 + 12), while two rows are 14dp apart (12 below + 2
     * above).
     */
    private static class SpacesItemDecoration extends RecyclerView.ItemDecoration {

        private final int top;
        private final int space;

        public SpacesItemDecoration() {
            top = Tools.dpToPx(2);
            space = Tools.dpToPx(12);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;

            outRect.top = top;
        }
    }

    /**
     * Each resize target is added here and stays strongly reachable while its image is processed,
     * because Picasso holds its targets only weakly.
     */
    private final ArrayList<Target> mTargets = new ArrayList<>();

    private AppicClient mService;
    /**
     * mUuid filters incoming bus events; mUuid, mId and mType are all passed unchanged to every
     * page request.
     */
    private String mUuid;
    private String mId;
    private String mType;

    private PagePhotosRecyclerAdapter mAdapter;
    private PreCachingGridLayoutManager mLayoutManager;
    private EndlessRecyclerOnScrollListener mScrollListener;
    private RecyclerViewWithEmpty mRecycler;
    private SwipeRefreshLayout mPullRefresh;
    private View mUpload;
    private View mEmpty;
    private ItemTouchHelper mItemTouchHelper;

    public PagePhotosFragment() {
    }

    /**
     * Only the UUID, ID and TYPE extras are copied into the fragment's arguments. args must not be
     * null, since getString is called on it directly.
     */
    public static PagePhotosFragment instance(final Bundle args) {
        PagePhotosFragment fragment = new PagePhotosFragment();

        Bundle bundle = new Bundle();
        bundle.putString("com.bravelin.extra.UUID", args.getString("com.bravelin.extra.UUID"));
        bundle.putString("com.bravelin.extra.ID", args.getString("com.bravelin.extra.ID"));
        bundle.putString("com.bravelin.extra.TYPE", args.getString("com.bravelin.extra.TYPE"));

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_page_photos, container, false);

        Activity activity = getActivity();
        // When the fragment is detached, the view is returned unwired and every field stays null;
        // onViewCreated checks mRecycler for this case.
        if (activity == null)
            return v;

        Bundle args = getArguments();
        if (args != null) {
            mUuid = args.getString("com.bravelin.extra.UUID");
            mId = args.getString("com.bravelin.extra.ID");
            mType = args.getString("com.bravelin.extra.TYPE");
        }

        // At least one of id or uuid is required. Without either, the host activity is closed.
        if (TextUtils.isEmpty(mId) && TextUtils.isEmpty(mUuid)) {
            activity.finish();
            return v;
        }

        // The session token is read once here, so this service keeps the token that was current
        // when the view was created.
        mService = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());
        mAdapter = new PagePhotosRecyclerAdapter(activity, this, this);

        int toolbarHeight = getToolbarHeight();

        // Two columns in a vertical grid; the screen height in pixels is passed as the last
        // argument.
        mLayoutManager = new PreCachingGridLayoutManager(getContext(), 2, PreCachingGridLayoutManager.VERTICAL, false, Tools.getScreenHeightPx(activity));
        // The scroll listener is given this fragment, which implements OnLoadMoreListener, so page
        // requests go through onLoadMore.
        mScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager, this);

        mEmpty = v.findViewById(R.id.empty);

        mUpload = v.findViewById(R.id.upload_button);
        ViewHelper.setClickListener(mUpload, this);

        mRecycler = v.findViewById(R.id.recycler);
        mRecycler.setHasFixedSize(true);
        mRecycler.addItemDecoration(new SpacesItemDecoration());
        mRecycler.setLayoutManager(mLayoutManager);
        mRecycler.addOnScrollListener(mScrollListener);
        mRecycler.setAdapter(mAdapter);
        mRecycler.setEmptyView(mEmpty);

        mPullRefresh = v.findViewById(R.id.pull);
        // The refresh spinner starts 60dp down (the toolbar height) and settles at 100dp (60 +
        // 40), so it appears below the toolbar band.
        mPullRefresh.setProgressViewOffset(false, toolbarHeight, toolbarHeight + Tools.dpToPx(40));
        mPullRefresh.setColorSchemeColors(ContextCompat.getColor(activity,  R.color.appic), Color.BLACK);
        mPullRefresh.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(activity, R.color.appic_toolbar_bg));
        mPullRefresh.setOnRefreshListener(this);

        // The touch helper drives drag moves through the adapter; drags begin only when
        // onStartDrag calls startDrag.
        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(mAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecycler);

        return v;
    }

    private int getToolbarHeight() {
        return Tools.dpToPx(60);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Posting defers the first load until the recycler has been attached and laid out.
        // mRecycler is null when onCreateView returned early.
        if (mRecycler != null)
            mRecycler.post(() -> mScrollListener.load(mRecycler));
    }

    @Override
    public void onFinishLoading(final boolean finishLoadingStatus) {

    }

    /**
     * This can only stop the pull-to-refresh spinner, never start it. A call with indeterminate
     * set to true does nothing.
     */
    @Override
    public void showProgress(final boolean indeterminate) {
        if (mPullRefresh == null || indeterminate)
            return;

        mPullRefresh.setRefreshing(false);
    }

    @Override
    public void setProgressText(final int resourceString) {

    }

    @Override
    public void showUnknownAPIError() {
        showAPIError(R.string.error_api_unknown);
    }

    @Override
    public void showAPIError(final String message) {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showAPIError(final int message) {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Both resources are resolved, joined with a single space and shown as one short toast.
     */
    @Override
    public void showAPIError(final int title, final int message) {
        showAPIError(getString(title), getString(message));
    }

    @Override
    public void showAPIError(final String title, final String message) {
        showAPIError(Tools.join(" ", new String[]{title, message}));
    }

    @Override
    public void onClick(final View view) {
        Activity activity = getActivity();
        if (activity == null)
            return;

        switch (view.getId()) {
            case R.id.close:
                // The photo is removed from the list at once, and its deletion is queued as a
                // background job with the current token. Because the main photo may have changed
                // after the removal, the adapter's new main photo is queued at position 0 and the
                // profile thumbnail is refreshed.
                int position = mAdapter.getPosition(view);
                Object object = mAdapter.getItem(position);
                if (object == null || !(object instanceof Photo))
                    return;

                mAdapter.getMainPhoto();
                Photo photo = (Photo) object;
                JobManagerProvider.getInstance().provide().addJobInBackground(new RemovePhotoJob(photo.getId(), 2, Session.instance().getToken()));
                mAdapter.removeAt(position);
                mAdapter.ensureFooter();

                mAdapter.notifyDataSetChanged();

                scheduleReorder(mAdapter.getMainPhoto(), 0);
                updateUIMainPhoto();
                break;
            // Tapping a failed upload shows its stored error text as a long toast. Uploads without
            // an error ignore the tap.
            case R.id.error:
                object = mAdapter.getItem(view);
                if (!(object instanceof PhotoUpload))
                    return;

                PhotoUpload upload = (PhotoUpload) object;
                if (upload.hasError()) {
                    Toast.makeText(activity, upload.error, Toast.LENGTH_LONG).show();
                }
                break;
            // The full-screen viewer gets a copy of the adapter's photos and starts at the tapped
            // photo.
            case R.id.item:
                object = mAdapter.getItem(view);
                if (object == null || !(object instanceof Photo))
                    return;

                photo = (Photo) object;
                PhotoFullActivity.startActivity(activity, "post", new ArrayList<Photo>(mAdapter.getPhotos()), photo);
                break;
            case R.id.upload_button:
                final PhotoSourceDialog dialog = new PhotoSourceDialog(activity);
                // The Facebook option (option_3) is enabled only if the session has Facebook and a
                // Facebook login is active.
                dialog.setOnCreatedListener(new SuccessHandler() {

                    @Override
                    public void onSuccess() {
                        dialog.toggleOption(R.id.option_3, Session.instance().hasFacebook() && FacebookHelper.isLoggedInWithFacebook());
                    }
                });
                dialog.setListener(new SuccessHandler() {
                    @Override
                    public void onSuccess() {
                        // The Picasso-based loader is set before each pick, so the picker always
                        // uses it.
                        ImagePickerComponentHolder.getInstance().setImageLoader(new ImagePickerPicassoImageLoader());

                        final int option = dialog.getSelection();
                        switch (option) {
                            case R.id.option_1:
                                // Camera capture and gallery selection both return their results
                                // through onActivityResult.
                                ImagePicker.cameraOnly().start(PagePhotosFragment.this);
                                break;
                            case R.id.option_2:
                                // The gallery picker allows several images and excludes video.
                                ImagePicker.create(PagePhotosFragment.this)
                                        .returnMode(ReturnMode.CAMERA_ONLY)
                                        .toolbarImageTitle(activity.getString(R.string.tap_to_select))
                                        .includeVideo(false)
                                        .multi()
                                        .enableLog(false)
                                        .theme(R.style.ImagePickerTheme)
                                        .start();
                                break;
                            case R.id.option_3:
                                // On success the list is reloaded and the returned photo becomes
                                // the profile thumbnail. An unsuccessful response or a network
                                // failure ends with no feedback to the user.
                                mService.photoProfileSyncFacebook().enqueue(new Callback<Photo>() {
                                    @Override
                                    public void onResponse(final Call<Photo> call, final Response<Photo> response) {
                                        if (!response.isSuccessful())
                                            return;

                                        onRefresh();

                                        Photo photo = response.body();
                                        updateUIMainPhoto(photo);
                                    }

                                    @Override
                                    public void onFailure(final Call<Photo> call, final Throwable t) {

                                    }
                                });
                                break;
                        }
                    }
                });
                dialog.show();
                break;
        }
    }

    @Override
    public void onResume() {
        startTimeSpent();
        super.onResume();
        // Registration is tied to onResume and onPause, so a page posted while the fragment is
        // paused never reaches onData.
        CommunityRepository.instance().getBus().register(this);
    }

    @Override
    public void onPause() {
        CommunityRepository.instance().getBus().unregister(this);
        super.onPause();
    }

    /**
     * Tags the page requests from onLoadMore, so onData ignores photo events that other screens
     * requested.
     */
    public static final String CORRELATION = "PagePhotosFragment";

    @SuppressWarnings("unused")
    @Subscribe
    public void onData(final CommunityRepository.PhotosEvent event) {
        if (event == null || !event.isUuid(mUuid) || !event.isCorrelation(CORRELATION) || getActivity() == null)
            return;

        // A false argument stops the pull-to-refresh spinner once a matching response has arrived.
        showProgress(false);

        // photos stays null on an error or a missing result, and that case shows a toast. A
        // successful page with entries [p1, null] yields [p1], because null entries are skipped.
        ArrayList<Photo> photos = null;
        if (!event.hasError() && event.hasResult()) {
            photos = new ArrayList<>();

            if (!event.result.isEmpty()) {
                for (Photo photo : event.result.results) {
                    if (photo == null)
                        continue;

                    photos.add(photo);
                }
            }
        }

        if (photos == null) {
            showUnknownAPIError();
            mScrollListener.stopLoading(false);
            return;
        }

        // An empty page stops further loading without showing an error.
        if (photos.isEmpty()) {
            mScrollListener.stopLoading(false);
            return;
        }

        // New photos are appended after the existing items; the footer is re-ensured before the
        // full rebind.
        mAdapter.addAll(photos);
        mAdapter.ensureFooter();
        mAdapter.notifyDataSetChanged();
        mScrollListener.setLoaded(mRecycler);
    }

    @Override
    public void onRefresh() {
        // Paging restarts at page -1 and the list is cleared. No request is sent from this method
        // itself.
        mScrollListener.setPage(-1);
        mScrollListener.resumeLoading();
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        mScrollListener.setLoaded(mRecycler);
    }

    @Override
    public void onLoadMore(final int page) {
        CommunityRepository.instance().requestPhotos(mUuid, mId, mType, page, CORRELATION, true);
    }

    @Override
    public void onStartDrag(final RecyclerView.ViewHolder holder) {
        mItemTouchHelper.startDrag(holder);
        mPullRefresh.setEnabled(false);
    }

    @Override
    public void onStopDrag(final RecyclerView.ViewHolder holder) {
        mPullRefresh.setEnabled(true);

        // The drop position is sent to the server before the full rebind.
        reorderAsync(holder);

        ViewHelper.notifyDataSetChanged(mRecycler, mAdapter);
    }

    /**
     * Queues the dropped photo at its final adapter position, then the main photo at 0. For
     * example, photo 42 dropped at position 3 queues (42, 3) and (mainId, 0). Entries that are not
     * a Photo, such as uploads or the footer, are ignored.
     */
    public void reorderAsync(final RecyclerView.ViewHolder holder) {
        if (holder == null || mAdapter == null)
            return;

        int position = holder.getAdapterPosition();
        Object object = mAdapter.getItem(position);
        if (object == null || !(object instanceof Photo))
            return;

        scheduleReorder(((Photo) object).getId(), position);
        scheduleReorder(mAdapter.getMainPhoto(), 0);
        updateUIMainPhoto();
    }

    /**
     * Used after an upload succeeds. The photo's position is found by id in the adapter; a
     * negative index is dropped by the position check in scheduleReorder.
     */
    private void reorderAsync(final Photo photo) {
        if (photo == null || mAdapter == null)
            return;

        int id = photo.getId();
        if (id <= 0)
            return;

        scheduleReorder(id, mAdapter.indexOfId(id));
        scheduleReorder(mAdapter.getMainPhoto(), 0);
        updateUIMainPhoto();
    }

    public static void scheduleReorder(final Photo photo, final int position) {
        if (photo == null)
            return;

        scheduleReorder(photo.getId(), position);
    }

    /**
     * Each valid call queues exactly one order job, carrying the current token and the pair
     * (photo_id, position). Ids of 0 or below and negative positions are ignored. These methods
     * are static, so they can be called without a fragment instance.
     */
    public static void scheduleReorder(final int id, final int position) {
        if (id <= 0 || position < 0)
            return;

        ProfilePhotosOrderContract contract = new ProfilePhotosOrderContract();
        contract.photo_id = id;
        contract.position = position;
        JobManagerProvider.getInstance().provide().addJobInBackground(new ProfilePhotosOrderJob(Session.instance().getToken(), contract));
    }

    private void updateUIMainPhoto() {
        if (mAdapter == null)
            return;

        Photo main = mAdapter.getMainPhoto();
        updateUIMainPhoto(main);
    }

    /**
     * The main photo's thumbnail is stored in the session and the drawer is redrawn; a null photo
     * changes nothing.
     */
    private void updateUIMainPhoto(final Photo photo) {
        if (photo == null)
            return;

        Session.instance().setProfilePhoto(photo.getThumbnail(), true);
        updateDrawer();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Each picked image becomes a PhotoUpload holding the image's id, path, name and a File
        // for that path; the whole batch is then uploaded.
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            List<Image> images = ImagePicker.getImages(data);
            if (images != null) {
                ArrayList<PhotoUpload> upload = new ArrayList<>();

                PhotoUpload uploadInstance;
                for (Image image : images) {
                    uploadInstance = new PhotoUpload();
                    uploadInstance.id = (int) image.getId();
                    uploadInstance.path = image.getPathWithFallback();
                    uploadInstance.name = image.getName();
                    uploadInstance.file = new File(uploadInstance.path);

                    upload.add(uploadInstance);
                }

                upload(upload);
            }
        }

        // super is always called, so request codes the picker does not handle still get the
        // default handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Placeholders are inserted at index 0, so new uploads appear at the top before any server
     * reply. One progress callback is shared by the batch and routes each report to its item by
     * upload id.
     */
    private void upload(final Collection<? extends PhotoUpload> uploads) {
        mAdapter.addAll(0, uploads);
        mAdapter.ensureFooter();
        mAdapter.notifyDataSetChanged();

        ProgressFileRequestBody.UploadCallbacks progressCallback = new ProgressFileRequestBody.UploadCallbacks() {
            @Override
            public void onProgressUpdate(final long uploadId, final int percentage) {
                // Callbacks can arrive after the adapter is gone, so each one checks mAdapter
                // first.
                if (mAdapter == null)
                    return;

                mAdapter.setProgress(uploadId, percentage);
            }

            @Override
            public void onError(final long uploadId, final Throwable t) {
                if (mAdapter == null)
                    return;

                mAdapter.setError(uploadId, t);
            }

            @Override
            public void onFinish(final long uploadId) {
                if (mAdapter == null)
                    return;

                mAdapter.setFinish(uploadId);
            }
        };

        for (PhotoUpload upload : uploads) {
            upload(upload, progressCallback);
        }
    }

    /**
     * The image is center-cropped and resized to at most 1920x1920 JPEG at quality 80. Only after
     * that does the multipart upload start, which reports its progress through progressCallback
     * under the same upload id.
     */
    private void upload(final PhotoUpload upload, final ProgressFileRequestBody.UploadCallbacks progressCallback) {
        final long uploadId = upload.getId();

        // A resize failure marks the item as failed, and no request is sent.
        ImageResizeHelper.ResizeTarget target = new ImageResizeHelper.ResizeTarget(1920, 1920, Bitmap.CompressFormat.JPEG, 80, new DoneHandler<File>() {
            @Override
            public void onFailure(Throwable t) {
                if (mAdapter == null)
                    return;

                mAdapter.setError(uploadId, t);
            }

            @Override
            public void onDone(File file) {
                ProgressFileRequestBody body = new ProgressFileRequestBody(file, uploadId, 0, "image", progressCallback);
                // The file is sent in the multipart field "photo" under the picked image's
                // original name.
                MultipartBody.Part part = MultipartBody.Part.createFormData("photo", upload.name, body);

                mService.photoProfileUpload(part).enqueue(new Callback<Photo>() {
                    @Override
                    public void onResponse(final Call<Photo> call, final Response<Photo> response) {
                        if (mAdapter == null)
                            return;

                        // On success the placeholder is replaced by the server's Photo, and its
                        // position and the main photo are then queued for reordering.
                        if (response.isSuccessful()) {
                            Photo photo = response.body();
                            mAdapter.setFinished(upload, photo);
                            reorderAsync(photo);
                        } else {
                            // HTTP 413 (payload too large) gets its own message; every other
                            // failure status shows the generic API error.
                            if (response.code() == 413) {
                                mAdapter.setError(uploadId, R.string.error_api_request_too_large);
                            } else {
                                mAdapter.setError(uploadId, R.string.error_api_unknown);
                            }
                        }
                    }

                    @Override
                    public void onFailure(final Call<Photo> call, final Throwable t) {
                        if (mAdapter != null) {
                            mAdapter.setError(uploadId, t);
                        }

                        APIFabricLoggingInterceptor.logAPIException(call.request(), t);
                    }
                });
            }
        });
        mTargets.add(target);

        ImageResizeHelper.resizeCenterCrop(upload.file, target);
    }

    /**
     * Always returns false; this fragment consumes no back press.
     */
    public boolean onBackPressed() {
        return false;
    }
}
