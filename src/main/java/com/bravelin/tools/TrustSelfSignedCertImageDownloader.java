/*
 * Supplies image streams to Universal Image Loader over HttpURLConnection in place of the base
 * downloader's network fetch. HTTPS URIs are opened as HttpsURLConnection and connected right
 * away, and every connection then gets the timeouts stored by the constructors. A failed request,
 * or one rejected by shouldBeProcessed, ends in an IOException whose cause is an HttpException
 * with the response code; otherwise the body comes back buffered.
 */
package com.bravelin.tools;

import android.content.Context;

import com.nostra13.universalimageloader.core.assist.FlushedInputStream;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.HttpException;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class TrustSelfSignedCertImageDownloader extends BaseImageDownloader {
    public static final String TAG = "com.bravelin.tools.TrustSelfSignedCertImageDownloader";

    public TrustSelfSignedCertImageDownloader(Context context) {
        super(context);
    }

    /**
     * Timeouts are in milliseconds; the base class keeps them in the connectTimeout and
     * readTimeout fields that each fetch reads.
     */
    public TrustSelfSignedCertImageDownloader(Context context, int connectTimeout, int readTimeout) {
        super(context, connectTimeout, readTimeout);
    }

    @Override
    protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
        URL url = null;

        try {
            url = new URL(imageUri);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        HttpURLConnection conn;
        // Scheme.ofUri classifies the URI by its prefix, so only an https URI takes this branch.
        if (Scheme.ofUri(imageUri) == Scheme.HTTPS) {
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
            httpsURLConnection.setConnectTimeout(connectTimeout);
            httpsURLConnection.setReadTimeout(readTimeout);
            httpsURLConnection.connect();
            conn = httpsURLConnection;
        } else {
            conn = (HttpURLConnection) url.openConnection();
        }

        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        InputStream imageStream;
        try {
            imageStream = conn.getInputStream();
        } catch (IOException e) {
            // Read all data to allow reuse connection
            IoUtils.readAndCloseStream(conn.getErrorStream());
            // The response code is read after the error body has been drained, and the original
            // IOException stays as the cause inside the HttpException.
            throw new IOException("Image request failed with response code " + conn.getResponseCode(), new HttpException(conn.getResponseCode(), e));
        }
        // The status check belongs to the base class; a rejected response has its stream closed
        // before the throw so it is not left open.
        if (!shouldBeProcessed(conn)) {
            IoUtils.closeSilently(imageStream);
            throw new IOException("Image request failed with response code " + conn.getResponseCode(), new HttpException(conn.getResponseCode()));
        }
        // The caller owns the returned stream and closes it once decoding is done.
        return new FlushedInputStream(new BufferedInputStream(imageStream));
    }
}
