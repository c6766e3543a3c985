// Replaces com.esafirm.imagepicker.features.imageloader.ImageLoader (esafirm ImagePicker, served by
// no registry): draws picker thumbnails.
package com.esafirm.imagepicker.features.imageloader;

import android.widget.ImageView;

import com.esafirm.imagepicker.model.Image;

public interface ImageLoader {
    void loadImage(Image image, ImageView imageView, ImageType imageType);
}
