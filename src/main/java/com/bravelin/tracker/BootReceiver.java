/*
 * Broadcast receiver whose onReceive ignores both the context and the intent it receives.
 */
package com.bravelin.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
