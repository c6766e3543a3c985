/*
 * Keeps one lazily created, process-wide DatabaseHelper for the HTTP cache database and hands it
 * to callers through getDB. createDB also builds the cache table, and destoryDB closes the helper
 * and drops the reference so the next getDB opens a fresh one.
 */
package com.bravelin.api.httpcache.db;

import com.bravelin.BaseApplication;
import com.bravelin.db.DBNotInitializeException;

import timber.log.Timber;

public class DBController {
    private static final String DB_NAME = "cache-v417.db";
    private static final int DB_VERSION = 1;

    private static DatabaseHelper db;

    public static void createDB() {
        initialDB();

        if (db == null) {
            return;
        }

        try {
            db.onCreate();
        } catch (DBNotInitializeException e) {
            Timber.e(e);
        }
    }

    private static synchronized void initialDB() {
        if (db == null) {
            db = new DatabaseHelper(BaseApplication.getAppContext(),
                    DB_NAME, null, DB_VERSION);
        }
    }

    public static DatabaseHelper getDB() throws DBNotInitializeException {
        initialDB();
        if (db == null) {
            throw new DBNotInitializeException("DB not created.");
        }

        return db;
    }

    public static synchronized void destoryDB() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    /**
     * Does nothing when no helper has been created yet. Otherwise it drops and recreates the table
     * for clazz.
     */
    public static synchronized void clearAllData(Class<?> clazz) {
        if (db != null) {
            db.clearAllData(clazz);
        }
    }

}
