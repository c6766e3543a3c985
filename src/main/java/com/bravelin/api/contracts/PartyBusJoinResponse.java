/*
 * Response naming a bus and offering a chat link as a deeplink or a URL.
 */
package com.bravelin.api.contracts;

import android.net.Uri;
import android.text.TextUtils;

public class PartyBusJoinResponse extends BaseResponse {
    public String bus_name;
    public String chat_deeplink;
    public String chat_url;

    public Uri getDeeplinkOrUrl() {
        // The deeplink wins when it is non-empty; otherwise chat_url is used, and null is returned
        // when both are empty.
        final String chat = TextUtils.isEmpty(this.chat_deeplink) ? this.chat_url : chat_deeplink;
        return TextUtils.isEmpty(chat)
                ? null
                : Uri.parse(chat);
    }
}
