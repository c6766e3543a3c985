/*
 * Streams content from a content URI as an OkHttp request body and reports upload percentage to a
 * listener on the Android main thread. The total length comes from the caller, not from the
 * source. The stream is opened through the application's content resolver on each writeTo call.
 * The copy then runs in 2048-byte chunks, and a per-instance call counter decides whether a pass
 * reports progress. The error and finish callbacks are posted to the main thread.
 */
package com.bravelin.api.retrofit.progress;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.bravelin.BaseApplication;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class ProgressStreamRequestBody extends RequestBody {
    private static final int DEFAULT_BUFFER_SIZE = 2048;
    private final Uri mUri;
    /**
     * Returned as the content length and used as the denominator for the percentage, so it should
     * match the number of bytes the URI yields.
     */
    private final long mLength;
    private final UploadCallbacks mListener;
    private final String mContentType;
    private final long mId;
    private final int mSkipWriteToCount;
    private int mWriteToCount;

    public ProgressStreamRequestBody(final Uri uri, final long length,
                                     final long id, final int skipWriteToCount,
                                     final String contentType,
                                     final UploadCallbacks listener) {
        mUri = uri;
        mLength = length;
        mId = id;
        mSkipWriteToCount = skipWriteToCount;
        mContentType = contentType;
        mListener = listener;
    }

    @Override
    public MediaType contentType() {
        // Used unchanged, so a full MIME type such as application/pdf is expected here.
        return MediaType.parse(mContentType);
    }

    @Override
    public long contentLength() {
        return mLength;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {

        mWriteToCount++;

        long fileLength = contentLength();
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        ContentResolver contentResolver = BaseApplication.getAppContext().getContentResolver();
        // Opened fresh on every call, so a repeated writeTo rereads the content from the start.
        InputStream in = contentResolver.openInputStream(mUri);
        long uploaded = 0;
        Handler handler = new Handler(Looper.getMainLooper());

        try {
            int read;
            while ((read = in.read(buffer)) != -1) {

                uploaded += read;
                sink.write(buffer, 0, read);

                // Progress is reported only on calls after the first mSkipWriteToCount; a skip
                // count of 0 reports on every call.
                if (mWriteToCount > mSkipWriteToCount) {

                    handler.post(new ProgressUpdater(mId, uploaded, fileLength));
                }
            }
        } catch (Throwable e) {

            // on error
            handler.post(() -> {
                if (mListener != null) mListener.onError(mId, e);
            });
            throw new IOException(e);
        } finally {
            // onFinish is posted from here whether or not the copy failed, so it follows any
            // onError.
            in.close();

            // on finish
            handler.post(() -> {
                if (mListener != null) mListener.onFinish(mId);
            });
        }
    }

    public interface UploadCallbacks {
        void onProgressUpdate(final long id, final int percentage);

        void onError(final long id, final Throwable e);

        void onFinish(final long id);
    }

    private class ProgressUpdater implements Runnable {
        private final long mUploaded;
        private final long mTotal;
        private final long mId;

        public ProgressUpdater(final long id, final long uploaded, final long total) {
            mId = id;
            mUploaded = uploaded;
            mTotal = total;
        }

        @Override
        public void run() {
            if (mListener != null)
                mListener.onProgressUpdate(mId, (int) (mTotal == 0 ? 0 : 100 * mUploaded / mTotal));
        }
    }

    public static class ContentTypes {
        public static final String PDF = "application/pdf";
    }

}
