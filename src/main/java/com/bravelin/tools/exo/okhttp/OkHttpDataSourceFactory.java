package com.bravelin.tools.exo.okhttp;

import androidx.annotation.Nullable;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;

import okhttp3.CacheControl;
import okhttp3.Call;

/**
 * Creates OkHttpDataSource instances that all share one call factory, user agent, cache control
 * and listener; the base factory supplies the default request properties.
 */
public class OkHttpDataSourceFactory extends HttpDataSource.BaseFactory {
    private final Call.Factory callFactory;
    private final @Nullable String userAgent;
    private final @Nullable TransferListener listener;
    private final @Nullable CacheControl cacheControl;


    /** @param callFactory A {@link Call.Factory} (typically an {@link okhttp3.OkHttpClient}) for use
     *     by the sources created by the factory. */
    public OkHttpDataSourceFactory(Call.Factory callFactory) {
        // Every shorter constructor delegates to the four-argument one, passing null for each
        // omitted value.
        this(callFactory, /* userAgent= */ null, /* listener= */ null, /* cacheControl= */ null);
    }

    /**
     * @param callFactory A {@link Call.Factory} (typically an {@link okhttp3.OkHttpClient}) for use
     *     by the sources created by the factory.
     * @param userAgent An optional User-Agent string.
     */
    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent) {
        this(callFactory, userAgent, /* listener= */ null, /* cacheControl= */ null);
    }

    /**
     * @param callFactory A {@link Call.Factory} (typically an {@link okhttp3.OkHttpClient}) for use
     *     by the sources created by the factory.
     * @param userAgent An optional User-Agent string.
     * @param cacheControl An optional {@link CacheControl} for setting the Cache-Control header.
     */
    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent, CacheControl cacheControl) {
        this(callFactory, userAgent, /* listener= */ null, cacheControl);
    }

    /**
     * @param callFactory A {@link Call.Factory} (typically an {@link okhttp3.OkHttpClient}) for use by the
     *     sources created by the factory.
     * @param userAgent An optional User-Agent string.
     * @param listener An optional listener.
     */
    public OkHttpDataSourceFactory(
            Call.Factory callFactory, String userAgent, TransferListener listener) {
        this(callFactory, userAgent, listener, /* cacheControl= */ null);
    }

    /**
     * @param callFactory A {@link Call.Factory} (typically an {@link okhttp3.OkHttpClient}) for use by the
     *     sources created by the factory.
     * @param userAgent An optional User-Agent string.
     * @param listener An optional listener.
     * @param cacheControl An optional {@link CacheControl} for setting the Cache-Control header.
     */
    public OkHttpDataSourceFactory(
            Call.Factory callFactory,
            @Nullable String userAgent,
            @Nullable TransferListener listener,
            @Nullable CacheControl cacheControl) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.listener = listener;
        this.cacheControl = cacheControl;
    }

    /**
     * Called once per new source, with the request properties held by the base factory.
     */
    @Override
    protected OkHttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
        OkHttpDataSource dataSource =
                new OkHttpDataSource(callFactory, userAgent, cacheControl, defaultRequestProperties);
        // The listener is optional; without one, none is attached here.
        if (listener != null) {
            dataSource.addTransferListener(listener);
        }
        return dataSource;
    }
}
