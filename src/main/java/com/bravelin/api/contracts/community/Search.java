/*
 * Search results as an array of groups, each holding the pages of one page_type. The helpers
 * flatten all groups into one list, find a group by type, copy a group's type onto pages that lack
 * one, and map category view ids to type strings. ensureTypesSet changes the pages in place, so it
 * should run before code that reads each page's type.
 */
package com.bravelin.api.contracts.community;

import android.text.TextUtils;

import com.bravelin.R;
import com.bravelin.api.contracts.BaseResponseArray;
import com.bravelin.api.data.community.Page;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class Search
        extends BaseResponseArray<Search.Group>
        implements Serializable {

    /**
     * Returns the first group as an Object by delegating to getFirst_2.
     */
    public Object getFirst() { return getFirst_2(); }

    /**
     * Maps a category view id to its type key, and unknown ids give null. For example,
     * category_people gives user and category_music_styles gives category.
     */
    public static String translate(int type_id) {

        switch (type_id) {

            case R.id.category_artists:
                return "artist";

            case R.id.category_venues:
                return "venue";

            case R.id.category_events:
                return "event";

            case R.id.category_people:
                return "user";

            case R.id.category_tickets:
                return "tickets";

            case R.id.category_concepts:
                return "concept";

            case R.id.category_music_styles:
                return "category";

            default:
                return null;
        }
    }

    /**
     * True only for a non-null page whose uuid is non-empty and contains a hyphen.
     */
    public static boolean hasValidUuid(Page page) {

        if (page == null) return false;

        final String uuid = page.getUuid();

        if (TextUtils.isEmpty(uuid)) return false;

        return uuid.contains("-");
    }

    /**
     * Concatenates the results of every group in group order, skipping null groups and null lists;
     * a page that appears twice is kept twice.
     */
    public Collection<? extends Page> getAll() {

        ArrayList<Page> all = new ArrayList<>();

        for (Group group : this) {

            if (group == null || group.results == null)
                continue;

            all.addAll(group.results);
        }

        return all;
    }

    /**
     * Copies the group's page_type onto pages that have no type, changing them in place. Groups
     * without a type or without results are skipped, and pages that already have a type keep it.
     */
    public void ensureTypesSet() {

        for (Group group : this) {

            if (group == null || group.isEmpty() || !group.hasType())
                continue;

            for (Page item : group.results) {

                if (item == null || item.hasType())
                    continue;

                item.type = group.page_type;
            }
        }
    }

    /**
     * Returns the first group whose page_type matches the argument, or null. Because
     * TextUtils.equals treats two nulls as equal, get(null) finds a group whose page_type is null.
     */
    public Group get(String type) {

        if (this.isEmpty()) return null;

        for (Group group : this) {

            if (group == null || !group.isType(type))
                continue;

            return group;
        }

        return null;
    }

    /**
     * Null when there are no groups, although the first group itself may also be null.
     */
    public Group getFirst_2() {

        if (this.isEmpty()) return null;

        return this.get(0);
    }

    public static class Group implements Serializable {

        public String page_type;
        public ArrayList<Page> results = new ArrayList<>();

        public boolean hasType() { return !TextUtils.isEmpty(this.page_type); }

        public boolean isType(String type) { return TextUtils.equals(this.page_type, type); }

        public boolean isEmpty() {
            return this.results == null || this.results.isEmpty();
        }

        /**
         * Returns null instead of throwing when the list is null or the index is out of range.
         */
        public Page getOrNull(int index) {

            if (results == null) return null;
            if (index < 0) return null;
            if (index >= results.size()) return null;

            return results.get(index);
        }
    }

}
