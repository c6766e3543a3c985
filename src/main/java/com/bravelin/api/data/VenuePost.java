/*
 * A venue post whose attachment carries a photo list, exposed through the BaseAttachment type that
 * getAttachment returns.
 */
package com.bravelin.api.data;

import java.io.Serializable;
import java.util.ArrayList;

public class VenuePost extends BasePost implements Serializable {
    public Attachment attachment;
    public boolean hidden;

    @Override
    public BaseAttachment getAttachment() {
        return attachment;
    }

    public static class Attachment extends BaseAttachment {
        public ArrayList<Photo> photos = new ArrayList<>();

        @Override
        public ArrayList<Photo> getPhotos() {
            return photos;
        }
    }
}
