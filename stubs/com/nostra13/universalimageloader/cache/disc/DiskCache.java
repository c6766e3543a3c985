// Replaces Universal Image Loader (com.nostra13.universalimageloader): the served 1.9.5 lacks what
// the code calls (FailReason.getHttpStatusCode, MemoryCache.NONE, download.HttpException, a
// configuration its subclass SmartImageLoader can read), so the library is replaced by this small
// loader written from the app's calls. This file: image files kept in a directory, one per URI (named by the URI's hash).
package com.nostra13.universalimageloader.cache.disc;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A class here; in the library DiskCache is an interface, with more methods such as clear and
 * close.
 */
public class DiskCache {
    private final File directory;

    public DiskCache(File directory) {
        this.directory = directory;
    }

    /** The file for the URI, whether or not it has been saved yet. */
    public File get(String imageUri) {
        return new File(directory, String.valueOf(imageUri.hashCode()));
    }

    public boolean save(String imageUri, InputStream imageStream, IoUtils.CopyListener listener) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return false;
        }
        File file = get(imageUri);
        File tmp = new File(file.getPath() + ".tmp");
        boolean saved = false;
        try (OutputStream out = new FileOutputStream(tmp)) {
            saved = IoUtils.copyStream(imageStream, out, listener);
        } finally {
            IoUtils.closeSilently(imageStream);
            if (saved) {
                saved = tmp.renameTo(file);
            }
            if (!saved) {
                tmp.delete();
            }
        }
        return saved;
    }

    public boolean remove(String imageUri) {
        return get(imageUri).delete();
    }
}
