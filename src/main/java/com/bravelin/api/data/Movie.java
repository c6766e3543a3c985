/*
 * Represents a video entry with a platform, URL, like count and optional thumbnail, plus a display
 * height that is computed once from a width.
 */
package com.bravelin.api.data;

import android.text.TextUtils;

import com.bravelin.api.contracts.BaseResponse;
import com.bravelin.tools.ViewHelper;

import java.io.Serializable;

public class Movie extends BaseResponse implements Serializable, HasId {
    private static final String PLATFORM_YOUTUBE = "youtube";

    public Integer id;
    public String platform;
    public String url;
    public String type;
    public Integer likes;
    public Thumbnail thumbnail;

    public int heightInAspect;

    public static class Thumbnail implements Serializable {
        public Integer id;
        public String url;
        public Integer width;
        public Integer height;
    }

    public boolean isPlatform(final String platform) {
        return TextUtils.equals(this.platform, platform);
    }

    /**
     * An empty or null platform is treated as YouTube.
     */
    public boolean isPlatformYoutube() {
        return TextUtils.isEmpty(platform) || isPlatform(PLATFORM_YOUTUBE);
    }

    /**
     * Null likes read as 0.
     */
    public int getLikes() {
        return likes == null ? 0 : likes;
    }

    /**
     * A missing id is reported as -1.
     */
    @Override
    public int getId() {
        return id == null ? -1 : id;
    }

    public boolean hasThumbnail() {
        return thumbnail != null && !TextUtils.isEmpty(thumbnail.url);
    }

    public String getThumbnailUrl() {
        if (thumbnail != null)
            return thumbnail.url;
        return null;
    }

    /**
     * Computes only while heightInAspect is 0. If defHeightInAspectPx is not positive, the helper
     * returns 0, so the value stays 0 and the next call tries again.
     */
    public void ensureHeightInAspect(int widthPx, final int defHeightInAspectPx) {
        if (heightInAspect == 0)
            heightInAspect = getHeightInAspect(widthPx, defHeightInAspectPx);
    }

    private int getHeightInAspect(int width, int defHeightInAspect) {
        if (defHeightInAspect > 0)
            return ViewHelper.getHeightInAspect(defHeightInAspect, width, width, true);
        return 0;
    }
}
