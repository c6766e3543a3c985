/*
 * Static ORMLite access to the photo table with list, lookup, existence, save and delete calls.
 * Each fetches the DAO from DBController. A SQLException or DBNotInitializeException is logged
 * through Timber, and the call then returns an empty list, null or false, or changes nothing.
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

public class PhotoController {

    /**
     * Fetched anew on each call, so every public method must catch the two checked exceptions this
     * can raise.
     */
    private static Dao<PhotoEntity, String> getDao() throws SQLException, DBNotInitializeException {
        return DBController.getDB().getDao(PhotoEntity.class);
    }

    public static List<PhotoEntity> getByUser(final int idUser) {
        List<PhotoEntity> data = null;
        try {
            // Every row in the photo table; a failed query leaves data null, and the guard below
            // replaces it with an empty list.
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

    public static PhotoEntity get(final int idPhoto, final int idUser) {
        try {
            // Matches on idPhoto, the id column, so at most one row returns; null covers both no
            // match and failure.
            QueryBuilder<PhotoEntity, String> queryBuilder = getDao().queryBuilder();
            queryBuilder.where().eq(PhotoEntity.IDPHOTO, idPhoto);
            PreparedQuery<PhotoEntity> preparedQuery = queryBuilder.prepare();
            List<PhotoEntity> data = getDao().query(preparedQuery);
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

    public static boolean exists(final int idPhoto, final int idUser) {
        try {
            QueryBuilder<PhotoEntity, String> queryBuilder = getDao().queryBuilder();
            // A COUNT query on idPhoto; because that is the id, the count is 0 or 1, and any error
            // gives false.
            queryBuilder.setCountOf(true);
            queryBuilder.where().eq(PhotoEntity.IDPHOTO, idPhoto);
            return getDao().countOf(queryBuilder.prepare()) > 0;
        } catch (SQLException | DBNotInitializeException e) {
            Timber.e(e);
        }
        return false;
    }

    // endregion ---------------------------------------

    // region ----------------- SAVE ---------------------

    public static void addOrUpdate(final PhotoEntity entity) {
        try {
            // createOrUpdate inserts or replaces by idPhoto, so saving the same photo id twice
            // keeps one row.
            getDao().createOrUpdate(entity);
        } catch (SQLException | DBNotInitializeException e) {
            Timber.e(e);
        }
    }

    // endregion ---------------------------------------


    public static void delete(final List<PhotoEntity> entities) {
        try {
            // Deletion holds a thread connection that the finally always releases, even if the
            // delete fails.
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

    public static void delete(final PhotoEntity entity) {
        // Single-entity form of the same guarded delete; failures are only logged.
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
