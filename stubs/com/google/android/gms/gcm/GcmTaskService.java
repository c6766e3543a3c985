// Replaces com.google.android.gms.gcm.GcmTaskService (play-services-gcm, served by no registry
// here), the base of the job queue's GcmJobSchedulerService that job/services/GcmJobService
// extends: a plain stand-in service. Without Google Play services' GCM network manager nothing
// hands it tasks, so onRunTask is never called and binding yields no interface; the app schedules
// its jobs through FrameworkJobSchedulerService instead.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {

    public abstract int onRunTask(TaskParams params);

    /**
     * Null here; the library returns the interface through which the GCM network manager hands
     * tasks to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
