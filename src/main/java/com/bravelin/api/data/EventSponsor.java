/*
 * Holds a sponsor entry and derives an identifier plus two display-validity checks from its
 * fields.
 */
package com.bravelin.api.data;

import android.text.TextUtils;

import com.bravelin.tools.Tools;

import java.io.Serializable;

public class EventSponsor implements
        Serializable,
        HasUuid {
    public String id;
    public String title;
    public String description;

    public String banner;
    public EventSponsorCategory category;
    public String button_label;
    public String url;

    public String getCategoryName() {
        return category == null ? null : category.name;
    }

    @Override
    public String getUuid() {
        // Without an id, the uuid joins title, description, banner, url and button label with "|",
        // so two id-less sponsors with equal fields share one uuid.
        return TextUtils.isEmpty(id) ? Tools.join("|", new String[]{title, description, banner, url, button_label}) : id;
    }

    /**
     * The main slot needs a banner.
     */
    public boolean isValidMain() {
        return !TextUtils.isEmpty(banner);
    }

    /**
     * A list entry needs at least one of banner, title, description or url.
     */
    public boolean isValidList() {
        return !TextUtils.isEmpty(banner) ||
                !TextUtils.isEmpty(title) ||
                !TextUtils.isEmpty(description) ||
                !TextUtils.isEmpty(url);
    }

    public static class EventSponsorCategory implements Serializable {
        public String name;
    }

    public static class Minimal implements Serializable {
        public String id;
    }
}
