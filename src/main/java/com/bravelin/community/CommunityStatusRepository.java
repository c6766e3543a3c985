/*
 * Handles RequestGet events by calling pagesFollowedGet with the session token and the last stored
 * update time, then applies the answer: unfollowed uuids are removed from CommunityStatusDatabase
 * and followed pages are added or overwritten. When either list had entries, the response's
 * last_update becomes the new request time and RequestViewUpdate is posted so
 * CommunityStatusManager drops its uuid cache. Without an app context or a token the request is
 * skipped silently.
 */
package com.bravelin.community;

import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.api.contracts.PagesFollowedResponse;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.session.Session;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class CommunityStatusRepository {
    private final Bus bus;

    public CommunityStatusRepository(final Bus bus) {
        this.bus = bus;
    }

    @Subscribe
    public void onRequestGet(RequestGet e) {
        if (BaseApplication.getAppContext() == null) {
            return;
        }

        final String token = Session.instance().getToken();
        if (TextUtils.isEmpty(token)) {
            return;
        }

        // The event's background flag is passed through to the service generator.
        AppicClient api = AppicServiceGenerator.createService(
                AppicClient.class, token, true, false, e.isBackground(), false
        );
        // On the first sync or after clear the stored time is null and is sent unchanged, since
        // formatTimestamp returns its argument as is.
        api.pagesFollowedGet(formatTimestamp(CommunityStatusManager.instance().getState().getLastRequestDateTime()))
                .enqueue(new Callback<PagesFollowedResponse>() {
                    @Override
                    public void onResponse(Call<PagesFollowedResponse> call, Response<PagesFollowedResponse> response) {
                        if (response.isSuccessful()) {
                            final PagesFollowedResponse r = response.body();
                            if (r == null) {
                                return;
                            }
                            if (bus == null) {
                                return;
                            }
                            // The time is saved only when something changed, so a response with
                            // empty lists leaves it as it was and the next check asks from the
                            // same point.
                            boolean update = false;
                            if (r.unfollowed != null && !r.unfollowed.isEmpty()) {
                                // Removals are queued before additions, and both go through the
                                // database's main-thread dispatch.
                                CommunityStatusDatabase.instance().removeAll(CommunityStatusDatabase.convertUnfollowedItems(r));
                                update = true;
                            }
                            if (r.followed != null && !r.followed.isEmpty()) {
                                CommunityStatusDatabase.instance().addAll(CommunityStatusDatabase.convertFollowedItems(r));
                                update = true;
                            }
                            if (update) {
                                CommunityStatusManager.instance().getState().setLastRequest(r.last_update);
                                bus.post(new RequestViewUpdate());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<PagesFollowedResponse> call, Throwable t) {
                        // A failed call is only logged; the next scheduled check makes a new
                        // request.
                        Timber.e(t);
                    }
                });
    }

    private String formatTimestamp(String lastRequest) {
        return lastRequest;
    }

    /**
     * Bus event asking for a sync; isBackground defaults to false and is set to true by the
     * scheduler.
     */
    public static class RequestGet {
        private boolean isBackground;

        public void setBackground(boolean isBackground) {
            this.isBackground = isBackground;
        }

        public boolean isBackground() {
            return isBackground;
        }
    }

    public static class RequestViewUpdate {}
}
