/*
 * Maps one row of the httpCache table for ORMLite: the cache key as primary key, the body, and the
 * time it was stored in milliseconds.
 */
package com.bravelin.api.httpcache.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One cached response body, keyed by its cache key (the request URL, plus the request body when
 * there is one), with the time it was stored.
 */
@DatabaseTable(tableName = "httpCache")
public class HttpCacheEntity {

	/**
	 * Column names that HttpCacheController's queries use, so its where clauses name these
	 * columns.
	 */
	public static final String URL = "url";
	public static final String UPDATED = "updated";

	@DatabaseField(id = true, columnName = URL)
	private String url;
	@DatabaseField(dataType = DataType.LONG_STRING)
	private String data;
	@DatabaseField(columnName = UPDATED)
	private long updated;

	/**
	 * ORMLite builds the rows it reads through this no-argument constructor.
	 */
	public HttpCacheEntity() {
	}

	public HttpCacheEntity(String url, String data) {
		this.url = url;
		this.data = data;
		// The store time is set only here; clearExpired compares it with now minus the maximum
		// age.
		this.updated = System.currentTimeMillis();
	}

	public String getData() {
		return data;
	}
}
