/*
 * Prefetches data for highlighted events ahead of need. preload checks that a context exists and
 * that there is a connection, then fetches the highlighted list and collects the event IDs into a
 * set. A background task walks those IDs one by one, with a random pause between them. For each
 * event it fetches the details, and for events that are not past it also requests visitors,
 * photos, movies, related items, reviews, tickets and related pages without reading those
 * responses. The caller's DoneHandler gets onFailure when there is no context, no connection, no
 * IDs or a failed list call, and gets onDone(null) once the task finishes.
 */
package com.bravelin.api;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bravelin.adapters.MainMyEventsPagerAdapter;
import com.bravelin.api.contracts.EventsHighlightedV4Response;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.EventHighlighted;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.tools.AppLanguage;
import com.bravelin.tools.Connectivity;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.uil.ImageCachingListener;
import com.bravelin.uil.SmartImageLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class APIClientDataPreloader {

    private static final boolean PreloadImages = false;

    /**
     * Every request made by this instance uses this context and token; a null context makes
     * preload fail at once.
     */
    public APIClientDataPreloader(Context context, String token) {
        mContext = context;
        mToken = token;
    }

    private final Context mContext;
    private final String mToken;

    /**
     * The handler may be null; every path checks it before calling it. The result comes back
     * asynchronously, because the list call is enqueued and the details run on an AsyncTask.
     */
    public void preload(final DoneHandler<Void> handler) {
        Timber.i("Pre-loading");
        if (mContext == null) {
            if (handler != null) {
                handler.onFailure(null);
            }
            return;
        }
        // get highlighted events IDs
        if (Connectivity.hasAny(mContext)) {
            // The callback runs after the network reply, so the decision to start the detail task
            // happens later, not within preload.
            getEvents(mContext, mToken, new DoneHandler<Set<Integer>>() {
                @Override
                public void onDone(Set<Integer> data) {
                    if (mContext == null) {
                        if (handler != null) {
                            handler.onFailure(null);
                        }
                        return;
                    }
                    // An empty ID set counts as failure, so the detail task never starts with
                    // nothing to do.
                    if (data == null || data.isEmpty()) {
                        if (handler != null) {
                            handler.onFailure(null);
                        }
                        return;
                    }
                    // request their details
                    new GetEventsTask(handler).execute(data.toArray(new Integer[0]));
                }

                @Override
                public void onFailure(Throwable e) {
                    if (handler != null) {
                        handler.onFailure(e);
                    }
                }
            });
        } else {
            // With no connection nothing is requested and the caller is told of failure right
            // away.
            if (handler != null) {
                handler.onFailure(null);
            }
        }
    }

    /**
     * doInBackground runs on a worker thread, so its blocking execute() calls are allowed there;
     * onPostExecute then runs on the main thread, which is where the caller's handler is invoked.
     */
    private class GetEventsTask extends AsyncTask<Integer, Void, Void> {
        private final DoneHandler<Void> handler;

        public GetEventsTask(final DoneHandler<Void> handler) {
            this.handler = handler;
        }

        @Override
        protected Void doInBackground(Integer... integers) {
            if (integers == null) {
                return null;
            }
            // One client, built with the token, serves every ID in this run.
            final AppicClient client = AppicServiceGenerator.createServiceForBackground(AppicClient.class, mToken);
            for (Integer eventId : integers) {
                // Null IDs are skipped before the pause, so they cost no waiting time.
                if (eventId == null) {
                    continue;
                }
                // random delay of 2 to 17 seconds between prefetch requests
                try {
                    // nextInt(15000) yields 0 to 14999, so the pause is 2000 to 16999 ms. For
                    // example, a draw of 7300 waits 9.3 s, and ten IDs wait between 20 s and about
                    // 170 s in total.
                    Thread.sleep(2000 + new Random().nextInt(15000));
                } catch (InterruptedException e) {
                }
                // try to fetch
                try {
                    // execute() is synchronous: each request finishes before the next one starts,
                    // which keeps the requests strictly sequential.
                    Response<Event> response = client.getEvent(eventId, AppLanguage.getTwoLetter()).execute();
                    // A non-2xx reply skips this ID with no further requests.
                    if (response.isSuccessful()) {
                        Event event = response.body();
                        if (event != null) {
                            // Only events that are not past get the extra requests; their
                            // responses are discarded, because sending the request is the point
                            // here.
                            if (!event.isPast()) {
                                client.getEventVisitors(eventId, 100, false, "both", "both", 18, 200).execute();
                                client.getEventPhotos(eventId, 1).execute();
                                client.getEventPhotos(eventId, 2).execute();
                                client.getEventMovies(eventId, 1).execute();
                                client.getEventRelated(eventId).execute();
                                client.reviewGetPreviousEvents(eventId).execute();
                                client.getEventUserTickets(eventId).execute();
                                client.eventRelatedPages(eventId).execute();
                            }

                            // pre-load cover photo
                            APIClientDataPreloader.preloadImageOnWiFi(mContext, event.photo);

                            // hasMap is checked before event_map is iterated.
                            if (!event.isPast() && event.hasMap()) {
                                // pre-load floor plan photos
                                for (Event.EventMapDay map : event.event_map) {
                                    APIClientDataPreloader.preloadImageOnWiFi(mContext, map.url);
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Any throwable, including one from an extra request, ends the work on this ID
                    // only; the loop moves on to the next ID.
                    Timber.e(t);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onDone(null) only means the loop finished; it is sent even if every fetch failed.
            if (handler != null) {
                handler.onDone(null);
            }
        }

    }

    /**
     * Returns without doing anything for a null context or an empty URL. It caches through
     * SmartImageLoader only when the URL is not cached yet, and the listener ignores whether that
     * caching succeeds or fails.
     */
    public static void preloadImage(final Context context, final String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        if (!SmartImageLoader.getInstance().isCached(url)) {
            SmartImageLoader.getInstance().cacheImage(context, url, new ImageCachingListener() {

                @Override
                public void onCachingComplete(String imageUri) { }

                @Override
                public void onCachingFailed(String imageUri) { }

            });
        }
        // Runs whether or not the image was already cached.
        MainMyEventsPagerAdapter.cache(url);
    }

    public static void preloadImageOnWiFi(final Context context, final String url) {
    }

    /**
     * With a null handler nothing is requested. The IDs are gathered in a HashSet, so an event
     * that appears in several groups of the response is reported once.
     */
    private static void getEvents(final Context context, final String token, final DoneHandler<Set<Integer>> handler) {
        if (handler == null) {
            return;
        }
        final Set<Integer> events = new HashSet<>();
        final AppicClient client = AppicServiceGenerator.createServiceForBackground(AppicClient.class, token);
        client.getHighlighted().enqueue(new Callback<EventsHighlightedV4Response>() {
            @Override
            public void onResponse(Call<EventsHighlightedV4Response> call, Response<EventsHighlightedV4Response> response) {
                if (response.isSuccessful()) {
                    EventsHighlightedV4Response body = response.body();
                    if (body != null) {
                        // getAllEvents fills this list from the response body.
                        ArrayList<EventHighlighted> list = new ArrayList<>();
                        body.getAllEvents(list);
                        for (EventHighlighted event : list) {
                            // Entries with no id are skipped, so the set never holds null.
                            if (event == null || event.id == null) {
                                continue;
                            }
                            APIClientDataPreloader.preloadImageOnWiFi(context, event.getCoverUrl());
                            events.add(event.getId());
                        }
                        if (handler != null) {
                            handler.onDone(events);
                        }
                    }
                }
            }

            // Transport failures go straight to the handler; for example, with no reachable server
            // the caller's preload ends with onFailure(t).
            @Override
            public void onFailure(Call<EventsHighlightedV4Response> call, Throwable t) {
                if (handler != null) {
                    handler.onFailure(t);
                }
            }
        });
    }

}
