/*
 * Reads and writes ArtistEntity rows through an ORMLite DAO taken from the DatabaseHelper that
 * DBController holds. Every public method catches SQLException and DBNotInitializeException, logs
 * them with Timber and falls back to a default instead: an empty list, null, false or no change.
 * The DAO is fetched again on each call through DBController.getDB, which creates the helper on
 * first use.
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

public class ArtistController {
	private static Dao<ArtistEntity, String> getDao() throws SQLException, DBNotInitializeException {
		return DBController.getDB().getDao(ArtistEntity.class);
	}

	/**
	 * Returns every stored artist row. If the query fails, artists stays null and a new empty
	 * ArrayList is returned, so callers get a list rather than null.
	 */
	public static List<ArtistEntity> getByUser(int idUser) {
		List<ArtistEntity> artists = null;
		try {
			Dao<ArtistEntity, String> dao = getDao();
			artists = dao.queryForAll();
		} catch (SQLException | DBNotInitializeException ex) {
			Timber.e(ex);
		}
		if (artists == null) {
			return new ArrayList<>();
		} else {
			return artists;
		}
	}

	/**
	 * Filters on the idArtist column and returns the first match, or null when nothing matches or
	 * the query fails.
	 */
	public static ArtistEntity get(int idArtist, int idUser) {
		try {
			Dao<ArtistEntity, String> dao = getDao();
			QueryBuilder<ArtistEntity, String> qb = dao.queryBuilder();
			Where<ArtistEntity, String> where = qb.where();
			where.eq("idArtist", idArtist);

			List<ArtistEntity> list = dao.query(qb.prepare());

			if ((list != null) && (!list.isEmpty())) {
				return list.get(0);
			}
		} catch (SQLException | DBNotInitializeException ex) {
			Timber.e(ex);
		}
		return null;
	}

	/**
	 * Runs a COUNT query rather than loading rows. A failure returns false, the same answer as no
	 * match.
	 */
	public static boolean exists(int idArtist) {
		long totalActs = 0L;
		try {
			Dao<ArtistEntity, String> dao = getDao();
			QueryBuilder<ArtistEntity, String> qb = dao.queryBuilder();
			qb.setCountOf(true);
			Where<ArtistEntity, String> where = qb.where();
			where.eq("idArtist", idArtist);

			totalActs = dao.countOf(qb.prepare());
		} catch (SQLException | DBNotInitializeException ex) {
			Timber.e(ex);
			return false;
		}
		return totalActs > 0L;
	}

	public static void addOrUpdate(ArtistEntity e) {
		try {
			Dao<ArtistEntity, String> dao = getDao();
			dao.createOrUpdate(e);
		} catch (SQLException | DBNotInitializeException ex) {
			Timber.e(ex);
		}
	}

	/**
	 * The thread connection is released in finally, so it is handed back even when delete throws.
	 */
	public static void delete(List<ArtistEntity> items) {
		try {
			Dao<ArtistEntity, String> dao = getDao();
			DatabaseConnection conn  = dao.startThreadConnection();
			try {
				dao.delete(items);
			} finally {
				dao.endThreadConnection(conn);
			}
		} catch (SQLException | DBNotInitializeException ex) {
			Timber.e(ex);
		}
	}

	public static void delete(ArtistEntity item) {
		try {
			Dao<ArtistEntity, String> dao = getDao();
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
