/*
 * Process-wide access point for the notifications Realm. It converts API Notification objects into
 * NotificationRealm rows and performs inserts, deletes and status updates on them. Each wrapped
 * write checks whether it runs on the main looper: if so it runs at once, otherwise it posts the
 * same work to a main-thread Handler, so these writes happen on the main thread in posting order.
 * Reads, counts and the adapter queries run directly on the calling thread against the Realm
 * returned by RealmHelper.
 */
package com.bravelin.db.realm.notifications;

import android.os.Handler;
import android.os.Looper;

import com.bravelin.api.data.Notification;
import com.bravelin.db.realm.RealmHelper;

import io.realm.Case;
import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class NotificationsDatabase {


// # CONSTRUCTOR

	private NotificationsDatabase() {

	}

	private static NotificationsDatabase THIS = null;
	/**
	 * Lazily creates the single instance on first call.
	 */
	public static NotificationsDatabase instance() {
		if (THIS == null) {
			THIS = new NotificationsDatabase();
		}
		return THIS;
	}

// # USE REALM

	private Realm getRealm() {
		return RealmHelper.instanceNotifications();
	}

	public static NotificationRealm convertItem(final Notification item) {
        // A null item yields null, which convertItems skips.
        if (item == null)
            return null;

		final NotificationRealm _item = new NotificationRealm();
		_item.realmSet$id(item.id);
		// A null delivery status or event id is stored as 0.
		_item.realmSet$delivery_status_id(item.delivery_status_id == null ? 0 : item.delivery_status_id);
		_item.realmSet$event_id(item.event_id == null ? 0 : item.event_id);
		_item.realmSet$category(item.category);
		_item.realmSet$timestamp(item.getTimestamp().getTime());
		_item.realmSet$thumbnail(item.thumbnail);
		_item.realmSet$actor(item.actor);
		_item.realmSet$verb(item.verb);
		_item.realmSet$action_object(item.action_object);
		_item.realmSet$target(item.target);
		_item.realmSet$deeplink(item.deeplink);
		_item.realmSet$unread(item.unread);
		_item.realmSet$sharing_uuid(item.sharing_uuid);
		_item.realmSet$chat_message(item.chat_message);

		_item.realmSet$actions(item.getActionsJson());
		_item.realmSet$action_status(item.action_status);
		// Acceptable means actions are offered and none has been chosen; setActionUnsafe clears it
		// once a status is recorded.
		_item.realmSet$is_acceptable(item.hasActions() && !item.hasActionStatus());

		return _item;
	}

	public static List<NotificationRealm> convertItems(
		final Collection<? extends Notification> items,
		final boolean mark_as_unread
	) {
		// items must not be null; null entries are dropped, so the result can be shorter than
		// items.
		final List<NotificationRealm> _items = new ArrayList<>(items.size());
        for (final Notification item : items) {
            final NotificationRealm _item = convertItem(item);
            if (_item == null)
                continue;

            // When set, overrides the API unread flag with true; otherwise the converted flag is
            // kept.
            if (mark_as_unread) {
                _item.realmSet$unread(true);
            }

            _items.add(_item);
        }
		return _items;
	}

	// # ADD EXPERIENCE

	private final Handler handler = new Handler(Looper.getMainLooper());

	public void addAll(final Iterable<? extends NotificationRealm> items) {
		// Off the main thread the write is posted and runs later, so callers cannot assume the
		// rows exist when this returns.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			addAllUnsafe(items);
		} else {
			handler.post(() -> addAllUnsafe(items));
		}
	}

	private void addAllUnsafe(final Iterable<? extends NotificationRealm> items) {
		if (items == null)
			return;

		// copyToRealmOrUpdate upserts by the primary key id, so an existing notification with the
		// same id is overwritten.
		getRealm().executeTransaction(realm -> realm.copyToRealmOrUpdate(items));
	}

	public void add(final NotificationRealm item) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			addUnsafe(item);
		} else {
			handler.post(() -> addUnsafe(item));
		}
	}

	/**
	 * Public but does no thread check; it writes on whatever thread calls it.
	 */
	public void addUnsafe(final NotificationRealm item) {
		if (item == null)
			return;

		getRealm().executeTransaction(realm -> realm.copyToRealmOrUpdate(item));
	}

	// # REMOVE EXPERIENCE

    public void remove(final int id) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			removeUnsafe(id);
		} else {
			handler.post(() -> removeUnsafe(id));
		}
    }

    private void removeUnsafe(final int id) {
        // Ids of 0 or below are ignored.
        if (id <= 0)
            return;


        final RealmResults<NotificationRealm> results = getRealm().where(NotificationRealm.class).equalTo("id", id).findAll();
        // The query runs first and the delete happens inside a transaction; an id with no row
        // deletes nothing.
        getRealm().executeTransaction(realm -> results.deleteAllFromRealm());
    }


	public void remove(final NotificationRealm item) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			removeUnsafe(item);
		} else {
			handler.post(() -> removeUnsafe(item));
		}
	}

    private void removeUnsafe(final NotificationRealm item) {
        if (item == null)
            return;

        // Goes through remove(int), which runs immediately on the main thread.
        remove(item.getId());
    }

    public void remove(final Collection<Integer> ids) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			removeUnsafe(ids);
		} else {
			handler.post(() -> removeUnsafe(ids));
		}
    }

    private void removeUnsafe(final Collection<Integer> ids) {
        if (ids == null || ids.isEmpty())
            return;

        // Deletes every row whose id is in the collection in one transaction; ids with no row are
        // skipped.
        final RealmResults<NotificationRealm> results = getRealm().where(NotificationRealm.class).in("id", ids.toArray(new Integer[]{})).findAll();
        getRealm().executeTransaction(realm -> results.deleteAllFromRealm());
    }

	// # MARK AS READ

    private void setReadUnsafe(final int id) {
        final NotificationRealm item = get(id);
        // get returns null for ids of 0 or below or with no row, so those calls do nothing.
        if (item == null) {
            return;

        } else {
            getRealm().executeTransaction(realm -> item.realmSet$unread(false));
        }
    }

	public void setRead(final int id) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			setReadUnsafe(id);
		} else {
			handler.post(() -> setReadUnsafe(id));
		}
	}

    private void setReadUnsafe(final Collection<Integer> ids) {
        if (ids == null || ids.isEmpty())
            return;

        // All matched rows are marked read in one manually begun and committed transaction.
        getRealm().beginTransaction();
        for (final NotificationRealm item: getRealm().where(NotificationRealm.class).in("id", ids.toArray(new Integer[]{})).findAll()) {
            item.realmSet$unread(false);
        }
        getRealm().commitTransaction();
    }

    public void setRead(final Collection<Integer> ids) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			setReadUnsafe(ids);
		} else {
			handler.post(() -> setReadUnsafe(ids));
		}
    }

	// # MARK AS ACTION

	public void setAction(final int id, final String action_status) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			setActionUnsafe(id, action_status);
		} else {
			handler.post(() -> setActionUnsafe(id, action_status));
		}
	}

	private void setActionUnsafe(final int id, final String action_status) {
		final NotificationRealm item = get(id);
		if (item == null) {
			return;

		} else {
			// Clears the actions and the acceptable flag and stores the chosen status, so the row
			// drops below pending ones in the adapter sort.
			getRealm().executeTransaction(realm -> {
				item.realmSet$is_acceptable(false);
				item.realmSet$actions(null);
				item.realmSet$action_status(action_status);
			});
		}
	}

