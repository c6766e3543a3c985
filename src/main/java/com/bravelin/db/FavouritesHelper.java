/*
 * Keeps a per-user local record of favourited events, venues, artists, performances and profiles
 * by turning API objects into database entities on select and back into API objects on read. Each
 * toggleSelect overload looks up the stored entity by the object's id and the user, builds a new
 * entity only when selecting something not yet stored, then saves or deletes it through the
 * matching controller. The get methods load entities from a controller and rebuild API objects
 * from their stored JSON, dropping any that come back null. The is methods ask a controller
 * whether a row with that id exists.
 */
package com.bravelin.db;

import com.bravelin.api.data.Artist;
import com.bravelin.api.data.ArtistNew;
import com.bravelin.api.data.Event;
import com.bravelin.api.data.EventHighlighted;
import com.bravelin.api.data.Performances;
import com.bravelin.api.data.PersonBase;
import com.bravelin.api.data.Profile;
import com.bravelin.api.data.ProfileInfo;
import com.bravelin.api.data.Venue;
import com.bravelin.api.data.VenueNew;
import com.bravelin.api.data.VenueNewLight;

import java.util.ArrayList;
import java.util.List;

public class FavouritesHelper {

    /**
     * Takes only an id with no user, so the answer depends only on what EventController.exists
     * finds for that id.
     */
    public static boolean isEvent(final int idEvent) {
        return EventController.exists(idEvent);
    }

    public static boolean isVenue(final int idVenue) {
        return VenueController.exists(idVenue);
    }

    public static boolean isArtist(final int idArtist) {
        return ArtistController.exists(idArtist);
    }

    public static boolean isPerformance(final int idPerformance) {
        return PerformanceController.exists(idPerformance);
    }

    public static boolean isProfile(final int idProfile) {
        return ProfileController.exists(idProfile);
    }

    /**
     * Makes the stored state match selected. With no row and selected false it returns at once,
     * since there is nothing to delete. With no row and selected true it builds an EventEntity
     * from the event and saves it. With an existing row and selected true it saves that row back
     * as loaded, so the passed event's fields are not copied onto it. With an existing row and
     * selected false it deletes the row. A null event is ignored.
     */
    public static void toggleSelect(final Event event, final int idUser, final boolean selected) {
        if (event == null) {
            return;
        }
        EventEntity entity = EventController.get(event.getId(), idUser);
        if (entity == null) {
            if (!selected) {
                return;
            }
            // Only reached when selecting, so a fresh entity is never built just to be deleted.
            entity = new EventEntity(event, idUser);
        }
        if (selected) {
            EventController.addOrUpdate(entity);
        } else {
            EventController.delete(entity);
        }
    }

    /**
     * Same flow as the Event overload, through the same EventController.get lookup, so either form
     * of one event id finds the same stored entity.
     */
    public static void toggleSelect(final EventHighlighted event, final int idUser, final boolean selected) {
        if (event == null) {
            return;
        }
        EventEntity entity = EventController.get(event.getId(), idUser);
        if (entity == null) {
            if (!selected) {
                return;
            }
            entity = new EventEntity(event, idUser);
        }
        if (selected) {
            EventController.addOrUpdate(entity);
        } else {
            EventController.delete(entity);
        }
    }

    /**
     * The Venue, VenueNew and VenueNewLight overloads all look up through VenueController.get with
     * the venue id, so any of them finds an entity stored by another.
     */
    public static void toggleSelect(final Venue venue, final int idUser, final boolean selected) {
        if (venue == null) {
            return;
        }
        VenueEntity entity = VenueController.get(venue.getId(), idUser);
        if (entity == null) {
            if (!selected) {
                return;
            }
            entity = new VenueEntity(venue, idUser);
        }
        if (selected) {
            VenueController.addOrUpdate(entity);
        } else {
            VenueController.delete(entity);
        }
    }

