// Replaces Universal Image Loader (com.nostra13.universalimageloader): the served 1.9.5 lacks what
// the code calls (FailReason.getHttpStatusCode, MemoryCache.NONE, download.HttpException, a
// configuration its subclass SmartImageLoader can read), so the library is replaced by this small
// loader written from the app's calls. This file: the loader. A display request is answered from the memory cache at once, or else
// on a worker thread: the image is read from the disk cache, or downloaded (into the disk cache
// when the options ask for it), decoded scaled down to the target size, and handed to the
// displayer and listener on the main thread, unless a newer request for the same target came in
// meanwhile (then the listener hears onLoadingCancelled).
package com.nostra13.universalimageloader.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.L;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    private static volatile ImageLoader instance;

    protected ImageLoaderConfiguration configuration;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Integer, String> loadingKeys = Collections.synchronizedMap(new HashMap<>());
    private ExecutorService executor;

    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    protected ImageLoader() {
    }

    /**
     * A second call is ignored without a word and null is not rejected; the library logs a warning
     * for the former and throws IllegalArgumentException for the latter.
     */
    public synchronized void init(ImageLoaderConfiguration configuration) {
        if (this.configuration == null) {
            this.configuration = configuration;
            executor = Executors.newFixedThreadPool(3, runnable -> {
                Thread thread = new Thread(runnable, "image-loader");
                thread.setDaemon(true);
                return thread;
            });
        }
    }

    public DiskCache getDiskCache() {
        return configuration.diskCache;
    }

    public void clearMemoryCache() {
        configuration.memoryCache.clear();
    }

    public void displayImage(String uri, ImageView imageView, DisplayImageOptions options, ImageLoadingListener listener) {
        displayImage(uri, new ImageViewAware(imageView, true), options, listener, null);
    }

    /** Loads the bitmap, up to the screen size, for the listener only. */
    public void loadImage(String uri, DisplayImageOptions options, ImageLoadingListener listener) {
        displayImage(uri, new SizeOnlyAware(configuration.getMaxImageSize()), options, listener, null);
    }

    /**
     * Before init, configuration is null and this throws NullPointerException; the library throws
     * IllegalStateException asking for init first.
     */
    public void displayImage(String uri, ImageAware imageAware, DisplayImageOptions options,
                             ImageLoadingListener listener, ImageLoadingProgressListener progressListener) {
        final ImageLoadingListener l = listener != null ? listener : new SimpleImageLoadingListener();
        final DisplayImageOptions o = options != null ? options : new DisplayImageOptions.Builder().build();
        final View view = imageAware.getWrappedView();
        if (TextUtils.isEmpty(uri)) {
            loadingKeys.remove(imageAware.getId());
            l.onLoadingStarted(uri, view);
            imageAware.setImageDrawable(drawable(o.imageResForEmptyUri));
            l.onLoadingComplete(uri, view, null);
            return;
        }
        final ImageSize targetSize = ImageSizeUtils.defineTargetSizeForView(imageAware, configuration.getMaxImageSize());
        final String key = uri + "_" + targetSize.getWidth() + "x" + targetSize.getHeight();
        l.onLoadingStarted(uri, view);
        Bitmap cached = o.cacheInMemory ? configuration.memoryCache.get(key) : null;
        if (cached != null && !cached.isRecycled()) {
            loadingKeys.remove(imageAware.getId());
            o.displayer.display(cached, imageAware, LoadedFrom.MEMORY_CACHE);
            l.onLoadingComplete(uri, view, cached);
            return;
        }
        loadingKeys.put(imageAware.getId(), key);
        if (o.imageResOnLoading != 0) {
            imageAware.setImageDrawable(drawable(o.imageResOnLoading));
        } else if (o.resetViewBeforeLoading) {
            imageAware.setImageDrawable(null);
        }
        executor.execute(() -> load(uri, key, imageAware, targetSize, o, l, progressListener));
    }

    private void load(String uri, String key, ImageAware imageAware, ImageSize targetSize, DisplayImageOptions o,
                      ImageLoadingListener l, ImageLoadingProgressListener progressListener) {
        Bitmap bitmap = null;
        FailReason failReason = null;
        LoadedFrom loadedFrom = LoadedFrom.DISC_CACHE;
        IoUtils.CopyListener copyListener = progressListener == null ? null : (current, total) -> {
            handler.post(() -> progressListener.onProgressUpdate(uri, imageAware.getWrappedView(), current, total));
            return true;
        };
        try {
            File file = null;
            byte[] data = null;
            if (o.cacheOnDisk) {
                file = configuration.diskCache.get(uri);
                if (!file.exists()) {
                    loadedFrom = LoadedFrom.NETWORK;
                    configuration.diskCache.save(uri, configuration.downloader.getStream(uri, null), copyListener);
                }
            } else {
                loadedFrom = LoadedFrom.NETWORK;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                InputStream in = configuration.downloader.getStream(uri, null);
                try {
                    IoUtils.copyStream(in, out, copyListener);
                } finally {
                    IoUtils.closeSilently(in);
                }
                data = out.toByteArray();
            }
            bitmap = decode(file, data, targetSize, imageAware.getScaleType(), o);
            if (bitmap == null) {
                failReason = new FailReason(FailReason.FailType.DECODING_ERROR, null);
            } else if (o.cacheInMemory) {
                configuration.memoryCache.put(key, bitmap);
            }
        } catch (IOException e) {
            failReason = new FailReason(FailReason.FailType.IO_ERROR, e);
        } catch (OutOfMemoryError e) {
            failReason = new FailReason(FailReason.FailType.OUT_OF_MEMORY, e);
        } catch (Throwable t) {
            failReason = new FailReason(FailReason.FailType.UNKNOWN, t);
        }
        if (failReason != null) {
            L.e(failReason.getCause(), "Loading " + uri + " failed: " + failReason.getType());
        }
        final Bitmap loaded = bitmap;
        final FailReason reason = failReason;
        final LoadedFrom from = loadedFrom;
        handler.post(() -> {
            View view = imageAware.getWrappedView();
            if (imageAware.isCollected() || !key.equals(loadingKeys.get(imageAware.getId()))) {
                l.onLoadingCancelled(uri, view);
                return;
            }
            loadingKeys.remove(imageAware.getId());
            if (reason != null) {
                if (o.imageResOnFail != 0) {
                    imageAware.setImageDrawable(drawable(o.imageResOnFail));
                }
                l.onLoadingFailed(uri, view, reason);
            } else {
                o.displayer.display(loaded, imageAware, from);
                l.onLoadingComplete(uri, view, loaded);
            }
        });
    }

    /**
     * Halves the image (inSampleSize) while the result still covers the target: for CROP both
     * sides must stay at least the target's, for FIT_INSIDE one side.
     */
    private Bitmap decode(File file, byte[] data, ImageSize target, ViewScaleType scaleType, DisplayImageOptions o) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(file, data, bounds);
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        if (width <= 0 || height <= 0) {
            return null;
        }
        int sample = 1;
        // EXACTLY here only halves by powers of two: a 1000x800 image for a 200x200 CROP target
        // gives sample 2 (500>=200, 400>=200), then 4 (250>=200, 200>=200), and stops at 4 because
        // 125<200, so 250x200 is decoded. The library then also scales the decoded bitmap down to
        // the exact target size.
        if (o.imageScaleType == ImageScaleType.EXACTLY) {
            while (scaleType == ViewScaleType.CROP
                    ? width / (sample * 2) >= target.getWidth() && height / (sample * 2) >= target.getHeight()
                    : width / (sample * 2) >= target.getWidth() || height / (sample * 2) >= target.getHeight()) {
                sample *= 2;
            }
        } else if (o.imageScaleType == ImageScaleType.NONE_SAFE) {
            ImageSize max = configuration.getMaxImageSize();
            while (width / sample > max.getWidth() || height / sample > max.getHeight()) {
                sample *= 2;
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = o.bitmapConfig;
        return decode(file, data, options);
    }

    private static Bitmap decode(File file, byte[] data, BitmapFactory.Options options) {
        return file != null
                ? BitmapFactory.decodeFile(file.getPath(), options)
                : BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private Drawable drawable(int resId) {
        return resId == 0 ? null : configuration.resources.getDrawable(resId, null);
    }

    /** A target with only a size, for loadImage. */
    private static final class SizeOnlyAware implements ImageAware {
        private final ImageSize size;

        SizeOnlyAware(ImageSize size) {
            this.size = size;
        }

        @Override
        public int getWidth() {
            return size.getWidth();
        }

        @Override
        public int getHeight() {
            return size.getHeight();
        }

        @Override
        public ViewScaleType getScaleType() {
            return ViewScaleType.CROP;
        }

        @Override
        public View getWrappedView() {
            return null;
        }

        @Override
        public boolean isCollected() {
            return false;
        }

        @Override
        public int getId() {
            return System.identityHashCode(this);
        }

        @Override
        public boolean setImageDrawable(Drawable drawable) {
            return true;
        }

        @Override
        public boolean setImageBitmap(Bitmap bitmap) {
            return true;
        }
    }
}
