/*
 * Shares plain text through the system chooser, and saves a photo given by URL to the media store,
 * optionally sharing it. Saving downloads the image with Picasso on a new thread, writes it as
 * JPEG through insertImage, and hands the result back to the main thread, where a failure shows a
 * toast and a success opens the share sheet. Before Android 10 the write permission must already
 * be held, otherwise the call only asks for it.
 */
package com.bravelin.tools;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.bravelin.R;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.OutputStream;

import timber.log.Timber;

/**
 * Shares text, and photos by their URL: a photo is downloaded and saved to the device's
 * Pictures, and from there it is shared.
 */
public class ShareHelper {
    /**
     * Passed to the permission request, so the activity's permission result carries this code and
     * can be checked with Tools.isPermissionGranted before trying again.
     */
    public static final int PERMISSIONS_REQUEST_WRITE_STORAGE = 71;

    public static void share(Context context, String text) {
        if (context == null || TextUtils.isEmpty(text)) return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.share));
        // Starting an activity from a non-activity context needs a new task.
        if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * Saves the photo to Pictures and opens the share sheet for it.
     */
    public static void sharePhoto(Activity activity, String url, boolean askPermission) {
        save(activity, url, askPermission, true);
    }

    /**
     * Saves the photo to Pictures.
     */
    public static void shareToPictures(Activity activity, String url, boolean askPermission) {
        save(activity, url, askPermission, false);
    }

    /**
     * Before Android 10 writing to Pictures needs the storage permission: without it, it is
     * asked for (when askPermission) and nothing is saved this time.
     */
    private static void save(final Activity activity, final String url, boolean askPermission, final boolean share) {
        // Null activity or empty url does nothing.
        if (activity == null || TextUtils.isEmpty(url)) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && !Tools.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (askPermission) {
                Tools.askForPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSIONS_REQUEST_WRITE_STORAGE);
            }
            return;
        }
        // The application context serves the worker thread and the toast; the activity is used
        // only to start the chooser.
        final Context context = activity.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        // Picasso's blocking get may not run on the main thread, hence the worker thread.
        new Thread(() -> {
            Uri saved = null;
            Throwable error = null;
            try {
                // A download or write failure leaves saved null and error set; both are read on
                // the main thread.
                saved = insertImage(context.getContentResolver(), Picasso.get().load(url).get());
            } catch (IOException | RuntimeException e) {
                error = e;
            }
            final Uri result = saved;
            final Throwable failure = error;
            // Toast and startActivity must run on the main thread.
            main.post(() -> {
                if (result == null) {
                    Timber.e(failure, "Saving photo %s", url);
                    Toast.makeText(context, R.string.error_api_unknown, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The photo stays saved even when sharing is skipped because the activity is
                // finishing.
                if (!share || activity.isFinishing()) return;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                intent.putExtra(Intent.EXTRA_STREAM, result);
                // Lets the receiving app read the media store uri.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
            });
        }).start();
    }

    private static Uri insertImage(ContentResolver resolver, Bitmap bitmap) throws IOException {
        ContentValues values = new ContentValues();
        // Millisecond time in the name keeps successive saves from sharing a name.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // RELATIVE_PATH exists only from Android 10.
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        }
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) throw new IOException("MediaStore refused the photo");
        try (OutputStream out = resolver.openOutputStream(uri)) {
            // JPEG at quality 95; a null stream or failed compress throws, and the failure is
            // reported by the caller.
            if (out == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                throw new IOException("Cannot write " + uri);
            }
        }
        return uri;
    }
}
