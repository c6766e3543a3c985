// Replaces Universal Image Loader (com.nostra13.universalimageloader): the served 1.9.5 lacks what
// the code calls (FailReason.getHttpStatusCode, MemoryCache.NONE, download.HttpException, a
// configuration its subclass SmartImageLoader can read), so the library is replaced by this small
// loader written from the app's calls. This file: streams for http(s), file and content URIs. A download that
// does not answer 200 fails with an IOException caused by an HttpException carrying the status.
package com.nostra13.universalimageloader.core.download;

import android.content.Context;
import android.net.Uri;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BaseImageDownloader implements ImageDownloader {

    public static final int DEFAULT_HTTP_CONNECT_TIMEOUT = 5 * 1000;
    public static final int DEFAULT_HTTP_READ_TIMEOUT = 20 * 1000;

    protected final Context context;
    protected final int connectTimeout;
    protected final int readTimeout;

    public BaseImageDownloader(Context context) {
        this(context, DEFAULT_HTTP_CONNECT_TIMEOUT, DEFAULT_HTTP_READ_TIMEOUT);
    }

    public BaseImageDownloader(Context context, int connectTimeout, int readTimeout) {
        this.context = context.getApplicationContext();
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    @Override
    public InputStream getStream(String imageUri, Object extra) throws IOException {
        switch (Scheme.ofUri(imageUri)) {
            case HTTP:
            case HTTPS:
                return getStreamFromNetwork(imageUri, extra);
            case FILE:
                return new BufferedInputStream(new FileInputStream(Scheme.FILE.crop(imageUri)));
            case CONTENT:
                return context.getContentResolver().openInputStream(Uri.parse(imageUri));
            default:
                throw new UnsupportedOperationException("Unsupported image URI: " + imageUri);
        }
    }

    protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
        // Unlike Universal Image Loader, the URI is not percent-encoded first and redirects are
        // not followed by hand, so only redirects HttpURLConnection follows itself (same protocol)
        // succeed; the stream is also not wrapped with the content length.
        HttpURLConnection conn = (HttpURLConnection) new URL(imageUri).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        InputStream imageStream;
        try {
            imageStream = conn.getInputStream();
        } catch (IOException e) {
            IoUtils.readAndCloseStream(conn.getErrorStream());
            throw new IOException("Image request failed with response code " + conn.getResponseCode(),
                    new HttpException(conn.getResponseCode(), e));
        }
        if (!shouldBeProcessed(conn)) {
            IoUtils.closeSilently(imageStream);
            throw new IOException("Image request failed with response code " + conn.getResponseCode(),
                    new HttpException(conn.getResponseCode()));
        }
        return new BufferedInputStream(imageStream);
    }

    protected boolean shouldBeProcessed(HttpURLConnection conn) throws IOException {
        return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
    }
}
