// Replaces com.esafirm.imagepicker.features.ImagePicker (esafirm ImagePicker, served by no
// registry): starts ImagePickerActivity, which lets the system's image picker (or camera) choose
// the photos and copies them into local files, and reads the result back as Image objects.
// The toolbar title, log and theme settings belong to the library's own gallery screen, which the
// system picker replaces; they are accepted and have no effect.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.esafirm.imagepicker.model.Image;

import java.util.ArrayList;
import java.util.List;

public class ImagePicker {

    static final int RC_IMAGE_PICKER = 553;

    private final Activity activity;
    private final Fragment fragment;
    private boolean multi = true;
    private boolean includeVideo;
    private ReturnMode returnMode = ReturnMode.NONE;

    private ImagePicker(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public static ImagePicker create(Activity activity) {
        return new ImagePicker(activity, null);
    }

    public static ImagePicker create(Fragment fragment) {
        return new ImagePicker(null, fragment);
    }

    public static CameraOnly cameraOnly() {
        return new CameraOnly();
    }

    /**
     * The return mode is stored but never passed on to ImagePickerActivity, so it has no effect in
     * this stub, while in the library it decides whether picking ends as soon as one image is
     * taken.
     */
    public ImagePicker returnMode(ReturnMode returnMode) {
        this.returnMode = returnMode;
        return this;
    }

    public ImagePicker toolbarImageTitle(String title) {
        return this;
    }

    public ImagePicker includeVideo(boolean includeVideo) {
        this.includeVideo = includeVideo;
        return this;
    }

    public ImagePicker multi() {
        multi = true;
        return this;
    }

    public ImagePicker single() {
        multi = false;
        return this;
    }

    public ImagePicker enableLog(boolean enable) {
        return this;
    }

    public ImagePicker theme(int theme) {
        return this;
    }

    public void start() {
        Context context = activity != null ? activity : fragment.requireContext();
        Intent intent = new Intent(context, ImagePickerActivity.class)
                .putExtra(ImagePickerActivity.EXTRA_MULTI, multi)
                .putExtra(ImagePickerActivity.EXTRA_VIDEO, includeVideo);
        launch(activity, fragment, intent);
    }

    private static void launch(Activity activity, Fragment fragment, Intent intent) {
        if (activity != null) {
            activity.startActivityForResult(intent, RC_IMAGE_PICKER);
        } else {
            fragment.startActivityForResult(intent, RC_IMAGE_PICKER);
        }
    }

    public static class CameraOnly {
        public void start(Activity activity) {
            launch(activity, null, new Intent(activity, ImagePickerActivity.class)
                    .putExtra(ImagePickerActivity.EXTRA_CAMERA, true));
        }

        public void start(Fragment fragment) {
            launch(null, fragment, new Intent(fragment.requireContext(), ImagePickerActivity.class)
                    .putExtra(ImagePickerActivity.EXTRA_CAMERA, true));
        }
    }

    public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        return requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null;
    }

    public static List<Image> getImages(Intent data) {
        if (data == null) {
            return null;
        }
        long[] ids = data.getLongArrayExtra(ImagePickerActivity.EXTRA_IDS);
        String[] names = data.getStringArrayExtra(ImagePickerActivity.EXTRA_NAMES);
        String[] paths = data.getStringArrayExtra(ImagePickerActivity.EXTRA_PATHS);
        if (ids == null || names == null || paths == null) {
            return null;
        }
        List<Image> images = new ArrayList<>(paths.length);
        for (int i = 0; i < paths.length; i++) {
            images.add(new Image(ids[i], names[i], paths[i]));
        }
        return images;
    }

    public static Image getFirstImageOrNull(Intent data) {
        List<Image> images = getImages(data);
        return images == null || images.isEmpty() ? null : images.get(0);
    }
}
