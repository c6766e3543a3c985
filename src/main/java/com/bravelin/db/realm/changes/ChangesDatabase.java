/*
 * Turns server changelog groups into flat ChangeRealm rows, turns those rows into ChangeItem
 * objects, and stores, deletes and queries them in the changes Realm. Each Changelog group is
 * expanded so every one of its records carries a copy of the group's fields, which lets queries
 * filter and sort by group directly. The public write methods run at once on the main thread; from
 * any other thread they are posted to a main-looper Handler and finish later. Reads use getRealm()
 * on the calling thread.
 */
package com.bravelin.db.realm.changes;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bravelin.api.data.ChangeItem;
import com.bravelin.api.data.Changelog;
import com.bravelin.db.realm.RealmHelper;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * <code>Singleton</code>
 */
public class ChangesDatabase {
  /**
   * Created on the first call to instance() and reused afterwards.
   */
  private static ChangesDatabase THIS;

  /**
   * Bound to the main looper, so posted writes run on the same thread as the direct path.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  private ChangesDatabase() {}

  public static ChangesDatabase instance() {
    if (THIS == null) {
      THIS = new ChangesDatabase();
    }
    return THIS;
  }

  private Realm getRealm() {
    return RealmHelper.instanceChanges();
  }

  //-----------------------------------------------------------------------------
  // Convert routines
  //
  public static ArrayList<ChangeItem> convertItems(OrderedRealmCollection<ChangeRealm> resultsScheduleSettings) {
    // Null rows are skipped, so the list can be shorter than the input; the collection's order is
    // kept.
    ArrayList<ChangeItem> result = new ArrayList<>();
    for (ChangeRealm pair : resultsScheduleSettings) {
      if (pair == null) {
        continue;
      }
      ChangeItem item = convertItem(pair);
      result.add(item);
    }
    return result;
  }

  /**
   * Copies every stored field one to one; a null row gives null.
   */
  public static ChangeItem convertItem(ChangeRealm item) {
    if (item == null) {
      return null;
    }
    ChangeItem r = new ChangeItem();
    r.id = item.id;
    r.group_id = item.group_id;
    r.group_update_required = item.group_update_required;
    r.group_min_version = item.group_min_version;
    r.group_max_version = item.group_max_version;
    r.group_screens = item.group_screens;
    r.group_from = item.group_from;
    r.group_to = item.group_to;
    r.group_login_required = item.group_login_required;
    r.group_new_install = item.group_new_install;
    r.group_tags = item.group_tags;
    r.group_updated = item.group_updated;
    r.order = item.order;
    r.title = item.title;
    r.text = item.text;
    r.image = item.image;
    r.movie = item.movie;
    r.lang = item.lang;
    return r;
  }

  /**
   * Gives one row per non-null record, and returns null rather than an empty list for a null group
   * or one without records.
   */
  public static List<ChangeRealm> convertItem(Changelog item) {
    if (item == null) {
      return null;
    }
    if (item.records == null || item.records.isEmpty()) {
      return null;
    }
    List<ChangeRealm> result = new ArrayList<>(item.records.size());
    for (Changelog.ChangelogRecord record : item.records) {
      if (record == null) {
        continue;
      }
      ChangeRealm r = new ChangeRealm();
      r.id = record.getId();
      r.order = record.getOrder();
      r.title = ChangesDatabase.sanitize(record.title, null, false);
      r.text = ChangesDatabase.sanitize(record.text, null, false);
      r.image = ChangesDatabase.sanitize(record.image, null, false);
      r.movie = ChangesDatabase.sanitize(record.movie, null, false);
      // A missing or empty language becomes "en"; any other value is trimmed and lower-cased, e.g.
      // " EN " gives "en", so getAdapterQuery matches only when its caller passes a lower-case
      // code.
      r.lang = ChangesDatabase.sanitize(record.language, "en", true);
      r.group_id = item.getId();
      r.group_update_required = item.isUpdateRequired();
      // Taking min and max accepts reversed bounds: minimum 30 and maximum 10 are stored as 10 and
      // 30, so versions 10 to 30 pass getAdapterQuery.
      r.group_min_version = Math.min(item.getMinimumVersion(), item.getMaximumVersion());
      r.group_max_version = Math.max(item.getMinimumVersion(), item.getMaximumVersion());
      r.group_screens = ChangesDatabase.sanitize(item.screens, null, true);
      r.group_from = item.getMinDate().getTime();
      r.group_to = item.getMaxDate().getTime();
      r.group_login_required = item.isLoginRequired();
      r.group_new_install = item.isNewInstall();
      r.group_tags = ChangesDatabase.sanitize(item.getTags(), null, false);
      r.group_updated = item.getLastUpdate().getTime();

      result.add(r);
    }
    return result;
  }

