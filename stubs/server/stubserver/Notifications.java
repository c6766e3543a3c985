/*
 * Replaces the main API's notifications: made by what users do (a follow, a comment, a like, a
 * reply ...), read per user with timestamp__gt, marked read, acted on, tracked and deleted.
 * Timestamps are "yyyy-MM-dd HH:mm:ss" (UTC), as the app parses them.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import static stubserver.Accounts.str;
import static stubserver.MainApi.empty;
import static stubserver.MainApi.obj;

final class Notifications {
	static void routes(Http.Router r) {
		r.on("GET /rest-api/v1/users/me/notifications", req -> {
			Store.User u = req.me();
			String gt = req.q("timestamp__gt");
			JsonArray out = new JsonArray();
			for (int i = u.notifications.size() - 1; i >= 0; i--) {
				JsonObject n = u.notifications.get(i);
				if (empty(gt) || str(n, "timestamp").compareTo(gt) >= 0) out.add(n);
			}
			return obj("results", out, "timestamp", stamp(new Date()));
		});
		r.on("GET /rest-api/v1/users/me/notifications/deleted", req -> {
			Store.User u = req.me();
			String gt = req.q("timestamp__gt");
			JsonArray out = new JsonArray();
			if (u.data.has("deleted_notifications"))
				for (JsonElement d : u.data.getAsJsonArray("deleted_notifications"))
					if (empty(gt) || str(d.getAsJsonObject(), "t").compareTo(gt) >= 0) out.add(d.getAsJsonObject().get("id"));
			return obj("results", out, "timestamp", stamp(new Date()));
		});
		r.on("DELETE /rest-api/v1/users/me/notifications/{id}", req -> {
			if (!delete(req.me(), req.p("id"))) throw Http.fail(404, "Not found.");
			return null;
		});
		r.on("POST /rest-api/v1/users/me/notifications/delete_many", req -> {
			Store.User u = req.me();
			for (JsonElement id : ids(req)) delete(u, id.getAsString());
			return null;
		});
		r.on("POST /rest-api/v1/users/me/notifications/read_many", req -> {
			Store.User u = req.me();
			for (JsonElement id : ids(req)) {
				JsonObject n = find(u, id.getAsString());
				if (n != null) n.addProperty("unread", false);
			}
			return null;
		});
		r.on("PUT /rest-api/v1/users/me/notifications/status", req -> {
			Store.User u = req.me();
			JsonObject b = req.obj();
			for (JsonObject n : u.notifications)
				if (Store.eq(n, "delivery_status_id", str(b, "delivery_status_id"))) {
					n.addProperty("delivery_status", str(b, "action"));
					if ("push_opened".equals(str(b, "action")) || "inapp_opened".equals(str(b, "action"))) n.addProperty("unread", false);
				}
			return null;
		});
		r.on("POST /rest-api/v1/users/me/notifications/{id}/read", req -> {
			JsonObject n = find(req.me(), req.p("id"));
			if (n == null) throw Http.fail(404, "Not found.");
			n.addProperty("unread", false);
			return null;
		});
		r.on("POST /rest-api/v1/users/me/notifications/{id}/{action}", req -> {
			JsonObject n = find(req.me(), req.p("id"));
			if (n == null) throw Http.fail(404, "Not found.");
			String action = req.p("action");
			boolean known = false;
			if (n.has("actions"))
				for (JsonElement a : n.getAsJsonArray("actions"))
					if (action.equals(str(a.getAsJsonObject(), "key"))) known = true;
			if (!known) throw Http.fail(404, "Not found.");
			n.addProperty("action_status", action.substring(0, 1).toUpperCase() + action.substring(1).replaceAll("e?$", "ed"));
			n.addProperty("unread", false);
			return obj("deeplink", str(n, "deeplink"));
		});
	}

	static JsonArray ids(Http.Req req) {
		JsonElement ids = req.obj().get("ids");
		return ids != null && ids.isJsonArray() ? ids.getAsJsonArray() : new JsonArray();
	}

	static JsonObject find(Store.User u, String id) {
		for (JsonObject n : u.notifications)
			if (Store.eq(n, "id", id)) return n;
		return null;
	}

	static boolean delete(Store.User u, String id) {
		for (Iterator<JsonObject> it = u.notifications.iterator(); it.hasNext(); ) {
			JsonObject n = it.next();
			if (!Store.eq(n, "id", id)) continue;
			it.remove();
			JsonArray del = u.data.has("deleted_notifications") ? u.data.getAsJsonArray("deleted_notifications") : new JsonArray();
			u.data.add("deleted_notifications", del);
			del.add(obj("id", n.get("id"), "t", stamp(new Date())));
			return true;
		}
		return false;
	}

	static String stamp(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	/**
	 * A new notification for u: verb ("started following you", ...; the app puts the actor's name in for
	 * "{actor}"), category (Notification.Categories),
	 * caused by actor (may be null), opening deeplink. Nothing is made for a user's own actions.
	 */
	static JsonObject add(Store store, Store.User u, String category, Store.User actor, String verb, String target, String deeplink) {
		if (u == null || u == actor) return null;
		JsonObject n = obj("id", store.nextId(), "verb", (actor == null ? "" : "{actor} ") + verb, "timestamp", stamp(new Date()),
				"actor", actor == null ? null : actor.name(), "target", target, "unread", true, "deeplink", deeplink,
				"category", category, "thumbnail", actor == null ? null : actor.str("profile_photo"),
				"delivery_status_id", store.nextId());
		n.add("actions", new JsonArray());
		u.notifications.add(n);
		return n;
	}

	private Notifications() {
	}
}
