/*
 * Carries a TrackEntity through an explicit broadcast as a JSON string extra. On receipt the JSON
 * is parsed back and the entity is posted to TrackerManager. send and onReceive must agree on
 * EXTRA_REPORT.
 */
package com.bravelin.tracker.gms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bravelin.tracker.TrackerManager;
import com.bravelin.tracker.db.data.TrackEntity;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import timber.log.Timber;

/**
 * Gathers the location fixes from the fused location client: each one arrives as a broadcast and
 * is posted on the bus as a TrackEntity for the map to report.
 */
public class GatherBroadcastReceiver extends BroadcastReceiver {
    private static final String EXTRA_REPORT = "com.bravelin.tracker.gms.report";

    public static void send(Context context, TrackEntity report) {
        // The explicit intent targets this receiver class only.
        Intent intent = new Intent(context, GatherBroadcastReceiver.class);
        intent.putExtra(EXTRA_REPORT, report.toJson());
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String json = intent == null ? null : intent.getStringExtra(EXTRA_REPORT);
        // A missing intent or extra is ignored silently.
        if (json == null) {
            return;
        }
        try {
            // Malformed JSON is logged and the fix is dropped, so nothing is posted.
            TrackerManager.instance().post(new Gson().fromJson(json, TrackEntity.class));
        } catch (JsonSyntaxException e) {
            Timber.e(e);
        }
    }
}
