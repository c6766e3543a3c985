package com.bravelin.uil;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;

import java.io.File;
import java.io.InputStream;

import timber.log.Timber;

@SuppressWarnings("unused,FieldCanBeLocal")
public class SmartImageLoader extends ImageLoader {

    private static SmartImageLoader instance;

    /**
     * Lazily creates the single shared loader; the second check inside the lock keeps two threads
     * from both constructing it.
     */
    public static SmartImageLoader getInstance() {
        if (instance == null) {
            synchronized (SmartImageLoader.class) {
                if (instance == null) {
                    instance = new SmartImageLoader();
                }
            }
        }
        return instance;
    }

    // Loading methods //
    /**
     * Adjusts imageUri if use of smart system is possible. Calls super displayImage otherwise
     *
     * @param uri                   the uri of the image
     * @param imageAware            the widget, where the image would be displayed
     * @param options               the options for the image
     * @param listener              - the loading listener
     * @param progressListener      - image loading progress listener
     * @param imageLoaderUrlAdjuster - the adjuster that updates the url and returns the desired size
     */
    public void displayImage(String uri, ImageAware imageAware, DisplayImageOptions options, ImageLoadingListener listener, ImageLoadingProgressListener progressListener, ImageLoaderUrlAdjuster imageLoaderUrlAdjuster) {
        // Adjusts only when an adjuster exists and accepts this uri. A size-only adjuster is
        // skipped once the original uri is on disk, so the cached copy is reused instead of
        // fetching a resized one.
        if (imageLoaderUrlAdjuster != null            //adjuster is set
                && imageLoaderUrlAdjuster.isAdjustable(uri)    //adjustable
                && (!isCached(uri) || !imageLoaderUrlAdjuster.isOnlySizeAdjust())) {  //not cached or not onlySize
            // The target size is derived from the view and bounded by the configuration's maximum
            // image size.
            ImageSize imageSize = ImageSizeUtils.defineTargetSizeForView(imageAware, configuration.getMaxImageSize());
            uri = imageLoaderUrlAdjuster.getUri(uri, imageSize, imageAware.getScaleType());
        } else {
            Timber.i("Not adjusting %s", uri);
        }

        // The base loader receives the possibly rewritten uri, so that uri is what gets loaded and
        // cached.
        super.displayImage(uri, imageAware, options, listener, progressListener);
    }

    /**
     * Adjusts imageUri if use of smart system is possible. Calls super displayImage otherwise
     */
    public void displayImage(String uri, ImageView imageView, DisplayImageOptions options, ImageLoaderUrlAdjuster imageLoaderUrlAdjuster) {
        // The true flag is checkActualViewSize, so the view's real laid-out size is used when
        // sizing the request.
        displayImage(uri, new ImageViewAware(imageView, true), options, null, null, imageLoaderUrlAdjuster);
    }

    /**
     * Adjusts imageUri if use of smart system is possible. Calls super displayImage otherwise
     */
    public void displayImage(String uri, ImageView imageView, DisplayImageOptions options, ImageLoadingListener listener, ImageLoaderUrlAdjuster imageLoaderUrlAdjuster) {
        displayImage(uri, new ImageViewAware(imageView, true), options, listener, null, imageLoaderUrlAdjuster);
    }

    /**
     * Adjusts imageUri if use of smart system is possible. Calls super displayImage otherwise
     */
    public void displayImage(String uri, ImageAware imageAware, DisplayImageOptions options, ImageLoaderUrlAdjuster imageLoaderUrlAdjuster) {
        displayImage(uri, imageAware, options, null, null, imageLoaderUrlAdjuster);
    }

    /**
     * Adjusts imageUri if use of smart system is possible. Calls super displayImage otherwise
     */
    public void displayImage(String uri, ImageAware imageAware, DisplayImageOptions options, ImageLoadingListener listener, ImageLoaderUrlAdjuster imageLoaderUrlAdjuster) {
        displayImage(uri, imageAware, options, listener, null, imageLoaderUrlAdjuster);
    }

    /**
     * Tries to cache image for future loading
     */
    public void cacheImage(Context context, String uri, ImageCachingListener imageCachingListener) {
        // An empty uri is ignored, and the listener is not called.
        if (TextUtils.isEmpty(uri)) return;
        CachingTask cachingTask = new CachingTask(uri, getDiskCache(), DefaultConfigurationFactory.createImageDownloader(context), imageCachingListener);
        // AsyncTask must be executed from the main thread. The download runs off that thread, and
        // the listener is then called back on the main thread.
        cachingTask.run();
    }

    public boolean isCached(String uri) {
        // An empty uri counts as cached, so displayImage will not adjust it for a size-only
        // adjuster.
        if (TextUtils.isEmpty(uri)) return true;
        File file = getDiskCache().get(uri);
        return (file != null) && file.exists();
    }

    /**
     * An AsyncTask can execute only once, so cacheImage builds a new task for each call.
     */
    private static class CachingTask extends AsyncTask<String, String, Boolean> {
        private DiskCache diskCache;
        private ImageDownloader imageDownloader;
        private String uri;
        private ImageCachingListener imageCachingListener;

        public CachingTask(String uri, DiskCache diskCache, ImageDownloader imageDownloader, ImageCachingListener imageCachingListener) {
            this.uri = uri;
            this.diskCache = diskCache;
            this.imageDownloader = imageDownloader;
            this.imageCachingListener = imageCachingListener;
        }

        public void run() {
            execute(uri);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // A missing or empty uri yields false, which reports failure to the listener.
            if (params == null || params.length == 0 || TextUtils.isEmpty(params[0])) {
                return false;
            }
            String imageUri = params[0];

            boolean result = false;
            try {
                // Any download or save error, including runtime ones, is logged and turned into a
                // failure result instead of crashing the worker.
                InputStream imageStream = imageDownloader.getStream(imageUri, null);
                result = diskCache.save(imageUri, imageStream, null);
            } catch (Throwable throwable) {
                Timber.e(throwable, null);
            }

            Timber.i("Caching image %s %s", result ? "SUCCESS" : "FAILURE", imageUri);

            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (imageCachingListener != null) {
                // A null result is treated as failure.
                if (Boolean.TRUE.equals(success)) {
                    imageCachingListener.onCachingComplete(uri);
                } else {
                    imageCachingListener.onCachingFailed(uri);
                }
            }
        }
    }

    /**
     * Lets callers rewrite an image uri for the target view size and scale type before loading.
     */
    public interface ImageLoaderUrlAdjuster {

        /**
         * @param url        - original url
         * @param imageSize  desired size
         * @param scaleType
         * @return adjusted original url
         */
        String getUri(String url, ImageSize imageSize, ViewScaleType scaleType);

        /**
         * @return true if implemented
         */
        boolean isAdjustable(String url);

        /**
         * @return true, if adjust is needed only when image is not cached <p>
         * false, if adjust is needed in any case
         */
        boolean isOnlySizeAdjust();
    }

}
