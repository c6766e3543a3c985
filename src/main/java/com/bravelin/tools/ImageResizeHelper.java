/*
 * Loads a file through Picasso with memory caching off, so a file rewritten in place is always
 * decoded again. The image is scaled down, never up, to the target's bounds and handed to
 * ResizeTarget. The target compresses the bitmap back over the source file, or into a temp file in
 * the cache folder when that fails. It reports the written file or the error through its
 * DoneHandler. Each resize call sets the target's file before loading, so one target serves one
 * load at a time.
 */
package com.bravelin.tools;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bravelin.BaseApplication;
import com.bravelin.tools.handler.DoneHandler;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Scales an image file down to fit a ResizeTarget and writes the result back over the file,
 * so the caller uploads the smaller image. Picasso holds targets weakly: callers keep them.
 */
public class ImageResizeHelper {

    public static void resizeCenterCrop(File file, ResizeTarget target) {
        target.file = file;
        // centerCrop fills both bounds and cuts off the overflow; onlyScaleDown leaves an image
        // that already fits at its own size.
        Picasso.get().load(file).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .resize(target.maxWidth, target.maxHeight).onlyScaleDown().centerCrop().into(target);
    }

    public static void resizeCenterInside(File file, ResizeTarget target) {
        target.file = file;
        // centerInside keeps the whole image within the bounds at its aspect ratio, so 4000 by
        // 3000 into 1000 by 1000 gives 1000 by 750.
        Picasso.get().load(file).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .resize(target.maxWidth, target.maxHeight).onlyScaleDown().centerInside().into(target);
    }

    public static class ResizeTarget implements Target {
        private final int maxWidth;
        private final int maxHeight;
        private final Bitmap.CompressFormat format;
        private final int quality;
        private final DoneHandler<File> handler;
        /**
         * The file being resized; set by the resize methods and read in onBitmapLoaded.
         */
        private File file;

        public ResizeTarget(int maxWidth, int maxHeight, Bitmap.CompressFormat format, int quality, DoneHandler<File> handler) {
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.format = format;
            this.quality = quality;
            this.handler = handler;
        }

        public void onDone(File result) {
            if (handler != null) handler.onDone(result);
        }

        /**
         * Written over the source file; where that file cannot be written (another app's media),
         * into the cache folder instead.
         */
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            File out = file;
            try {
                // write returns false on any failure, so the fallback runs both for an unwritable
                // file and for a failed compress.
                if (!write(bitmap, out)) {
                    // createTempFile throws IOException itself when the cache folder cannot take
                    // the file, and that exception reaches the handler's onFailure.
                    out = File.createTempFile("resized", ".img", BaseApplication.getAppContext().getCacheDir());
                    if (!write(bitmap, out)) throw new IOException("Cannot write " + out);
                }
            } catch (IOException e) {
                if (handler != null) handler.onFailure(e);
                return;
            }
            // The handler gets the file actually written, which is the temp file rather than the
            // source when the fallback was used.
            onDone(out);
        }

        private boolean write(Bitmap bitmap, File out) {
            try (OutputStream stream = new FileOutputStream(out)) {
                // compress returns false when the bitmap cannot be written in this format;
                // lossless formats such as PNG ignore quality.
                return bitmap.compress(format, quality, stream);
            } catch (IOException | SecurityException e) {
                return false;
            }
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            if (handler != null) handler.onFailure(e);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    }
}