  /**
   * Only null or empty input returns default_value; whitespace-only input is not empty, so "  "
   * trims to "" instead of the default.
   */
  private static String sanitize(String src, String default_value, boolean lower_case) {
    if (TextUtils.isEmpty(src)) {
      return default_value;
    }
    src = src.trim();
    return lower_case ? src.toLowerCase() : src;
  }

  /**
   * A null element reaches convertItem, which returns null, so it is skipped like a group without
   * records.
   */
  public static List<ChangeRealm> convertItems(Collection<? extends Changelog> items) {
    List<ChangeRealm> result = new ArrayList<>();
    for (Changelog pair : items) {
      List<ChangeRealm> items_list = convertItem(pair);
      if (items_list == null || items_list.isEmpty()) {
        continue;
      }
      result.addAll(items_list);
    }
    return result;
  }

  //-----------------------------------------------------------------------------
  // API Routines
  //
  public void addAll(final Iterable<? extends ChangeRealm> items) {
    // On the main thread the write is synchronous; otherwise this returns before the data is
    // stored.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      addAllUnsafe(items);
    } else {
      handler.post(
          () -> addAllUnsafe(items)
      );
    }
  }

  private void addAllUnsafe(final Iterable<? extends ChangeRealm> items) {
    if (items == null) {
      return;
    }
    // copyToRealmOrUpdate replaces rows with the same primary key id, so re-adding a record
    // overwrites it, but a group's old records missing from the new set stay unless removeGroups
    // runs first.
    getRealm().executeTransaction(realm -> realm.copyToRealmOrUpdate(items));
  }

  public void removeGroups(final Collection<Integer> groupId) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      removeGroupsUnsafe(groupId);
    } else {
      handler.post(
          () -> removeGroupsUnsafe(groupId)
      );
    }
  }

  private void removeGroupsUnsafe(Collection<Integer> groupId) {
    if (groupId == null || groupId.isEmpty()) {
      return;
    }
    // Selects every row of the given groups, then deletes them in one transaction.
    final RealmResults<ChangeRealm> result = getRealm().where(ChangeRealm.class)
        .in("group_id", groupId.toArray(new Integer[0]))
        .findAll();
    getRealm().executeTransaction(realm -> result.deleteAllFromRealm());
  }

  public void remove(final Collection<Integer> ids) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      removeUnsafe(ids);
    } else {
      handler.post(
          () -> removeUnsafe(ids)
      );
    }
  }

  private void removeUnsafe(Collection<Integer> ids) {
    if (ids == null || ids.isEmpty()) {
      return;
    }
    // Same pattern as removeGroupsUnsafe, matched on record id instead of group id.
    final RealmResults<ChangeRealm> result = getRealm().where(ChangeRealm.class)
        .in("id", ids.toArray(new Integer[0]))
        .findAll();
    getRealm().executeTransaction(realm -> result.deleteAllFromRealm());
  }

  public ChangeRealm get(int id) {
    // Ids of zero or less return null without a query; findFirst also gives null when nothing
    // matches.
    if (id <= 0) {
      return null;
    }
    return getRealm().where(ChangeRealm.class)
        .equalTo("id", id)
        .findFirst();
  }

  public void clear() {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      clearUnsafe();
    } else {
      handler.post(this::clearUnsafe);
    }
  }

  private void clearUnsafe() {
    RealmHelper.clearChanges();
  }

  /**
   * Keeps rows in exactly this language whose inclusive version range holds app_versionCode (25
   * passes min 10, max 30) and hides login-only rows from guests. Sorting puts update-required
   * groups first, then oldest update, group id and record order, so each group's records stay
   * together.
   */
  public OrderedRealmCollection<ChangeRealm> getAdapterQuery(int app_versionCode, boolean is_logged_in, String system_language) {
    RealmQuery<ChangeRealm> query = getRealm().where(ChangeRealm.class)
        .equalTo("lang", system_language)
        .lessThanOrEqualTo("group_min_version", app_versionCode)
        .greaterThanOrEqualTo("group_max_version", app_versionCode);
    if (!is_logged_in) {
      query.equalTo("group_login_required", false);
    }
    query.sort(
        new String[] {
            "group_update_required",
            "group_updated",
            "group_id",
            "order"
        },
        new Sort[] {
            Sort.DESCENDING,
            Sort.ASCENDING,
            Sort.ASCENDING,
            Sort.ASCENDING
        });
    return query.findAll();
  }

  /**
   * Returns the distinct group ids of all stored rows; the set is empty when nothing is stored.
   */
  public Collection<Integer> getGroupIds() {
    final RealmResults<ChangeRealm> result = getRealm().where(ChangeRealm.class)
        .findAll();
    final Collection<Integer> ids = new HashSet<>();
    if (result == null) {
      return ids;
    }
    for (ChangeRealm item : result) {
      if (item == null) {
        continue;
      }
      ids.add(item.group_id);
    }
    return ids;
  }

}
