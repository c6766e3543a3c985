/*
 * Stores and queries events kept as attended, one EventAttendingEntity row per event id, through
 * an ORMLite DAO obtained from DBController on each call. SQLException and
 * DBNotInitializeException are logged with Timber and turned into an empty list, null, false or no
 * change.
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

public class EventAttendingController {
	private static Dao<EventAttendingEntity, String> getDao() throws DBNotInitializeException, SQLException {
		return DBController.getDB().getDao(EventAttendingEntity.class);
	}

	/**
	 * Returns all rows in the table, or an empty list when the query fails.
	 */
	public static List<EventAttendingEntity> getByUser(int idUser) {
		List<EventAttendingEntity> events = null;
		try {
			Dao<EventAttendingEntity, String> dao = getDao();
			events = dao.queryForAll();
		} catch (SQLException | DBNotInitializeException ex) {
			Timber.e(ex);
		}
		if (events == null) {
			return new ArrayList<>();
		} else {
			return events;
		}
	}

	/**
	 * Matches the idEvent column, which is the table's id, so at most one row comes back. Null
	 * means either not found or a failed query.
	 */
	public static EventAttendingEntity get(int idEvent, int idUser) {
		try {
			Dao<EventAttendingEntity, String> dao = getDao();
			QueryBuilder<EventAttendingEntity, String> qb = dao.queryBuilder();
			Where<EventAttendingEntity, String> where = qb.where();
			where.eq(EventAttendingEntity.IDEVENT, idEvent);

			List<EventAttendingEntity> list = dao.query(qb.prepare());

			if ((list != null) && (!list.isEmpty())) {
				return list.get(0);
			}
		} catch (SQLException | DBNotInitializeException ex) {
			Timber.e(ex);
		}
		return null;
	}

	/**
	 * Runs a COUNT query on the id. For example, 0 rows yields false and 1 row yields true, and an
	 * error also yields false.
	 */
	public static boolean exists(int idEvent) {
		long totalEvents = 0L;
		try {
			Dao<EventAttendingEntity, String> dao = getDao();
			QueryBuilder<EventAttendingEntity, String> qb = dao.queryBuilder();
			qb.setCountOf(true);
			Where<EventAttendingEntity, String> where = qb.where();
			where.eq(EventAttendingEntity.IDEVENT, idEvent);

			totalEvents = dao.countOf(qb.prepare());
		} catch (SQLException | DBNotInitializeException ex) {
			Timber.e(ex);
			return false;
		}
		return totalEvents > 0L;
	}

	/**
	 * createOrUpdate inserts when no row has this idEvent and updates the existing row otherwise.
	 */
	public static void addOrUpdate(EventAttendingEntity e) {
		try {
			Dao<EventAttendingEntity, String> dao = getDao();
			dao.createOrUpdate(e);
		} catch (SQLException | DBNotInitializeException ex) {
			Timber.e(ex);
		}
	}

	public static void delete(List<EventAttendingEntity> events) {
		try {
			Dao<EventAttendingEntity, String> dao = getDao();
			// A thread connection is held for the delete, and endThreadConnection in finally
			// releases it even when the delete fails.
			DatabaseConnection conn  = dao.startThreadConnection();
			try {
				dao.delete(events);
			} finally {
				dao.endThreadConnection(conn);
			}
		} catch (SQLException | DBNotInitializeException ex) {
			Timber.e(ex);
		}
	}

	public static void delete(EventAttendingEntity e) {
		try {
			Dao<EventAttendingEntity, String> dao = getDao();
			DatabaseConnection conn  = dao.startThreadConnection();
			try {
				dao.delete(e);
			} finally {
				dao.endThreadConnection(conn);
			}
		} catch (SQLException | DBNotInitializeException ex) {
			Timber.e(ex);
		}
	}
}
