/*
 * Static ORMLite access to the profile table, used by FavouritesHelper to look up, save, delete
 * and list favourited profiles. Each call fetches the DAO from DBController. A SQLException or
 * DBNotInitializeException is logged through Timber, and the call falls back to an empty list,
 * null, false or no change.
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

public class ProfileController {

    /**
     * Resolved per call, so a database that is not yet set up shows up as DBNotInitializeException
     * in each method's catch.
     */
    private static Dao<ProfileEntity, String> getDao() throws SQLException, DBNotInitializeException {
        return DBController.getDB().getDao(ProfileEntity.class);
    }

    public static List<ProfileEntity> getByUser(final int idUser) {
        List<ProfileEntity> data = null;
        try {
            // Returns every profile row; FavouritesHelper.getProfiles then drops the one whose id
            // equals the user id.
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

    public static ProfileEntity get(final int idProfile, final int idUser) {
        try {
            // Looks up by idProfile, the primary key, so the first result is the only one; null
            // means none found or the query failed.
            QueryBuilder<ProfileEntity, String> queryBuilder = getDao().queryBuilder();
            queryBuilder.where().eq(ProfileEntity.IDPROFILE, idProfile);
            PreparedQuery<ProfileEntity> preparedQuery = queryBuilder.prepare();
            List<ProfileEntity> data = getDao().query(preparedQuery);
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

    public static boolean exists(final int idProfile) {
        try {
            QueryBuilder<ProfileEntity, String> queryBuilder = getDao().queryBuilder();
            // Counts matching rows without loading them; any count above zero means the profile is
            // stored.
            queryBuilder.setCountOf(true);
            queryBuilder.where().eq(ProfileEntity.IDPROFILE, idProfile);
            return getDao().countOf(queryBuilder.prepare()) > 0;
        } catch (SQLException | DBNotInitializeException e) {
            Timber.e(e);
        }
        return false;
    }

    // endregion ---------------------------------------

    // region ----------------- SAVE ---------------------

    public static void addOrUpdate(final ProfileEntity entity) {
        try {
            // Inserts when idProfile is new and updates otherwise; the three ProfileEntity
            // constructors all feed this through FavouritesHelper.
            getDao().createOrUpdate(entity);
        } catch (SQLException | DBNotInitializeException e) {
            Timber.e(e);
        }
    }

    // endregion ---------------------------------------


    public static void delete(final List<ProfileEntity> entities) {
        try {
            // Batch delete on a reserved thread connection, released in the finally even when the
            // delete throws.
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

    public static void delete(final ProfileEntity entity) {
        // Single-row delete with the same connection handling; errors are logged and swallowed.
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
