/*
 * Finds a fragment by a tag built as "android:switcher:<position>:<itemId>", and returns null when
 * no fragment carries that tag.
 */
package com.bravelin.stats;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class StatPagerAdapterHelper {

    public static Fragment getFragment(FragmentManager fragmentManager, int position, long itemId) {

        String tag = makeFragmentName(position, itemId);
        return fragmentManager.findFragmentByTag(tag);
    }

    private static String makeFragmentName(int position, long itemId) {
        // For example, position 2 and item 5 give "android:switcher:2:5".
        return "android:switcher:" + position + ":" + itemId;
    }
}
