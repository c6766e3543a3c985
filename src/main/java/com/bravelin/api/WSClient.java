/*
 * Logs in to the maps API over HTTP, then opens a web socket at the URL the login response
 * returns, and passes location changes on to a listener. connect sends the position and settings
 * through APIMapsClient.auth. On success it parses an AuthResponse, reports the user and each
 * distinct friend with reportLocation false, signals connected, and only then builds and connects
 * the socket. build wires the socket's events so that each is reposted to the context's main
 * looper, where "location_update" and "location_hide" messages reach onLocationChange with
 * reportLocation true. reportLocation and disconnect work on the WebSocket that onOpen hands to
 * the listener.
 */
package com.bravelin.api;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.bravelin.api.data.map.AuthResponse;
import com.bravelin.api.data.map.Friend;
import com.bravelin.api.data.map.NewLocationResponse;
import com.bravelin.api.data.map.NewLocationSocketRequest;
import com.bravelin.tools.handler.DoneHandler;
import com.firebase.tubesock.WebSocket;
import com.firebase.tubesock.WebSocketEventHandler;
import com.firebase.tubesock.WebSocketException;
import com.firebase.tubesock.WebSocketMessage;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.net.URI;
import java.util.ArrayList;

import timber.log.Timber;

public class WSClient {

    /**
     * Events from build are posted to the main looper, while the errors that connect reports come
     * straight from the HTTP response handler.
     */
    public interface OnSocketListener {
        /**
         * The socket passed here is the handle that callers need for reportLocation and
         * disconnect.
         */
        void onOpen(WebSocket webSocket);

        void onError(Throwable e);

        void onClose();
    }

    public interface OnLocationSocketListener extends OnSocketListener {
        /**
         * reportLocation is false for positions taken from the login response and true for
         * positions that arrive as socket messages.
         */
        void onLocationChange(Friend friend, boolean reportLocation);
    }

