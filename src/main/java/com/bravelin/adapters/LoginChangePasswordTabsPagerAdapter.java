/*
 * Serves the change-password flow as a fragment pager with two steps: entering the old password,
 * then the new one. The step order is kept in a static map of paths with one entry, keyed by the
 * change-password string resource. getPath, getCount, getStepId and getItem all read that one
 * array. Item ids are the step ids, and getItemPosition makes every page be recreated when the
 * data changes. Pages that are destroyed are also removed from their fragment manager.
 * getBaseFragment gives callers typed access to the page at a position. The nested request classes
 * are small immutable values carrying a step increment with an animate flag, a progress flag, or a
 * button text resource.
 */
package com.bravelin.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravelin.R;
import com.bravelin.api.contracts.ChangePasswordSession;
import com.bravelin.stats.StatProviderPagerAdapter;
import com.bravelin.tools.ui.ReferencedFragmentStatePagerAdapter;
import com.bravelin.view.fragment.EmptyFragment;
import com.bravelin.view.fragment.changepassword.LoginChangePassword01OldFragment;
import com.bravelin.view.fragment.changepassword.LoginChangePassword02NewFragment;
import com.bravelin.view.fragment.changepassword.LoginChangePasswordBaseFragment;
import com.squareup.otto.Subscribe;

import java.util.HashMap;

/**
 * "ChangePassword" tabs view adapter
 */

public class LoginChangePasswordTabsPagerAdapter extends ReferencedFragmentStatePagerAdapter implements StatProviderPagerAdapter {

    /**
     * Step ids stored in the path. Unknown marks positions outside the path.
     */
    public static final class Steps {
        public static final int Unknown = -1,
                Old = 1,
                New = 2;
    }

    /**
     * One path, keyed by R.string.action_change_password: Old at position 0, then New at position
     * 1.
     */
    private static final HashMap<Integer, Integer[]> PATHS = new HashMap<>(); static{
        PATHS.put(R.string.action_change_password, new Integer[]{Steps.Old, Steps.New });
    }

    public static class TransitionRequest {
        final private int increment;
        final private boolean animate;
        public TransitionRequest(int increment) {
            // Transitions animate unless this is told otherwise.
            this(increment, true);
        }
        public TransitionRequest(int increment, boolean animate) {
            this.increment = increment;
            this.animate = animate;
        }
        public int getIncrement() {
            return increment;
        }
        public boolean animate() {
            return animate;
        }
    }

    public static class ButtonProgressRequest {
        private final boolean showProgress;
        public ButtonProgressRequest(boolean showProgress) {
            this.showProgress = showProgress;
        }
        public boolean isProgressVisible() {
            return showProgress;
        }
    }

    public static class ButtonTextRequest {
        private final int text;
        public ButtonTextRequest(int resId) {
            this.text = resId;
        }
        public int getTextResId() {
            return text;
        }
    }

    public LoginChangePasswordTabsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public HashMap<Integer, Integer[]> getPaths() {
        return PATHS;
    }

    public Integer[] getPath() {
        return getPaths().get(R.string.action_change_password);
    }

    /**
     * Maps a pager position to a step id. For example, 0 gives Old (1), 1 gives New (2), and -1 or
     * 2 gives Unknown (-1).
     */
    public int getStepId(int position) {
        if (position < 0) return Steps.Unknown;
        Integer[] path = getPath();
        if (position >= path.length) return Steps.Unknown;
        return path[position];
    }

    @Override
    public Fragment getItem(int position) {
        Integer[] path = getPath();
        // Positions past the end of the path get a blank EmptyFragment. Step ids the switch does
        // not handle get one too.
        if (path.length <= position) return new EmptyFragment();
        int step = path[position];
        switch (step) {
            case Steps.Old: {
                return LoginChangePassword01OldFragment.instance();
            }
            case Steps.New: {
                return LoginChangePassword02NewFragment.instance();
            }
        }
        return new EmptyFragment();
    }

    @Override
    public long getItemId(int position) {
        // Item ids are the step ids, not positions, so each step keeps the same id wherever it
        // sits in the path.
        return getStepId(position);
    }

    @Override
    public int getCount() {
        // Two with the single path defined above.
        return getPath().length;
    }

    @Override
    public int getItemPosition(Object object) {
        // forces every page to be recreated on data change
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // After the base adapter has detached the page, a fragment that is still added is also
        // removed through its own parent manager. commit schedules the removal rather than running
        // it at once.
        if (position <= getCount()) {
            if (object != null && object instanceof Fragment) {
                Fragment fragment = (Fragment) object;
                if (fragment.isAdded()) {
                    FragmentManager manager = fragment.getParentFragmentManager();
                    if (manager != null) {
                        FragmentTransaction trans = manager.beginTransaction();
                        trans.remove(fragment);
                        trans.commit();
                    }
                }
            }
        }
    }

    /**
     * Returns null when no fragment is held for that position, or when the fragment there is not a
     * LoginChangePasswordBaseFragment.
     */
    public LoginChangePasswordBaseFragment getBaseFragment(int position) {
        Fragment fragment = getFragment(position);
        if (fragment == null) {
            return null;
        }

        if (!(fragment instanceof LoginChangePasswordBaseFragment)) {
            return null;
        }

        LoginChangePasswordBaseFragment baseFragment = (LoginChangePasswordBaseFragment) fragment;
        return baseFragment;
    }

    /**
     * Otto event handler for ChangePasswordSession. It only receives events while this adapter is
     * registered on a bus.
     */
    @Subscribe
    public void onData(ChangePasswordSession data) {
    }
}
