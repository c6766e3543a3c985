/*
 * Shows a two-button party bus prompt with an optional icon. The nested PartyBusManager redeems a
 * stored bus identifier with the server. storeUuid saves the identifier in preferences. The
 * manager calls applyUuid when the connection comes back or a session event arrives, and a request
 * goes out only when a session, a confirmed login, a network and a stored identifier are all
 * present. Any server response clears the identifier and, when a BaseActivity is in front, may
 * show a join, not-found or error result built from this dialog class. A failed request keeps the
 * identifier, so the next event tries again.
 */
package com.bravelin.view.dialog.bus;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bravelin.BaseApplication;
import com.bravelin.R;
import com.bravelin.api.contracts.LoginResponse;
import com.bravelin.api.contracts.PartyBusJoinResponse;
import com.bravelin.api.retrofit.AppicClient;
import com.bravelin.api.retrofit.AppicServiceGenerator;
import com.bravelin.api.retrofit.interceptors.APIFabricLoggingInterceptor;
import com.bravelin.bus.BusProvider;
import com.bravelin.chat.NetworkChangeReceiver;
import com.bravelin.session.Session;
import com.bravelin.tools.Connectivity;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.bravelin.tools.ViewHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tools.preferences.PreferenceCustom;
import com.bravelin.view.activity.BaseActivity;
import com.bravelin.view.dialog.GenericDialog;
import com.squareup.otto.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class PartyBusJoinDialog extends GenericDialog
        implements View.OnClickListener {

    /**
     * Drawable shown in the photo view; R.drawable.empty means none.
     */
    private int icon;

    /**
     * Text is given as strings, for messages built at run time such as one that contains the bus
     * name.
     */
    public PartyBusJoinDialog(Context context,
                              String title,
                              String message,
                              String ok,
                              String cancel,
                              int icon,
                              SuccessHandler listener) {
        super(R.layout.dialog_partybus_join,
                context,
                title,
                message,
                ok,
                cancel,
                R.color.gray_22,
                R.drawable.bg_gray_c8c5ca_64dp,
                listener);
        this.icon = icon;
    }

    /**
     * The same dialog with its text given as string resource ids.
     */
    public PartyBusJoinDialog(Context context,
                              int title,
                              int message,
                              int ok,
                              int cancel,
                              int icon,
                              SuccessHandler listener) {
        super(R.layout.dialog_partybus_join,
                context,
                title,
                message,
                ok,
                cancel,
                R.color.gray_22,
                R.drawable.bg_gray_c8c5ca_64dp,
                listener);
        this.icon = icon;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With the empty drawable, the photo view is left as the layout defines it and is never
        // passed to setOrHide.
        if (icon != R.drawable.empty) {
            ViewHelper.setOrHide((ImageView) findViewById(R.id.photo), icon);
        }
    }

    /**
     * Process-wide holder of the pending bus identifier and of the request that redeems it.
     * instance() creates it lazily, and creation registers it with the event bus, so the events
     * below arrive only after instance() has been called once.
     */
    public static class PartyBusManager {

        /**
         * Preference key under which the identifier is stored.
         */
        private static final String KEY = "com.bravelin.tools.party_bus";

        private static PartyBusManager sInstance;

        public static PartyBusManager instance() {
            if (sInstance == null) {
                sInstance = new PartyBusManager();
            }

            return sInstance;
        }

        /**
         * String preference holding the identifier; null or empty means nothing is pending.
         */
        private final PreferenceCustom<String> pref
                = new PreferenceCustom<>(BaseApplication.getAppContext(), KEY, String.class);

        /**
         * Field initializers run before this body, so listener is already set when it is
         * registered.
         */
        private PartyBusManager() {
            BusProvider.instance().register(listener);
        }

        /**
         * Event bus subscriber. Both handlers catch any Throwable, log it with Timber and record
         * it with Crashlytics, so a failure does not propagate to whoever posted the event.
         */
        private final Object listener = new Object() {
            @Subscribe
            public void onConnectivityChanged(NetworkChangeReceiver.InternetConnectionStatus status) {

                // Only a change to CONNECTED triggers an attempt; other statuses are ignored.
                if (status == NetworkChangeReceiver.InternetConnectionStatus.CONNECTED) {
                    try {
                        applyUuid();
                    }
                    catch (Throwable t) {
                        Timber.e(t);
                        FirebaseCrashlyticsHelper.recordException(t);
                    }
                }
            }

            @Subscribe
            public void onSessionChanged(LoginResponse loginResponse) {

                // A null login response triggers no attempt.
                if (loginResponse == null) {
                    return;
                }

                try {
                    applyUuid();
                }
                catch (Throwable t) {
                    Timber.e(t);
                    FirebaseCrashlyticsHelper.recordException(t);
                }
            }
        };

        /**
         * True while a join request is in flight; both callbacks reset it.
         */
        private boolean progress;

        /**
         * Sends the stored identifier to joinPartyBus and returns true once the call is queued. It
         * returns false without a request when one is already running, there is no session, the
         * login still needs confirmation, there is no connection, or nothing is stored.
         */
        public boolean applyUuid() {

            if (progress) {
                return false;
            }

            if (!Session.instance().exists()) {
                return false;
            }

            if (Session.instance().requiresLoginConfirmation()) {
                return false;
            }

            if (!Connectivity.hasAny(BaseApplication.getAppContext())) {
                return false;
            }

            final String uuid = getUuid();
            if (TextUtils.isEmpty(uuid)) {
                return false;
            }

            // Set before enqueue, so an event that arrives while the call runs returns false
            // above.
            progress = true;

            AppicClient client = AppicServiceGenerator.createService(AppicClient.class, Session.instance().getToken());
            Call<PartyBusJoinResponse> call = client.joinPartyBus(uuid);

            call.enqueue(new Callback<PartyBusJoinResponse>() {
                @Override
                public void onResponse(Call<PartyBusJoinResponse> call, Response<PartyBusJoinResponse> response) {

                    progress = false;

                    // Any server response, including an error, consumes the identifier; only
                    // onFailure keeps it for a later attempt.
                    clearUuid();

                    final Activity activity = BaseApplication.getInstance().getCurrentActivity();

                    // Without a BaseActivity in front nothing is shown, and the identifier is
                    // already cleared.
                    if (activity == null || !(activity instanceof BaseActivity)) {
                        return;
                    }

                    if (response.isSuccessful()) {
                        final PartyBusJoinResponse answer = response.body();
                        // A successful response with no body, or with neither a deep link nor a
                        // URL, ends here with nothing shown.
                        if (answer != null) {
                            final Uri url = answer.getDeeplinkOrUrl();
                            if (url != null) {

                                String name = answer.bus_name;
                                // An empty bus name falls back to the generic name string.
                                if (TextUtils.isEmpty(name)) {
                                    name = activity.getString(R.string.event_map_partybus_name);
                                }

                                // onSuccess opens the returned link. onFailure shows a declined
                                // dialog whose two handlers both call doOnMainActivity.
                                new PartyBusJoinDialog(activity,
                                        activity.getString(R.string.partybus_join_title),
                                        activity.getString(R.string.partybus_join_text, name),
                                        activity.getString(R.string.partybus_join_ok),
                                        activity.getString(R.string.partybus_join_cancel),
                                        R.drawable.ic_partybus_on_200dp,
                                        new SuccessHandler() {
                                            @Override
                                            public void onSuccess() {

                                                BaseActivity.startActivityFromUri(activity, url);
                                            }

                                            @Override
                                            public void onFailure() {
                                                new PartyBusJoinDialog(activity,
                                                        R.string.partybus_join_declined_title,
                                                        R.string.partybus_join_declined_text,
                                                        R.string.partybus_join_declined_ok,
                                                        R.string.partybus_join_declined_cancel,
                                                        R.drawable.empty,
                                                        new SuccessHandler() {
                                                            @Override
                                                            public void onSuccess() {
                                                                BaseActivity.doOnMainActivity(activity);
                                                            }

                                                            @Override
                                                            public void onFailure() {
                                                                BaseActivity.doOnMainActivity(activity);
                                                            }
                                                        }).show();
                                            }
                                        }).show();
                            }

                            return;
                        }
                    }
                    else {
                        // A 404 gets its own dialog with the off icon, and both of its handlers
                        // call doOnMainActivity.
                        if (response.code() == 404){
                            new PartyBusJoinDialog(activity,
                                    R.string.partybus_join_404_title,
                                    R.string.partybus_join_404_text,
                                    R.string.partybus_join_404_ok,
                                    R.string.partybus_join_404_cancel,
                                    R.drawable.ic_partybus_off_200dp,
                                    new SuccessHandler() {
                                        @Override
                                        public void onSuccess() {
                                            BaseActivity.doOnMainActivity(activity);
                                        }

                                        @Override
                                        public void onFailure() {
                                            BaseActivity.doOnMainActivity(activity);
                                        }
                                    }).show();
                            return;
                        }

                        // Any other error is logged with its response body, reported with a short
                        // toast and followed by doOnMainActivity.
                        final String error = APIFabricLoggingInterceptor.bodyToString(response);

                        APIFabricLoggingInterceptor.logAPIException(call.request(), error);

                        Toast.makeText(activity, R.string.error_api_unknown, Toast.LENGTH_SHORT).show();

                        BaseActivity.doOnMainActivity(activity);
                    }
                }

                @Override
                public void onFailure(Call<PartyBusJoinResponse> call, Throwable t) {
                    // A transport failure leaves the identifier stored, so the next connectivity
                    // or session event sends it again.
                    progress = false;

                    APIFabricLoggingInterceptor.logAPIException(call.request(), t);

                    BaseActivity.doOnMainActivity(BaseApplication.getInstance().getCurrentActivity());
                }
            });

            return true;
        }

        private String getUuid() {
            return pref.get();
        }

        private void clearUuid() {
            pref.set(null);
        }

        /**
         * Null or empty input is ignored, so it cannot erase an identifier that is already
         * pending; a non-empty one replaces the old value.
         */
        public void storeUuid(String uuid) {
            if (TextUtils.isEmpty(uuid)) {
                return;
            }

            pref.set(uuid);
        }

        /**
         * Drops the pending identifier so it is not redeemed under a later session.
         */
        public void onLogout() {
            clearUuid();
        }
    }
}
