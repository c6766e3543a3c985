/*
 * Photo upload reply whose photo URL can arrive under either of two fields.
 */
package com.bravelin.api.contracts;

import android.text.TextUtils;

public class ProfilePhotoUploadResponse extends BaseResponse {
    // Either one.
    public String photo;
    public String profile_photo;

    /**
     * photo wins when non-empty; otherwise profile_photo is returned, even if null.
     */
    public String getPhoto() {
        if (!TextUtils.isEmpty(photo))
            return photo;

        return profile_photo;
    }
}
