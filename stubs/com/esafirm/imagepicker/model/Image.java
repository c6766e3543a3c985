// Replaces com.esafirm.imagepicker.model.Image (esafirm ImagePicker, served by no registry): one
// picked image, copied into a local file whose path the callers upload.
package com.esafirm.imagepicker.model;

public class Image {
    private final long id;
    private final String name;
    private final String path;

    public Image(long id, String name, String path) {
        this.id = id;
        this.name = name;
        this.path = path;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPathWithFallback() {
        return path;
    }
}
