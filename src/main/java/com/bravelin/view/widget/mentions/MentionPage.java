/*
 * Wraps a Page as a Mentionable named by its name field.
 */
package com.bravelin.view.widget.mentions;

import com.bravelin.api.data.community.Page;

/**
 * A page (profile, venue, artist...) mentioned in a comment, by its name.
 */
public class MentionPage extends Mentionable {
    private final Page mPage;

    public MentionPage(Page page) {
        mPage = page;
    }

    public Page getPage() {
        return mPage;
    }

    @Override
    public String getMentionName() {
        // A null page or name gives an empty string instead of null.
        String name = mPage == null ? null : mPage.name;
        return name == null ? "" : name;
    }
}
