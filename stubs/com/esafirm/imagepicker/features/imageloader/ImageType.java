// Replaces com.esafirm.imagepicker.features.imageloader.ImageType (esafirm ImagePicker, served by
// no registry): what a thumbnail stands for.
package com.esafirm.imagepicker.features.imageloader;

public enum ImageType {
    FOLDER,
    GALLERY
}
