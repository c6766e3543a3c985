/*
 * Caches EventEntity rows through an ORMLite DAO from DBController, offering plain reads, a
 * newest-first read and replace-style writes. Each method catches every Throwable, logs it with
 * Timber and returns an empty list, null, false or nothing instead of letting it escape.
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

public class EventController {
	private static Dao<EventEntity, String> getDao() throws SQLException, DBNotInitializeException {
		return DBController.getDB().getDao(EventEntity.class);
	}

	public static List<EventEntity> getByUser(int userId) {
		List<EventEntity> events = null;
		try {
			Dao<EventEntity, String> dao = getDao();
			events = dao.queryForAll();
		} catch (Throwable ex) {
			Timber.e(ex);
		}
		if (events == null) {
			return new ArrayList<>();
		} else {
			return events;
		}
	}

	/**
	 * Orders by idEvent descending and keeps at most count rows. For ids 3, 7 and 5 with count 2,
	 * the result is 7 then 5.
	 */
	public static List<EventEntity> getLatestByUser(int idUser, long count) {
		List<EventEntity> events = null;
		try {
			Dao<EventEntity, String> dao = getDao();
			events = dao.queryBuilder()
					.orderBy(EventEntity.IDEVENT, false)
					.limit(count)
					.query();
		} catch (Throwable ex) {
			Timber.e(ex);
		}
		if (events == null) {
			return new ArrayList<>();
		} else {
			return events;
		}
	}

	/**
	 * Returns the row with this idEvent, or null when there is none or the query fails.
	 */
	public static EventEntity get(int idEvent, int idUser) {
		try {
			Dao<EventEntity, String> dao = getDao();
			QueryBuilder<EventEntity, String> qb = dao.queryBuilder();
			Where<EventEntity, String> where = qb.where();
			where.eq(EventEntity.IDEVENT, idEvent);
			
			List<EventEntity> list = dao.query(qb.prepare());
			
			if ((list != null) && (!list.isEmpty())) {
				return list.get(0);
			}
		} catch (Throwable ex) {
			Timber.e(ex);
		}
		return null;
	}

	/**
	 * Uses a COUNT query, so no rows are loaded; any error gives false.
	 */
	public static boolean exists(int idEvent) {
		long totalEvents = 0L;
		try {
			Dao<EventEntity, String> dao = getDao();
			QueryBuilder<EventEntity, String> qb = dao.queryBuilder();
			qb.setCountOf(true);
			Where<EventEntity, String> where = qb.where();
			where.eq(EventEntity.IDEVENT, idEvent);
			
			totalEvents = dao.countOf(qb.prepare());
		} catch (Throwable ex) {
			Timber.e(ex);
			return false;
		}
		return totalEvents > 0L;
	}

	/**
	 * Replaces rather than updates: any existing row with the same id is found and deleted, then e
	 * is inserted with create. Failures inside get and delete are logged by those methods and do
	 * not stop the create. A create failure is logged here.
	 */
	public static void addOrUpdate(EventEntity e) {
		try {
			EventEntity temp = get(e.getIdEvent(), 0);
			if (temp != null) {
				delete(temp);
			}
			Dao<EventEntity, String> dao = getDao();
			dao.create(e);
		} catch (Throwable ex) {
			Timber.e(ex);
		}
	}

	public static void delete(List<EventEntity> events) {
		try {
			Dao<EventEntity, String> dao = getDao();
			// The thread connection is ended in finally, so it is released whether or not the
			// delete succeeds.
			DatabaseConnection conn  = dao.startThreadConnection();
			try {
				dao.delete(events);
			} finally {
				dao.endThreadConnection(conn);
			}
		} catch (Throwable ex) {
			Timber.e(ex);
		}
	}

	public static void delete(EventEntity e) {
		try {
			Dao<EventEntity, String> dao = getDao();
			DatabaseConnection conn  = dao.startThreadConnection();
			try {
				dao.delete(e);
			} finally {
				dao.endThreadConnection(conn);
			}
		} catch (Throwable ex) {
			Timber.e(ex);
		}
	}
}
