/*
 * Downloads changelog updates when a RequestGet arrives on the bus and merges them into
 * ChangesDatabase. It sends the timestamp and language saved from the previous update, then
 * applies added changelogs, deleted groups and deleted records. Only when something changed does
 * it store the response timestamp and post RequestChangesViewUpdate, so ChangesManager drops its
 * cached list.
 */
package com.bravelin.changes;

import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.api.contracts.ChangelogResponse;
import com.bravelin.api.data.Changelog;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.db.realm.changes.ChangesDatabase;
import com.bravelin.session.Session;
import com.bravelin.tools.AppLanguage;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangesRepository
{
    /**
     * Bus that receives the update notice; ChangesManager passes in its MainThreadBus.
     */
    private final Bus bus;

    /**
     * Event asking for a changelog fetch; background is true only when ChangesScheduler posts it.
     */
    public static class RequestGet
    {
        private boolean background;

        public void setBackground(boolean background)
        {
            this.background = background;
        }

        public boolean isBackground()
        {
            return background;
        }
    }

    /**
     * Carries no data; its arrival alone tells subscribers the stored changes were updated.
     */
    public static class RequestChangesViewUpdate
    {

    }

    public ChangesRepository(Bus b)
    {
        this.bus = b;
    }

    @Subscribe
    public void onRequestGet(RequestGet event)
    {
        // Skips the request when the application context is not yet available.
        if(BaseApplication.getAppContext() == null)
        {
            return;
        }

        // Only the fifth argument varies per event: it carries the request's background flag.
        AppicClient client = AppicServiceGenerator.createService(AppicClient.class,
                                                                 Session.instance().getToken(),
                                                                 true,
                                                                 false,
                                                                 event.isBackground(),
                                                                 false);

        String language = AppLanguage.getTwoLetter();
        // Null until setLastRequest has saved a successful update.
        String lastRequestDateTime = formatTimestamp(ChangesManager.instance().getState().getLastRequestDateTime());

        // A saved language that differs from the current one, including null on the very first
        // request, sends the request without a timestamp.
        if(!TextUtils.equals(ChangesManager.instance().getState().getLastRequestLanguage(),
                             language))
        {
            //reset if language updated
            ChangesManager.instance().getState().clear();
            lastRequestDateTime = null;
        }

        Call<ChangelogResponse> call = client.changeLogGet(language,
                                                           lastRequestDateTime,
                                                           0,
                                                           null);

        // Runs asynchronously; Retrofit on Android delivers the callback on the main thread.
        call.enqueue(new Callback<ChangelogResponse>()
        {
            @Override
            public void onResponse(Call<ChangelogResponse> call, Response<ChangelogResponse> response)
            {
                if(response.isSuccessful())
                {
                    ChangelogResponse r = response.body();

                    if(r != null &&
                       bus != null)
                    {
                        // Stays false when the response holds no changes; the saved timestamp is
                        // then not advanced, and the next request repeats the same one.
                        boolean update = false;

                        if(r.changelogs != null &&
                           !r.changelogs.isEmpty())
                        {
                            update = true;

                            // Stored before the fresh-install check, so the database already holds
                            // these groups when setRead runs.
                            ChangesDatabase.instance().addAll(ChangesDatabase.convertItems(r.changelogs));

                            if(ChangesManager.instance().getState().isFreshInstall())
                            {
                                //mark changesets not meant for new installs as read
                                ArrayList<Integer> read = new ArrayList<>();

                                for(Changelog changeset : r.changelogs)
                                {
                                    if(changeset == null)
                                    {
                                        continue;
                                    }

                                    if(changeset.isNewInstall())
                                    {
                                        continue;
                                    }

                                    read.add(changeset.id);
                                }

                                // If every changeset targets new installs, the list is empty,
                                // setRead is not called and the fresh-install flag stays set.
                                if(!read.isEmpty())
                                {
                                    ChangesManager.instance().setRead(read);
                                }
                            }
                        }

                        if(r.deleted_ids != null &&
                           !r.deleted_ids.isEmpty())
                        {
                            update = true;
                            ChangesDatabase.instance().removeGroups(r.deleted_ids);
                        }

                        if(r.deleted_records_ids != null &&
                           !r.deleted_records_ids.isEmpty())
                        {
                            update = true;
                            ChangesDatabase.instance().remove(r.deleted_records_ids);
                        }

                        // Saves the server's timestamp, not the device clock, together with the
                        // language used for this request.
                        if(update)
                        {
                            //save last change request date time
                            ChangesManager.instance().getState().setLastRequest(r.timestamp,
                                                                                language);

                            //notify listeners about data update
                            bus.post(new RequestChangesViewUpdate());
                        }
                    }
                }
            }

            // Failures are ignored; the next scheduled tick or getFromAPI call retries with the
            // same saved timestamp.
            @Override
            public void onFailure(Call<ChangelogResponse> call, Throwable throwable)
            {

            }
        });
    }

    /**
     * Passes the stored value through unchanged.
     */
    private String formatTimestamp(String timestamp)
    {
        return timestamp;
    }
}
