/*
 * Serializable sponsor record with a name, a url and a photo, read through getPhoto.
 */
package com.bravelin.api.data.win.v2;

import java.io.Serializable;

public class WinGameV2Sponsor implements Serializable {
    public String name;
    public String url;
    public String photo;

    public String getPhoto() {
        return photo;
    }
}
