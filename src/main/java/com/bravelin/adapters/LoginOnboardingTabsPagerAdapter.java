/*
 * Builds the onboarding pager, whose pages depend on which runtime permissions are still missing.
 * setMode checks the notification and location permissions and picks a mode. The mode keys a
 * static table of step-id arrays, and page count, step lookup, fragment creation and the
 * next-button label all read the array for that mode. The music-styles step ends every path, so it
 * is always the last page. getItemPosition reports every page as gone, so calling setMode and then
 * notifying the pager rebuilds the page set.
 */
package com.bravelin.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import com.bravelin.R;
import com.bravelin.api.contracts.LoginSession;
import com.bravelin.notification.NotificationsPermissionManager;
import com.bravelin.stats.StatProviderPagerAdapter;
import com.bravelin.tools.ui.ReferencedFragmentStatePagerAdapter;
import com.bravelin.tracker.LocationPermissionHelper;
import com.bravelin.view.fragment.EmptyFragment;
import com.bravelin.view.fragment.user.onboarding.LoginOnboarding01LocationFragment;
import com.bravelin.view.fragment.user.onboarding.LoginOnboarding02NotificationsFragment;
import com.bravelin.view.fragment.user.onboarding.LoginOnboarding03MusicStylesFragment;
import com.bravelin.view.fragment.user.onboarding.LoginOnboardingBaseFragment;
import com.squareup.otto.Subscribe;

import java.util.HashMap;

public class LoginOnboardingTabsPagerAdapter extends ReferencedFragmentStatePagerAdapter implements StatProviderPagerAdapter {

    /**
     * Maps each mode to its ordered step ids. A mode names the permission step still to show, so
     * the Location entry lists only the location step before music styles.
     */
    private static final HashMap<Integer, Integer[]> PATHS = new HashMap<>();
    static {
        PATHS.put(Modes.All, new Integer[]{
                Steps.Location,
                Steps.Notifications,
                Steps.MusicStyles
        });
        PATHS.put(Modes.Location, new Integer[]{
                Steps.Location,
                Steps.MusicStyles
        });
        PATHS.put(Modes.Notifications, new Integer[]{
                Steps.Notifications,
                Steps.MusicStyles
        });
        PATHS.put(Modes.None, new Integer[]{
                Steps.MusicStyles
        });
    }
    /**
     * Starts at 0, which is Modes.All, so before setMode runs the pager shows all three steps.
     */
    private int mode;


    public static final class Steps {

        public static final int Unknown = -1;
        public static final int Notifications = 2;
        public static final int Location = 1;
        public static final int MusicStyles = 3;

    }


    public static final class Modes {

        public static final int All = 0;
        public static final int None = 3;
        /**
         * These reuse the step ids, so the Location mode is 1 and the Notifications mode is 2.
         */
        public static final int Location = Steps.Location;
        public static final int Notifications = Steps.Notifications;

    }


    public LoginOnboardingTabsPagerAdapter(@NonNull FragmentManager fm) {

        super(fm);
    }


    /**
     * Both permissions granted gives None. Only notifications granted gives Location, the step
     * still needed; only location granted gives Notifications; neither gives All. Example:
     * notifications true and location false select Location, with path [Location, MusicStyles] and
     * two pages.
     */
    public void setMode(@NonNull Context context) {
        boolean notifications = NotificationsPermissionManager.hasNotificationPermission(context);
        boolean location = LocationPermissionHelper.hasLocationPermission(context);
        mode = notifications && location ? Modes.None : notifications ? Modes.Location : location ?  Modes.Notifications : Modes.All;
    }


    public HashMap<Integer, Integer[]> getPaths() {
        return PATHS;
    }


    public Integer[] getPath() {
        return getPaths().get(mode);
    }


    /**
     * Returns -1 for a negative position or one past the end of the path.
     */
    public int getStepId(int position) {
        if( position < 0 ) return Steps.Unknown;
        Integer[] path = getPath();
        if( position >= path.length ) return Steps.Unknown;
        return path[position];
    }


    @Override
    public long getItemId(int position) {
        return (long) getStepId(position);
    }


    /**
     * Index of stepId in the current path, or -1. For example, MusicStyles sits at 2 under All and
     * at 0 under None.
     */
    public int getStepIndex(int stepId) {
        Integer[] path = getPath();
        for( int i = 0; i < path.length; ++ i )
            if( path[i] == stepId )
                return i;
        return -1;
    }


    /**
     * Label resource for the forward button. The last page always reads save. A permission page
     * reads next once its permission is held, and otherwise the permission button text, which the
     * location and notification steps share. Example: under All, position 0 without location
     * permission returns the permission text, and position 2 returns save.
     */
    @StringRes
    public int getNextText(@NonNull Activity activity, int position) {
        if( position == getCount() - 1 )
            return R.string.action_save;
        int stepId = getStepId(position);
        if( stepId == Steps.Location ) {
            // The permission is checked again here instead of being read from mode, so granting it
            // while on the page changes the label without a mode change.
            if( LocationPermissionHelper.hasLocationPermission(activity) )
                return R.string.action_next;
            return R.string.onboarding_step_01_button;
        }
        else if( stepId == Steps.Notifications ) {
            if( NotificationsPermissionManager.hasNotificationPermission(activity) )
                return R.string.action_next;
            return R.string.onboarding_step_01_button;
        }
        return R.string.action_next;
    }


    @Override
    public Fragment getItem(int position) {
        Integer[] path = getPath();
        // Positions past the end of the path get a placeholder fragment.
        if( path.length <= position )
            return new EmptyFragment();
        switch( path[position] ) {
            case Steps.Notifications:
                return LoginOnboarding02NotificationsFragment.instance();
            case Steps.Location:
                return LoginOnboarding01LocationFragment.instance();
            case Steps.MusicStyles:
                return LoginOnboarding03MusicStylesFragment.instance();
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
        // after a mode change.
        return PagerAdapter.POSITION_NONE;
    }


    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

        // After the base class handles the item, the fragment is also removed from its parent
        // manager, but only while it is still added; the commit runs asynchronously.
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
        transaction.commit();
    }


    /**
     * Returns the fragment at this position as an onboarding page, or null when the base adapter
     * has none there or it is of another type.
     */
    public LoginOnboardingBaseFragment getBaseFragment(int position) {

        Fragment fragment = getFragment(position);
        if( fragment == null )
            return null;
        if( !(fragment instanceof LoginOnboardingBaseFragment) )
            return null;
        return (LoginOnboardingBaseFragment) fragment;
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
     * Immutable holders for a button label resource id and a progress flag.
     */
    public static class ButtonTextRequest { private final int text; public ButtonTextRequest(int text) { this.text = text; } public int getTextResId() { return text; } }
    public static class ButtonProgressRequest { private final boolean showProgress; public ButtonProgressRequest(boolean showProgress) { this.showProgress = showProgress; } public boolean isProgressVisible() { return showProgress; } }


    /**
     * Otto delivers LoginSession events here once the adapter is registered on a bus; the handler
     * takes no action.
     */
    @Subscribe
    public void onData(LoginSession session) {}


}
