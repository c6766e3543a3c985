/*
 * Maps the movie table, which holds only a movie id as its primary key, filled from a Movie or by
 * ORMLite through the no-argument constructor when reading rows.
 */
package com.bravelin.db;

import com.bravelin.api.data.Movie;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "movie")
public class MovieEntity {

    public static final String IDMOVIE = "idMovie";

    @DatabaseField(id = true, columnName = IDMOVIE)
    private int idMovie;

    public MovieEntity() {
    }

    public MovieEntity(final Movie data) {
        this.idMovie = data.getId();
    }

    public int getIdMovie() {
        return idMovie;
    }

    public void setIdMovie(final int idMovie) {
        this.idMovie = idMovie;
    }
    
}
