/*
 * Keeps one SignalR WebSocket connection to the chat hub and turns its traffic into local state.
 * init builds the connection only when both a token and the current user's uuid are known. Without
 * a token it leaves the connection null; without a uuid it asks the login flow to check status,
 * then retries init and start. Incoming events and messages are converted, stored in the chat
 * database and posted on the main-thread bus, and outgoing calls go through invoke. A main-looper
 * handler holds at most one pending reconnect, queued every five seconds until stop or dispose
 * clears it.
 */
package com.bravelin.apichat.signalr;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bravelin.BaseApplication;
import com.bravelin.apichat.data.ChatError;
import com.bravelin.apichat.data.ChatEvent;
import com.bravelin.apichat.data.ChatMessage;
import com.bravelin.apichat.retrofit.AppicChatServiceGenerator;
import com.bravelin.bus.BusProvider;
import com.bravelin.bus.MainThreadBus;
import com.bravelin.db.realm.chat.ChatDatabase;
import com.bravelin.db.realm.chat.ChatItemRealm;
import com.bravelin.session.Session;
import com.bravelin.tools.FirebaseCrashlyticsHelper;
import com.bravelin.tools.handler.SuccessHandler;
import com.bravelin.tracker.db.data.BaseEntity;
import com.bravelin.view.activity.user.LoginActivity;
import com.bravelin.view.fragment.chat.ChatFragment;
import com.microsoft.signalr.Action1;
import com.microsoft.signalr.HubConnection;
import com.microsoft.signalr.HubConnectionBuilder;
import com.microsoft.signalr.HubConnectionState;
import com.microsoft.signalr.Subscription;
import com.microsoft.signalr.TransportEnum;

import io.reactivex.rxjava3.observers.DisposableCompletableObserver;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import timber.log.Timber;

public class ChatClient {
    private static final int RECONNECT_DELAY = 5000;

    /**
     * The shared instance is built with a null token, so init falls back to the session token.
     */
    private static ChatClient THIS;

    public static synchronized ChatClient instance() {
        if (THIS == null) {
            THIS = new ChatClient();
        }
        return THIS;
    }

    private final String _token;
    private final MainThreadBus _bus;
    private final Handler _handler;

    private HubConnection _hubConnection;
    private String _you;
    /**
     * Set by stop; when true, the closed handler returns without scheduling a reconnect or posting
     * an error.
     */
    private boolean _forceStop;

    public ChatClient(String token) {
        _token = token;
        _bus = BusProvider.instance();
        _handler = new Handler(Looper.getMainLooper());

        // Sets RxJava's process-wide error handler, which each new instance replaces, so errors
        // RxJava cannot deliver anywhere else are only logged.
        RxJavaPlugins.setErrorHandler(throwable -> Timber.e(throwable));

        init();
    }

    private ChatClient() {
        this(null);
    }

    protected String getToken() {
        return TextUtils.isEmpty(_token) ? Session.instance().getToken() : _token;
    }

    private void init() {
        String token = getToken();
        // Without a token the connection is cleared, so start does nothing and each reconnect call
        // retries init.
        if (TextUtils.isEmpty(token)) {
            _hubConnection = null;
            return;
        }

        onUpdateYou();

        // No user uuid yet: requestYou re-runs init and start once the status check succeeds, and
        // the connection field is left unchanged until then.
        if (TextUtils.isEmpty(_you)) {
            requestYou();
            return;
        }

        _hubConnection = HubConnectionBuilder.create(AppicChatServiceGenerator.getAbsoluteUrl() + "chat")
                .withTransport(TransportEnum.WEBSOCKETS)
                .withHeader("Authorization", "Token " + token)
                .build();

        // Runs whenever the connection closes. A forced stop ends here; otherwise a reconnect is
        // queued first, then the bus gets a ChatError carrying the exception and the current
        // state.
        _hubConnection.onClosed(exception -> {
            Timber.e(exception, "Connection closed.");
            FirebaseCrashlyticsHelper.recordException(exception);
            if (_forceStop) {
                return;
            }

            reconnectSchedule();

            if (_hubConnection != null) {
                _bus.post(new ChatError(exception, getState()));
            }
        });

        // Each hub method name is bound to a handler, and its payload is deserialized into the
        // given class before the handler runs.
        on("Error", this::onError, ChatError.class);
        on("Read", this::onEvent, ChatEvent.class);
        on("Ack", this::onEvent, ChatEvent.class);
        on("TypingOn", this::onEvent, ChatEvent.class);
        on("TypingOff", this::onEvent, ChatEvent.class);
        on("Online", this::onEvent, ChatEvent.class);
        on("Offline", this::onEvent, ChatEvent.class);
        on("Joined", this::onEvent, ChatEvent.class);
        on("Left", this::onEvent, ChatEvent.class);
        on("Renamed", this::onEvent, ChatEvent.class);
        on("Message", this::onMessage, ChatMessage.class);
    }

