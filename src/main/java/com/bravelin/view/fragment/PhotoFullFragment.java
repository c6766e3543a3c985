/*
 * Displays one photo full screen in a zoomable subsampling image view, with the presentation
 * chosen by the mode string passed in the arguments. The mode sets up padding, rotation and
 * spinner rules, and then loading starts. Loading first looks for the photo URL in the disk cache.
 * On a miss it caches the image again, and if that fails it falls back to loading a bitmap into
 * memory. A successful cache of a prize ticket queues a job that marks the ticket as downloaded.
 * The view's load callbacks hide the spinner, and taps on the photo are passed on to the hosting
 * PhotoFullActivity.
 */
package com.bravelin.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.adapters.PrizesRecyclerAdapter;
import com.bravelin.api.contracts.MarkTicketDownloadedContract;
import com.bravelin.api.data.Photo;
import com.bravelin.job.JobManagerProvider;
import com.bravelin.job.MarkTicketDownloadedJob;
import com.bravelin.session.Session;
import com.bravelin.tools.Tools;
import com.bravelin.tools.ViewHelper;
import com.bravelin.uil.ImageCachingListener;
import com.bravelin.uil.SmartImageLoader;
import com.bravelin.view.activity.PhotoFullActivity;
import com.bravelin.view.widget.imageview.ImageSource;
import com.bravelin.view.widget.imageview.SubsamplingScaleImageView;
import com.bravelin.view.widget.swiperefresh.AppSwipeRefreshProgressLayout;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;

