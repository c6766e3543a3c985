/*
 * Owns one lazily created DBHelper for tracker.db at schema version 2. getDB builds it on demand,
 * and destoryDB closes and drops it so the next getDB builds a new one.
 */
package com.bravelin.tracker.db;

import com.bravelin.BaseApplication;

public class DBController {

    private static final int DB_VERSION = 2;

    private static final String DB_NAME = "tracker.db";

    private static DBHelper db;

    /**
     * Synchronized so concurrent first calls cannot build two helpers.
     */
    private static synchronized void initialDB() {
        if (db == null) {
            db = new DBHelper(BaseApplication.getAppContext(), DB_NAME, null, DB_VERSION);
        }
    }

    public static DBHelper getDB() throws DBNotInitializeException {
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
     * Unlike clearAllData(Class), does nothing when no helper has been built yet.
     */
    public static synchronized void clearAllData() {
        if (db != null) {
            db.clearAllData();
        }
    }

    /**
     * Creates the helper if needed, so stored rows are dropped even before the first getDB.
     */
    public static synchronized void clearAllData(Class<?> clazz) {
        initialDB();
        if (db != null) {
            db.clearAllData(clazz, true);
        }
    }

}
