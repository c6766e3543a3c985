/*
 * Decides which stored change items to show. It owns the persisted state, the repository that
 * downloads changes and the scheduler that polls for them. getForScreen and getUpdateRequired read
 * the cached database list, which onData and onSessionChanged reset to null so the next call
 * reloads it.
 */
package com.bravelin.changes;

import android.text.TextUtils;

import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.data.ChangeItem;
import com.bravelin.bus.BusProvider;
import com.bravelin.bus.MainThreadBus;
import com.bravelin.db.realm.changes.ChangesDatabase;
import com.bravelin.session.Session;
import com.bravelin.tools.AppLanguage;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;

/**
 * Singleton that filters change items for display. data caches the database query until the
 * repository posts RequestChangesViewUpdate or the session changes.
 */
public class ChangesManager
{
    private static ChangesManager THIS = null;

    private final MainThreadBus bus = BusProvider.instance();
    private final ChangesState state;
    private final ChangesRepository repository;
    private final ChangesScheduler scheduler;

    private ArrayList<ChangeItem> data = null;

    public static ChangesManager instance()
    {
        if(THIS == null)
        {
            THIS = new ChangesManager();
        }

        return THIS;
    }

    private ChangesManager()
    {
        state = new ChangesState();
        repository = new ChangesRepository(bus);
        scheduler = new ChangesScheduler(bus);

        // The first check fires at once on the scheduler thread and is handed to the main thread
        // by MainThreadBus; it reaches the repository only if register() has run by then.
        scheduler.scheduleChecker();
    }

    /**
     * Registers the repository too, so RequestGet events from getFromAPI or the scheduler have a
     * handler.
     */
    public void register()
    {
        if(repository != null)
        {
            bus.register(this.repository);
        }
        bus.register(this);
    }

    public void unregister()
    {
        bus.unregister(this);

        if(this.repository != null)
        {
            bus.unregister(this.repository);
        }
    }

    public ChangesState getState()
    {
        return state;
    }

    public void getFromAPI()
    {
        // The background flag stays false, so this is a foreground request.
        bus.post(new ChangesRepository.RequestGet());
    }

    public void clear()
    {
        state.clear();
    }

    /**
     * Posted by the repository after a successful update; dropping the cache makes the next read
     * query the database again.
     */
    @Subscribe
    public void onData(ChangesRepository.RequestChangesViewUpdate event)
    {
        data = null;
    }

    public void onSessionChanged(LoginResponse currentSession)
    {
        state.onSessionChanged(currentSession);
        data = null;
    }

    public void setRead(Collection<Integer> id_groups)
    {
        // On a fresh install the given ids are ignored: every group id in the database is marked
        // read and the flag is cleared, so later getForScreen calls switch from new-install items
        // to regular ones.
        if(state.isFreshInstall())
        {
            id_groups = ChangesDatabase.instance().getGroupIds();
            state.setRead(id_groups);
            state.setFreshInstall(false);
            return;
        }

        state.setRead(id_groups);
    }

    /**
     * Keeps items that are not update-required, not in the read set, and whose from/to window
     * contains now. On a fresh install only new-install items pass, whatever the screen. Otherwise
     * new-install items are dropped, and an item that lists screens passes only when screen is
     * non-empty and in its list; for example, an item with screens set is skipped when screen is
     * null.
     */
    public ArrayList<ChangeItem> getForScreen(String screen)
    {
        if(this.data == null)
        {
            this.data = get();
        }

        ArrayList<ChangeItem> r = new ArrayList<>();

        if(this.data != null && !this.data.isEmpty())
        {
            HashSet<Integer> read = state.getRead();
            // Current time in epoch milliseconds, compared against group_from and group_to.
            long now = Calendar.getInstance().getTime().getTime();
            boolean forFreshInstalls = state.isFreshInstall();

            for(ChangeItem d : this.data)
            {
                if(d == null)
                {
                    continue;
                }

                if(d.group_update_required || read.contains(d.group_id))
                {
                    continue;
                }

                if(d.group_from != null && d.group_from.getTime() > now)
                {
                    continue;
                }

                if(d.group_to != null && d.group_to.getTime() < now)
                {
                    continue;
                }

                if(forFreshInstalls)
                {
                    if(!d.group_new_install)
                    {
                        continue;
                    }
                }
                else
                {
                    if(d.group_new_install)
                    {
                        continue;
                    }

                    // An empty screen list means the item may show on any screen.
                    if(!TextUtils.isEmpty(d.group_screens))
                    {
                        if(TextUtils.isEmpty(screen))
                        {
                            continue;
                        }
                        else
                        if(!d.containsScreen(screen))
                        {
                            continue;
                        }
                    }
                }

                r.add(d);
            }
        }

        return r;
    }

    /**
     * Returns update-required items whose window satisfies from <= now <= to, treating null bounds
     * as open; unlike getForScreen it ignores the read set and the fresh-install flag.
     */
    public ArrayList<ChangeItem> getUpdateRequired()
    {
        if(this.data == null)
        {
            this.data = get();
        }

        ArrayList<ChangeItem> r = new ArrayList<>();

        if(this.data != null && !this.data.isEmpty())
        {
            long now = Calendar.getInstance().getTime().getTime();

            for(ChangeItem d : this.data)
            {
                if(d != null &&
                   d.group_update_required)
                {
                    if(d.group_from == null ||
                       d.group_from.getTime() <= now)
                    {
                        if(d.group_to == null ||
                           d.group_to.getTime() >= now)
                        {
                            r.add(d);
                        }
                    }
                }
            }
        }

        return r;
    }

    private static ArrayList<ChangeItem> get()
    {
        // Queries the database using whether a session exists and the two-letter language, then
        // converts the rows to ChangeItem objects.
        return ChangesDatabase.convertItems(ChangesDatabase.instance()
                                                           .getAdapterQuery(1023,
                                                                            Session.instance().exists(),
                                                                            AppLanguage.getTwoLetter()));
    }
}
