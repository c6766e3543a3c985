/*
 * Reply listing the items whose attending or interested state changed, grouped by performances,
 * events, venues and artists, each as created and deleted id lists. Performances differ: their
 * created entries are objects with enough data to build a Performances.Performance through
 * toPerformance. EventSingleStatusResponse is a separate reply holding one event's attending and
 * following flags.
 */
package com.bravelin.api.contracts;

import android.text.TextUtils;

import com.bravelin.api.data.Performances;
import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;
import java.util.ArrayList;

public class StatusResponse extends BaseResponse implements Serializable {
  public String last_update;

  public PerformancesStatusResponse performances;
  /**
   * This is a non-static inner class, so each instance belongs to an enclosing StatusResponse.
   */
  public class PerformancesStatusResponse extends BaseResponse implements Serializable {
    public PerformancesCreatedDeleted interested;
  }

  public EventStatusResponse events;
  public class EventStatusResponse extends BaseResponse implements Serializable {
    public CreatedDeleted attending, interested;
  }

  public VenueStatusResponse venues;
  public class VenueStatusResponse extends BaseResponse implements Serializable {
    public CreatedDeleted interested;
  }

  public ArtistsStatusResponse artists;
  public class ArtistsStatusResponse extends BaseResponse implements Serializable {
    public CreatedDeleted interested;
  }

  /**
   * Both lists start empty on a new instance.
   */
  public static class CreatedDeleted implements Serializable {
    public ArrayList<Integer> created = new ArrayList<>();
    public ArrayList<Integer> deleted = new ArrayList<>();
  }

  public static class PerformancesCreatedDeleted implements Serializable {
    public ArrayList<Integer> deleted = new ArrayList<>();
    public ArrayList<PerformanceCreatedDeleted> created = new ArrayList<>();

    public static class PerformanceCreatedDeleted implements Serializable {
      public Integer id;
      public String name;
      public Integer event_id;
      public String start;
      /**
       * Typed as Object because the JSON may hold either a plain string or a nested object, which
       * Gson turns into a LinkedTreeMap.
       */
      public Object photo;

      /**
       * Copies id, name and start directly, maps event_id onto the performance's event field, and
       * resolves the photo to a url string or null.
       */
      public Performances.Performance toPerformance () {
        Performances.Performance performance = new Performances.Performance ();
        performance.id = this.id;
        performance.name = this.name;
        performance.event = this.event_id;
        performance.start = this.start;
        performance.photo = getPhotoUrl ();

        return performance;
      }

      /**
       * The photo is either a plain url or an object holding a url,
       * thumbnail or photo entry.
       */
      private String getPhotoUrl () {
        String photo_url = null;
        if (this.photo instanceof String) {
          photo_url = (String) this.photo;
        }
        else if (this.photo instanceof LinkedTreeMap) {
          @SuppressWarnings("unchecked")
          LinkedTreeMap<String, Object> linked_tree_map = (LinkedTreeMap<String, Object>) this.photo;
          // Inside a map the keys url, thumbnail and photo are tried in that order, and the first
          // non-empty string wins; non-string values are skipped.
          if (TextUtils.isEmpty (photo_url)) {
            Object object = linked_tree_map.get("url");
            if (object instanceof String) photo_url = (String) object;
          }
          if (TextUtils.isEmpty (photo_url)) {
            Object object = linked_tree_map.get("thumbnail");
            if (object instanceof String) photo_url = (String) object;
          }
          if (TextUtils.isEmpty (photo_url)) {
            Object object = linked_tree_map.get ("photo");
            if (object instanceof String) photo_url = (String) object;
          }
        }
        // Return only urls
        if (TextUtils.isEmpty (photo_url) || photo_url.toLowerCase ().startsWith ("http"))
          return photo_url;

        // Reached for a non-empty value that does not start with http in any letter case, such as
        // "/img/a.jpg"; an empty or null value has already been returned as it was.
        return null;
      }
    }
  }


  public static class EventSingleStatusResponse extends BaseResponse implements Serializable {
    public Boolean attending;
    public Boolean following;
    public boolean isAttending() {
      // Unboxing is null-safe, so a missing flag reads as false.
      return this.attending != null && this.attending;
    }
    public boolean isInterested() {
      // Interest is read from the following flag.
      return this.following != null && this.following;
    }
  }
}
