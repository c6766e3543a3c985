/*
 * Drives the registration pager, whose steps depend on the registration session and the stored
 * user session. setMode checks whether onboarding is already completed and whether an install
 * reason and source exist, and picks one of four modes. Each mode keys a static array of step ids,
 * and page count, step lookup and fragment creation read that array. Every path ends with the name
 * and photo steps; the install reason and source steps come first only when still needed.
 * getItemPosition reports every page as gone, so setMode followed by a pager notification rebuilds
 * the pages.
 */
package com.bravelin.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import com.bravelin.api.contracts.LoginSession;
import com.bravelin.api.contracts.RegisterSession;
import com.bravelin.session.Session;
import com.bravelin.stats.StatProviderPagerAdapter;
import com.bravelin.tools.ui.ReferencedFragmentStatePagerAdapter;
import com.bravelin.view.fragment.EmptyFragment;
import com.bravelin.view.fragment.user.register.LoginRegister01NameFragment;
import com.bravelin.view.fragment.user.register.LoginRegister02AgeFragment;
import com.bravelin.view.fragment.user.register.LoginRegister02PhotoFragment;
import com.bravelin.view.fragment.user.register.LoginRegister03GenderFragment;
import com.bravelin.view.fragment.user.register.LoginRegister04CityFragment;
import com.bravelin.view.fragment.user.register.LoginRegister06InstallReasonFragment;
import com.bravelin.view.fragment.user.register.LoginRegister07InstallSourceFragment;
import com.bravelin.view.fragment.user.register.LoginRegisterBaseFragment;
import com.squareup.otto.Subscribe;

import java.util.HashMap;

public class LoginRegisterTabsPagerAdapter extends ReferencedFragmentStatePagerAdapter implements StatProviderPagerAdapter {

    /**
     * Position i of the chosen array is page i, so order here is page order; in ALL, reason comes
     * before source.
     */
    private static final HashMap<Integer, Integer[]> PATHS = new HashMap<>();
    static {
        PATHS.put(Modes.ALL, new Integer[]{
                Steps.InstallReason,
                Steps.InstallSource,
                Steps.Name,
                Steps.Photo
        });
        PATHS.put(Modes.REASON, new Integer[]{
                Steps.InstallReason,
                Steps.Name,
                Steps.Photo
        });
        PATHS.put(Modes.SOURCE, new Integer[]{
                Steps.InstallSource,
                Steps.Name,
                Steps.Photo
        });
        PATHS.put(Modes.NONE, new Integer[]{
                Steps.Name,
                Steps.Photo
        });
    }
    /**
     * The default 0 equals Modes.ALL, so before setMode the pager lists all four steps.
     */
    private int mode;


    public static final class Steps {

        public static final int Unknown = -1;
        public static final int Name = 1;
        public static final int Age = 2;
        public static final int Gender = 3;
        public static final int City = 4;
        public static final int Photo = 5;
        public static final int InstallSource = 7;
        public static final int InstallReason = 6;

    }


    public static final class Modes {

        public static final int ALL = 0;
        public static final int NONE = 3;
        public static final int SOURCE = 1;
        public static final int REASON = 2;

    }


    public LoginRegisterTabsPagerAdapter(@NonNull FragmentManager fm) {

        super(fm);
    }


    /**
     * Completed onboarding, or both answers present, gives NONE. Example: reason present, source
     * missing and onboarding not completed gives SOURCE, with path [InstallSource, Name, Photo]
     * and three pages. The non-short-circuit | and & on plain boolean locals give the same result
     * as || and &&.
     */
    public void setMode(@NonNull RegisterSession registration) {
        // && stops at exists(), so nothing on the session is read unless a session exists. get()
        // is reached only when getOnboardingCompleted() is false, and either flag counts as
        // completed.
        boolean completed = Session.instance().exists() && (Session.instance().getOnboardingCompleted() || Session.instance().get().onboarding_completed);
        boolean reason = registration.hasReason();
        boolean source = registration.hasSource();
        // Each mode names the step that is still missing
        mode = completed | (reason & source) ? Modes.NONE : source ? Modes.REASON : reason ? Modes.SOURCE : Modes.ALL;
    }


    public HashMap<Integer, Integer[]> getPaths() {
        return PATHS;
    }


    public Integer[] getPath() {
        return getPaths().get(mode);
    }


    /**
     * Returns -1 for negative positions and for positions past the end of the current path.
     */
    public int getStepId(int position) {
        if( position < 0 ) return Steps.Unknown;
        Integer[] path = getPath();
        if( position >= path.length ) return Steps.Unknown;
        return path[position];
    }


    @Override
    public long getItemId(int position) {
        // Item ids are the step ids, for example 6 for the install-reason page.
        return (long) getStepId(position);
    }


    /**
     * Linear scan for stepId; returns -1 when the current path omits it, as InstallReason is
     * omitted under SOURCE.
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
        // Positions at or past the path length get a placeholder fragment.
        if( path.length <= position )
            return new EmptyFragment();
        // Each step id builds its own fragment; any other id falls to the placeholder.
        switch( path[position] ) {
            case Steps.Name:
                return LoginRegister01NameFragment.instance();
            case Steps.Age:
                return LoginRegister02AgeFragment.instance();
            case Steps.Gender:
                return LoginRegister03GenderFragment.instance();
            case Steps.City:
                return LoginRegister04CityFragment.instance();
            case Steps.Photo:
                return LoginRegister02PhotoFragment.instance();
            case Steps.InstallSource:
                return LoginRegister07InstallSourceFragment.instance();
            case Steps.InstallReason:
                return LoginRegister06InstallReasonFragment.instance();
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

        // Every page is treated as gone on notifyDataSetChanged, so a mode change rebuilds all
        // pages.
        return PagerAdapter.POSITION_NONE;
    }


    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

        // After the base class handles the item, the fragment is also removed through its parent
        // manager, but only while it is still added.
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
        // commit queues the removal, and it runs when the manager processes its pending
        // transactions.
        transaction.commit();
    }


    /**
     * Returns the fragment at this position as a registration page, or null when none exists there
     * or it is of another type.
     */
    public LoginRegisterBaseFragment getBaseFragment(int position) {

        Fragment fragment = getFragment(position);
        if( fragment == null )
            return null;
        if( !(fragment instanceof LoginRegisterBaseFragment) )
            return null;
        return (LoginRegisterBaseFragment) fragment;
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
     * Immutable holders for a button label resource id and a progress-visible flag.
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
