/*
 * Maps the photo table, which stores only a photo id as primary key, filled from a Photo or by
 * ORMLite through the empty constructor.
 */
package com.bravelin.db;

import com.bravelin.api.data.Photo;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "photo")
public class PhotoEntity {

    public static final String IDPHOTO = "idPhoto";

    @DatabaseField(id = true, columnName = IDPHOTO)
    private int idPhoto;

    public PhotoEntity() {
    }

    public PhotoEntity(final Photo data) {
        this.idPhoto = data.getId();
    }

    public int getIdPhoto() {
        return idPhoto;
    }

    public void setIdPhoto(final int idPhoto) {
        this.idPhoto = idPhoto;
    }
}
