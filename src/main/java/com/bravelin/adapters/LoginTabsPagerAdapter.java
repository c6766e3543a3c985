/*
 * Supplies the pages of a login flow to a view pager. The sign-in entry in PATHS lists step ids in
 * display order, and getPath maps page positions to those ids. getItem builds the fragment for a
 * step. getCount and getItemId read the same path, and getStepIndex maps a step id back to its
 * position. getItemPosition always answers POSITION_NONE, so each notifyDataSetChanged makes the
 * pager rebuild its pages, and destroyItem also removes a destroyed fragment that is still added.
 * The nested request classes are small immutable value holders for a target step, a step
 * increment, button text or progress state.
 */
package com.bravelin.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravelin.R;
import com.bravelin.stats.StatProviderPagerAdapter;
import com.bravelin.tools.ui.ReferencedFragmentStatePagerAdapter;
import com.bravelin.view.fragment.EmptyFragment;
import com.bravelin.view.fragment.user.login.Login01EmailFragment;
import com.bravelin.view.fragment.user.login.Login02PasswordFragment;
import com.bravelin.view.fragment.user.login.LoginBaseFragment;

import java.util.HashMap;

public class LoginTabsPagerAdapter extends ReferencedFragmentStatePagerAdapter implements StatProviderPagerAdapter {
    /**
     * Maps a string resource id, used as the path key, to the ordered step ids for that path. It
     * is filled once in the static block and shared by all instances.
     */
    private static final HashMap<Integer, Integer[]> PATHS = new HashMap<>();
    static {
        // With only the Email step here, getCount returns 1 and position 0 maps to Email.
        PATHS.put(R.string.login_action_sign_in, new Integer[]{Steps.Email});
    }

    /**
     * Step ids stored in the paths. Unknown is returned for positions outside the path.
     */
    public static final class Steps {
        public static final int Email = 1;
        public static final int Password = 2;
        public static final int Unknown = -1;
    }

    public LoginTabsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public HashMap<Integer, Integer[]> getPaths() {
        return PATHS;
    }

    /**
     * Always reads the sign-in entry, so every position lookup in this adapter uses that one path.
     */
    public Integer[] getPath() {
        return getPaths().get(R.string.login_action_sign_in);
    }

    /**
     * Turns a pager position into a step id, with bounds checks on both sides. With path {Email},
     * index 0 gives 1, and index 1 or -1 gives -1.
     */
    public int getStepId(int index) {
        if (index < 0) {
            return Steps.Unknown;
        }
        Integer[] paths = getPath();
        if (index >= paths.length) {
            return Steps.Unknown;
        }
        return paths[index];
    }

    /**
     * Linear search for the first position holding stepId, returning -1 when it is absent;
     * Password (2) gives -1 on the sign-in path. The == compares an unboxed Integer with an int,
     * so values are compared numerically.
     */
    public int getStepIndex(int stepId) {
        Integer[] paths = getPath();
        int index;
        for (index = 0; index < paths.length; index++) {
            if (paths[index] == stepId) {
                return index;
            }
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        // The step id serves as the item id, so the id follows the step rather than the position.
        return getStepId(position);
    }

    @Override
    public Fragment getItem(int position) {
        Integer[] steps = getPath();
        // Positions past the end of the path get an EmptyFragment rather than an exception.
        if (steps.length <= position) {
            return new EmptyFragment();
        }
        switch (steps[position]) {
            case Steps.Email:
                return Login01EmailFragment.instance();
            case Steps.Password:
                return Login02PasswordFragment.instance();
        }
        // Step ids with no matching case also fall back to an empty page.
        return new EmptyFragment();
    }

    @Override
    public int getCount() {
        return getPath().length;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // After the base class has handled the page, a fragment that is still added is also
        // removed from its parent manager in its own transaction.
        if (position <= getCount() && object != null) {
            if (object instanceof Fragment) {
                Fragment fragment = (Fragment) object;
                if (fragment.isAdded()) {
                    FragmentManager fragmentManager = fragment.getParentFragmentManager();
                    if (fragmentManager == null) {
                        return;
                    }
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.remove(fragment);
                    transaction.commit();
                }
            }
        }
    }

    /**
     * Looks up the fragment the base adapter holds for the position. It returns it only if it is a
     * LoginBaseFragment, and null when there is none or it has another type.
     */
    public LoginBaseFragment getBaseFragment(int position) {
        final Fragment fragment = getFragment(position);
        if (fragment == null) {
            return null;
        }
        if (!(fragment instanceof LoginBaseFragment)) {
            return null;
        }
        return (LoginBaseFragment) fragment;
    }

    /**
     * Reporting POSITION_NONE for every object makes the pager destroy and re-create all pages on
     * each notifyDataSetChanged.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * Immutable request naming a target step id. The one-argument constructor sets animate to
     * true.
     */
    public static class TransitionStepRequest {
        private final int step;
        private final boolean animate;

        public TransitionStepRequest(int step) {
            this(step, true);
        }

        public TransitionStepRequest(int step, boolean animate) {
            this.step = step;
            this.animate = animate;
        }

        public int getStep() {
            return step;
        }

        public boolean animate() {
            return animate;
        }
    }

    /**
     * Like TransitionStepRequest, but carries a relative move (increment) instead of a step id;
     * animate also defaults to true.
     */
    public static class TransitionRequest {
        private final int increment;
        private final boolean animate;

        public TransitionRequest(int increment) {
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

    /**
     * Carries a string resource id for a button's text.
     */
    public static class ButtonTextRequest {
        private final int text;

        public ButtonTextRequest(int text) {
            this.text = text;
        }

        public int getTextResId() {
            return text;
        }
    }

    /**
     * Carries whether a button's progress indicator should be visible.
     */
    public static class ButtonProgressRequest {
        private final boolean showProgress;

        public ButtonProgressRequest(boolean showProgress) {
            this.showProgress = showProgress;
        }

        public boolean isProgressVisible() {
            return showProgress;
        }
    }
}
