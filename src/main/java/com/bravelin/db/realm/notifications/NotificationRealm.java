/*
 * Realm model for a notification keyed by integer id. Its text is stored as a verb template plus
 * actor, target and action object strings, and its available actions are stored as a JSON string.
 * Several derived values are built lazily and cached in ignored fields: the parsed action list,
 * the rendered HTML message and the parsed deeplink Uri. Because these caches are filled once, a
 * later change to the stored columns on the same instance is not reflected in them.
 */
package com.bravelin.db.realm.notifications;

import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.bravelin.api.data.HasId;
import com.bravelin.api.data.Notification;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.realm.RealmModel;
import io.realm.annotations.Ignore;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.com_bravelin_db_realm_notifications_NotificationRealmRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

@RealmClass
public class NotificationRealm implements Serializable, HasId, RealmModel,
	com_bravelin_db_realm_notifications_NotificationRealmRealmProxyInterface {

	@PrimaryKey public int id;
	@Index public int event_id;
	@Index public String category;
	@Index public Date timestamp;
	public String thumbnail;
	public String actor;
	public String verb;
	public String action_object;
	public String target;
	public String deeplink;
	@Index public boolean unread;
	public String sharing_uuid;

	public String chat_message;

	public int delivery_status_id;

	/**
	 * Rendered message cache; null until getMessage first runs.
	 */
	@Ignore private Spanned _message;
	/**
	 * JSON array of Notification.Action, parsed by ensureActions; null or empty means no actions.
	 */
	public String actions;
	@Ignore private ArrayList<Notification.Action> _actions;
	/**
	 * Generic type for Gson, captured with an anonymous TypeToken because ArrayList<Action> loses
	 * its element type at runtime.
	 */
	@Ignore private Type _action_type;
	public String action_status;

	/**
	 * Set by convertItem for notifications that have actions and no action status yet; the adapter
	 * queries sort on it first.
	 */
	@Index public boolean is_acceptable;

	@Ignore private Uri _deeplink_uri;

// # CONSTRUCTOR

	public NotificationRealm() {
		// Realm proxies need their object context injected before use; a plain instance skips
		// this.
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
		_action_type = new TypeToken<ArrayList<Notification.Action>>(){}.getType();
		_deeplink_uri = null;
	}

// # INTERFACE

	public boolean hasActions() {
		return !TextUtils.isEmpty(realmGet$actions());
	}

	public ArrayList<Notification.Action> getActions() {
		ensureActions();
		return _actions;
	}

	public void ensureActions() {
		// Parses at most once per instance: a non-null cache is returned as is, and with no
		// actions the cache stays null, so the next call checks again.
		if (_actions != null) {
			return;

		} else if (!hasActions()) {
			return;
		}

		_actions = new Gson().fromJson(realmGet$actions(), _action_type);
	}

	/**
	 * Returns the action at given position
	 *
	 * @param position the index of the action
	 * @return the action at position, or null if there is none
	 */
	public Notification.Action getAction(int position) {
		// Null when there are no actions, and for any position outside 0..size-1, e.g. position 2
		// on a list of two.
		ensureActions();
		if (_actions == null) {
			return null;

		} else if (position < 0 || position >= _actions.size()) {
			return null;

		} else {
			return _actions.get(position);
		}
	}
	public boolean isCategory(final String category) {
		return TextUtils.equals(category, realmGet$category());
	}

	public Spanned getMessage() {
		// Built once and cached, so a verb or actor changed afterwards on this instance still
		// shows the old text.
		if (_message == null) {
			_message = getMessage(realmGet$verb(), realmGet$actor(), realmGet$target(), realmGet$action_object());
		}
		return _message;
	}

	public static Spanned getMessage(String verb, String actor, String target, String action_object) {
		// Each non-empty part is trimmed and bolded, and an empty or null one becomes "-"; for
		// verb "{actor} joined {target}" with actor " DJ " and no target, the HTML is "<b>DJ</b>
		// joined -". The verb must not be null, since replace is called on it.
		actor = TextUtils.isEmpty(actor) ? "-" : String.format("<b>%s</b>", actor.trim());
		target = TextUtils.isEmpty(target) ? "-" : String.format("<b>%s</b>", target.trim());
		action_object = TextUtils.isEmpty(action_object) ? "-" : String.format("<b>%s</b>", action_object.trim());

		verb = verb.replace("{actor}", actor);
		verb = verb.replace("{target}", target);
		verb = verb.replace("{action_object}", action_object);

		return Html.fromHtml(verb);
	}

	/**
	 * Tries to return a Uri object from the deeplink string
	 *
	 * @return the deeplink Uri
	 */
	public Uri getDeeplinkUri() {
		if (_deeplink_uri == null) {
			// Any Throwable from parsing leaves the cache null, so parsing is retried on each
			// later call.
			try {
				_deeplink_uri = Uri.parse(realmGet$deeplink());
			} catch (Throwable e) {
				_deeplink_uri = null;
			}
		}
		return _deeplink_uri;
	}

	@Override public int getId() {
		return realmGet$id();
	}

	public int getDeliveryStatusId() {
		return realmGet$delivery_status_id();
	}

// # REALM ACCESSORS

	@Override public String realmGet$action_object() {
		// Plain field access for unmanaged instances; Realm's generated proxy overrides these
		// accessors to use the stored row.
		return action_object;
	}

	@Override public String realmGet$action_status() {
		return action_status;
	}

	@Override public String realmGet$actions() {
		return actions;
	}

	@Override public String realmGet$actor() {
		return actor;
	}

	@Override public String realmGet$category() {
		return category;
	}

	@Override public String realmGet$chat_message() {
		return chat_message;
	}

	@Override public String realmGet$deeplink() {
		return deeplink;
	}

	@Override public int realmGet$delivery_status_id() {
		return delivery_status_id;
	}

	@Override public int realmGet$event_id() {
		return event_id;
	}

	@Override public int realmGet$id() {
		return id;
	}

	@Override public boolean realmGet$is_acceptable() {
		return is_acceptable;
	}

	@Override public String realmGet$sharing_uuid() {
		return sharing_uuid;
	}

	@Override public String realmGet$target() {
		return target;
	}

	@Override public String realmGet$thumbnail() {
		return thumbnail;
	}

	@Override public Date realmGet$timestamp() {
		return timestamp;
	}

	@Override public boolean realmGet$unread() {
		return unread;
	}

	@Override public String realmGet$verb() {
		return verb;
	}

	@Override public void realmSet$action_object(String action_object) {
		this.action_object = action_object;
	}

	@Override public void realmSet$action_status(String action_status) {
		this.action_status = action_status;
	}

	@Override public void realmSet$actions(String actions) {
		this.actions = actions;
	}

	@Override public void realmSet$actor(String actor) {
		this.actor = actor;
	}

	@Override public void realmSet$category(String category) {
		this.category = category;
	}

	@Override public void realmSet$chat_message(String chat_message) {
		this.chat_message = chat_message;
	}

	@Override public void realmSet$deeplink(String deeplink) {
		this.deeplink = deeplink;
	}

	@Override public void realmSet$delivery_status_id(int delivery_status_id) {
		this.delivery_status_id = delivery_status_id;
	}

	@Override public void realmSet$event_id(int event_id) {
		this.event_id = event_id;
	}

	@Override public void realmSet$id(int id) {
		this.id = id;
	}

	@Override public void realmSet$is_acceptable(boolean is_acceptable) {
		this.is_acceptable = is_acceptable;
	}

	@Override public void realmSet$sharing_uuid(String sharing_uuid) {
		this.sharing_uuid = sharing_uuid;
	}

	@Override public void realmSet$target(String target) {
		this.target = target;
	}

	@Override public void realmSet$thumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	@Override public void realmSet$timestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	@Override public void realmSet$unread(boolean unread) {
		this.unread = unread;
	}

	@Override public void realmSet$verb(String verb) {
		this.verb = verb;
	}
}
