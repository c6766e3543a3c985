/*
 * Wraps media3's OkHttp data source in this package's own HttpDataSource type, forwarding every
 * call to one delegate and keeping no state of its own. The public constructor builds the delegate
 * through media3's Factory from a call factory, user agent, cache control and optional default
 * request properties. The nested Factory builds delegates from an OkHttpClient and wraps each one
 * with the private constructor. Callers follow the usual media3 order on the delegate: open, read
 * until end of input, then close.
 */
package com.bravelin.tools.exo.okhttp;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;

import java.util.List;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * An HttpDataSource over OkHttp: media3's OkHttp data source, made through its factory (its
 * constructors are closed) and passed every call.
 */
public class OkHttpDataSource implements HttpDataSource {
    private final androidx.media3.datasource.okhttp.OkHttpDataSource delegate;

    public OkHttpDataSource(Call.Factory callFactory, @Nullable String userAgent, @Nullable CacheControl cacheControl,
                            @Nullable RequestProperties defaultRequestProperties) {
        androidx.media3.datasource.okhttp.OkHttpDataSource.Factory factory =
                new androidx.media3.datasource.okhttp.OkHttpDataSource.Factory(callFactory)
                        .setUserAgent(userAgent)
                        .setCacheControl(cacheControl);
        if (defaultRequestProperties != null) {
            // Default properties are applied only when given; null leaves the media3 factory's own
            // defaults in place.
            factory.setDefaultRequestProperties(defaultRequestProperties.getSnapshot());
        }
        // One delegate per wrapper, built once; later per-request changes go through
        // setRequestProperty on this instance.
        this.delegate = factory.createDataSource();
    }

    /**
     * Used only by the nested Factory, to wrap a delegate it has already built.
     */
    private OkHttpDataSource(androidx.media3.datasource.okhttp.OkHttpDataSource delegate) {
        this.delegate = delegate;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        delegate.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        // Returns the delegate's length for the request, which media3 reports as C.LENGTH_UNSET
        // when it is unknown.
        return delegate.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
        // Returns the delegate's byte count, or C.RESULT_END_OF_INPUT once the response body is
        // exhausted.
        return delegate.read(buffer, offset, length);
    }

    @Override
    public void close() {
        delegate.close();
    }

    @Nullable
    @Override
    public Uri getUri() {
        return delegate.getUri();
    }

    @Override
    public int getResponseCode() {
        return delegate.getResponseCode();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return delegate.getResponseHeaders();
    }

    @Override
    public void setRequestProperty(String name, String value) {
        delegate.setRequestProperty(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
        delegate.clearRequestProperty(name);
    }

    @Override
    public void clearAllRequestProperties() {
        delegate.clearAllRequestProperties();
    }

    public static final class Factory implements HttpDataSource.Factory {
        /**
         * Every data source this factory creates is built from this one media3 factory, so they
         * all share its default request properties.
         */
        private final androidx.media3.datasource.okhttp.OkHttpDataSource.Factory delegate;

        public Factory(OkHttpClient client) {
            this.delegate = new androidx.media3.datasource.okhttp.OkHttpDataSource.Factory(client);
        }

        @Override
        public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
            delegate.setDefaultRequestProperties(defaultRequestProperties);
            // Returns this wrapper rather than the media3 factory, so chained calls keep this
            // Factory's type.
            return this;
        }

        @Override
        public OkHttpDataSource createDataSource() {
            // Each call wraps a newly built delegate, so data sources never share connection
            // state.
            return new OkHttpDataSource(delegate.createDataSource());
        }
    }
}