    /**
     * Authenticates, then connects to the web socket
     */
    public static void connect(
            final Context context,
            final String _api_key,
            final double longitude,
            final double latitude,
            final boolean hiddenMode,
            final int notMoreThanKM,
            final OnLocationSocketListener listener,
            final DoneHandler<Boolean> connected) {
        // auth takes latitude before longitude, so the two are swapped relative to this method's
        // parameter order.
        APIMapsClient.auth(context,
                _api_key, latitude, longitude, hiddenMode, notMoreThanKM,
                new APIClientResponseHandler(new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        // With a null context neither listener nor connected hears anything, and
                        // no socket is opened.
                        if (context == null) {
                            return;
                        }
                        AuthResponse auth_position;
                        // A parse failure sends the same exception to both listener and connected,
                        // then stops before any socket is built.
                        try {
                            auth_position = AuthResponse.fromJson(responseString, AuthResponse.class);
                        } catch (JsonSyntaxException e) {
                            if (listener != null) {
                                listener.onError(e);
                            }
                            if (connected != null) {
                                connected.onFailure(e);
                            }
                            return;
                        }
                        // The user's own position is reported before any friend's position.
                        if (listener != null) {
                            listener.onLocationChange(auth_position.user, false);
                        }
                        ArrayList<Friend> friends = new ArrayList<>();
                        // Only the first friend with a given id is kept, with order preserved; for
                        // example, ids 3, 5, 3 become 3, 5.
                        if (auth_position.friends != null) {
                            // skip friends whose id is already in the list
                            outer:
                            for (com.bravelin.api.data.map.Friend f : auth_position.friends) {
                                for (com.bravelin.api.data.map.Friend o : friends) {
                                    if (o.getId() == f.getId()) {
                                        continue outer;
                                    }
                                }
                                friends.add(f);
                            }
                        }
                        for (com.bravelin.api.data.map.Friend f : friends) {
                            if (listener != null) {
                                listener.onLocationChange(f, false);
                            }
                        }
                        // connected reports true as soon as login succeeds, before the socket is
                        // built or opened, so true does not mean the socket is open.
                        if (connected != null) {
                            connected.onDone(true);
                        }
                        // The socket is built for the websocket_url from the login response and
                        // connected right away.
                        WebSocket socket = build(context, auth_position.websocket_url, listener);
                        Timber.d("Socket: Connecting to %s", auth_position.websocket_url);
                        socket.connect();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                        if (listener != null) {
                            listener.onError(e);
                        }
                        if (connected != null) {
                            connected.onFailure(e);
                        }
                    }
                }));
    }

    /**
     * Creates a socket for the given URL but does not connect it; connect starts the handshake.
     */
    private static WebSocket build(final Context context, String ws_url_string, final OnLocationSocketListener listener) {
        final WebSocket _ws = new WebSocket(URI.create(ws_url_string));
        _ws.setEventHandler(new WebSocketEventHandler() {
            @Override
            public void onOpen() {
                if (context == null) {
                    return;
                }
                Timber.d("Socket: onOpen()");
                // A new Handler on the main looper reposts the event so that listener code runs on
                // the UI thread rather than the socket's thread.
                new Handler(context.getMainLooper()).post(() -> {
                    if (listener != null) {
                        listener.onOpen(_ws);
                    }
                });
            }

            // Parsing happens inside the posted runnable, so malformed text becomes a
            // listener.onError call on the main thread; message types other than the two handled
            // below are dropped silently.
            public void onMessage(final WebSocketMessage message) {
                if (context == null || message == null) {
                    return;
                }
                new Handler(context.getMainLooper()).post(() -> {
                    try {
                        NewLocationResponse base_response = NewLocationResponse.fromJson(message.getText(), NewLocationResponse.class);
                        // A hide message goes through the same onLocationChange call, and the
                        // Friend payload carries the change.
                        if (TextUtils.equals(base_response.message_type, "location_update") || TextUtils.equals(base_response.message_type, "location_hide")) {
                            if (listener != null) {
                                listener.onLocationChange(base_response.user, true);
                            }
                        }
                    } catch (Throwable ee) {
                        if (listener != null) {
                            listener.onError(ee);
                        }
                    }
                });
            }

            public void onClose() {
                if (context == null) {
                    return;
                }
                Timber.d("Socket: onClose()");
                new Handler(context.getMainLooper()).post(() -> {
                    if (listener != null) {
                        listener.onClose();
                    }
                });
            }

            // The error is logged before the null-listener check, so it is recorded even when no
            // one is listening.
            public void onError(final WebSocketException e) {
                if (context == null) {
                    return;
                }
                Timber.e(e, "Socket: onError()");
                new Handler(context.getMainLooper()).post(() -> {
                    if (listener != null) {
                        listener.onError(e);
                    }
                });
            }

            @Override
            public void onLogMessage(String msg) {
                Timber.d(msg);
            }
        });
        return _ws;
    }

    /**
     * Returns false only when ws is null; true means send was called, not that the server received
     * the message. With hiddenMode true the message_type is "location_hide" and ghost_mode is
     * true, and the coordinates are still included.
     */
    public static boolean reportLocation(WebSocket ws, double longitude, double latitude, boolean hiddenMode) {
        if (ws == null) {
            return false;
        }
        NewLocationSocketRequest request = new NewLocationSocketRequest();
        request.message_type = hiddenMode ? "location_hide" : "location_update";
        request.data = new NewLocationSocketRequest.Data();
        request.data.latitude = latitude;
        request.data.longitude = longitude;
        request.data.ghost_mode = hiddenMode;
        String message = request.toJson();
        Timber.d("Socket: reportLocation %s", message );
        ws.send(message);
        return true;
    }

    /**
     * Does nothing when ws is null.
     */
    public static void disconnect(WebSocket ws) {
        if (ws != null) {
            ws.close();
        }
    }
}
