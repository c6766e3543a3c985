/*
 * Owns the single DatabaseHelper for the file data.db. It creates the helper on first use and
 * drops it in destroyDB, so the next call builds a fresh one. Clearing data is passed on to the
 * helper only while one exists.
 */
package com.bravelin.db;

import com.bravelin.BaseApplication;

import timber.log.Timber;

public class DBController {
	private static DatabaseHelper db = null;

	private static final String DB_NAME = "data.db";
	private static final int DB_VERSION = 1;

	/**
	 * Builds the helper if needed, then runs its table creation. A creation failure is only
	 * logged.
	 */
	public static void createDB() {
		initialDB();
		if (db == null) {
			return;
		}
		try {
			db.onCreate();
		} catch (DBNotInitializeException ex) {
			Timber.e(ex);
		}
	}

	private static synchronized void initialDB() {
		if (db == null) {
			db = new DatabaseHelper(BaseApplication.getAppContext(), DB_NAME, null, DB_VERSION);
		}
	}

	public static DatabaseHelper getDB() throws DBNotInitializeException {
		initialDB();
		if (db == null) {
			throw new DBNotInitializeException("DB not created.");
		}
		return db;
	}

	public static synchronized void destroyDB() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	public static synchronized void clearAllData() {
		if (db != null) {
			db.clearAllData();
		}
	}

	public static synchronized void clearAllData(Class<?> cls) {
		if (db != null) {
			db.clearAllData(cls, true);
		}
	}
}
