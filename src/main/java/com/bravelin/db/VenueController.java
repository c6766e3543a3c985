/*
 * Works on VenueEntity rows through DBController's DAO: list, look up by idVenue, count, upsert
 * and delete. Each call fetches the DAO anew and catches its own failures, so the calls need no
 * order. Until the database is initialised, each call only logs and returns its empty result.
 */
package com.bravelin.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.DatabaseConnection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Static wrappers around the VenueEntity DAO. Every SQL or init failure is logged and turned into
 * an empty list, null, false or a no-op, so callers never receive an exception.
 */
public class VenueController {
	/**
	 * Throws DBNotInitializeException until DBController has a database; every caller catches it.
	 */
	private static Dao<VenueEntity, String> getDao() throws SQLException, DBNotInitializeException {
		return DBController.getDB().getDao(VenueEntity.class);
	}

	public static List<VenueEntity> getByUser(int idUser) {
		List<VenueEntity> venues = null;
		try {
			Dao<VenueEntity, String> dao = getDao();
			// Reads every row of the venue table.
			venues = dao.queryForAll();
		} catch (SQLException | DBNotInitializeException ex) {
			Timber.e(ex);
		}
		// A failed query leaves venues null, and callers still get a non-null list.
		if (venues == null) {
			return new ArrayList<>();
		} else {
			return venues;
		}
	}

	/**
	 * idVenue is the primary key, so this query returns at most one row.
	 */
	public static VenueEntity get(int idVenue, int idUser) {
		try {
			Dao<VenueEntity, String> dao = getDao();
			QueryBuilder<VenueEntity, String> qb = dao.queryBuilder();
			Where<VenueEntity, String> where = qb.where();
			where.eq(VenueEntity.IDVENUE, idVenue);

			List<VenueEntity> list = dao.query(qb.prepare());

			// Gives the first row whose idVenue matches, or null when nothing matches or the
			// query fails.
			if ((list != null) && (!list.isEmpty())) {
				return list.get(0);
			}
		} catch (SQLException | DBNotInitializeException ex) {
			Timber.e(ex);
		}
		return null;
	}

	/**
	 * Counts matching rows rather than loading them. With idVenue as primary key the count is 0 or
	 * 1.
	 */
	public static boolean exists(int idVenue) {
		long totalVenues = 0L;
		try {
			Dao<VenueEntity, String> dao = getDao();
			QueryBuilder<VenueEntity, String> qb = dao.queryBuilder();
			// Makes the builder produce a COUNT query, which countOf expects.
			qb.setCountOf(true);
			Where<VenueEntity, String> where = qb.where();
			where.eq(VenueEntity.IDVENUE, idVenue);

			totalVenues = dao.countOf(qb.prepare());
		} catch (SQLException | DBNotInitializeException ex) {
			Timber.e(ex);
			// A failed count reads as absent.
			return false;
		}
		return totalVenues > 0L;
	}

	public static void addOrUpdate(VenueEntity e) {
		try {
			Dao<VenueEntity, String> dao = getDao();
			// createOrUpdate inserts or updates the row that has the entity's id.
			dao.createOrUpdate(e);
		} catch (SQLException | DBNotInitializeException ex) {
			Timber.e(ex);
		}
	}

	public static void delete(VenueEntity item) {
		try {
			Dao<VenueEntity, String> dao = getDao();
			// The thread connection reserves one connection for this thread while the delete runs.
			// The finally block releases it even when delete throws, so a failure cannot leave it
			// held.
			DatabaseConnection conn  = dao.startThreadConnection();
			try {
				dao.delete(item);
			} finally {
				dao.endThreadConnection(conn);
			}
		} catch (SQLException | DBNotInitializeException ex) {
			Timber.e(ex);
		}
	}
}
