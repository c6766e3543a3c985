/*
 * Holds the editable state of a post being composed: text, category, sharing input, location,
 * event days, photos, poll answers and the pages it will appear in. Two collections track target
 * pages together: visible_in_pages keeps Page objects in display order and visible_in keeps their
 * uuids in the same order. Every method that changes the page list rebuilds the uuid set from it
 * afterwards. getDestinationUuid builds on that ordering, falling back to the first uuid in
 * visible_in when no explicit destination is set. The owner page is added at most once, through
 * addOwnIfNotAdded.
 */
package com.bravelin.api.data.community;

import android.net.Uri;
import android.text.TextUtils;

import com.bravelin.adapters.BaseRecyclerAdapter;
import com.bravelin.api.data.EventHighlighted;
import com.bravelin.api.data.HasUuid;
import com.bravelin.api.data.Photo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;

@SuppressWarnings({"unused", "WeakerAccess"})
public class PostAdd extends Post implements Serializable, HasUuid {
    // Upper bound on visible_in_pages; toggleVisible refuses to add a fifth page and returns
    // false.
    public static final int MAX_VISIBLE = 4;
    public static final Integer POLL_ANSWERS_MIN = 2;
    public static final Integer POLL_ANSWERS_MAX = 5;

    public Description _description;
    public Price _price;
    public Page own;
    public boolean _own_initially_added;
    public String _destination_select;
    public boolean _own_select;

    public int _category;
    public int _subcategory;
    public String _text;

    public String _time;

    // sharing
    public String _share_text;
    public String _share_link;
    public ArrayList<Uri> _share_image_uris = new ArrayList<>();
    public boolean _share_category_selected;
    public boolean _share_subcategory_selected;
    public boolean _share_uris_selected;

    public String _location_name;
    public Double _location_lon;
    public Double _location_lat;
    public int _event_id;
    public EventHighlighted _event;
    public String _event_name;
    public HashSet<String> _event_days = new HashSet<>();
    public boolean _dragged;
    public ArrayList<Photo> _photos = new ArrayList<>();
    public ArrayList<String> _answers = new ArrayList<>();
    public Poll _dateRange = new Poll();

    public Integer _quantity;
    public PostAnalysis _link_analysis;

    // Uuids of visible_in_pages in list order, skipping null pages; rebuilt whenever the list is
    // inserted into or reordered, so its first element follows the list's first page.
    public LinkedHashSet<String> visible_in = new LinkedHashSet<>();
    public ArrayList<Page> visible_in_pages = new ArrayList<>();

    // --------------------------------------------------
    // public methods -----------------------------------
    public boolean isDestinationSelectUuid(Page page) {
        if (page == null) return false;
        // An empty or null selection never matches, even a page whose uuid is also empty.
        if (TextUtils.isEmpty(_destination_select)) return false;
        return TextUtils.equals(_destination_select, page.getUuid());
    }


    public boolean hasShareText() { return !TextUtils.isEmpty(_share_text); }
    public boolean hasShareLink() { return !TextUtils.isEmpty(_share_link); }
    public boolean hasShareUris() { return _share_image_uris != null && !_share_image_uris.isEmpty(); }
    // True when any one of share text, link or image uris is present.
    public boolean isFromShare() { return hasShareText() || hasShareLink() || hasShareUris(); }

    public boolean hasEventDay(String day) {
        if (!hasEventDays()) return false;
        return _event_days.contains(day);
    }

    public boolean hasEventDays() { return _event_days != null && !_event_days.isEmpty();
    }

    // Flips membership of the day: a present day is removed, an absent one is added.
    public void toggleEventDay(String day) {
        if (hasEventDay(day)) {
            removeEventDay(day);
        } else {
            addEventDay(day);
        }
    }

    public void removeEventDay(String day) {
        if (_event_days == null) return;
        _event_days.remove(day);
    }


    // Creates the set lazily if it was nulled; adding a day already present changes nothing.
    public void addEventDay(String day) {
        if (_event_days == null) {
            _event_days = new HashSet<>();
        }
        _event_days.add(day);
    }




    // VISIBLE IN ----------------------------------------------------------
    public boolean hasVisibleIn() { return visible_in != null && !visible_in.isEmpty();
    }

    public boolean isVisible(Page page) {
        if (page == null) return false;
        if (visible_in == null) return false;
        return visible_in.contains(page.getUuid());
    }

