// Replaces com.esafirm.imagepicker.features.ImagePickerComponentHolder (esafirm ImagePicker, served
// by no registry): holds the thumbnail loader. The stand-in picker shows the system's own picker,
// which draws its own thumbnails, so the loader is kept but not asked to draw.
package com.esafirm.imagepicker.features;

import com.esafirm.imagepicker.features.imageloader.ImageLoader;

public class ImagePickerComponentHolder {
    private static final ImagePickerComponentHolder INSTANCE = new ImagePickerComponentHolder();

    private ImageLoader imageLoader;

    public static ImagePickerComponentHolder getInstance() {
        return INSTANCE;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }
}
