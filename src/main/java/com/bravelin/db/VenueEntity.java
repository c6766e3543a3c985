/*
 * Maps a Venue, VenueNew or VenueNewLight into one favourite-venue row. The three constructors
 * fill the same columns, and each also stores its source object's JSON through BaseEntity.
 */
package com.bravelin.db;

import com.bravelin.api.data.Venue;
import com.bravelin.api.data.VenueNew;
import com.bravelin.api.data.VenueNewLight;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One row per favourite venue, keyed by idVenue, whichever venue type it came from. The JSON holds
 * that type's own serialised form.
 */
@DatabaseTable(tableName = "venue")
public class VenueEntity extends BaseEntity {

	public static final String IDVENUE = "idVenue";

	/**
	 * Primary key, so saving a venue of any of the three types with the same id replaces the
	 * earlier row.
	 */
	@DatabaseField(id = true, columnName = IDVENUE)
	private int idVenue;
	@DatabaseField(dataType = DataType.STRING)
	private String name;
	@DatabaseField(dataType = DataType.STRING)
	private String photo;

	/**
	 * ORMLite builds the rows it reads through this no-argument constructor.
	 */
	public VenueEntity() {
	}

	public VenueEntity(Venue venue, int idUser) {
		this.idVenue = venue.getId();
		this.name = venue.name;
		this.photo = venue.photo;
		setJson(venue.toJson());
	}

	public VenueEntity(VenueNew venue, int idUser) {
		this.idVenue = venue.getId();
		this.name = venue.name;
		this.photo = venue.photo;
		setJson(venue.toJson());
	}

	/**
	 * VenueNewLight gives a thumbnail in place of a photo, and that thumbnail fills the photo
	 * column.
	 */
	public VenueEntity(VenueNewLight venue, int idUser) {
		this.idVenue = venue.getId();
		this.name = venue.name;
		this.photo = venue.thumbnail;
		setJson(venue.toJson());
	}
}
