/*
 * An ORMLite row whose only column declared here is the idReview primary key; its other columns
 * come from BaseEntity.
 */
package com.bravelin.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Review table of the local database, keyed by idReview, with the review kept as JSON.
 */
@DatabaseTable(tableName = "review")
public class ReviewEntity extends BaseEntity {

	public static final String IDREVIEW = "idReview";

	@DatabaseField(id = true, columnName = IDREVIEW)
	private int idReview;

	public ReviewEntity() {
	}
}
