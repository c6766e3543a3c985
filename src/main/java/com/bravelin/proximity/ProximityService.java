/*
 * An Android Service whose onBind throws UnsupportedOperationException on every call, so clients
 * cannot bind to it.
 */
package com.bravelin.proximity;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ProximityService extends Service {

    @Override
    public IBinder onBind(Intent intent) {

        throw new UnsupportedOperationException("Not yet implemented");
    }
}
