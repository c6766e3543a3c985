// Replaces com.esafirm.imagepicker.features.ReturnMode (esafirm ImagePicker, served by no
// registry). The stand-in picker always returns as soon as the system picker or camera does, which
// is what CAMERA_ONLY asks for.
package com.esafirm.imagepicker.features;

public enum ReturnMode {
    NONE,
    CAMERA_ONLY
}
