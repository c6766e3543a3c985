// Replaces com.google.android.gms.gcm.TaskParams (play-services-gcm, see GcmTaskService.java): the
// tag and extras of a task run by a GcmTaskService.
package com.google.android.gms.gcm;

import android.os.Bundle;

public class TaskParams {
    private final String tag;
    private final Bundle extras;

    public TaskParams(String tag, Bundle extras) {
        this.tag = tag;
        this.extras = extras;
    }

    public String getTag() {
        return tag;
    }

    public Bundle getExtras() {
        return extras;
    }
}
