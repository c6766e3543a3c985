/*
 * Drives an onboarding ViewPager whose page order depends on a chosen reason and three flags. A
 * static block builds one table that maps each reason to an ordered array of page ids. It also
 * builds seven filtered copies that drop the location, friends and meet pages in every
 * combination. getPaths picks a table from the flags, and getPath looks up the current reason's
 * array in it. getCount, getItem, getItemId and getItemPosition all read that array, so each
 * setter calls notifyDataSetChanged to make the pager query them again.
 */
package com.bravelin.adapters;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.bravelin.view.fragment.EmptyFragment;
import com.bravelin.view.fragment.onboarding.Onboarding1WelcomeFragment;
import com.bravelin.view.fragment.onboarding.Onboarding2MusicStylesFragment;
import com.bravelin.view.fragment.onboarding.Onboarding3ArtistsFragment;
import com.bravelin.view.fragment.onboarding.Onboarding4LocationFragment;
import com.bravelin.view.fragment.onboarding.Onboarding5GameFragment;
import com.bravelin.view.fragment.onboarding.Onboarding6MeetFragment;
import com.bravelin.view.fragment.onboarding.Onboarding7FriendsFragment;
import com.bravelin.view.fragment.onboarding.Onboarding8ClaimFragment;
import com.bravelin.view.fragment.onboarding.Onboarding9EndFragment;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class OnboardingTabsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Page ids are both the values inside the path arrays and the keys of the path tables. They
     * also feed getItemId, so keeping them distinct and below 100 keeps ids from different reasons
     * apart.
     */
    public static final int ID_WELCOME = 0;
    public static final int ID_MUSIC = 1;
    public static final int ID_ARTISTS = 2;
    public static final int ID_LOCATION = 3;
    public static final int ID_GAMES = 4;
    public static final int ID_MEET = 5;
    public static final int ID_FRIENDS = 6;
    public static final int ID_CLAIM = 7;
    public static final int ID_END = 8;
    /**
     * Returned for positions or objects that match no page. It is also the starting reason and the
     * key of the one-page fallback path.
     */
    public static final int ID_UNKNOWN = -1;

    /**
     * The current path key. It starts at ID_UNKNOWN, so the pager first shows only the welcome
     * page, with getCount returning 1.
     */
    private int reason = ID_UNKNOWN;
    /**
     * All three flags start false, so the first table chosen is
     * PATHS_NO_LOCATION_NO_FRIENDS_NOT_ADULT.
     */
    private boolean location = false;
    private boolean friends = false;
    private boolean isAdult = false;

    /**
     * The base table has six keys: ID_UNKNOWN, ID_GAMES, ID_LOCATION, ID_ARTISTS, ID_MUSIC and
     * ID_MEET. No other reason has an entry.
     */
    private static final Hashtable<Integer, Integer[]> PATHS;
    private static final Hashtable<Integer, Integer[]> PATHS_NO_LOCATION;
    private static final Hashtable<Integer, Integer[]> PATHS_NO_FRIENDS;
    private static final Hashtable<Integer, Integer[]> PATHS_NO_LOCATION_NO_FRIENDS;

    /**
     * These tables leave out the meet page and are chosen when isAdult is false.
     */
    private static final Hashtable<Integer, Integer[]> PATHS_NOT_ADULT;
    private static final Hashtable<Integer, Integer[]> PATHS_NO_LOCATION_NOT_ADULT;
    private static final Hashtable<Integer, Integer[]> PATHS_NO_FRIENDS_NOT_ADULT;
    private static final Hashtable<Integer, Integer[]> PATHS_NO_LOCATION_NO_FRIENDS_NOT_ADULT;

    static {
        // The capacity matches the six reason entries put below.
        int mapSize = 6;
        PATHS = new Hashtable<>(mapSize);
        // Fallback path holding only the welcome page. No filter removes welcome, so every derived
        // table keeps this entry unchanged.
        PATHS.put(ID_UNKNOWN, new Integer[] {
                ID_WELCOME,
        });
        // For this reason, claim and games come right after welcome. With 9 ids it is the longest
        // path and the only one that contains ID_CLAIM.
        PATHS.put(ID_GAMES, new Integer[] {
                ID_WELCOME,
                ID_CLAIM,
                ID_GAMES,
                ID_MUSIC,
                ID_ARTISTS,
                ID_LOCATION,
                ID_MEET,
                ID_FRIENDS,
                ID_END
        });
        PATHS.put(ID_LOCATION, new Integer[] {
                ID_WELCOME,
                ID_MEET,
                ID_MUSIC,
                ID_ARTISTS,
                ID_LOCATION,
                ID_GAMES,
                ID_FRIENDS,
                ID_END
        });
        PATHS.put(ID_ARTISTS, new Integer[] {
                ID_WELCOME,
                ID_GAMES,
                ID_MUSIC,
                ID_ARTISTS,
                ID_LOCATION,
                ID_MEET,
                ID_FRIENDS,
                ID_END
        });
        PATHS.put(ID_MUSIC, new Integer[] {
                ID_WELCOME,
                ID_MUSIC,
                ID_ARTISTS,
                ID_LOCATION,
                ID_GAMES,
                ID_MEET,
                ID_FRIENDS,
                ID_END
        });
        // Same order as the music path; only the key differs, which still changes the getItemId
        // values.
        PATHS.put(ID_MEET, new Integer[] {
                ID_WELCOME,
                ID_MUSIC,
                ID_ARTISTS,
                ID_LOCATION,
                ID_GAMES,
                ID_MEET,
                ID_FRIENDS,
                ID_END
        });

        // Each derived table copies every key of PATHS, keeps the array order and drops only the
        // excluded ids. For example, the games path without location becomes WELCOME, CLAIM,
        // GAMES, MUSIC, ARTISTS, MEET, FRIENDS, END.
        PATHS_NO_LOCATION = new Hashtable<>(PATHS.size());
        for (Map.Entry<Integer, Integer[]> entry : PATHS.entrySet()) {
            ArrayList<Integer> aux = new ArrayList<>();
            for (Integer id : entry.getValue()) {
                // Comparing an Integer with an int constant unboxes it, so this is a value
                // comparison, not a reference one.
                if (id != ID_LOCATION) {
                    aux.add(id);
                }
            }
            PATHS_NO_LOCATION.put(entry.getKey(), aux.toArray(new Integer[aux.size()]));
        }

        PATHS_NO_FRIENDS = new Hashtable<>(PATHS.size());
        for (Map.Entry<Integer, Integer[]> entry : PATHS.entrySet()) {
            ArrayList<Integer> aux = new ArrayList<>();
            for (Integer id : entry.getValue()) {
                if (id != ID_FRIENDS) {
                    aux.add(id);
                }
            }
            PATHS_NO_FRIENDS.put(entry.getKey(), aux.toArray(new Integer[aux.size()]));
        }

        PATHS_NO_LOCATION_NO_FRIENDS = new Hashtable<>(PATHS.size());
        for (Map.Entry<Integer, Integer[]> entry : PATHS.entrySet()) {
            ArrayList<Integer> aux = new ArrayList<>();
            for (Integer id : entry.getValue()) {
                if (id != ID_FRIENDS && id != ID_LOCATION) {
                    aux.add(id);
                }
            }
            PATHS_NO_LOCATION_NO_FRIENDS.put(entry.getKey(), aux.toArray(new Integer[aux.size()]));
        }

        PATHS_NOT_ADULT = new Hashtable<>(PATHS.size());
        for (Map.Entry<Integer, Integer[]> entry : PATHS.entrySet()) {
            ArrayList<Integer> aux = new ArrayList<>();
            for (Integer id : entry.getValue()) {
                if (id != ID_MEET) {
                    aux.add(id);
                }
            }
            PATHS_NOT_ADULT.put(entry.getKey(), aux.toArray(new Integer[aux.size()]));
        }

        PATHS_NO_LOCATION_NOT_ADULT = new Hashtable<>(PATHS.size());
        for (Map.Entry<Integer, Integer[]> entry : PATHS.entrySet()) {
            ArrayList<Integer> aux = new ArrayList<>();
            for (Integer id : entry.getValue()) {
                if (id != ID_LOCATION && id != ID_MEET) {
                    aux.add(id);
                }
            }
            PATHS_NO_LOCATION_NOT_ADULT.put(entry.getKey(), aux.toArray(new Integer[aux.size()]));
        }

        PATHS_NO_FRIENDS_NOT_ADULT = new Hashtable<>(PATHS.size());
        for (Map.Entry<Integer, Integer[]> entry : PATHS.entrySet()) {
            ArrayList<Integer> aux = new ArrayList<>();
            for (Integer id : entry.getValue()) {
                if (id != ID_FRIENDS && id != ID_MEET) {
                    aux.add(id);
                }
            }
            PATHS_NO_FRIENDS_NOT_ADULT.put(entry.getKey(), aux.toArray(new Integer[aux.size()]));
        }

        // All three exclusions apply here. The games path, for example, shrinks from 9 ids to 6:
        // WELCOME, CLAIM, GAMES, MUSIC, ARTISTS, END.
        PATHS_NO_LOCATION_NO_FRIENDS_NOT_ADULT = new Hashtable<>(PATHS.size());
        for (Map.Entry<Integer, Integer[]> entry : PATHS.entrySet()) {
            ArrayList<Integer> aux = new ArrayList<>();
            for (Integer id : entry.getValue()) {
                if (id != ID_FRIENDS && id != ID_LOCATION && id != ID_MEET) {
                    aux.add(id);
                }
            }
            PATHS_NO_LOCATION_NO_FRIENDS_NOT_ADULT.put(entry.getKey(), aux.toArray(new Integer[aux.size()]));
        }
    }

    public OnboardingTabsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Choose one path reason
     */
    public void setReason(int reason) {
        // An unchanged reason returns early, so the pager is not refreshed for nothing. The two
        // toggles below follow the same pattern.
        if (this.reason == reason) {
            return;
        }
        this.reason = reason;
        // The pager then reads getCount again and calls getItemPosition for its live fragments,
        // which now resolve against the new path.
        notifyDataSetChanged();
    }

    /**
     * Hide or show location fragment
     */
    public void toggleLocation(boolean location) {
        if (this.location == location) {
            return;
        }
        this.location = location;
        notifyDataSetChanged();
    }

    /**
     * Hide or show friends fragment
     */
    public void toggleFriends(boolean friends) {
        if (this.friends == friends) {
            return;
        }
        this.friends = friends;
        notifyDataSetChanged();
    }

    /**
     * Picks one of the eight tables by the three flags. Each combination is tested once, and the
     * final return covers the case where all three are false.
     */
    public Hashtable<Integer, Integer[]> getPaths() {
        if (location && friends && isAdult) {
           return PATHS;
        }

        if (location && !friends && isAdult) {
            return PATHS_NO_FRIENDS;
        }

        if (!location && friends && isAdult) {
            return PATHS_NO_LOCATION;
        }

        if (location && friends && !isAdult) {
            return PATHS_NOT_ADULT;
        }

        if (!location && !friends && isAdult) {
            return PATHS_NO_LOCATION_NO_FRIENDS;
        }

        if (location && !friends && !isAdult) {
            return PATHS_NO_FRIENDS_NOT_ADULT;
        }

        if (!location && friends && !isAdult) {
            return PATHS_NO_LOCATION_NOT_ADULT;
        }

        return PATHS_NO_LOCATION_NO_FRIENDS_NOT_ADULT;
    }

    /**
     * static id order for each item for reason
     */
    public Integer[] getPath() {
        // Returns null when reason is not one of the six keys, because Hashtable.get yields null
        // for a missing key.
        return getPaths().get(reason);
    }

    /**
     * Get id set on PATH static list
     */
    public int getItemStaticId(int position) {
        // Both ends are checked, so an out-of-range position maps to ID_UNKNOWN instead of
        // indexing the array.
        if (position < 0) {
            return ID_UNKNOWN;
        }
        Integer[] path = getPath();
        if (position >= path.length) {
            return ID_UNKNOWN;
        }
        return path[position];
    }

    /**
     * The reverse of getItem: maps a fragment instance back to its page id by class, whatever the
     * current path is.
     */
    public int getItemStaticId(Object object) {
        if (object instanceof Onboarding1WelcomeFragment) {
            return ID_WELCOME;
        }
        if (object instanceof Onboarding2MusicStylesFragment) {
            return ID_MUSIC;
        }
        if (object instanceof Onboarding3ArtistsFragment) {
            return ID_ARTISTS;
        }
        if (object instanceof Onboarding4LocationFragment) {
            return ID_LOCATION;
        }
        if (object instanceof Onboarding5GameFragment) {
            return ID_GAMES;
        }
        if (object instanceof Onboarding6MeetFragment) {
            return ID_MEET;
        }
        if (object instanceof Onboarding7FriendsFragment) {
            return ID_FRIENDS;
        }
        if (object instanceof Onboarding8ClaimFragment) {
            return ID_CLAIM;
        }
        if (object instanceof Onboarding9EndFragment) {
            return ID_END;
        }
        return ID_UNKNOWN;
    }

    @Override
    public long getItemId(int position) {
        Integer[] path = getPath();
        if (position >= 0 && path.length > position) {
            // Combines reason and page id so the same page gets a different id under each reason.
            // For example, reason ID_MUSIC (1) at position 2 holds ID_ARTISTS (2), giving 1*100+2
            // = 102; the welcome page of the ID_UNKNOWN path gives -100. FragmentPagerAdapter
            // builds its fragment tags from this value, so a new reason yields new tags.
            return reason * 100 + path[position];
        }
        return ID_UNKNOWN;
    }

    @Override
    public int getItemPosition(Object object) {
        // The pager calls this after notifyDataSetChanged. A fragment whose page is still in the
        // path keeps its instance and moves to its new index. POSITION_NONE makes the pager remove
        // it instead.
        int item = getItemStaticId(object);
        if (ID_UNKNOWN == item) {
            return POSITION_NONE;
        }

        Integer[] path = getPath();
        for (int i = 0; i < path.length; ++i) {
            // Integer compared with int unboxes, so this matches by value. Each id appears at most
            // once in a path, so the first match is the only one.
            if (path[i] == item) {
                return i;
            }
        }
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        Integer[] path = getPath();
        // A position past the end of the path gets an EmptyFragment placeholder rather than an
        // exception.
        if (path.length <= position) {
            return new EmptyFragment();
        }

        switch (path[position]) {
            case ID_WELCOME: {
                return new Onboarding1WelcomeFragment();
            }
            case ID_MUSIC: {
                return new Onboarding2MusicStylesFragment();
            }
            case ID_ARTISTS: {
                return new Onboarding3ArtistsFragment();
            }
            case ID_LOCATION: {
                return new Onboarding4LocationFragment();
            }
            case ID_GAMES: {
                return new Onboarding5GameFragment();
            }
            case ID_MEET: {
                return new Onboarding6MeetFragment();
            }
            case ID_FRIENDS: {
                return new Onboarding7FriendsFragment();
            }
            case ID_CLAIM: {
                return new Onboarding8ClaimFragment();
            }
            case ID_END: {
                return new Onboarding9EndFragment();
            }
            default: {
                return new EmptyFragment();
            }
        }
    }

    @Override
    public int getCount() {
        return getPath().length;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
        // After the superclass handles the fragment, it is also removed through its own
        // FragmentManager. This step is skipped when getFragmentManager returns null.
        if (position <= getCount()) {
            FragmentManager manager = ((Fragment) object).getFragmentManager();
            if (manager != null) {
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.remove((Fragment) object);
                transaction.commit();
            }
        }
    }

    public void setIsAdult(boolean isAdult) {
        // Like the toggles, this calls notifyDataSetChanged so the pager picks up the new path.
        this.isAdult = isAdult;
        notifyDataSetChanged();
    }
}
