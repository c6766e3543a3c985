// Replaces Universal Image Loader (com.nostra13.universalimageloader): the served 1.9.5 lacks what
// the code calls (FailReason.getHttpStatusCode, MemoryCache.NONE, download.HttpException, a
// configuration its subclass SmartImageLoader can read), so the library is replaced by this small
// loader written from the app's calls. This file: stream helpers.
package com.nostra13.universalimageloader.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IoUtils {

    /** Told the bytes copied so far and the total (-1 when unknown); false stops the copy. */
    public interface CopyListener {
        boolean onBytesCopied(int current, int total);
    }

    public static boolean copyStream(InputStream in, OutputStream out, CopyListener listener) throws IOException {
        // Universal Image Loader uses a 500 KB total when available() gives nothing; this reports
        // -1 instead.
        int total = in.available() > 0 ? in.available() : -1;
        byte[] buffer = new byte[32 * 1024];
        int current = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            current += read;
            // Any false stops the copy at once; Universal Image Loader also asks before the first
            // read, keeps copying once 75% of the total is done, and flushes out at the end, which
            // this never does.
            if (listener != null && !listener.onBytesCopied(current, total)) {
                return false;
            }
        }
        return true;
    }

    /** Reads what is left so the connection can be reused, then closes the stream. */
    public static void readAndCloseStream(InputStream is) {
        if (is == null) {
            return;
        }
        byte[] buffer = new byte[32 * 1024];
        try {
            while (is.read(buffer) != -1) {
                // drained
            }
        } catch (IOException ignored) {
            // closed below either way
        } finally {
            closeSilently(is);
        }
    }

    public static void closeSilently(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
            // nothing to do
        }
    }
}
