// Replaces android.support.media.ExifInterface (com.android.support:exifinterface, served by no registry
// this build reaches), which Picasso 2.71828 reads a file's orientation with: the framework's reader.
package android.support.media;

import java.io.IOException;

public class ExifInterface {
    private final android.media.ExifInterface exif;

    public ExifInterface(String filename) throws IOException {
        exif = new android.media.ExifInterface(filename);
    }

    public int getAttributeInt(String tag, int defaultValue) {
        return exif.getAttributeInt(tag, defaultValue);
    }
}
