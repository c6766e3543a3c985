/*
 * Background service that runs one data preload when the alarm intent from SyncManager starts it,
 * then stops itself once the preload reports done or failure. A null intent, or one without the
 * sync extra, stops the service at once.
 */
package com.bravelin.sync;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.bravelin.api.APIClientDataPreloader;
import com.bravelin.session.Session;
import com.bravelin.tools.handler.DoneHandler;

import timber.log.Timber;

public class SyncService extends Service {

    public static final String INTENT_SYNC = "com.bravelin.sync.INTENT_SYNC";

    @Override
    public void onCreate() {
        Timber.i("S: onCreate()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.i("S: onStartCommand");

        // A null intent arrives when the system restarts a sticky service after killing it. No
        // preload is resumed in that case; the service just stops.
        if (intent == null) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        final boolean fromAlarm = intent.getBooleanExtra(INTENT_SYNC, false);
        if (!fromAlarm) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        // The session token is read once, at start time, and handed to the preloader.
        final APIClientDataPreloader p = new APIClientDataPreloader(this, Session.instance().getToken());
        p.preload(new DoneHandler<Void>() {

            @Override
            public void onDone(Void result) {
                stopSelf();
            }

            @Override
            public void onFailure(Throwable exc) {
                stopSelf();
            }
        });

        // START_STICKY keeps the service eligible for restart while the asynchronous preload is
        // still running.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final IBinder mBinder = new ServiceBinder();

    public class ServiceBinder extends Binder {
        SyncService getService() {
            return SyncService.this;
        }
    }
}
