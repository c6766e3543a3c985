/*
 * Wraps an optional v1 and an optional v2 game payload; either may be null, so every helper checks
 * both.
 */
package com.bravelin.api.contracts;

import android.text.TextUtils;

import com.bravelin.api.data.win.v1.WinGameV1;
import com.bravelin.api.data.win.v2.WinGameV2;

public class WinGameEventResponse {
    public WinGameV1 v1;
    public WinGameV2 v2;

    /**
     * Uses the v2 sponsor photo first, falls back to v1, and returns null when neither payload has
     * a sponsor.
     */
    public String getSponsorPhoto() {
        if (v2 != null && v2.hasSponsor())
            return v2.sponsor.getPhoto();

        if (v1 != null && v1.hasSponsor())
            return v1.sponsor.getPhoto();

        return null;
    }


    /**
     * A null or empty server time is ignored; otherwise it goes to whichever payloads are present.
     */
    public void setServerTime(String server_time) {
        if (!TextUtils.isEmpty(server_time)) {
            if (this.v1 != null)
                this.v1.setServerTime(server_time);
            if (this.v2 != null)
                this.v2.setServerTime(server_time);
        }
    }
}
