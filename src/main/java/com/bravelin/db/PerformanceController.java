/*
 * Static access to the performance table through ORMLite. It offers list, single lookup, existence
 * check, create-or-update and delete calls. Each call fetches the DAO from DBController. Database
 * errors are logged with Timber and turned into an empty list, null, false or no change, so
 * callers such as FavouritesHelper never handle those exceptions.
 */
package com.bravelin.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.DatabaseConnection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class PerformanceController {

    /**
     * Fresh DAO per call from DBController.getDB(); a database that is not set up throws
     * DBNotInitializeException here, and each caller catches it.
     */
    private static Dao<PerformanceEntity, String> getDao() throws SQLException, DBNotInitializeException {
        return DBController.getDB().getDao(PerformanceEntity.class);
    }

    public static List<PerformanceEntity> getByUser(final int idUser) {
        List<PerformanceEntity> data = null;
        try {
            // Loads every row of the performance table; the guard after the catch keeps the return
            // value non-null.
            data = getDao().queryForAll();
        } catch (SQLException | DBNotInitializeException e) {
            Timber.e(e);
        }
        if (data == null) {
            data = new ArrayList<>();
        }
        return data;
    }

    // region ------------------ GET -------------------

    public static PerformanceEntity get(final int idPerformance,final int idUser) {
        try {
            // Queries by idPerformance, the table's id column, so the first match is the only one;
            // returns null when there is none or the query fails.
            QueryBuilder<PerformanceEntity, String> queryBuilder = getDao().queryBuilder();
            queryBuilder.where().eq(PerformanceEntity.IDPERFORMANCE, idPerformance);
            PreparedQuery<PerformanceEntity> preparedQuery = queryBuilder.prepare();
            List<PerformanceEntity> data = getDao().query(preparedQuery);
            if (data != null && !data.isEmpty()) {
                return data.get(0);
            }
        } catch (SQLException | DBNotInitializeException e) {
            Timber.e(e);
        }
        return null;
    }

    // endregion ---------------------------------------

    // region ------------------- CHECK ------------------

    public static boolean exists(final int idPerformance) {
        try {
            QueryBuilder<PerformanceEntity, String> queryBuilder = getDao().queryBuilder();
            // Counts rather than loads rows; more than zero means a performance with this id is
            // stored, and a failure reads as not stored.
            queryBuilder.setCountOf(true);
            queryBuilder.where().eq(PerformanceEntity.IDPERFORMANCE, idPerformance);
            return getDao().countOf(queryBuilder.prepare()) > 0;
        } catch (SQLException | DBNotInitializeException e) {
            Timber.e(e);
        }
        return false;
    }

    // endregion ---------------------------------------

    // region ----------------- SAVE ---------------------

    public static void addOrUpdate(final PerformanceEntity entity) {
        try {
            // Inserts a new row or updates the one with the same idPerformance, which is how
            // FavouritesHelper saves both new and existing entities.
            getDao().createOrUpdate(entity);
        } catch (SQLException | DBNotInitializeException e) {
            Timber.e(e);
        }
    }

    // endregion ---------------------------------------


    public static void delete(final List<PerformanceEntity> entities) {
        try {
            // The thread connection wraps the batch delete, and the finally hands it back whether
            // or not the delete succeeds.
            DatabaseConnection connection = getDao().startThreadConnection();
            try {
                getDao().delete(entities);
            } finally {
                getDao().endThreadConnection(connection);
            }
        } catch (SQLException | DBNotInitializeException e) {
            Timber.e(e);
        }
    }

    public static void delete(final PerformanceEntity entity) {
        try {
            // Same reserved-connection pattern for a single entity; errors are logged and the row
            // may remain.
            DatabaseConnection connection = getDao().startThreadConnection();
            try {
                getDao().delete(entity);
            } finally {
                getDao().endThreadConnection(connection);
            }
        } catch (SQLException | DBNotInitializeException e) {
            Timber.e(e);
        }
    }
}