    // Adds or removes the page in both visibility collections. Returns false only when an add is
    // refused at MAX_VISIBLE; a null page, a removal or a page already visible all return true
    // without adding anything.
    public boolean toggleVisible(Page page, boolean remove) {
        if (page == null) {
            return true;
        }

        if (remove) {
            if (visible_in != null) {
                visible_in.remove(page.getUuid());
            }
            if (visible_in_pages != null) {
                // Walks backwards so removing at i does not shift entries still to be checked;
                // null entries are dropped along the way.
                for (int i = visible_in_pages.size() - 1; i >= 0; i--) {
                    Page page_i = visible_in_pages.get(i);
                    if (page_i == null || TextUtils.equals(page_i.getUuid(), page.getUuid())) {
                        visible_in_pages.remove(i);
                    }
                }
            }
        } else {
            if (visible_in == null) visible_in = new LinkedHashSet<>();
            if (visible_in_pages == null) visible_in_pages = new ArrayList<>();
            if (!isVisible(page)) {
                // The cap is checked only for new pages, so re-adding a visible page at the limit
                // still succeeds.
                if (visible_in_pages.size() == MAX_VISIBLE) {
                    return false;
                }

                // a new page goes before the selected destination, unless it is the destination itself
                int index;
                int existing_on = indexOfVisible(_destination_select);

                // Example: pages [A, D, B] with destination D; adding C finds D at 1 and inserts
                // there, giving [A, C, D, B]. Adding D itself, or any page when D is not listed,
                // appends.
                if (page.uuidEquals(_destination_select) || existing_on < 0) {
                    index = visible_in_pages.size();
                } else {
                    index = existing_on;
                }

                visible_in_pages.add(index, page);

                // Rebuilt from the list rather than appended to, so the set order matches the new
                // insertion position.
                visible_in.clear();
                for (Page page_i : visible_in_pages) {
                    if (page_i == null) continue;
                    visible_in.add(page_i.getUuid());
                }
            }
        }

        return true;
    }

    // Linear search of visible_in_pages by uuid; returns -1 when the list is null or nothing
    // matches.
    private int indexOfVisible(String uuid) {
        if (visible_in_pages == null) return -1;
        int size = visible_in_pages.size();
        for (int i = 0; i < size; i++) {
            Page page_i = visible_in_pages.get(i);
            if (page_i.uuidEquals(uuid)) {
                return i;
            }
        }
        return -1;
    }

    public boolean toggleVisible(Page page) {
        boolean remove = isVisible(page);
        return toggleVisible(page, remove);
    }

    // After the list swap the set is rebuilt, so moving a page to the front also changes which
    // uuid getDestinationUuid falls back to.
    public void swapVisibleIn(int index1, int index2) {
        BaseRecyclerAdapter.swap(visible_in_pages, index1, index2);
        visible_in.clear();
        for (Page visible_page : visible_in_pages) {
            if (visible_page == null) continue;
            visible_in.add(visible_page.getUuid());
        }

    }

    // Copies visible_in in order, dropping only the given uuid; a null argument drops nothing
    // unless a null uuid is stored.
    public ArrayList<? extends String> getVisibleInWithout(String currentSelectedUuid) {
        ArrayList<String> list = new ArrayList<>();
        for (String uuid : visible_in) {
            if (TextUtils.equals(currentSelectedUuid, uuid)) {
                continue;
            }
            list.add(uuid);
        }
        return list;
    }

// VISIBLE IN END ----------------------------------------------------------

    public boolean isOwnSelected() {
        return isVisible(own) || isDestinationUuid(own);
    }

    public boolean isOwnDestination() {
        return isDestinationUuid(own);
    }

    public boolean toggleOwn(boolean remove) {
        return toggleVisible(own, remove);
    }

    // Runs once per object: the flag is set even when own is null or the add is refused at the
    // cap, so later calls never retry.
    public void addOwnIfNotAdded(Page own) {
        if (_own_initially_added) return;
        this.own = own;
        toggleOwn(false);
        _own_initially_added = true;
    }

    // --------------------------------------------------
    // local classes ------------------------------------
    public static class Description implements Serializable {
        /**
         * Comments start enabled unless the field is cleared.
         */
        public boolean comments_enabled = true;
        public String text1;
        public String text2;
    }

    public String getDestinationUuid() {
        // ako je odabran push na stranicu sa poppup-a, onda taj page...
        if (hasDestinationUuid()) {
            return destination_uuid;
        }

        // inace ako postoji odabir na destinaciju, onda prva stavka u visible_in
        if (hasVisibleIn()) {
            return visible_in.iterator().next();
        }

        // Reached only when visible_in is empty, so this branch returns own only through
        // isDestinationUuid(own).
        if (isOwnSelected()) {
            return own.getUuid();
        }

        return null;
    }

    public static class Price implements Serializable {
        public boolean checked;
        public double price;
        public String currency;

        public static class Currencies {
            public static final String EUR = "EUR";
        }
    }

}
