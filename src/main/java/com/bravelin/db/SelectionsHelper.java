/*
 * Static calls that check, list and toggle the user's selections, each passing straight to that
 * table's controller. The is* checks only ask whether a row exists. The toggles look up the
 * current row first and then upsert it or delete it. Photos and movies take the user from Session,
 * while events and performances get the user id from the caller.
 */
package com.bravelin.db;

import com.bravelin.api.data.Event;
import com.bravelin.api.data.Movie;
import com.bravelin.api.data.Performances;
import com.bravelin.api.data.Photo;
import com.bravelin.session.Session;

import java.util.List;

/**
 * Bridges API models and the local selection tables: attending events, selected performances and
 * selected photos and movies. Each toggleSelect stores a row when selected and removes it when
 * unselected, the same way FavouritesHelper does for favourites.
 */
public class SelectionsHelper {

    public static boolean isEventSelected(final int idEvent) {
        return EventAttendingController.exists(idEvent);
    }

    /**
     * A null id is never selected.
     */
    public static boolean isPerformanceSelected(final Integer idPerformance, final int idUser) {
        return idPerformance != null && PerformanceController.exists(idPerformance);
    }

    public static boolean isPhotoSelected(final int idPhoto) {
        // The session user id is read at call time, so the answer follows whoever is logged in.
        return PhotoController.exists(idPhoto, Session.instance().getId());
    }

    public static boolean isMovieSelected(final int idMovie) {
        return MovieController.exists(idMovie, Session.instance().getId());
    }

    public static List<EventAttendingEntity> getSelectedEvents(final int idUser) {
        return EventAttendingController.getByUser(idUser);
    }

    public static List<PerformanceEntity> getSelectedPerformances(final int idUser) {
        return PerformanceController.getByUser(idUser);
    }

    /**
     * Stores or removes the attending row for this event. A null event does nothing.
     */
    public static void toggleSelect(final Event event, final int idUser, final boolean selected) {
        if (event == null) {
            return;
        }
        // The current row picks the path. With no row, unselecting returns at once and selecting
        // builds a new entity. An existing row is upserted or deleted as it is.
        EventAttendingEntity entity = EventAttendingController.get(event.getId(), idUser);
        if (entity == null) {
            if (!selected) {
                return;
            }
            entity = new EventAttendingEntity(event, idUser);
        }
        if (selected) {
            // An existing row is saved unchanged, not rebuilt from this event, so its stored event
            // data stays as first written.
            EventAttendingController.addOrUpdate(entity);
        } else {
            EventAttendingController.delete(entity);
        }
    }

    /**
     * A selected performance is stored whole, so its times and event data can be read back for
     * alarms.
     */
    public static void toggleSelect(final Performances.Performance performance, final int idUser, final boolean selected) {
        if (performance == null || performance.id == null) {
            return;
        }
        // The looked-up row matters only when unselecting. Selecting always stores a new entity
        // built from this performance, so selecting again writes the performance's current times.
        PerformanceEntity entity = PerformanceController.get(performance.id, idUser);
        if (selected) {
            PerformanceController.addOrUpdate(new PerformanceEntity(performance));
        } else if (entity != null) {
            PerformanceController.delete(entity);
        }
    }

    public static void toggleSelect(final Photo photo, final boolean selected) {
        if (photo == null) {
            return;
        }
        // The photo and movie toggles follow the same path as the event toggle, with the user
        // taken from Session.
        final int idUser = Session.instance().getId();
        PhotoEntity entity = PhotoController.get(photo.getId(), idUser);
        if (entity == null) {
            if (!selected) {
                return;
            }
            entity = new PhotoEntity(photo);
        }
        if (selected) {
            PhotoController.addOrUpdate(entity);
        } else {
            PhotoController.delete(entity);
        }
    }

    public static void toggleSelect(final Movie movie, final boolean selected) {
        if (movie == null) {
            return;
        }
        final int idUser = Session.instance().getId();
        MovieEntity entity = MovieController.get(movie.getId(), idUser);
        if (entity == null) {
            if (!selected) {
                return;
            }
            entity = new MovieEntity(movie);
        }
        if (selected) {
            MovieController.addOrUpdate(entity);
        } else {
            MovieController.delete(entity);
        }
    }
}
