/*
 * Copies the given changelog entries once, skipping nulls, and serves them as pager pages. Later
 * changes to the caller's list do not reach the pager. Besides the pages, it reports which groups
 * the entries belong to and whether any of them demands an update.
 */
package com.bravelin.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bravelin.api.data.ChangeItem;
import com.bravelin.tools.ui.ReferencedFragmentStatePagerAdapter;
import com.bravelin.view.fragment.ChangeFragment;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * One ChangeFragment page per changelog entry, in the order given.
 */
public class ChangesTabsPagerAdapter extends ReferencedFragmentStatePagerAdapter {

    /**
     * Filled only in the constructor, so getCount stays fixed for the adapter's life.
     */
    private final ArrayList<ChangeItem> data = new ArrayList<>();

    public ChangesTabsPagerAdapter(FragmentManager fm, ArrayList<ChangeItem> changes) {
        super(fm);
        // A null list gives an adapter with no pages.
        if (changes != null) {
            for (ChangeItem item : changes) {
                if (item != null) data.add(item);
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside the list hands null to ChangeFragment.instance.
        return ChangeFragment.instance(getData(position));
    }

    @Override
    public int getCount() {
        return data.size();
    }

    public ChangeItem getData(int position) {
        return position >= 0 && position < data.size() ? data.get(position) : null;
    }

    /**
     * Null when no fragment exists at that position yet or it is not a ChangeFragment.
     */
    public ChangeFragment getBaseFragment(int position) {
        Fragment f = getFragment(position);
        return f instanceof ChangeFragment ? (ChangeFragment) f : null;
    }

    /**
     * The groups of the entries shown, each once, in page order: marked read when the last page
     * is passed.
     */
    public LinkedHashSet<Integer> getDataGroupIds() {
        LinkedHashSet<Integer> ids = new LinkedHashSet<>();
        // The set drops repeated groups and keeps first-seen order. Example: groups 3, 3, 7 give
        // [3, 7].
        for (ChangeItem item : data) ids.add(item.group_id);
        return ids;
    }

    /**
     * True when any entry's group asks for an update.
     */
    public boolean isUpdateRequired() {
        for (ChangeItem item : data) {
            // Stops at the first entry that asks for an update.
            if (item.group_update_required) return true;
        }
        return false;
    }

    /**
     * Moves the pager by increment pages, animated.
     */
    public static class TransitionRequest {
        private final int increment;

        public TransitionRequest(int increment) {
            this.increment = increment;
        }

        public int getIncrement() {
            return increment;
        }

        public boolean animate() {
            return true;
        }
    }
}
