/*
 * Lets StatProviderActivityHelper fetch the fragment shown at a page index. A null result or a
 * thrown exception both count as no provider.
 */
package com.bravelin.stats;

import androidx.fragment.app.Fragment;

public interface StatProviderPagerAdapter {
    Fragment getFragment(int page);
}
