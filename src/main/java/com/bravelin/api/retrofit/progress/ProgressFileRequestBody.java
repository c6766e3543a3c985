/*
 * Streams a local file as an OkHttp request body and reports upload progress as a percentage to a
 * listener on the Android main thread. Each writeTo call copies the file in 2048-byte chunks. Once
 * the call count passes the skip threshold, it posts one progress update per chunk, then posts the
 * error and finish callbacks. The call counter is the only mutable state, and it carries over
 * between writeTo calls on the same instance.
 */
package com.bravelin.api.retrofit.progress;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class ProgressFileRequestBody extends RequestBody {

    private static final int DEFAULT_BUFFER_SIZE = 2048;
    private final File mFile;
    private final UploadCallbacks mListener;
    private final String mContentType;
    private final long mId;
    private final int mSkipWriteToCount;
    /**
     * Counts writeTo calls on this instance and is compared with mSkipWriteToCount to decide
     * whether a pass reports progress.
     */
    private int mWriteToCount;

    public ProgressFileRequestBody(final File file,
                                   final long id, final int skipWriteToCount,
                                   final String contentType,
                                   final UploadCallbacks listener) {
        mFile = file;
        mId = id;
        mSkipWriteToCount = skipWriteToCount;
        mContentType = contentType;
        mListener = listener;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(mContentType + "/*");
    }

    @Override
    public long contentLength() {
        return mFile.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {

        // With a skip count of 1, the first writeTo call writes without reporting, and the second
        // and later calls report progress.
        mWriteToCount++;

        long fileLength = mFile.length();
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        FileInputStream in = new FileInputStream(mFile);
        long uploaded = 0;
        Handler handler = new Handler(Looper.getMainLooper());

        try {
            int read;
            while ((read = in.read(buffer)) != -1) {

                uploaded += read;
                sink.write(buffer, 0, read);

                if (mWriteToCount > mSkipWriteToCount) {

                    // Each chunk posts its own runnable carrying the running total, so a 4096-byte
                    // file sends two updates.
                    handler.post(new ProgressUpdater(mId, uploaded, fileLength));
                }
            }
        } catch (Throwable e) {

            // on error
            handler.post(() -> {
                if (mListener != null) mListener.onError(mId, e);
            });
            // The listener is notified first, and the failure is then rethrown wrapped, so OkHttp
            // receives an IOException.
            throw new IOException(e);
        } finally {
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
                mListener.onProgressUpdate(mId, (int) (100 * mUploaded / mTotal));
        }
    }

    public static class ContentTypes {
        public static final String Image = "image";
    }
}
