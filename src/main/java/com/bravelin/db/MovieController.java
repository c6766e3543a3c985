/*
 * Wraps the ORMLite DAO for the movie table in static read, existence, save and delete calls. Each
 * method fetches the DAO again from DBController. A SQLException or DBNotInitializeException is
 * logged through Timber and replaced by a fallback: an empty list, null, false or no change.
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

public class MovieController {

    /**
     * Looked up on every call, so no DAO is held between calls, and a database that is not set up
     * reaches the callers' catch blocks as DBNotInitializeException.
     */
    private static Dao<MovieEntity, String> getDao() throws SQLException, DBNotInitializeException {
        return DBController.getDB().getDao(MovieEntity.class);
    }

    public static List<MovieEntity> getByUser(final int idUser) {
        List<MovieEntity> data = null;
        try {
            // queryForAll returns every row of the movie table. The null guard below gives callers
            // an empty list both for an empty table and for a failed query.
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

    public static MovieEntity get(final int idMovie, final int idUser) {
        // Filters on the idMovie column only. That column is the table's id, so at most one row
        // matches, and the method returns that row or null.
        try {
            QueryBuilder<MovieEntity, String> queryBuilder = getDao().queryBuilder();
            queryBuilder.where().eq(MovieEntity.IDMOVIE, idMovie);
            PreparedQuery<MovieEntity> preparedQuery = queryBuilder.prepare();
            List<MovieEntity> data = getDao().query(preparedQuery);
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

    public static boolean exists(final int idMovie, final int idUser) {
        try {
            QueryBuilder<MovieEntity, String> queryBuilder = getDao().queryBuilder();
            // setCountOf makes this a COUNT query, so no rows are loaded; the result can only be 0
            // or 1, since idMovie is the id.
            queryBuilder.setCountOf(true);
            queryBuilder.where().eq(MovieEntity.IDMOVIE, idMovie);
            return getDao().countOf(queryBuilder.prepare()) > 0;
        } catch (SQLException | DBNotInitializeException e) {
            Timber.e(e);
        }
        return false;
    }

    // endregion ---------------------------------------

    // region ----------------- SAVE ---------------------

    public static void addOrUpdate(final MovieEntity entity) {
        try {
            // createOrUpdate inserts when no row has this entity's idMovie and updates that row
            // otherwise, so repeated saves of one id leave a single row.
            getDao().createOrUpdate(entity);
        } catch (SQLException | DBNotInitializeException e) {
            Timber.e(e);
        }
    }

    // endregion ---------------------------------------


    public static void delete(final List<MovieEntity> entities) {
        try {
            // The delete runs on a connection reserved for this thread. The finally releases it
            // even when the delete throws, and the outer catch then logs the error.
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

    public static void delete(final MovieEntity entity) {
        try {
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