// # QUERY EXPERIENCE

    private NotificationRealm get(final int id) {
        // findFirst returns null when no row has this id.
        if (id <= 0)
            return null;

        return getRealm().where(NotificationRealm.class).equalTo("id", id).findFirst();
    }


// # QUERY EXPERIENCES

    public long getEventUnreadCount(final int event_id) {
        // Returns 0 for event ids of 0 or below without querying.
        if (event_id <= 0)
            return 0;

        return getRealm().where(NotificationRealm.class)
                .equalTo("event_id", event_id)
                .equalTo("unread", true)
                .count();
    }

    public Collection<Integer> getEventUnread(final int event_id) {
        // Stays empty when event_id is 0 or below or nothing is unread.
        final HashSet<Integer> unreads = new HashSet<>();
        if (event_id > 0) {
            for (final NotificationRealm item : getRealm()
                    .where(NotificationRealm.class)
                    .equalTo("event_id", event_id)
                    .equalTo("unread", true)
                    .findAll()
            ) {
				unreads.add(item.realmGet$id());
            }
        }
        return unreads;
    }

	// # CLEAR EXPERIENCES

	public void clear() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			clearUnsafe();
		} else {
			handler.post(this::clearUnsafe);
		}
	}

	private void clearUnsafe() {
		RealmHelper.clearNotifications();
	}

// # TOP EXPERIENCES

	public OrderedRealmCollection<NotificationRealm> getAdapterQuery(final Collection<String> categories) {
		// A null or empty category list means no filter; otherwise rows match any given category,
		// ignoring case. Results put acceptable rows first, then the newest timestamp first, and
		// load asynchronously, so the collection is empty until Realm finishes the query.
		RealmQuery<NotificationRealm> query = getRealm()
			.where(NotificationRealm.class);

		if (categories != null && !categories.isEmpty()) {
			query = query.in("category", categories.toArray(new String[0]), Case.INSENSITIVE);
		}

		return query
			.sort("is_acceptable", Sort.DESCENDING, "timestamp", Sort.DESCENDING)
			.findAllAsync();
	}

	public OrderedRealmCollection<NotificationRealm> getEventAdapterQuery(int event_id) {
		// No check on event_id, so 0 returns rows whose event id was missing and stored as 0 by
		// convertItem.
		return getRealm()
			.where(NotificationRealm.class)
			.equalTo("event_id", event_id)
			.sort("is_acceptable", Sort.DESCENDING, "timestamp", Sort.DESCENDING)
			.findAllAsync();
	}

}