    public void send(ChatMessage message, boolean ignorableError) {
        invoke("Send", message, ignorableError);
    }

    public void ack(ChatEvent event, boolean ignorableError) {
        invoke("Ack", event, ignorableError);
    }

    public void read(ChatEvent event, boolean ignorableError) {
        invoke("Read", event, ignorableError);
    }

    public void typingOn(ChatEvent event, boolean ignorableError) {
        invoke("TypingOn", event, ignorableError);
    }

    public void typingOff(ChatEvent event, boolean ignorableError) {
        invoke("TypingOff", event, ignorableError);
    }

    private void invoke(String method, BaseEntity arg, boolean ignorableError) {
        Timber.d("[] <-- %-9s %s", method, arg.toJson());
        try {
            // A null connection, such as before init has succeeded, makes send throw
            // NullPointerException. That is handled like any other send failure: logged, then
            // swallowed when ignorableError is true and rethrown otherwise.
            _hubConnection.send(method, arg);
        }
        catch (Throwable e) {
            Timber.e(e, "[] <-- %-9s %s", method, arg.toJson());
            if (ignorableError) {
                return;
            }
            throw e;
        }
    }

    private <T1 extends BaseEntity> Subscription on(String method, Action1<T1> action, Class<T1> clazz) {
        return _hubConnection.on(method, arg1 -> {
            Timber.d("[] --> %-9s %s", method, arg1.toJson());
            action.invoke(arg1);
        }, clazz);
    }

    private void onError(ChatError error) {
        if (error == null) return;

        try {
            _bus.post(error);
        }
        catch (Throwable e) {
            Timber.e(e);
        }
    }

    private void onEvent(ChatEvent event) {
        try {
            final ChatItemRealm realm;
            // Events the database cannot convert are dropped without posting anything.
            if (event == null || (realm = ChatDatabase.convert(event)) == null) {
                return;
            }

            ChatDatabase.instance().add(realm);

            // Only an object that is still valid after the add is posted to the bus and passed to
            // onGlobal.
            if (realm.isValid()) {
                _bus.post(realm);

                onGlobal(realm);
            }
        }
        catch (Throwable e) {
            Timber.e(e);
        }
    }

    private void onMessage(ChatMessage message) {
        try {
            final ChatItemRealm realm;
            if (message == null || (realm = ChatDatabase.convert(message)) == null) {
                return;
            }

            ChatDatabase.instance().add(realm);

            if (realm.isValid()) {
                _bus.post(realm);

                onGlobal(realm);
            }
        }
        catch (Throwable e) {
            Timber.e(e);
        }
    }

    private void onGlobal(ChatItemRealm realm) {
        if (realm == null) {
            return;
        }

        // A Left item is acted on only for the current user, and its chat id goes to
        // ChatFragment.onChatRemoved. Messages from anyone else are acknowledged with
        // ignorableError true, so a failed ack is only logged.
        if (realm.isKindLeft() && realm.isUser(_you)) {
            ChatFragment.onChatRemoved(realm.realmGet$cid());
        }
        else if (realm.isKindMessage() && !realm.isUser(_you)) {
            ack(new ChatEvent(1, realm, _you), true);
        }
    }

