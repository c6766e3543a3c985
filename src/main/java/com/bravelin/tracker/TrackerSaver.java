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
            ReportController.add(trackEntity);
            // getLatest runs after add, so the table it reads already contains this entity.
            return trackEntity.distanceTo(ReportController.getLatest()) > 10.0F;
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
     * Does nothing if the database helper has not been created yet.
     */
    public static void removeAll() {
        try {
            DBController.clearAllData(TrackEntity.class);
        } catch (Throwable t) {
            Timber.e(t);
        }
    }

}
