/*
 * Reads a whole asset file into a string.
 */
package com.bravelin.tools;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import timber.log.Timber;

public class HtmlHelper {
    /**
     * The asset's text as UTF-8, or an empty string when it cannot be read.
     */
    public static String getHtmlFromAsset(Context context, String fileName) {
        // try-with-resources closes the asset stream on success and on failure alike.
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 4096-byte chunks until read returns -1, and decodes only once all bytes
            // are in, so a multi-byte character split across two chunks stays whole.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Timber.e(e);
            return "";
        }
    }
}