public class PhotoFullFragment extends Fragment implements
        SubsamplingScaleImageView.OnImageEventListener,View.OnClickListener {

    private SubsamplingScaleImageView mPhotoView;

    private AppSwipeRefreshProgressLayout mProgress;

    /**
     * Photo taken from the arguments. Its getPhoto() value is the URL that loadImage fetches and
     * uses as the cache key.
     */
    private Photo mPhoto;
    private String mMode;

    /**
     * Set only for mode "map". onImageLoaded then resets the scale to 1.
     */
    private boolean mModeIsMap;
    /**
     * Set for mode "ticket" and for mode "barcode". It adds padding, keeps the spinner hidden and
     * turns on the error toasts.
     */
    private boolean mModeIsTicket;
    /**
     * Set only for mode "barcode". A "barcode" photo is therefore both a ticket and rotated.
     */
    private boolean mModeIsRotated;

    /**
     * Both messages are resolved while the fragment is attached, so the asynchronous failure
     * callback can show them later with the application context.
     */
    private String mDownloadErrorForbidden;
    /**
     * Format string that receives the HTTP status code of a failed ticket load.
     */
    private String mDownloadErrorOtherFormat;

    /**
     * Prize id from the arguments, defaulting to 0. Only a value above 0 marks the ticket as
     * downloaded after it is cached.
     */
    private int mPrizeId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        Bundle extras = getArguments();
        mPhoto = extras.containsKey("com.bravelin.extra.PHOTO") ? (Photo) extras.getSerializable("com.bravelin.extra.PHOTO") : null;
        // An absent mode becomes "", which matches none of the known modes and so sets all three
        // flags to false.
        mMode = extras.getString("com.bravelin.extra.MODE", "");
        mModeIsMap = TextUtils.equals(mMode, "map");
        mModeIsTicket = TextUtils.equals(mMode, "ticket") || TextUtils.equals(mMode, "barcode");
        mModeIsRotated = TextUtils.equals(mMode, "barcode");

        mPrizeId = extras.getInt("com.bravelin.extra.PRIZE", 0);

        mDownloadErrorForbidden = getString(R.string.win_game_prize_dialog_already_cancelled);
        mDownloadErrorOtherFormat = getString(R.string.error_download_ticket);

        view = inflater.inflate(R.layout.fragment_photo_full_item, container, false);
        mProgress = view.findViewById(R.id.progress);
        mProgress.setColorSchemeResources(R.color.text_black);
        mPhotoView = view.findViewById(R.id.photo);
        mPhotoView.setOnImageEventListener(PhotoFullFragment.this);

        ViewHelper.setClickListener(mPhotoView, this);

        if (mModeIsTicket) {
            // A ticket gets 25dp of padding on every side inside the image view.
            int padding = Tools.dpToPx(25);
            mPhotoView.setPadding(padding, padding, padding, padding);
        }

        if (mModeIsRotated) {
            // Barcodes are shown turned by 270 degrees.
            mPhotoView.setOrientation(270);
        }

        loadImage(mPhotoView, mPhoto.getPhoto());

        return view;
    }

    private void loadImage(final SubsamplingScaleImageView view, final String photo) {
        showProgress(true);
        // Outside ticket mode this leaves the spinner visible. In ticket mode it stays hidden,
        // which matches showProgress(true).
        ViewHelper.setVisible(mProgress, !mModeIsTicket);
        final File file = DiskCacheUtils.findInCache(photo, SmartImageLoader.getInstance().getDiskCache());
        // The cache can return a file that is no longer on disk, so the file must also exist
        // before it is used directly.
        if (file != null && file.exists()) {
            view.setImage(ImageSource.uri(file.getAbsolutePath()));
        } else {
            // Drops the stale cache entry for this URL before downloading the image again.
            DiskCacheUtils.removeFromCache(photo, SmartImageLoader.getInstance().getDiskCache());
            SmartImageLoader.getInstance().cacheImage(getActivity(), photo, new ImageCachingListener() {

                // If the image cannot be written to the disk cache, it is decoded straight into
                // memory instead.
                @Override
                public void onCachingFailed(String url) {
                    // Caching failed: load the image directly into memory instead
                    SmartImageLoader.getInstance().loadImage(url, BaseApplication.ImageDisplayOptions, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View v) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View v, FailReason reason) {
                            // The spinner is stopped and the hosting activity is finished in every
                            // mode. Only ticket mode shows a toast first.
                            showProgress(false);
                            if (mModeIsTicket) {
                                Context context = BaseApplication.getAppContext();
                                if (context != null) {
                                    int code = reason.getHttpStatusCode();
                                    // A 403 gets its own message. Any other failure puts its
                                    // status code into the format string, for example 404 for a
                                    // missing file.
                                    if (code == 403) {
                                        Toast.makeText(context, mDownloadErrorForbidden, Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(context, String.format(mDownloadErrorOtherFormat, code), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            final Activity activity = getActivity();
                            if (activity != null) activity.finish();
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
                            // The spinner stays visible here until the view reports onImageLoaded.
                            view.setImage(ImageSource.bitmap(loadedImage));
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View v) {
                            showProgress(false);
                        }
                    });
                }

                @Override
                public void onCachingComplete(String cached) {
                    // The cached key that comes back is looked up again, so the view reads the
                    // image from the disk file.
                    final File file = DiskCacheUtils.findInCache(cached, SmartImageLoader.getInstance().getDiskCache());
                    if (file != null && file.exists()) {

                        // The ticket is marked as downloaded only once its file exists in the
                        // cache. The server job runs in the background, and the prize id is also
                        // recorded in the adapter's local downloaded store.
                        if(mPrizeId > 0) {
                            MarkTicketDownloadedContract contract = new MarkTicketDownloadedContract();
                            contract.token = Session.instance().getToken();
                            contract.prizeId = mPrizeId;

                            JobManagerProvider.getInstance().provide().addJobInBackground(new MarkTicketDownloadedJob(contract));
                            PrizesRecyclerAdapter.DownloadedLocalStore.instance().add(mPrizeId);
                        }

                        view.setImage(ImageSource.uri(file.getAbsolutePath()));
                    } else {
                        // The spinner stops, but no image is set and the activity stays open.
                        showProgress(false);
                    }
                }
            });
        }
    }

    /**
     * Shows a short generic error toast and does nothing if the fragment has no context.
     */
    private void showUnknownAPIError() {
        Context context = getContext();
        if (context == null) return;
        Toast.makeText(context, R.string.error_api_unknown, Toast.LENGTH_SHORT).show();
    }

    /**
     * Ticket mode never shows the spinner, whatever show asks for.
     */
    private void showProgress(boolean show) {
        if (mModeIsTicket) {
            ViewHelper.setVisible(mProgress, false);
        } else {
            ViewHelper.setVisible(mProgress, show);
        }
    }

    public Photo getPhoto() {
        return mPhoto;
    }

    @Override
    public void onReady() {

    }

    /**
     * Called by the image view once the image is decoded. Map images are reset to scale 1 around
     * the current center, and the spinner stops.
     */
    @Override
    public void onImageLoaded() {
        if (mModeIsMap) {
            mPhotoView.setScaleAndCenter(1.f, mPhotoView.getCenter());
        }
        showProgress(false);
    }

    @Override
    public void onPreviewLoadError(Exception e) {

    }

    @Override
    public void onImageLoadError(Exception e) {

    }

    @Override
    public void onTileLoadError(Exception e) {

    }

    /**
     * A tap on the photo is forwarded only when the host is a PhotoFullActivity. Otherwise it is
     * ignored.
     */
    @Override
    public void onClick(View v) {
        Activity activity = getActivity();
        if (activity == null) return;
        if (!(activity instanceof PhotoFullActivity)) return;
        switch (v.getId()) {
            case R.id.photo:
                ((PhotoFullActivity)activity).onClick(v);
                break;
        }
    }
}
