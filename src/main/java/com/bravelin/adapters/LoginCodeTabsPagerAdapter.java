/*
 * Drives a one-page pager for the login code flow. A static map from mode keys to ordered arrays
 * of step ids decides which steps exist and in what order, and the mode field picks the array.
 * Page count, step lookup and fragment creation all read the array for the current mode. The only
 * key is the sign-up string resource id, which the constructor selects. Small nested classes carry
 * transition and button values that never change after construction.
 */
package com.bravelin.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import com.bravelin.R;
import com.bravelin.api.contracts.LoginSession;
import com.bravelin.stats.StatProviderPagerAdapter;
import com.bravelin.tools.ui.ReferencedFragmentStatePagerAdapter;
import com.bravelin.view.fragment.EmptyFragment;
import com.bravelin.view.fragment.user.code.LoginCode01CodeFragment;
import com.bravelin.view.fragment.user.code.LoginCodeBaseFragment;
import com.squareup.otto.Subscribe;

import java.util.HashMap;

public class LoginCodeTabsPagerAdapter extends ReferencedFragmentStatePagerAdapter implements StatProviderPagerAdapter {

    /**
     * Keyed by mode, and each value lists step ids in page order, so element i is page i. Every
     * instance shares it, and it is filled once when the class loads.
     */
    private static final HashMap<Integer, Integer[]> PATHS = new HashMap<>();
    static {
        PATHS.put(R.string.login_action_sign_up, new Integer[]{
                Steps.Code
        });
    }
    /**
     * Key into PATHS. If it holds a value that is not a key, getPath returns null and every method
     * that reads the path's length throws NullPointerException.
     */
    private int mode;
    /**
     * Passed unchanged to each code fragment that getItem builds.
     */
    private final int optional;


    public static final class Steps {

        /**
         * Returned by getStepId for positions outside the current path.
         */
        public static final int Unknown = -1;
        public static final int Code = 1;

    }


    public LoginCodeTabsPagerAdapter(@NonNull FragmentManager fm, int optional) {

        super(fm);
        this.optional = optional;
        // Resource ids are never 0, so without this call mode would keep its default 0, which is
        // not a key, and the first getCount would fail.
        setMode(R.string.login_action_sign_up);
    }


    /**
     * Only stores the key. The pager picks up the new path after notifyDataSetChanged, and
     * getItemPosition then drops every page.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }


    public HashMap<Integer, Integer[]> getPaths() {
        return PATHS;
    }


    public Integer[] getPath() {
        return getPaths().get(mode);
    }


    /**
     * Maps a page position to its step id. Example: with the sign-up path [Code], position 0 gives
     * Code (1), while position 1 or -1 gives Unknown (-1).
     */
    public int getStepId(int position) {
        if( position < 0 ) return Steps.Unknown;
        Integer[] path = getPath();
        if( position >= path.length ) return Steps.Unknown;
        return path[position];
    }


    @Override
    public long getItemId(int position) {
        // Item ids are the step ids, so a position outside the path yields -1.
        return (long) getStepId(position);
    }


    /**
     * Reverse of getStepId: a linear scan for the first matching step, returning -1 when the
     * current path lacks it. The boxed element is unboxed before the comparison, so the values
     * compare numerically.
     */
    public int getStepIndex(int stepId) {
        Integer[] path = getPath();
        for( int i = 0; i < path.length; ++ i )
            if( path[i] == stepId )
                return i;
        return -1;
    }


    @Override
    public Fragment getItem(int position) {
        Integer[] path = getPath();
        // Positions past the end of the path get a placeholder page instead of an exception.
        if( path.length <= position )
            return new EmptyFragment();
        switch( path[position] ) {
            case Steps.Code:
                return LoginCode01CodeFragment.instance(optional);
            default:
                return new EmptyFragment();
        }
    }


    @Override
    public int getCount() {

        return getPath().length;
    }


    @Override
    public int getItemPosition(@NonNull Object object) {

        // Reports every page as gone on notifyDataSetChanged, so the pager recreates all of them
        // from the current path.
        return PagerAdapter.POSITION_NONE;
    }


    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

        // The base class runs first. The checks that follow then also remove the fragment through
        // the manager that holds it, but only while it is still added.
        super.destroyItem(container, position, object);
        if( position > getCount() )
            return;
        if( object == null )
            return;
        if( !(object instanceof Fragment) )
            return;
        Fragment fragment = (Fragment) object;
        if( !fragment.isAdded() )
            return;
        FragmentManager fm = fragment.getParentFragmentManager();
        if( fm == null )
            return;
        FragmentTransaction transaction;
        transaction = fm.beginTransaction();
        transaction.remove(fragment);
        // commit is asynchronous, so the removal happens when the manager runs its pending
        // transactions.
        transaction.commit();
    }


    /**
     * Returns the live fragment at this position as the flow's base type, or null when the base
     * adapter has none there or it is of another type.
     */
    public LoginCodeBaseFragment getBaseFragment(int position) {

        Fragment fragment = getFragment(position);
        if( fragment == null )
            return null;
        if( !(fragment instanceof LoginCodeBaseFragment) )
            return null;
        return (LoginCodeBaseFragment) fragment;
    }


    @SuppressWarnings("InstantiationOfUtilityClass")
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


    @SuppressWarnings("InstantiationOfUtilityClass")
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
     * Immutable values carrying a button label resource id and a progress-visible flag.
     */
    public static class ButtonTextRequest { private final int text; public ButtonTextRequest(int text) { this.text = text; } public int getTextResId() { return text; } }
    public static class ButtonProgressRequest { private final boolean showProgress; public ButtonProgressRequest(boolean showProgress) { this.showProgress = showProgress; } public boolean isProgressVisible() { return showProgress; } }


    /**
     * Otto calls this for LoginSession events once the adapter is registered on a bus; the handler
     * does nothing with them.
     */
    @Subscribe
    public void onData(LoginSession session) {}


}
