/*
 * init builds one RealmConfiguration per database. The instance methods cache one open Realm per
 * database and return that same instance until it is closed. init must run first, because every
 * other method reads the configs it sets. Each clear* method empties a whole database in one
 * transaction on the cached instance.
 */
package com.bravelin.db.realm;

import com.bravelin.BaseApplication;
import com.bravelin.db.realm.changes.ChangesModule;
import com.bravelin.db.realm.chat.ChatDatabaseEncryptionKey;
import com.bravelin.db.realm.chat.ChatModule;
import com.bravelin.db.realm.chat.migrations.MigrationAddedChatName;
import com.bravelin.db.realm.chat.migrations.MigrationAddedMessageMetadata;
import com.bravelin.db.realm.community.CommunityModule;
import com.bravelin.db.realm.community.migrations.Migration1_AddedPageFollowedRealm;
import com.bravelin.db.realm.notifications.NotificationRealm;
import com.bravelin.db.realm.notifications.NotificationsDatabaseEncryptionKey;
import com.bravelin.db.realm.notifications.NotificationsModule;
import com.bravelin.db.realm.notifications.migrations.MigrationAddedDeliveryStatusId;
import com.bravelin.db.realm.notifications.migrations.MigrationAddedEventId;
import com.bravelin.db.realm.requests.RequestsModule;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmObject;

/**
 * Opens the app's five Realm files, one per module. Chat and notifications are encrypted with
 * keys kept under their keystore aliases. The instance* methods hand out one Realm per database
 * for the main thread, where all writes run; buildInstanceCommunity opens one for another thread,
 * which the caller has to close.
 */
public class RealmHelper {

	/**
	 * Schema versions: each step up has its Migration class, run in order by a Chain.
	 */
	private static final long CHAT_SCHEMA_VERSION = 2;
	/**
	 * The version written into each file. A file opened at an older version runs its config's
	 * migration.
	 */
	private static final long NOTIFICATIONS_SCHEMA_VERSION = 2;
	private static final long COMMUNITY_SCHEMA_VERSION = 1;

	/**
	 * Null until init assigns them, which is why init has to come first.
	 */
	private static RealmConfiguration chatConfig;
	private static RealmConfiguration notificationsConfig;
	private static RealmConfiguration communityConfig;
	private static RealmConfiguration changesConfig;
	private static RealmConfiguration requestsConfig;

	/**
	 * Cached instances. A Realm is bound to the thread that opened it, so each one serves only
	 * that thread.
	 */
	private static Realm chat;
	private static Realm notifications;
	private static Realm community;
	private static Realm changes;
	private static Realm requests;

	public static synchronized void init() {
		// Realm.init has to run before any configuration is built.
		Realm.init(BaseApplication.getAppContext());

		// The key is fetched here, so the keystore lookup and any first-time key creation happen
		// once per init. Chat migrates through two steps to version 2.
		chatConfig = new RealmConfiguration.Builder()
				.name("chat.realm")
				.modules(new ChatModule())
				.schemaVersion(CHAT_SCHEMA_VERSION)
				.migration(new Chain(new MigrationAddedChatName(), new MigrationAddedMessageMetadata()))
				.encryptionKey(new ChatDatabaseEncryptionKey().getKey())
				.allowWritesOnUiThread(true)
				.build();

		notificationsConfig = new RealmConfiguration.Builder()
				.name("notifications.realm")
				.modules(new NotificationsModule())
				.schemaVersion(NOTIFICATIONS_SCHEMA_VERSION)
				.migration(new Chain(new MigrationAddedDeliveryStatusId(), new MigrationAddedEventId()))
				.encryptionKey(new NotificationsDatabaseEncryptionKey().getKey())
				.allowWritesOnUiThread(true)
				.build();

		// Community has a single step, so its migration is set directly, without a Chain.
		communityConfig = new RealmConfiguration.Builder()
				.name("community.realm")
				.modules(new CommunityModule())
				.schemaVersion(COMMUNITY_SCHEMA_VERSION)
				.migration(new Migration1_AddedPageFollowedRealm())
				.allowWritesOnUiThread(true)
				.build();

		// Changes and requests set no schema version or migration, so they stay at Realm's default
		// version.
		changesConfig = new RealmConfiguration.Builder()
				.name("changes.realm")
				.modules(new ChangesModule())
				.allowWritesOnUiThread(true)
				.build();

		requestsConfig = new RealmConfiguration.Builder()
				.name("requests.realm")
				.modules(new RequestsModule())
				.allowWritesOnUiThread(true)
				.build();
	}

	/**
	 * Opens a new instance only when there is none or the cached one was closed; otherwise it
	 * returns the cached one.
	 */
	private static Realm open(Realm current, RealmConfiguration config) {
		return current == null || current.isClosed() ? Realm.getInstance(config) : current;
	}

	public static synchronized Realm instanceChat() {
		// The assignment keeps the result, so the next call reuses it. Each instance method works
		// this way on its own field.
		return chat = open(chat, chatConfig);
	}

	public static synchronized Realm instanceNotifications() {
		return notifications = open(notifications, notificationsConfig);
	}

	public static synchronized Realm instanceCommunity() {
		return community = open(community, communityConfig);
	}

	public static synchronized Realm instanceChanges() {
		return changes = open(changes, changesConfig);
	}

	public static synchronized Realm instanceRequests() {
		return requests = open(requests, requestsConfig);
	}

	/**
	 * A new community Realm for the calling thread.
	 */
	public static Realm buildInstanceCommunity() {
		// Not cached: every call opens another instance, and that instance holds the file until
		// the caller closes it.
		return Realm.getInstance(communityConfig);
	}

	public static void clearChat() {
		// executeTransaction runs synchronously on the calling thread and deletes every object in
		// this Realm.
		instanceChat().executeTransaction(realm -> realm.deleteAll());
	}

	public static void clearNotifications() {
		instanceNotifications().executeTransaction(realm -> realm.deleteAll());
	}

	public static void clearCommunity() {
		instanceCommunity().executeTransaction(realm -> realm.deleteAll());
	}

	public static void clearChanges() {
		instanceChanges().executeTransaction(realm -> realm.deleteAll());
	}

	/**
	 * The id of a notification row, or -1 when there is none or it was deleted meanwhile.
	 */
	public static int getIdSafe(NotificationRealm notification) {
		// isValid is false once the row is deleted or its Realm is closed, so getId is never
		// called on a dead object.
		if (notification == null || !RealmObject.isValid(notification)) {
			return -1;
		}
		return notification.getId();
	}

	/**
	 * Runs several migrations in order, for a Realm with more than one schema step.
	 */
	private static class Chain implements RealmMigration {
		private final RealmMigration[] migrations;

		Chain(RealmMigration... migrations) {
			this.migrations = migrations;
		}

		@Override
		public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
			for (RealmMigration migration : migrations) {
				migration.migrate(realm, oldVersion, newVersion);
			}
		}
	}
}
