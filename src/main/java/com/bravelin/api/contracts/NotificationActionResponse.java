/*
 * Response with a deeplink string that is parsed into a Uri on demand and then cached.
 */
package com.bravelin.api.contracts;

import android.net.Uri;

import io.realm.annotations.Ignore;

public class NotificationActionResponse extends  BaseResponse {
    public String deeplink;

    /**
     * Realm's Ignore annotation keeps this cached Uri out of the Realm schema.
     */
    @Ignore
    private Uri _deeplink_uri = null;
    public Uri getDeeplinkUri() {
        if (_deeplink_uri == null) {
            try {
                // Any throw leaves the cache null, so the next call tries the parse again.
                _deeplink_uri = Uri.parse(deeplink);
            } catch (Throwable ignore) { _deeplink_uri = null; }
        }
        return _deeplink_uri;
    }
}
