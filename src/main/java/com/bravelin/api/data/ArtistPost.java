/*
 * Post shown for an artist, with an owner (id, type, name, photo), a display_for target and an
 * attachment whose photos arrive as plain strings. The attachment turns those strings into Photo
 * objects on the first request and returns the same list afterwards.
 */
package com.bravelin.api.data;

import android.text.TextUtils;

import java.util.ArrayList;

public class ArtistPost extends BasePost {

    public static class Owner {

        public int id;
        public String type;
        public String name;
        public String photo;
    }

    public static class For {

        public int id;
        public String type;
    }

    public Owner owner;

    public For display_for;

    public static class Attachment extends BasePost.BaseAttachment {

        public ArrayList<String> photos = new ArrayList<String>();

        public ArrayList<Photo> photos_array = null;

        @Override
        public ArrayList<Photo> getPhotos() {
            // Built only once; later changes to photos are not reflected, because photos_array is
            // reused.
            if(photos_array == null) {
                photos_array = new ArrayList<Photo>();
                // A null photos list yields an empty list, which is also cached.
                if(photos == null)
                    return photos_array;

                for(String photo : photos) {
                    // Null and empty strings are skipped; e.g. ["a", "", null] yields one Photo.
                    if(TextUtils.isEmpty(photo))
                        continue;
                    Photo photo_obj = new Photo();
                    photo_obj.photo = photo;
                    photos_array.add(photo_obj);
                }
            }
            return photos_array;
        }
    }

    public Attachment attachment;

    @Override
    public BaseAttachment getAttachment() {
        // Returns the subclass-typed field through the BaseAttachment signature; it is null when
        // the post has no attachment.
        return attachment;
    }


}
