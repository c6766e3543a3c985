/*
 * Fetches new and deleted notifications from the server when a RequestGet event arrives on the
 * Otto bus, stores the results in the notifications database and posts
 * RequestNotificationsViewUpdate after each change. Each request builds a client with the session
 * token, then enqueues the fetch call with the last-request timestamp kept in NotificationsState.
 * When checkDeletes is set, a second call uses the separate deleted-notifications timestamp. Both
 * callbacks advance their own stored timestamp only after a non-empty result list has been
 * handled, so empty or failed responses leave the next request asking from the same point.
 */
package com.bravelin.notification;

import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.api.contracts.GetDeletedNotificationsResponse;
import com.bravelin.api.contracts.GetNotificationsResponse;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.db.realm.notifications.NotificationsDatabase;
import com.bravelin.session.Session;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class NotificationsAPI {

    private final Bus bus;

    public NotificationsAPI(Bus bus) {
        this.bus = bus;
    }

    @Subscribe
    public void onRequestGet(final RequestGet request) {
        // The request is dropped silently when there is no application context or no session
        // token; nothing is retried until another RequestGet arrives.
        if(BaseApplication.getAppContext() == null) {
            return;
        }

        final String token = Session.instance().getToken();
        if(TextUtils.isEmpty(token)) {
            return;
        }

        // The request's background flag is passed through to the service generator; the other
        // boolean arguments are fixed for this endpoint.
        AppicClient client = AppicServiceGenerator.createService(
            AppicClient.class, token,
            true, false,
            request.isBackground(), false
        );

        // A null stored timestamp, as on first run or after NotificationsState.clear, is sent
        // unchanged to the endpoint.
        final Call<GetNotificationsResponse> call = client.notificationsGet(
            formatTimestamp(NotificationsManager.instance().getState().getLastRequestDateTime())
        );
        call.enqueue(new Callback<GetNotificationsResponse>() {
            @Override
            public void onResponse(Call<GetNotificationsResponse> call, Response<GetNotificationsResponse> response) {
                if(!response.isSuccessful()) {
                    return;
                }

                GetNotificationsResponse data = response.body();
                if(data == null) {
                    return;
                }

                if(bus == null) {
                    return;
                }

                // An empty result leaves the stored timestamp untouched, so the next fetch repeats
                // the same window.
                if(data.results == null || data.results.isEmpty()) {
                    return;
                }

                NotificationsDatabase.instance().addAll(
                    NotificationsDatabase.convertItems(
                        data.results,
                        false
                    )
                );

                // Advanced only after the items are stored, so the next fetch starts from the
                // timestamp the server reported with this batch.
                NotificationsManager.instance().getState().setLastRequestDateTime(data.timestamp);

                Timber.i("New notifications: %d, last timestamp: %s.", data.results.size(), data.timestamp);

                bus.post(new RequestNotificationsViewUpdate());
            }

            // Failures change no state, so a later RequestGet asks for the same range again.
            @Override
            public void onFailure(Call<GetNotificationsResponse> call, Throwable t) {
            }
        });

        // Deletions are checked only when requested; the hourly background poll uses the
        // no-argument constructor, which leaves this off.
        if(request.isCheckDeletes()) {
            final Call<GetDeletedNotificationsResponse> callDeleted = client.notificationsGetDeleted(
                formatTimestamp(NotificationsManager.instance().getState().getLastRequestDeletedDateTime())
            );
            callDeleted.enqueue(new Callback<GetDeletedNotificationsResponse>() {
                @Override
                public void onResponse(Call<GetDeletedNotificationsResponse> call, Response<GetDeletedNotificationsResponse> response) {
                    if(!response.isSuccessful()) {
                        return;
                    }

                    GetDeletedNotificationsResponse data = response.body();
                    if(data == null) {
                        return;
                    }

                    if(bus == null) {
                        return;
                    }

                    if(data.results == null || data.results.isEmpty()) {
                        return;
                    }

                    // Removes the returned entries, then advances the deleted timestamp
                    // independently of the fetch timestamp.
                    NotificationsDatabase.instance().remove(data.results);

                    NotificationsManager.instance().getState().setLastRequestDeletedDateTime(data.timestamp);

                    Timber.i("Deleted notifications: %d, last timestamp: %s.", data.results.size(), data.timestamp);

                    bus.post(new RequestNotificationsViewUpdate());
                }

                @Override
                public void onFailure(Call<GetDeletedNotificationsResponse> call, Throwable t) {
                }
            });
        }
    }

    /**
     * Pass-through: the timestamp string is sent exactly as it was saved from the server response.
     */
    private String formatTimestamp(String timestamp) {
        return timestamp;
    }

    /**
     * Payload-free event posted after each database change so subscribers can refresh their views.
     */
    public static class RequestNotificationsViewUpdate {
    }

    /**
     * Bus event requesting a fetch; checkDeletes is fixed at construction, while background can
     * still be set before the event is posted.
     */
    public static class RequestGet {
        private boolean background;
        private final boolean checkDeletes;

        public void setBackground(boolean background) {
            this.background = background;
        }

        public boolean isCheckDeletes() {
            return checkDeletes;
        }

        public RequestGet() {
            this(false);
        }

        public RequestGet(boolean checkDeletes) {
            this.checkDeletes = checkDeletes;
        }

        public boolean isBackground() {
            return background;
        }
    }
}
