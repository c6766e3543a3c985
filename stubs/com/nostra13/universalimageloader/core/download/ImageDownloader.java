// Replaces Universal Image Loader (com.nostra13.universalimageloader): the served 1.9.5 lacks what
// the code calls (FailReason.getHttpStatusCode, MemoryCache.NONE, download.HttpException, a
// configuration its subclass SmartImageLoader can read), so the library is replaced by this small
// loader written from the app's calls. This file: opens the stream of an image URI, by scheme.
package com.nostra13.universalimageloader.core.download;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public interface ImageDownloader {

    InputStream getStream(String imageUri, Object extra) throws IOException;

    enum Scheme {
        /**
         * Lacks Universal Image Loader's ASSETS and DRAWABLE schemes and its wrap method.
         */
        HTTP("http"), HTTPS("https"), FILE("file"), CONTENT("content"), UNKNOWN("");

        private final String uriPrefix;

        Scheme(String scheme) {
            uriPrefix = scheme + "://";
        }

        public static Scheme ofUri(String uri) {
            if (uri != null) {
                for (Scheme scheme : values()) {
                    if (scheme != UNKNOWN && uri.toLowerCase(Locale.US).startsWith(scheme.uriPrefix)) {
                        return scheme;
                    }
                }
            }
            return UNKNOWN;
        }

        /**
         * Cuts the prefix length without checking the URI has this scheme; Universal Image Loader
         * throws IllegalArgumentException in that case.
         */
        public String crop(String uri) {
            return uri.substring(uriPrefix.length());
        }
    }
}
