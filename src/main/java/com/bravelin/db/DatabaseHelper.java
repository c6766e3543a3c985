/*
 * Connects Android's SQLiteOpenHelper lifecycle to ORMLite: one AndroidConnectionSource wraps this
 * helper and serves table creation, table drops and DAO lookup. The create and upgrade callbacks
 * register the SQLiteDatabase they receive as ORMLite's special connection while they work, then
 * unregister it. An upgrade from any version drops the nine entity tables and recreates them, so
 * cached rows do not survive a version change.
 */
package com.bravelin.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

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

public class DatabaseHelper extends SQLiteOpenHelper {

	protected AndroidConnectionSource connectionSource = new AndroidConnectionSource(this);

	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase sqliteDatabase) {
		// While SQLiteOpenHelper is opening the database, ORMLite work must run on the handle
		// passed in here. That handle is saved as the special connection unless one is already
		// set, and clearSpecial makes sure only a connection saved by this call is removed
		// afterwards.
		DatabaseConnection conn = connectionSource.getSpecialConnection("");
		boolean clearSpecial = false;
		if (conn == null) {
			clearSpecial = true;
			conn = new AndroidDatabaseConnection(sqliteDatabase, true);
			try {
				connectionSource.saveSpecialConnection(conn);
			} catch (SQLException e) {
				throw new IllegalStateException("Could not save special connection", e);
			}
		}

		try {
			// A creation failure is logged, not rethrown, so the open still completes even if some
			// tables are missing.
			onCreate();
		} catch (DBNotInitializeException e) {
			Timber.e(e);
		} finally {
			if (clearSpecial) {
				connectionSource.clearSpecialConnection(conn);
			}
		}
	}

	@Override
	public final void onUpgrade(SQLiteDatabase sqliteDatabase, int i, int i1) {
		DatabaseConnection conn = connectionSource.getSpecialConnection("");
		boolean clearSpecial = false;
		if (conn == null) {
			clearSpecial = true;
			conn = new AndroidDatabaseConnection(sqliteDatabase, true);
			try {
				connectionSource.saveSpecialConnection(conn);
			} catch (SQLException e) {
				throw new IllegalStateException("Could not save special connection", e);
			}
		}

		try {
			onUpgrade(i, i1);
		} catch (DBNotInitializeException e) {
			Timber.e(e);
		} finally {
			if (clearSpecial) {
				connectionSource.clearSpecialConnection(conn);
			}
		}
	}

	@Override
	public void close() {
		super.close();
	}

	/**
	 * Both version numbers are ignored: every upgrade clears and recreates all tables.
	 */
	private void onUpgrade(int i, int i1) throws DBNotInitializeException {
		clearAllData();
	}


	/**
	 * createTableIfNotExists makes this repeatable, and tables already present keep their rows.
	 * The first SQLException stops the remaining tables from being created.
	 */
	public void onCreate() throws DBNotInitializeException {
		try {
			TableUtils.createTableIfNotExists(connectionSource, EventAttendingEntity.class);
			TableUtils.createTableIfNotExists(connectionSource, EventEntity.class);
			TableUtils.createTableIfNotExists(connectionSource, PerformanceEntity.class);
			TableUtils.createTableIfNotExists(connectionSource, VenueEntity.class);
			TableUtils.createTableIfNotExists(connectionSource, ArtistEntity.class);
			TableUtils.createTableIfNotExists(connectionSource, ProfileEntity.class);
			TableUtils.createTableIfNotExists(connectionSource, PhotoEntity.class);
			TableUtils.createTableIfNotExists(connectionSource, MovieEntity.class);
			TableUtils.createTableIfNotExists(connectionSource, ReviewEntity.class);
		} catch (SQLException e) {
			Timber.e(e);
			throw new DBNotInitializeException("Can't create database");
		}
	}
	
	@SuppressWarnings("unchecked")
	public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
		Dao<T, ?> dao = (Dao<T, ?>) DaoManager.lookupDao(connectionSource, clazz);
		if (dao == null) {
			DatabaseTableConfig<T> tableConfig = DatabaseTableConfigUtil.fromClass(connectionSource, clazz);
			if (tableConfig == null) {
				dao = DaoManager.createDao(connectionSource, clazz);
			} else {
				dao = DaoManager.createDao(connectionSource, tableConfig);
			}
		}
		return (D) dao;
	}

	/**
	 * Drops the table with errors ignored, so a missing table is not an error. When createTable is
	 * set, onCreate recreates every missing table, not just this one. Any failure is logged and
	 * swallowed.
	 */
	public void clearAllData(Class<?> cls, boolean createTable) {
		try {
			TableUtils.dropTable(connectionSource, cls, true);
			
			if (createTable) {
				onCreate();
			}
		} catch (Exception ex) {
			Timber.e(ex);
		}
	}
	
	public void clearAllData() {
		// Each table is dropped without recreation so that onCreate runs once at the end instead
		// of nine times.
		clearAllData(EventAttendingEntity.class, false);
		clearAllData(EventEntity.class, false);
		clearAllData(PerformanceEntity.class, false);
		clearAllData(VenueEntity.class, false);
		clearAllData(ArtistEntity.class, false);
		clearAllData(ProfileEntity.class, false);
		clearAllData(PhotoEntity.class, false);
		clearAllData(MovieEntity.class, false);
		clearAllData(ReviewEntity.class, false);

		try {
			onCreate();
		} catch (Exception ex) {
			Timber.e(ex);
		}
	}
}
