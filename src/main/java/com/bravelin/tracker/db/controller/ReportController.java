/*
 * Static helpers that run ORMLite operations on the TrackEntity table. Each call looks up the DAO
 * again through DBController. If the database is not initialised, DBNotInitializeException is
 * caught and logged just like SQL errors, so callers never see an exception.
 */
package com.bravelin.tracker.db.controller;

import com.bravelin.tracker.db.DBController;
import com.bravelin.tracker.db.DBNotInitializeException;
import com.bravelin.tracker.db.data.TrackEntity;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Stored location fixes. A fix is deleted once it has been sent, so every stored row is unsent.
 * Errors are logged and read as an empty list, null or a no-op.
 */
public class ReportController {

    private static Dao<TrackEntity, Long> getDao() throws SQLException, DBNotInitializeException {
        return DBController.getDB().getDao(TrackEntity.class);
    }

    public static void add(TrackEntity entity) {
        try {
            getDao().create(entity);
        } catch (SQLException | DBNotInitializeException e) {
            Timber.e(e);
        }
    }

    public static void delete(List<TrackEntity> entities) {
        try {
            // ORMLite matches the rows to delete by their id column.
            getDao().delete(entities);
        } catch (SQLException | DBNotInitializeException e) {
            Timber.e(e);
        }
    }

    /**
     * The most recent fix, or null when none is stored.
     */
    public static TrackEntity getLatest() {
        try {
            // Newest date first. Among fixes with the same timestamp, the higher id wins.
            return getDao().queryBuilder().orderBy(TrackEntity.DATE, false).orderBy(TrackEntity.ID, false).queryForFirst();
        } catch (SQLException | DBNotInitializeException e) {
            Timber.e(e);
        }
        return null;
    }

    /**
     * All stored fixes, oldest first.
     */
    public static List<TrackEntity> getNotSent() {
        try {
            // Sorted by date alone, so fixes with equal dates have no set order.
            return getDao().queryBuilder().orderBy(TrackEntity.DATE, true).query();
        } catch (SQLException | DBNotInitializeException e) {
            Timber.e(e);
        }
        // A fresh list on failure, so callers can't tell a failed query from an empty table.
        return new ArrayList<>();
    }
}
