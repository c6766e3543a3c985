/*
 * Extends FragmentPagerAdapter to remember the fragment built for each position, so callers can
 * reach a live page fragment by its index. instantiateItem records a weak reference per position
 * and destroyItem removes it. getFragment returns null for positions never instantiated or already
 * destroyed, and for fragments that have been garbage collected. Subclasses supply getCount and
 * getItem.
 */
package com.bravelin.tools.ui;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.lang.ref.WeakReference;

public abstract class ReferencedFragmentStatePagerAdapter extends FragmentPagerAdapter {
    //Sparse array to keep registered fragments in memory
    SparseArray<WeakReference<Fragment>> registeredFragments = new SparseArray<>();

    public ReferencedFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public ReferencedFragmentStatePagerAdapter(FragmentManager fm, int behavior) {
        super(fm, behavior);
    }

    //Register the fragment when the item is instantiated
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super returns either a fragment the FragmentManager already holds or a new one from
        // getItem, and both are recorded, so restored fragments are tracked too.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Weak references keep this map from holding fragments alive after the manager drops them.
        registeredFragments.put(position, new WeakReference<>(fragment));
        return fragment;
    }

    //Unregister when the item is inactive
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    //Returns the fragment for the position (if instantiated)
    public Fragment getFragment(int position) {
        // A position with no entry yields null.
        WeakReference<Fragment> reference = registeredFragments.get(position);
        if (reference == null) return null;

        return reference.get();
    }

    @Override
    public abstract int getCount();

    @Override
    public abstract Fragment getItem(int position);
}
