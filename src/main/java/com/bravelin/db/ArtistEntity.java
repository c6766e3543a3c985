/*
 * Maps an Artist or an ArtistNew into a favourite-artist row: id, name and photo, plus the source
 * object's JSON stored through BaseEntity's setJson.
 */
package com.bravelin.db;

import com.bravelin.api.data.Artist;
import com.bravelin.api.data.ArtistNew;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One row per favourite artist, keyed by idArtist. The source artist is also kept as JSON.
 */
@DatabaseTable(tableName = "artist")
public class ArtistEntity extends BaseEntity {

	public static final String IDARTIST = "idArtist";

	/**
	 * Being the primary key, idArtist makes an upsert of the same artist replace its row.
	 */
	@DatabaseField(id = true, columnName = IDARTIST)
	private int idArtist;
	@DatabaseField(dataType = DataType.STRING)
	private String name;
	@DatabaseField(dataType = DataType.STRING)
	private String photo;

	public ArtistEntity() {
	}

	public ArtistEntity(Artist artist) {
		this.idArtist = artist.getId();
		this.name = artist.getFullName();
		this.photo = artist.photo;
		setJson(artist.toJson());
	}

	/**
	 * ArtistNew gives name and thumbnail where Artist gives getFullName() and photo, so both
	 * constructors fill the same columns.
	 */
	public ArtistEntity(ArtistNew artist) {
		this.idArtist = artist.getId();
		this.name = artist.name;
		this.photo = artist.thumbnail;
		setJson(artist.toJson());
	}
}
