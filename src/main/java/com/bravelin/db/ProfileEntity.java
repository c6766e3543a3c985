/*
 * Maps the profile table. Its columns are the profile id as primary key, a display name and photo,
 * and the source object's JSON through BaseEntity. Three constructors take a Profile, a
 * ProfileInfo or a PersonBase, and each fills name and photo from the fields that type offers.
 */
package com.bravelin.db;

import com.bravelin.api.data.PersonBase;
import com.bravelin.api.data.Profile;
import com.bravelin.api.data.ProfileInfo;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "profile")
public class ProfileEntity extends BaseEntity {

    public static final String IDPROFILE = "idProfile";

    @DatabaseField(id = true, columnName = IDPROFILE)
    private int idProfile;

    @DatabaseField(dataType = DataType.STRING)
    private String name;

    @DatabaseField(dataType = DataType.STRING)
    private String photo;

    public ProfileEntity() {
    }

    public ProfileEntity(final Profile data, final int idUser) {
        this.idProfile = data.id;
        this.name = data.name;
        this.photo = data.photo;
        setJson(data.toJson());
    }

    /**
     * Uses getFullName and getMainPhoto, whereas the Profile constructor copies the name and photo
     * fields directly.
     */
    public ProfileEntity(final ProfileInfo data, final int idUser) {
        this.idProfile = data.id;
        this.name = data.getFullName();
        this.photo = data.getMainPhoto();
        setJson(data.toJson());
    }

    /**
     * Takes the photo column from thumbnail; FavouritesHelper calls this only after hasId confirms
     * the PersonBase has an id.
     */
    public ProfileEntity(final PersonBase data, final int idUser) {
        this.idProfile = data.id;
        this.name = data.getFullName();
        this.photo = data.thumbnail;
        setJson(data.toJson());
    }

    public int getIdProfile() {
        return idProfile;
    }

    public void setIdProfile(final int idProfile) {
        this.idProfile = idProfile;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(final String photo) {
        this.photo = photo;
    }
}
