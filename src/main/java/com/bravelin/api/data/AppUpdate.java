/*
 * App update notice with a store link, a description and a blocking flag that reads as false when
 * the server omits it.
 */
package com.bravelin.api.data;

import android.net.Uri;
import android.text.TextUtils;

import java.io.Serializable;

public class AppUpdate implements Serializable {

    public String store_link;
    public String description;

    public Boolean is_blocking_change;

    public boolean isBlockingChange() {
        if(is_blocking_change == null) return false;
        return is_blocking_change;
    }

    public boolean hasDescription() {
        return !TextUtils.isEmpty(description);
    }

    public boolean hasStoreLink() {
        return !TextUtils.isEmpty(store_link);
    }

    /**
     * Uri.parse throws on null, so callers check hasStoreLink first.
     */
    public Uri getStoreLink() {
        return Uri.parse(store_link);
    }
}