    /**
     * Same select and deselect flow as the Venue overload, building the entity from the VenueNew
     * form.
     */
    public static void toggleSelect(final VenueNew venue, final int idUser, final boolean selected) {
        if (venue == null) {
            return;
        }
        VenueEntity entity = VenueController.get(venue.getId(), idUser);
        if (entity == null) {
            if (!selected) {
                return;
            }
            entity = new VenueEntity(venue, idUser);
        }
        if (selected) {
            VenueController.addOrUpdate(entity);
        } else {
            VenueController.delete(entity);
        }
    }

    /**
     * Same flow again, building the entity from the lighter VenueNewLight form when nothing is
     * stored yet.
     */
    public static void toggleSelect(final VenueNewLight venue, final int idUser, final boolean selected) {
        if (venue == null) {
            return;
        }
        VenueEntity entity = VenueController.get(venue.getId(), idUser);
        if (entity == null) {
            if (!selected) {
                return;
            }
            entity = new VenueEntity(venue, idUser);
        }
        if (selected) {
            VenueController.addOrUpdate(entity);
        } else {
            VenueController.delete(entity);
        }
    }


    /**
     * Same flow against ArtistController; the new ArtistEntity is built from the artist object
     * alone.
     */
    public static void toggleSelect(final Artist artist, final int idUser, final boolean selected) {
        if (artist == null) {
            return;
        }
        ArtistEntity entity = ArtistController.get(artist.getId(), idUser);
        if (entity == null) {
            if (!selected) {
                return;
            }
            entity = new ArtistEntity(artist);
        }
        if (selected) {
            ArtistController.addOrUpdate(entity);
        } else {
            ArtistController.delete(entity);
        }
    }

    public static void toggleSelect(final ArtistNew artist, final int idUser, final boolean selected) {
        if (artist == null) {
            return;
        }
        ArtistEntity entity = ArtistController.get(artist.getId(), idUser);
        if (entity == null) {
            if (!selected) {
                return;
            }
            entity = new ArtistEntity(artist);
        }
        if (selected) {
            ArtistController.addOrUpdate(entity);
        } else {
            ArtistController.delete(entity);
        }
    }

    /**
     * Same flow against PerformanceController; a new PerformanceEntity copies the performance's
     * id, name, dates and JSON.
     */
    public static void toggleSelect(final Performances.Performance artist, final int idUser, final boolean selected) {
        if (artist == null) {
            return;
        }
        PerformanceEntity entity = PerformanceController.get(artist.getId(), idUser);
        if (entity == null) {
            if (!selected) {
                return;
            }
            entity = new PerformanceEntity(artist);
        }
        if (selected) {
            PerformanceController.addOrUpdate(entity);
        } else {
            PerformanceController.delete(entity);
        }
    }

    /**
     * Unlike the other overloads, this one also ignores a PersonBase without an id, because that
     * id keys both the lookup and the new ProfileEntity.
     */
    public static void toggleSelect(final PersonBase artist, final int idUser, final boolean selected) {
        if (artist == null || !artist.hasId()) {
            return;
        }
        ProfileEntity entity = ProfileController.get(artist.getId(), idUser);
        if (entity == null) {
            if (!selected) {
                return;
            }
            entity = new ProfileEntity(artist, idUser);
        }
        if (selected) {
            ProfileController.addOrUpdate(entity);
        } else {
            ProfileController.delete(entity);
        }
    }

    /**
     * Same flow against ProfileController; the ProfileInfo, Profile and PersonBase forms share
     * that controller, so all three find the same stored profile by id.
     */
    public static void toggleSelect(final ProfileInfo artist, final int idUser, final boolean selected) {
        if (artist == null) {
            return;
        }
        ProfileEntity entity = ProfileController.get(artist.getId(), idUser);
        if (entity == null) {
            if (!selected) {
                return;
            }
            entity = new ProfileEntity(artist, idUser);
        }
        if (selected) {
            ProfileController.addOrUpdate(entity);
        } else {
            ProfileController.delete(entity);
        }
    }