    public void start() {
        if (_hubConnection == null) {
            return;
        }

        reconnect();
    }

    private void reconnectSchedule() {
        // Clearing the handler first keeps a single pending reconnect even when a close, a failure
        // and the activity check all schedule one.
        _handler.removeCallbacksAndMessages(null);
        _handler.postDelayed(this::reconnect, RECONNECT_DELAY);
    }

    public void reconnect() {
        if (_hubConnection == null) {
            // A connection that was never built, or was cleared by dispose, is rebuilt here before
            // starting.
            init();
        }

        if (_hubConnection == null) {
            return;
        }

        // While no activity is current, the connection is not started, and the check repeats every
        // RECONNECT_DELAY ms.
        if (BaseApplication.getInstance().getCurrentActivity() == null) {
            Timber.d("Reconnecting: Retry in %dms due to no activity present at the moment.", RECONNECT_DELAY);
            reconnectSchedule();
            return;
        }

        if (getState() != HubConnectionState.CONNECTED) {
            try {
                _hubConnection.start().subscribe(new DisposableCompletableObserver() {

                    @Override
                    public void onComplete() {
                        Timber.d("Reconnecting: Connected.");
                        // Posts a ChatError built from the state alone, so bus listeners learn of
                        // the new connection state.
                        _bus.post(new ChatError(getState()));
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e, "Reconnecting: Retry in %dms due to error.", RECONNECT_DELAY);
                        reconnectSchedule();
                    }
                });
            }
            catch (Throwable e) {
                // start can also throw synchronously; that case is retried the same way as an
                // asynchronous failure.
                Timber.e(e, "Reconnecting: Retry in %dms due to error.", RECONNECT_DELAY);
                reconnectSchedule();
            }
        }
        else {
            Timber.d("Reconnecting: Already connected.");
        }
    }

    public void onSessionChanged() {
        // The old user id is cleared so init reads the new session's uuid and builds a fresh
        // connection after the stop has been requested.
        _you = null;
        stop();
        init();
        start();
    }

    public void onUpdateYou() {
        _you = Session.instance().getUuid();
    }

    public void stop() {
        stop(false);
    }

    public void dispose() {
        stop(true);
    }

    private void stop(boolean force) {
        try {
            Timber.d("Stopping.");
            _handler.removeCallbacksAndMessages(null);

            if (_hubConnection == null) {
                return;
            }

            // Set before stopping so the closed handler sees whether this stop was forced.
            _forceStop = force;

            if (force) {
                // dispose blocks until the hub has stopped and then drops the connection, so
                // afterwards start does nothing and reconnect rebuilds it through init.
                _hubConnection.stop().blockingAwait();
                _hubConnection = null;
            }
            else {
                // A plain stop runs in the background and keeps the connection object, so start or
                // reconnect can restart it without rebuilding.
                _hubConnection.stop()
                        .doOnComplete(() -> Timber.d("Stopped successfully."))
                        .doOnError(throwable -> Timber.e(throwable, "Error during stop."))
                        .subscribe();
            }
        }
        catch (Throwable e) {
            Timber.e(e, "Stopping.");
        }
    }

    public boolean isConnected() {
        return getState() == HubConnectionState.CONNECTED;
    }

    private void requestYou() {
        LoginActivity.attemptCheckStatus(BaseApplication.getAppContext(), new SuccessHandler() {
            @Override
            public void onSuccess() {
                ChatClient.this.init();
                ChatClient.this.start();
            }
        });
    }

    /**
     * Reports DISCONNECTED both when there is no connection and when reading the state throws, so
     * callers never see an exception.
     */
    private HubConnectionState getState() {
        try {
            if (_hubConnection == null) {
                return HubConnectionState.DISCONNECTED;
            }
            return _hubConnection.getConnectionState();
        }
        catch (Throwable e) {
            return HubConnectionState.DISCONNECTED;
        }
    }
}
