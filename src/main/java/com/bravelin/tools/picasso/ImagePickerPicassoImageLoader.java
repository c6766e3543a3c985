/*
 * Lets the image picker library load thumbnails through Picasso. Each image file is decoded at
 * 300x300 with a center crop, and a folder or image placeholder is shown while loading and on
 * error.
 */
package com.bravelin.tools.picasso;

import android.widget.ImageView;

import com.bravelin.R;
import com.esafirm.imagepicker.features.imageloader.ImageLoader;
import com.esafirm.imagepicker.features.imageloader.ImageType;
import com.esafirm.imagepicker.model.Image;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ImagePickerPicassoImageLoader implements ImageLoader {

    public static final int WIDTH = 300;
    public static final int HEIGHT = 300;

    @Override
    public void loadImage(Image image, ImageView imageView, ImageType imageType) {
        // Folder entries get the folder placeholder; any other type, null included, gets the image
        // placeholder.
        int placeHolderRes;
        if (imageType == ImageType.FOLDER) {
            placeHolderRes = R.drawable.ef_folder_placeholder;
        } else {
            placeHolderRes = R.drawable.ef_image_placeholder;
        }

        // Goes through Picasso's global singleton, which PicassoProvider installs with its
        // configured cache and downloader when it runs first.
        Picasso.get()
                .load(new File(image.getPathWithFallback()))
                .resize(WIDTH, HEIGHT)
                .centerCrop()
                .placeholder(placeHolderRes)
                .error(placeHolderRes)
                .into(imageView);
    }
}
