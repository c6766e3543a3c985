/*
 * Bridges Android's SQLiteOpenHelper to ORMLite through an AndroidConnectionSource built on this
 * helper, so DAOs and TableUtils share its database. Creating the database makes the TrackEntity
 * table, and any version change drops and recreates it, discarding stored rows. getDao reuses DAOs
 * cached by DaoManager and builds missing ones from the class's table config.
 */
package com.bravelin.tracker.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravelin.tracker.db.data.TrackEntity;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.android.DatabaseTableConfigUtil;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import timber.log.Timber;

public class DBHelper extends SQLiteOpenHelper {

    protected AndroidConnectionSource connectionSource;

    public DBHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVerson) {
        super(context, databaseName, factory, databaseVerson);
        connectionSource = new AndroidConnectionSource(this);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Inside onCreate the helper already holds the database being created, so a special
        // connection wrapping it is saved for ORMLite to use instead of reopening the helper. It
        // is removed afterwards only if this call installed it.
        DatabaseConnection connection = connectionSource.getSpecialConnection("");
        boolean clearSpecial = false;
        if (connection == null) {
            clearSpecial = true;
            connection = new AndroidDatabaseConnection(db, true);
            try {
                connectionSource.saveSpecialConnection(connection);
            } catch (SQLException e) {
                throw new IllegalStateException("Could not save special connection", e);
            }
        }
        try {
            onCreate();
        } catch (DBNotInitializeException e) {
            Timber.e(e);
        } finally {
            if (clearSpecial) {
                connectionSource.clearSpecialConnection(connection);
            }
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DatabaseConnection connection = connectionSource.getSpecialConnection("");
        boolean clearSpecial = false;
        if (connection == null) {
            clearSpecial = true;
            connection = new AndroidDatabaseConnection(db, true);
            try {
                connectionSource.saveSpecialConnection(connection);
            } catch (SQLException e) {
                throw new IllegalStateException("Could not save special connection", e);
            }
        }
        try {
            onUpgrade(oldVersion, newVersion);
        } catch (DBNotInitializeException e) {
            Timber.e(e);
        } finally {
            if (clearSpecial) {
                connectionSource.clearSpecialConnection(connection);
            }
        }
    }

    @Override
    public void close() {
        super.close();
    }

    /**
     * Ignores both versions: every upgrade clears and recreates the TrackEntity table.
     */
    private void onUpgrade(int oldVersion, int newVersion) throws DBNotInitializeException {
        clearAllData();
    }

    public void onCreate() throws DBNotInitializeException {
        try {
            TableUtils.createTableIfNotExists(connectionSource, TrackEntity.class);
        } catch (SQLException e) {
            Timber.e(e);
            throw new DBNotInitializeException("Can't create database");
        }
    }

    public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
        Dao<T, ?> dao = DaoManager.lookupDao(connectionSource, clazz);
        if (dao == null) {
            // No cached DAO: build one from a table config read from the class, or straight from
            // the class when no config is available.
            DatabaseTableConfig<T> tableConfig = DatabaseTableConfigUtil.fromClass(connectionSource, clazz);
            if (tableConfig == null) {
                return DaoManager.createDao(connectionSource, clazz);
            }
            return DaoManager.createDao(connectionSource, tableConfig);
        }
        @SuppressWarnings("unchecked") D castDao = (D) dao;
        return castDao;
    }

    public void clearAllData(Class<?> clazz, boolean recreateTables) {
        try {
            // true ignores drop errors such as a missing table; other failures are logged, and a
            // drop that throws skips the recreate.
            TableUtils.dropTable(connectionSource, clazz, true);
            if (recreateTables) {
                onCreate();
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    public void clearAllData() {
        // Drops without recreating, then creates separately, so the table is recreated even when
        // the drop call failed and logged its error.
        clearAllData(TrackEntity.class, false);
        try {
            onCreate();
        } catch (Exception e) {
            Timber.e(e);
        }

    }

}
