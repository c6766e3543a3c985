/*
 * Links Android's SQLiteOpenHelper to ORMLite so the HttpCacheEntity table is created on first
 * open and emptied on any version change. The framework callbacks wrap the raw SQLiteDatabase in a
 * special connection so that ORMLite's TableUtils work on the database being opened. They then
 * call the parameterless onCreate or the private onUpgrade. getDao serves DAOs from the same
 * connection source.
 */
package com.bravelin.api.httpcache.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravelin.db.DBNotInitializeException;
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

	protected AndroidConnectionSource connectionSource = new AndroidConnectionSource(
			this);

	public DatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory cursorFactory, int version) {
		super(context, name, cursorFactory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A special connection is saved only when none is registered, and clearSpecial records
		// this so the finally block removes only the connection this call added.
		DatabaseConnection conn = connectionSource
				.getSpecialConnection("");
		boolean clearSpecial = false;
		if (conn == null) {
			clearSpecial = true;
			conn = new AndroidDatabaseConnection(db, true);
			try {
				connectionSource.saveSpecialConnection(conn);
			} catch (SQLException e) {
				throw new IllegalStateException("Could not save special connection", e);
			}
		}
		try {
			onCreate();
		} catch (DBNotInitializeException e) {
			// A failure to create the table is logged and not rethrown, so opening the database
			// still completes.
			Timber.e(e, null);
		} finally {
			if (clearSpecial) {
				connectionSource.clearSpecialConnection(conn);
			}
		}
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion,
	                            int newVersion) {
		DatabaseConnection conn = connectionSource
				.getSpecialConnection("");
		boolean clearSpecial = false;
		if (conn == null) {
			clearSpecial = true;
			conn = new AndroidDatabaseConnection(db, true);
			try {
				connectionSource.saveSpecialConnection(conn);
			} catch (SQLException e) {
				throw new IllegalStateException("Could not save special connection", e);
			}
		}
		try {
			onUpgrade(oldVersion, newVersion);
		} catch (DBNotInitializeException e) {
			Timber.e(e, null);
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

	private void onUpgrade(int oldVersion, int newVersion) throws DBNotInitializeException {
		// Any upgrade throws away every cached row instead of migrating it; oldVersion and
		// newVersion are ignored.
		clearAllData(HttpCacheEntity.class);
	}

	public void onCreate() throws DBNotInitializeException {
		try {
			// Also called when the table may already exist, as after clearAllData drops it or from
			// DBController.createDB.
			TableUtils.createTableIfNotExists(connectionSource,
					HttpCacheEntity.class);
		} catch (SQLException e) {
			Timber.e(e, null);
			throw new DBNotInitializeException("Can't create database");
		}
	}

	@SuppressWarnings("unchecked")
	public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
		D dao;
		// DaoManager caches DAOs per connection source, so repeated calls reuse one DAO. A new DAO
		// is built from the class's table config when one is found, and otherwise from the class
		// alone.
		Dao<T, ?> lookupDao = DaoManager.lookupDao(connectionSource, clazz);
		if (lookupDao == null) {
			DatabaseTableConfig<T> tableConfig = DatabaseTableConfigUtil
					.fromClass(connectionSource, clazz);
			if (tableConfig == null) {
				dao = (D) DaoManager.createDao(connectionSource, clazz);
			} else {
				dao = (D) DaoManager.createDao(connectionSource, tableConfig);
			}
		} else {
			dao = (D) lookupDao;
		}
		return dao;
	}

	public void clearAllData(Class<?> clazz) {
		try {
			// Because ignoreErrors is true, a missing table does not stop the drop. Any failure,
			// including one during recreation, is only logged.
			TableUtils.dropTable(connectionSource, clazz, true);
			onCreate();
		} catch (Exception e) {
			Timber.e(e, null);
		}
	}
}