    public static void toggleSelect(final Profile artist, final int idUser, final boolean selected) {
        if (artist == null) {
            return;
        }
        ProfileEntity entity = ProfileController.get(artist.getId(), idUser);
        if (entity == null) {
            if (!selected) {
                return;
            }
            entity = new ProfileEntity(artist, idUser);
        }
        if (selected) {
            ProfileController.addOrUpdate(entity);
        } else {
            ProfileController.delete(entity);
        }
    }


    /**
     * Always returns a list, which is empty when the controller returns null or no rows. Otherwise
     * each stored entity is rebuilt into an Event from its JSON.
     */
    public static ArrayList<Event> getEvents(final int idUser) {
        ArrayList<Event> events = new ArrayList<>();
        List<EventEntity> tmp = EventController.getByUser(idUser);
        if (tmp == null || tmp.isEmpty()) {
            return events;
        }
        for (EventEntity entity : tmp) {
            // A row whose JSON yields no Event is skipped, so 5 stored rows with 1 unreadable give
            // 4 events.
            Event event = entity.fromJsonSafe(Event.class);
            if (event == null) {
                continue;
            }
            events.add(event);
        }
        return events;
    }

    /**
     * Same rebuild as getEvents but into EventHighlighted. The rows come from
     * EventController.getLatestByUser with max passed through, so that method decides how many
     * rows there are and in what order.
     */
    public static ArrayList<EventHighlighted> getEventsHighlighted(final int idUser, final int max) {
        ArrayList<EventHighlighted> events = new ArrayList<>();
        List<EventEntity> tmp = EventController.getLatestByUser(idUser, max);
        if (tmp == null || tmp.isEmpty()) {
            return events;
        }
        for (EventEntity entity : tmp) {
            EventHighlighted event = entity.fromJsonSafe(EventHighlighted.class);
            if (event == null) {
                continue;
            }
            events.add(event);
        }
        return events;
    }

    /**
     * getVenues and getVenuesNew read the same rows and differ only in the class the JSON is
     * rebuilt into.
     */
    public static ArrayList<Venue> getVenues(final int idUser) {
        ArrayList<Venue> venues = new ArrayList<>();
        List<VenueEntity> tmp = VenueController.getByUser(idUser);
        if (tmp == null || tmp.isEmpty()) {
            return venues;
        }
        for (VenueEntity entity : tmp) {
            Venue venue = entity.fromJsonSafe(Venue.class);
            if (venue == null) {
                continue;
            }
            venues.add(venue);
        }
        return venues;
    }

    public static ArrayList<VenueNew> getVenuesNew(final int idUser) {
        ArrayList<VenueNew> venues = new ArrayList<>();
        List<VenueEntity> tmp = VenueController.getByUser(idUser);
        if (tmp == null || tmp.isEmpty()) {
            return venues;
        }
        for (VenueEntity entity : tmp) {
            // A row that cannot become a VenueNew is skipped without affecting the others.
            VenueNew venue = entity.fromJsonSafe(VenueNew.class);
            if (venue == null) {
                continue;
            }
            venues.add(venue);
        }
        return venues;
    }

    /**
     * Returns a list even on failure or when nothing is stored, rebuilding each stored profile
     * from its JSON.
     */
    public static ArrayList<Profile> getProfiles(final int idUser) {
        ArrayList<Profile> artists = new ArrayList<>();
        List<ProfileEntity> tmp = ProfileController.getByUser(idUser);
        if (tmp == null || tmp.isEmpty()) {
            return artists;
        }
        for (ProfileEntity entity : tmp) {
            Profile artist = entity.fromJsonSafe(Profile.class);
            // Drops unreadable rows and the profile whose id equals idUser. With stored profiles
            // 3, 7 and 9 and idUser 7, the result holds 3 and 9.
            if (artist == null || artist.getId() == idUser) {
                continue;
            }
            artists.add(artist);
        }
        return artists;
    }

}
