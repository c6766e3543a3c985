/*
 * Wraps the ORMLite DAO for HttpCacheEntity rows behind static calls: read by key, upsert, delete
 * by key, wipe the table, and drop rows older than MAX_AGE_MS. Every call fetches the DAO again
 * from DBController, so nothing is held between calls, and before the database exists each call
 * only logs.
 */
package com.bravelin.api.httpcache.db;

import com.bravelin.db.DBNotInitializeException;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import timber.log.Timber;

/**
 * Static access to the loopj response cache table. Errors are logged and read as a cache miss or a
 * no-op.
 */
public class HttpCacheController {
	/**
	 * Entries older than this are dropped by clearExpired: the four weeks the OkHttp caches accept
	 * stale responses offline (APIRewriteRequestCacheInterceptor).
	 */
	private static final long MAX_AGE_MS = 4L * 7 * 24 * 60 * 60 * 1000;

	private static Dao<HttpCacheEntity, String> getDao() throws SQLException, DBNotInitializeException {
		return DBController.getDB().getDao(HttpCacheEntity.class);
	}

	/**
	 * The cached body for this key, or null when none is stored.
	 */
	public static String getCacheByUrl(String url) {
		try {
			HttpCacheEntity entity = getDao().queryForId(url);
			// A missing row and a failed query both give null, so callers cannot tell them apart.
			return entity == null ? null : entity.getData();
		} catch (SQLException | DBNotInitializeException ex) {
			Timber.e(ex);
		}
		return null;
	}

	public static void addOrUpdate(HttpCacheEntity entity) {
		try {
			// Upserts by key. An entity built through the two-argument constructor carries a fresh
			// updated time, so rewriting a key also resets its age.
			getDao().createOrUpdate(entity);
		} catch (SQLException | DBNotInitializeException ex) {
			Timber.e(ex);
		}
	}

	/**
	 * Deletes by key, so an entity built with the key alone is enough.
	 */
	public static void delete(HttpCacheEntity entity) {
		try {
			getDao().delete(entity);
		} catch (SQLException | DBNotInitializeException ex) {
			Timber.e(ex);
		}
	}

	public static void clearLocalCache() {
		try {
			DBController.getDB().clearAllData(HttpCacheEntity.class);
		} catch (DBNotInitializeException ex) {
			Timber.e(ex);
		}
	}

	public static void clearExpired() {
		try {
			DeleteBuilder<HttpCacheEntity, String> builder = getDao().deleteBuilder();
			// lt is strict: with MAX_AGE_MS at 2,419,200,000 ms (28 days), a row stored exactly 28
			// days ago stays and one a millisecond older is deleted.
			builder.where().lt(HttpCacheEntity.UPDATED, System.currentTimeMillis() - MAX_AGE_MS);
			builder.delete();
		} catch (SQLException | DBNotInitializeException ex) {
			Timber.e(ex);
		}
	}
}
