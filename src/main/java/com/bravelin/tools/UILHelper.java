/*
 * Logs an image load failure at info level as the image URI followed by the name of the failure
 * type.
 */
package com.bravelin.tools;

import android.content.Context;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;

import timber.log.Timber;

public class UILHelper {
    /**
     * failReason must not be null, because its type is read straight away.
     */
    public static void handleImageLoadingFailed(String image, View view, FailReason failReason, Context context) {
        String message = null;
        // Each listed FailReason type maps to its own name; a type not listed leaves message null,
        // which the %s format prints as null.
        switch (failReason.getType()) {
            case IO_ERROR:
                message = "IO_ERROR";
                break;
            case DECODING_ERROR:
                message = "DECODING_ERROR";
                break;
            case NETWORK_DENIED:
                message = "NETWORK_DENIED";
                break;
            case OUT_OF_MEMORY:
                message = "OUT_OF_MEMORY";
                break;
            case UNKNOWN:
                message = "UNKNOWN";
                break;
        }

        Timber.i("%s > %s", image, message);
    }
}
