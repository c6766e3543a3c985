// Part of the stand-in for esafirm ImagePicker (served by no registry): an invisible activity that
// asks the system for images (ACTION_GET_CONTENT for images, or the camera's ACTION_IMAGE_CAPTURE),
// copies each chosen image into the app's cache, and returns the copies' ids, names and paths to
// the caller of ImagePicker. The manifest declares it.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImagePickerActivity extends Activity {

    static final String EXTRA_MULTI = "imagepicker.multi";
    static final String EXTRA_VIDEO = "imagepicker.video";
    static final String EXTRA_CAMERA = "imagepicker.camera";
    static final String EXTRA_IDS = "imagepicker.ids";
    static final String EXTRA_NAMES = "imagepicker.names";
    static final String EXTRA_PATHS = "imagepicker.paths";

    private static final int RC_SYSTEM = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        Intent intent = getIntent();
        Intent request;
        if (intent.getBooleanExtra(EXTRA_CAMERA, false)) {
            // The capture request carries no EXTRA_OUTPUT, so a camera returns only its small
            // preview bitmap, which is saved below; the library's camera module instead has the
            // camera write a full-size photo to a file.
            request = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            request = new Intent(Intent.ACTION_GET_CONTENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("image/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, intent.getBooleanExtra(EXTRA_MULTI, false));
            if (intent.getBooleanExtra(EXTRA_VIDEO, false)) {
                request.setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            }
        }
        try {
            startActivityForResult(request, RC_SYSTEM);
        } catch (ActivityNotFoundException e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RC_SYSTEM) {
            return;
        }
        if (resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // Copying can take a while for large photos, so it runs off the main thread.
        new Thread(() -> {
            Intent result = copy(data);
            runOnUiThread(() -> {
                setResult(result == null ? RESULT_CANCELED : RESULT_OK, result);
                finish();
            });
        }).start();
    }

    private Intent copy(Intent data) {
        File dir = new File(getCacheDir(), "imagepicker");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        List<String> names = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        try {
            Bundle extras = data.getExtras();
            Object thumbnail = extras == null ? null : extras.get("data");
            List<Uri> uris = new ArrayList<>();
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            if (uris.isEmpty() && thumbnail instanceof Bitmap) {
                // A camera without an output location hands back only this small bitmap.
                String name = "camera-" + System.currentTimeMillis() + ".jpg";
                File file = new File(dir, name);
                try (OutputStream out = new FileOutputStream(file)) {
                    ((Bitmap) thumbnail).compress(Bitmap.CompressFormat.JPEG, 95, out);
                }
                names.add(name);
                paths.add(file.getAbsolutePath());
            }
            for (Uri uri : uris) {
                String name = displayName(uri);
                File file = new File(dir, System.nanoTime() + "-" + name);
                try (InputStream in = getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                }
                names.add(name);
                paths.add(file.getAbsolutePath());
            }
        } catch (Exception e) {
            return null;
        }
        long[] ids = new long[paths.size()];
        for (int i = 0; i < ids.length; i++) {
            // Each id is the copy's path hash masked to a non-negative long (a hash of -5 gives
            // 2147483643), not the media store id the library's Image carries; because each copy's
            // name starts with System.nanoTime(), two picks of one image get different ids.
            ids[i] = paths.get(i).hashCode() & 0x7fffffffL;
        }
        return new Intent()
                .putExtra(EXTRA_IDS, ids)
                .putExtra(EXTRA_NAMES, names.toArray(new String[0]))
                .putExtra(EXTRA_PATHS, paths.toArray(new String[0]));
    }

    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
            // Not every provider answers this query; the URI's last segment names the file then.
        }
        String segment = uri.getLastPathSegment();
        return segment == null ? "image.jpg" : segment.replace('/', '_');
    }
}
