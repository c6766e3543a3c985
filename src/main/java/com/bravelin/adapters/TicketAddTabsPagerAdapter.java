/*
 * Drives a pager of ticket-adding steps whose page sequence depends on the chosen method: scan,
 * claim code or upload, each identified by a string resource id. PATHS maps each method to its
 * ordered step ids, and getCount, getItem and getItemId all read the path for the current type.
 * The type changes through setType, either directly or through onData when a TicketAddSession
 * arrives via an Otto @Subscribe handler. A real change calls notifyDataSetChanged, and because
 * getItemPosition returns POSITION_NONE, every page is then rebuilt. The nested request classes
 * only hold values for page transitions, button text and button progress.
 */
package com.bravelin.adapters;

import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bravelin.R;
import com.bravelin.api.contracts.TicketAddSession;
import com.bravelin.stats.StatProviderPagerAdapter;
import com.bravelin.tools.ui.ReferencedFragmentStatePagerAdapter;
import com.bravelin.view.fragment.EmptyFragment;
import com.bravelin.view.fragment.tickets.TicketAdd01ScanFragment;
import com.bravelin.view.fragment.tickets.TicketAdd02CodeFragment;
import com.bravelin.view.fragment.tickets.TicketAdd03EventFragment;
import com.bravelin.view.fragment.tickets.TicketAdd04UploadFragment;
import com.bravelin.view.fragment.tickets.TicketAddBaseFragment;
import com.squareup.otto.Subscribe;

import java.util.HashMap;

public class TicketAddTabsPagerAdapter extends ReferencedFragmentStatePagerAdapter implements StatProviderPagerAdapter {

    /**
     * Holds the chosen method's string resource id; it starts at 0, which is not a key in PATHS.
     */
    private int type;

    /**
     * Keyed by the same string resource ids as PATHS, giving each method its category icon.
     */
    private static final HashMap<Integer, Integer> TYPE_ICONS = new HashMap<>();
    /**
     * The order in each array is the page order; for example, scan gives two pages (Scan, then
     * Event) and claim gives a single Claim page.
     */
    private static final HashMap<Integer, Integer[]> PATHS;

    static {
        TYPE_ICONS.put(R.string.ticket_add_scan_code, R.drawable.ic_ticket_add_category_scan_24dp);
        TYPE_ICONS.put(R.string.ticket_add_claim_code, R.drawable.ic_ticket_add_category_claim_24dp);
        TYPE_ICONS.put(R.string.ticket_add_upload, R.drawable.ic_ticket_add_category_upload_24dp);

        PATHS = new HashMap<>();
        PATHS.put(R.string.ticket_add_scan_code, new Integer[]{Steps.Scan, Steps.Event});
        PATHS.put(R.string.ticket_add_claim_code, new Integer[]{Steps.Claim});
        PATHS.put(R.string.ticket_add_upload, new Integer[]{Steps.Upload, Steps.Event});
    }

    public int getType() {
        return type;
    }

    /**
     * The type arrives as text: it is trimmed and parsed to an int, and a non-numeric value
     * returns null, as does an id with no icon in the map.
     */
    public static Integer getTypeIconByType(String type) {
        if (TextUtils.isEmpty(type)) return null;
        try {
            return TYPE_ICONS.get(Integer.valueOf(type.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public TicketAddTabsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setType(int type) {
        // Setting the same type again returns early and avoids rebuilding every page.
        if (this.type == type) return;

        this.type = type;
        notifyDataSetChanged();
    }

    public HashMap<Integer, Integer[]> getPaths() {
        return PATHS;
    }

    public Integer[] getPath() {
        // Returns null for a type that is not in PATHS, including the initial 0; getCount,
        // getStepId and getItem dereference the result, so a valid type must be set before the
        // pager asks for pages.
        return getPaths().get(type);
    }

    public int getStepId(int position) {
        // Negative positions and positions past the path end map to Steps.Unknown (-1).
        if (position < 0) return Steps.Unknown;
        Integer[] path = getPath();
        if (position >= path.length) return Steps.Unknown;

        return path[position];
    }

    @Subscribe
    public void onData(TicketAddSession result) {
        setType(result.getType());
    }

    @Override
    public long getItemId(int position) {
        // Combines the type and the step, so the same step under two methods gets different ids; a
        // position past the path end contributes -1.
        return type * 100 + getStepId(position);
    }

    @Override
    public Fragment getItem(int position) {
        Integer[] path = getPath();
        // Positions past the path end get a blank EmptyFragment.
        if (path.length <= position) return new EmptyFragment();

        // Fragments are chosen by step id, not by position: Scan gives the 01 fragment, Event the
        // 03, Claim the 02 and Upload the 04.
        switch (path[position]) {
            case Steps.Scan:
                return TicketAdd01ScanFragment.instance();
            case Steps.Event:
                return TicketAdd03EventFragment.instance();
            case Steps.Claim:
                return TicketAdd02CodeFragment.instance();
            case Steps.Upload:
                return TicketAdd04UploadFragment.instance();
        }

        return new EmptyFragment();
    }

    @Override
    public int getCount() {
        return getPath().length;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // After the superclass handles the page, a fragment that is still added is also removed
        // from its fragment manager with its own transaction.
        super.destroyItem(container, position, object);

        // Removes the fragment from its fragment manager
        if (position <= getCount() && object != null && object instanceof Fragment) {
            Fragment f = (Fragment) object;
            if (f.isAdded()) {
                FragmentManager fm = f.getParentFragmentManager();
                if (fm != null) {
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.remove(f);
                    transaction.commit();
                }
            }
        }
    }

    public TicketAddBaseFragment getBaseFragment(int position) {
        // Returns null when no fragment is referenced at that position or when it is not a
        // TicketAddBaseFragment.
        Fragment f = getFragment(position);
        if (f == null) return null;
        if (!(f instanceof TicketAddBaseFragment)) return null;
        return (TicketAddBaseFragment) f;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and recreate every page on notifyDataSetChanged,
        // which is how a type change swaps the whole step sequence.
        return POSITION_NONE;
    }

    /**
     * Step ids used in PATHS; Unknown is returned for positions outside the current path.
     */
    public static final class Steps {
        public static final int Unknown = -1;
        public static final int Scan = 1;
        public static final int Event = 2;
        public static final int Claim = 3;
        public static final int Upload = 4;
    }

    public static class TransitionRequest {
        private final int increment;
        private final boolean animate;

        public TransitionRequest(int increment) {
            // Animation defaults to true when it is not specified.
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

    public static class ButtonTextRequest {
        private final int text;

        public ButtonTextRequest(int textResId) {
            this.text = textResId;
        }

        public int getTextResId() {
            return text;
        }
    }

    public static class ButtonProgressRequest {
        private final boolean showProgress;
        private final int percentage;

        public ButtonProgressRequest(boolean show) {
            // The percentage defaults to -1 when only visibility is given.
            this(show, -1);
        }

        public ButtonProgressRequest(boolean show, int percentage) {
            this.showProgress = show;
            this.percentage = percentage;
        }

        public boolean isProgressVisible() {
            return showProgress;
        }

        public int getPercentage() {
            return percentage;
        }
    }
}
