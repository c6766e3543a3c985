package com.bravelin.tracker;

import com.bravelin.tracker.db.DBController;
import com.bravelin.tracker.db.controller.ReportController;
import com.bravelin.tracker.db.data.TrackEntity;

import java.util.List;

import timber.log.Timber;

public class TrackerSaver {

    /**
     * Returns true when the new point lies more than 10 from the latest stored entry. It returns
     * false on any error.
     */
    public static boolean save(TrackEntity trackEntity) {
        Timber.d("Saving location.");
        try {
            // getLatest runs before add, so the entry it returns is the previously stored one.
            TrackEntity latest = ReportController.getLatest();
            ReportController.add(trackEntity);
            return trackEntity.distanceTo(latest) > 10.0F;
        } catch (Throwable t) {
            Timber.e(t);
        }
        return false;
    }

    public static void remove(List<TrackEntity> trackEntities) {
        if (trackEntities == null) {
            return;
        }
        try {
            ReportController.delete(trackEntities);
        } catch (Throwable t) {
            Timber.e(t);
        }
    }

    /**
     * Creates the database helper if needed, so stored points are dropped in any case.
     */
    public static void removeAll() {
        try {
            DBController.clearAllData(TrackEntity.class);
        } catch (Throwable t) {
            Timber.e(t);
        }
    }

}
