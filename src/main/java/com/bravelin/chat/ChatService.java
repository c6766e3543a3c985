/*
 * A started, unbound service that forwards commands to the shared ChatClient. Callers use the
 * static helpers, which build intents carrying a START, STOP or SESSION action. onStartCommand
 * dispatches each action to the matching client call. Stopping the service also stops the client
 * through onDestroy.
 */
package com.bravelin.chat;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.bravelin.apichat.signalr.ChatClient;

import timber.log.Timber;

public class ChatService extends Service {

    private ChatClient mChat;

    public ChatService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service supports only being started; binding throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        Timber.i("ChatService: onCreate()");

        super.onCreate();

        // The singleton client is fetched once here; onStartCommand and onDestroy rely on it being
        // set.
        mChat = ChatClient.instance();
    }

    @Override
    public void onDestroy() {
        Timber.i("ChatService: onDestroy()");

        mChat.stop();

        super.onDestroy();
    }


    public static final String CHAT_SERVICE_ACTION_START = "START";
    public static final String CHAT_SERVICE_ACTION_STOP = "STOP";
    public static final String CHAT_SERVICE_ACTION_SESSION_CHANGED = "SESSION";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is no action to run, so the service stops itself.
        if (intent == null) {
            stopSelf();

            return START_NOT_STICKY;
        }

        final String action = intent.getAction();

        if (TextUtils.equals(action, CHAT_SERVICE_ACTION_START)) {
            mChat.start();
        }
        else if (TextUtils.equals(action, CHAT_SERVICE_ACTION_STOP)) {
            mChat.stop();
        }
        else if (TextUtils.equals(action, CHAT_SERVICE_ACTION_SESSION_CHANGED)) {
            mChat.onSessionChanged();
        }

        // The system will not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }


    public static Intent getStartChatServiceIntent(Context context) {
        Intent intent = new Intent(context, ChatService.class);
        intent.setAction(CHAT_SERVICE_ACTION_START);

        return intent;
    }

    public static Intent getStopChatServiceIntent(Context context) {
        Intent intent = new Intent(context, ChatService.class);
        intent.setAction(CHAT_SERVICE_ACTION_STOP);

        return intent;
    }

    public static Intent getSessionChangedChatServiceIntent(Context context) {
        Intent intent = new Intent(context, ChatService.class);
        intent.setAction(CHAT_SERVICE_ACTION_SESSION_CHANGED);

        return intent;
    }

    /**
     * startService can throw, for instance when the app may not start services from the
     * background; the error is logged and not rethrown.
     */
    public static void start(Context context) {

        try {
            context.startService(getStartChatServiceIntent(context));
        }
        catch (Throwable t) {
            Timber.e(t);
        }
    }

    public static void stop(Context context) {
        // stopService matches the service by component, so the action is not used; this triggers
        // onDestroy, which stops the client.
        context.stopService(getStopChatServiceIntent(context));
    }

    public static void sessionChanged(Context context) {
        try {
            context.startService(getSessionChangedChatServiceIntent(context));
        }
        catch (Throwable t) {
            Timber.e(t);
        }
    }
}
