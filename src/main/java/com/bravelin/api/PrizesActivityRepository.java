/*
 * Loads pages of prize tickets from the API and posts each outcome as a ListChangedRequest on the
 * shared main-thread bus. request() or a posted PrizesDataRequest picks either the online or the
 * offline client. Both clients are built from the current session token and are rebuilt together
 * when a LoginResponse brings a different token, which also triggers a forced reload of page 1.
 */
package com.bravelin.api;

import android.text.TextUtils;

import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.WinGamePrizesResponse;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.api.retrofit.interceptors.APIRewriteResponseCacheInterceptor;
import com.bravelin.bus.BusProvider;
import com.bravelin.bus.MainThreadBus;
import com.bravelin.session.Session;
import com.squareup.otto.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class PrizesActivityRepository {

    /**
     * Created on the first instance() call; register and unregister act on this instance.
     */
    private static PrizesActivityRepository THIS = null;

    public static PrizesActivityRepository instance() {
        return (THIS != null) ? THIS : (THIS = new PrizesActivityRepository());
    }

    public MainThreadBus getBus() {
        return BusProvider.instance();
    }

    public void register() {
        getBus().register(THIS);
    }

    public void unregister() {
        if (THIS != null) {
            getBus().unregister(THIS);
        }
    }

    private String mToken;
    private AppicClient mClientOnline;
    private AppicClient mClientOffline;

    private PrizesActivityRepository() {
        mToken = Session.instance().getToken();
        // Offline client, used when a request has cached set. It is rebuilt when the token
        // changes.
        mClientOffline = AppicServiceGenerator.createService(
                AppicClient.class,
                mToken,
                false,
                true,
                false,
                false
        );
        mClientOnline = AppicServiceGenerator.createService(AppicClient.class, mToken);
    }

    @Subscribe
    public void onSessionChanged(LoginResponse session) {
        // Session changes delivered over the bus always reload.
        onSessionChanged(session, true);
    }

    public void onSessionChanged(LoginResponse session, boolean reload) {
        // A null session clears the token; an unchanged token, null to null included, rebuilds and
        // reloads nothing.
        final String token = (session == null) ? null : session.auth_token;
        if (!TextUtils.equals(mToken, token)) {
            mToken = token;

            // Both clients are rebuilt on a token change.
            mClientOnline = AppicServiceGenerator.createService(AppicClient.class, mToken);
            mClientOffline = AppicServiceGenerator.createService(
                    AppicClient.class,
                    mToken,
                    false,
                    true,
                    false,
                    false
            );

            if (reload) {
                // Reloads page 1 online with refresh and force set, so listeners get fresh data
                // for the new user.
                request(1, true, false, true);
            }
        }
    }

    @Subscribe
    public void onRequestData(final PrizesDataRequest request) {

        final Callback<WinGamePrizesResponse> callback = new Callback<WinGamePrizesResponse>() {
            @Override
            public void onResponse(Call<WinGamePrizesResponse> call, Response<WinGamePrizesResponse> response) {

                final ListChangedRequest rl = new ListChangedRequest();
                rl.status = response.code();
                rl.page = request.page;
                // These fields are filled before the success check, so error replies still report
                // their status, page and cache flag.
                rl.fromCache = APIRewriteResponseCacheInterceptor.isFromCache(response);

                if (response.isSuccessful()) {
                    final WinGamePrizesResponse body = response.body();
                    if (body != null) {
                        rl.result = body;
                    }
                } else if (!APIRewriteResponseCacheInterceptor.isOnlineCacheMiss(response)) {
                    final String body = APIFabricLoggingInterceptor.bodyToString(response);

                    APIFabricLoggingInterceptor.logAPIException(call.request(), body);

                    try {
                        rl.error = body;
                    } catch (Throwable e) {
                        Timber.e(e);
                    }
                }

                getBus().post(rl);
            }

            @Override
            public void onFailure(Call<WinGamePrizesResponse> call, Throwable t) {
                // A failure event carries only the throwable; its page and status keep their
                // default of 0.
                APIFabricLoggingInterceptor.logAPIException(call.request(), t);

                final ListChangedRequest r = new ListChangedRequest();
                r.throwable = t;

                getBus().post(r);
            }
        };

        // cached selects the offline client; page and force go to ticketsGet as given, and force
        // may be null.
        if (request.cached) {
            mClientOffline.ticketsGet(request.page, request.force).enqueue(callback);
        } else {
            mClientOnline.ticketsGet(request.page, request.force).enqueue(callback);
        }
    }

    public void request(int page, boolean refresh, boolean cached, Boolean force) {
        final PrizesDataRequest prizesDataRequest = new PrizesDataRequest();
        prizesDataRequest.refresh = refresh;
        prizesDataRequest.page = page;
        prizesDataRequest.cached = cached;
        prizesDataRequest.force = force;

        onRequestData(prizesDataRequest);
    }

    public static class PrizesDataRequest {
        public String key;
        public int page;
        public boolean refresh;
        public boolean cached;
        public Boolean force;
    }

    public static class ListChangedRequest {

        public boolean hasError() {
            // True for non-empty error text, any throwable, or a status of 400 or more.
            return !TextUtils.isEmpty(error) || (throwable != null) || status >= 400;
        }

        public WinGamePrizesResponse result;
        public String error;
        public Throwable throwable;
        public String key;
        public int id;
        public int status;
        public int page;
        public boolean fromCache;
    }
}
