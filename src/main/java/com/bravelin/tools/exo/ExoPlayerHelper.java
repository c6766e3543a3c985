/*
 * Sets up shared ExoPlayer plumbing: a media source factory that reads through a disk cache backed
 * by OkHttp, a load control with fixed buffer durations, and TextureView transforms that crop or
 * fit video to the view. getMediaSource builds its factory once and reuses it on every later call,
 * while getLoadControl returns a new instance each time. The resize methods need a laid-out view
 * and skip one of zero width.
 */
package com.bravelin.tools.exo;

import android.content.Context;
import android.graphics.Matrix;
import android.view.TextureView;

import androidx.media3.common.VideoSize;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.bravelin.BaseApplication;
import com.bravelin.api.retrofit.interceptors.APIRewriteRequestCacheInterceptor;
import com.bravelin.tools.exo.okhttp.OkHttpDataSource;

import java.io.File;

import okhttp3.OkHttpClient;

import timber.log.Timber;

public class ExoPlayerHelper {
    /**
     * 200 × 1024 × 1024 = 209,715,200 bytes; past this total the evictor drops the least recently
     * used cached data.
     */
    private static final long CACHE_MAX_SIZE = 200L * 1024 * 1024; //200Mo
    private static LoadControl loadControl;
    private static DefaultMediaSourceFactory source;
    /**
     * Durations in milliseconds: keep loading until at least 16384 ms is buffered, stop at 32768
     * ms, and start or resume playback once 512 ms is buffered.
     */
    private static final int defaultLoadControlMinBufferMs = 16*1024;
    private static final int defaultLoadControlMaxBufferMs = 32*1024;
    private static final int defaultLoadControlBufferForPlaybackMs = 512;
    private static final int defaultLoadControlBufferForPlaybackAfterRebufferMs = 512;

    private static OkHttpClient.Builder getHttpClientBuilder() {
        return new OkHttpClient.Builder()
                .addInterceptor(new APIRewriteRequestCacheInterceptor());
    }

    public static DefaultMediaSourceFactory getMediaSource() {
        // SimpleCache locks its directory, so a second instance on the same folder would fail;
        // building it once and holding the factory statically keeps a single cache.
        if (source == null) {
            Context context = BaseApplication.getAppContext();
            File cacheDir = new File(context.getCacheDir(), "exoplayer-cache-v2");
            LeastRecentlyUsedCacheEvictor leastRecentlyUsedCacheEvictor = new LeastRecentlyUsedCacheEvictor(CACHE_MAX_SIZE);
            SimpleCache cache = new SimpleCache(
                    cacheDir,
                    leastRecentlyUsedCacheEvictor,
                    new StandaloneDatabaseProvider(context));
            final OkHttpClient client = getHttpClientBuilder().build();
            OkHttpDataSource.Factory factory2 = new OkHttpDataSource.Factory(client);
            // Reads are served from the cache when present; misses go to the OkHttp source, and
            // the fetched bytes are written into the cache.
            CacheDataSource.Factory factory1 = new CacheDataSource.Factory();
            factory1.setUpstreamDataSourceFactory(
                    factory2
            );
            factory1.setCache(cache);
            source = new DefaultMediaSourceFactory(context).setDataSourceFactory(factory1);
        }
        return source;
    }

    public static LoadControl getLoadControl() {
        return new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(defaultLoadControlMinBufferMs,
                            defaultLoadControlMaxBufferMs,
                            defaultLoadControlBufferForPlaybackMs, defaultLoadControlBufferForPlaybackAfterRebufferMs)
                    .build();
    }

    public static void onVideoSizeChangedCenterCrop(TextureView textureView, VideoSize videoSize) {
        if (textureView == null || videoSize == null || videoSize.width == 0) {
            return;
        }
        int viewWidth = textureView.getWidth();
        int viewHeight = textureView.getHeight();
        if (viewWidth == 0 || (videoSize.width == viewWidth && videoSize.height == viewHeight)) {
            return;
        }
        Matrix matrix = new Matrix();
        float scale = 0;
        // TextureView stretches the frame to fill the view; this scale undoes that, giving the
        // video its native pixel size before the uniform scale below.
        matrix.setScale((float)videoSize.width/viewWidth, (float)videoSize.height/viewHeight);
        float tx = 0, ty = 0;
        // Compares aspect ratios by cross-multiplying: a 1920x1080 video in a 1080x1920 view is
        // wider, so scale = 1920/1080 ≈ 1.78, the width becomes ≈3413, and tx ≈ -1167 centres the
        // overflow.
        if (videoSize.width*viewHeight > viewWidth*videoSize.height) {
            scale = (float)viewHeight/videoSize.height;
            tx = (viewWidth - videoSize.width*scale)*.5f;
        } else {
            scale = (float)viewWidth/videoSize.width;
            ty = (viewHeight - videoSize.height*scale)*.5f;
        }
        matrix.postScale(scale, scale);
        matrix.postTranslate(tx, ty);
        textureView.setTransform(matrix);
    }

    public static void onVideoSizeChangedCenterFit(TextureView textureView, VideoSize videoSize) {
        if (textureView == null || videoSize == null || videoSize.width == 0) {
            return;
        }
        int viewWidth = textureView.getWidth();
        int viewHeight = textureView.getHeight();
        if (viewWidth == 0) {
            return;
        }
        int newViewWidth = -1, newViewHeight = -1;
        // Fits the video inside the view: 1920x1080 in a 1080x1920 view gives ratio 0.5625 and
        // height 607 < 1920, so 1080x607 with dy = 656; otherwise the video takes the full height
        // and a narrower width.
        double ratio = (double)videoSize.height/(double)videoSize.width;
        int width = viewWidth;
        int height = (int)(width*ratio);
        if (viewHeight > height) {
            newViewWidth = viewWidth;
            newViewHeight = height;
        } else {
            newViewWidth = (int)(viewHeight/ratio);
            newViewHeight = viewHeight;
        }
        int dx = (viewWidth-newViewWidth)/2;
        int dy = (viewHeight-newViewHeight)/2;
        Timber.d("video="+videoSize.width+"x"+videoSize.height+" view="+viewWidth+"x"+viewHeight+" newView="+newViewWidth+"x"+newViewHeight+" off="+dx+","+dy);
        Matrix matrix = new Matrix();
        textureView.getTransform(matrix);
        // The view already stretches the frame to its full size, so scaling by the new size over
        // the view size shrinks it to newViewWidth x newViewHeight before the shift to the centre.
        matrix.setScale((float)newViewWidth / viewWidth, (float)newViewHeight / viewHeight);
        matrix.postTranslate(dx, dy);
        textureView.setTransform(matrix);
    }
}
