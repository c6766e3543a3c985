/*
 * Replaces the app's chat server (default-SharedPreferences key "api-chat"): the REST calls of
 * apichat/retrofit/AppicChatClient (overview, chat with a user, create, history, events, rename, members,
 * mute, remove members, badges), the SignalR hub "<api-chat>chat" (ChatHub, on the same port) and the
 * main API's chat calls (POST /rest-api/v1/chats, DELETE /rest-api/v1/chats/{id}).
 * Users are the main API's accounts, known by their uuid; they sign in with the main API's token.
 * Data file key "chats": [{"id", "type" (1 basic, 2 group, 3 public), "name", "external_id", "external_type",
 * "external_tags", "external_admin_id", "identity": {"n","p"}, "users": [user uuids],
 * "messages": [{"uid", "t", "s"}]}]; chats, members, messages and events that users add stay in that list.
 * Per chat the server keeps "events" (joined, left, renamed), "muted" {uuid: level} and "read" {uuid: number
 * of messages read}.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static stubserver.Accounts.str;
import static stubserver.MainApi.empty;
import static stubserver.MainApi.obj;

final class Chat {
	static final int BASIC = 1, GROUP = 2, PUBLIC = 3;
	static final int DELIVERED = 1, READ = 2, JOINED = 3, LEFT = 4, TYPING_ON = 5, TYPING_OFF = 6, ONLINE = 7, OFFLINE = 8, RENAMED = 9;

	/** Starts the chat server (REST and hub) on port; returns its base URL. */
	static String serve(Store store, int port) throws java.io.IOException {
		Http.Router r = new Http.Router(store);
		ChatHub hub = ChatHub.of(store);
		r.on("GET /v1.0/overview", Chat::overview);
		r.on("GET /v1.0/chat/with/{id}", req -> {
			String me = req.me().uuid;
			for (JsonObject c : chats(req.store))
				if (type(c) == BASIC && isMember(c, me) && isMember(c, req.p("id")))
					return out(req.store, c, me);
			throw error(404, "not_found", "chat_not_found");
		});
		r.on("POST /v1.0/chat", Chat::create);
		r.on("GET /v1.0/chat/history/{id}", req -> {
			JsonObject c = readable(req);
			return page(req, reversed(c.getAsJsonArray("messages")));
		});
		r.on("GET /v1.0/chat/events/{id}", req -> {
			JsonObject c = readable(req);
			List<String> types = req.qAll("type");
			JsonArray all = new JsonArray();
			for (JsonElement e : reversed(c.getAsJsonArray("events")))
				if (types.isEmpty() || types.contains(e.getAsJsonObject().get("t").getAsString())) all.add(e);
			return page(req, all);
		});
		r.on("POST /v1.0/chat/name", req -> {
			JsonObject b = req.obj();
			JsonObject c = member(req, str(b, "id"));
			if (type(c) == BASIC) throw error(403, "forbidden", "chat_restricted");
			if (empty(str(b, "name"))) throw error(400, "validation_error", "name_is_required");
			c.addProperty("name", str(b, "name").trim());
			JsonObject ev = event(req.store, c, req.me().uuid, RENAMED, null);
			ev.addProperty("cn", str(c, "name"));
			hub.toChat(c, "Renamed", ev, null);
			return null;
		});
		r.on("GET /v1.0/chat/{id}/users", req -> {
			JsonObject c = readable(req);
			JsonArray data = new JsonArray();
			for (String u : users(c)) data.add(user(req.store, u));
			return obj("data", data, "more", false, "utc_now", utcNow());
		});
		r.on("POST /v1.0/chat/users/mute", req -> mute(req, req.obj().has("level") ? req.obj().get("level").getAsInt() : 1));
		r.on("DELETE /v1.0/chat/users", req -> {
			JsonObject b = req.obj();
			JsonObject c = member(req, str(b, "id"));
			String me = req.me().uuid;
			for (String u : strings(b.getAsJsonArray("external_user_ids"))) {
				if (!u.equals(me) && !me.equals(str(c, "external_admin_id"))) throw error(403, "forbidden", "not_admin");
				leave(req.store, c, u);
			}
			return null;
		});
		r.on("GET /v1.0/badge", req -> {
			String me = req.me().uuid;
			boolean unread = false;
			for (JsonObject c : filter(req, me)) unread |= unread(c, me) > 0 && muted(c, me) != 1;
			return obj("unread", unread, "utc_now", utcNow());
		});
		r.on("GET /v1.0/badge/time", req -> {
			String newest = null;
			// a guest's event screen asks for its public chat too
			for (JsonObject c : filter(req, req.user() == null ? null : req.user().uuid)) {
				JsonArray m = c.getAsJsonArray("messages");
				String s = m.size() == 0 ? null : str(m.get(m.size() - 1).getAsJsonObject(), "s");
				if (s != null && (newest == null || s.compareTo(newest) > 0)) newest = s;
			}
			return obj("utc_now", utcNow(), "newest", newest);
		});
		hub.routes(r);
		return WebSocket.serve(r, port, hub);
	}

	/** The main API's chat calls: a new group chat, leaving a chat. */
	static void routes(Http.Router r) {
		r.on("POST /rest-api/v1/chats", req -> {
			JsonObject b = req.obj();
			Store.User me = req.me();
			if (empty(str(b, "name"))) throw error(400, "validation_error", "name_is_required");
			String t = str(b, "type");
			JsonObject c = add(req.store, me.uuid, str(b, "name").trim(), "public".equals(t) ? PUBLIC : "basic".equals(t) ? BASIC : GROUP,
					str(b, "object_id"), str(b, "context_name"), null, new ArrayList<>());
			return obj("chat_uuid", str(c, "id"));
		});
		r.on("DELETE /rest-api/v1/chats/{id}", req -> {
			JsonObject c = member(req, req.p("id"));
			leave(req.store, c, req.me().uuid);
			return null;
		});
	}

	// ---- REST handlers ----

	static Object overview(Http.Req req) {
		String me = req.me().uuid;
		List<JsonObject> list = filter(req, me);
		list.sort((a, b) -> last(b).compareTo(last(a)));
		JsonArray all = new JsonArray();
		for (JsonObject c : list) all.add(out(req.store, c, me));
		JsonObject o = page(req, all);
		o.addProperty("you", me);
		o.addProperty("restricted", false);
		return o;
	}

	/** Chats the query asks for: mine, or public ones when asked by chat_id, is_public or external id. */
	static List<JsonObject> filter(Http.Req req, String me) {
		List<String> types = req.qAll("type");
		String chatId = req.q("chat_id"), pub = req.q("is_public"), extType = req.q("external_type"), extId = req.q("external_id");
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject c : chats(req.store)) {
			boolean mine = isMember(c, me);
			if (!mine && !(type(c) == PUBLIC && (chatId != null || "true".equals(pub) || extId != null))) continue;
			if (chatId != null && !chatId.equals(str(c, "id"))) continue;
			if (!types.isEmpty() && !types.contains(String.valueOf(type(c)))) continue;
			if (pub != null && "true".equals(pub) != (type(c) == PUBLIC)) continue;
			if (extType != null && !extType.equals(str(c, "external_type"))) continue;
			if (extId != null && !extId.equals(str(c, "external_id"))) continue;
			out.add(c);
		}
		return out;
	}

	static Object create(Http.Req req) {
		JsonObject b = req.obj();
		Store.User me = req.me();
		int type = b.has("type") ? b.get("type").getAsInt() : PUBLIC;
		String name = str(b, "name"), extType = b.has("external_type") ? str(b, "external_type") : "event";
		String extId = str(b, "external_id"), tags = str(b, "external_tags");
		if (type != BASIC && empty(name)) throw error(400, "validation_error", "name_is_required");
		if (type < BASIC || type > PUBLIC) throw error(400, "validation_error", "type_is_unknown");
		List<String> users = b.has("external_user_ids") && b.get("external_user_ids").isJsonArray()
				? strings(b.getAsJsonArray("external_user_ids")) : new ArrayList<>();
		for (String u : users)
			if (req.store.userById(u) == null) throw error(400, "validation_error", "external_user_ids_is_unknown");
		if (tags != null && tags.contains("default"))
			for (JsonObject c : chats(req.store))
				if (extId != null && extId.equals(str(c, "external_id")) && String.valueOf(str(c, "external_tags")).contains("default"))
					throw error(400, "validation_error", "chat_already_exists");
		if (type == BASIC) {
			users.remove(me.uuid);
			if (users.size() != 1) throw error(400, "validation_error", "external_user_ids_is_required");
			for (JsonObject c : chats(req.store))
				if (type(c) == BASIC && isMember(c, me.uuid) && isMember(c, users.get(0)))
					throw error(400, "validation_error", "chat_already_exists");
		}
		return out(req.store, add(req.store, me.uuid, name, type, extId, extType, tags, users), me.uuid);
	}

	static Object mute(Http.Req req, int level) {
		JsonObject b = req.obj();
		JsonObject c = member(req, str(b, "id"));
		String me = req.me().uuid;
		for (String u : strings(b.getAsJsonArray("external_user_ids"))) {
			if (!u.equals(me)) throw error(403, "forbidden", "not_allowed");
			c.getAsJsonObject("muted").addProperty(u, level);
		}
		return null;
	}

	// ---- the chat store ----

	/** A new chat made by creator with the other users; everyone gets a Joined event. */
	static JsonObject add(Store store, String creator, String name, int type, String extId, String extType, String tags, List<String> others) {
		JsonObject c = new JsonObject();
		c.addProperty("id", Store.uuid());
		c.addProperty("type", type);
		c.addProperty("name", name);
		c.addProperty("external_id", extId);
		c.addProperty("external_type", extType);
		c.addProperty("external_tags", tags);
		c.addProperty("external_admin_id", creator);
		c.addProperty("created", Store.now());
		store.list("chats").add(c);
		norm(store, c);
		join(store, c, creator);
		for (String u : others) join(store, c, u);
		return c;
	}

	/** Adds user to the chat's members with a Joined event to everyone in it. */
	static void join(Store store, JsonObject c, String uuid) {
		if (isMember(c, uuid)) return;
		c.getAsJsonArray("users").add(uuid);
		// what was said before joining counts as read
		c.getAsJsonObject("read").addProperty(uuid, c.getAsJsonArray("messages").size());
		JsonObject ev = event(store, c, uuid, JOINED, null);
		c.getAsJsonArray("events").add(ev);
		ChatHub.of(store).toChat(c, "Joined", ev, null);
	}

	/** Removes user from the chat with a Left event (the user hears it too); an empty chat goes. */
	static void leave(Store store, JsonObject c, String uuid) {
		if (!isMember(c, uuid)) return;
		JsonObject ev = event(store, c, uuid, LEFT, null);
		c.getAsJsonArray("events").add(ev);
		ChatHub.of(store).toChat(c, "Left", ev, null);
		JsonArray users = c.getAsJsonArray("users");
		for (int i = users.size() - 1; i >= 0; i--)
			if (users.get(i).getAsString().equals(uuid)) users.remove(i);
		if (users.size() == 0) store.remove("chats", str(c, "id"));
	}

	/** All chats, made ready for use (ids, members, message senders filled in). */
	static List<JsonObject> chats(Store store) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : store.list("chats")) out.add(norm(store, e.getAsJsonObject()));
		return out;
	}

	static JsonObject find(Store store, String id) {
		JsonObject c = id == null ? null : store.find("chats", id);
		return c == null ? null : norm(store, c);
	}

	private static JsonObject norm(Store store, JsonObject c) {
		if (c.has("_ready")) return c;
		if (!c.has("id")) c.addProperty("id", Store.uuid());
		if (!c.has("created")) c.addProperty("created", Store.now());
		for (String k : new String[]{"users", "messages", "events"})
			if (!c.has(k)) c.add(k, new JsonArray());
		for (String k : new String[]{"muted", "read"})
			if (!c.has(k)) c.add(k, new JsonObject());
		for (JsonElement e : c.getAsJsonArray("messages")) {
			JsonObject m = e.getAsJsonObject();
			if (!m.has("id")) m.addProperty("id", Store.uuid());
			m.addProperty("cid", str(c, "id"));
			if (!m.has("s")) m.addProperty("s", str(c, "created"));
			if (!m.has("u")) m.add("u", identity(store, str(m, "uid")));
			if (!m.has("r")) m.addProperty("r", false);
		}
		c.addProperty("_ready", true);
		return c;
	}

	static int type(JsonObject c) {
		return c.has("type") && !c.get("type").isJsonNull() ? c.get("type").getAsInt() : 0;
	}

	static List<String> users(JsonObject c) {
		return strings(c.getAsJsonArray("users"));
	}

	static boolean isMember(JsonObject c, String uuid) {
		return uuid != null && users(c).contains(uuid);
	}

	static int muted(JsonObject c, String uuid) {
		JsonElement m = c.getAsJsonObject("muted").get(uuid);
		return m == null ? 0 : m.getAsInt();
	}

	/** Messages of others after the last one uuid read or wrote. */
	static int unread(JsonObject c, String uuid) {
		JsonArray m = c.getAsJsonArray("messages");
		JsonElement r = c.getAsJsonObject("read").get(uuid);
		int n = 0;
		// what came before the user's own last message counts as read
		for (int i = m.size() - 1; i >= (r == null ? 0 : r.getAsInt()) && !uuid.equals(str(m.get(i).getAsJsonObject(), "uid")); i--) n++;
		return n;
	}

	/** Time of the chat's last message, or when it was made. */
	static String last(JsonObject c) {
		JsonArray m = c.getAsJsonArray("messages");
		return m.size() == 0 ? str(c, "created") : str(m.get(m.size() - 1).getAsJsonObject(), "s");
	}

	/** {"n": name, "p": photo} of a user. */
	static JsonObject identity(Store store, String uuid) {
		Store.User u = store.userById(uuid);
		String n = u == null ? null : u.name();
		if (empty(n)) n = u != null && u.phone() != null ? u.phone() : "?";
		return obj("n", n, "p", u == null ? null : u.str("profile_photo"));
	}

	static JsonObject user(Store store, String uuid) {
		return obj("id", uuid, "identity", identity(store, uuid));
	}

	/** A chat event (Read, Joined, Typing...) by user uuid, not yet stored. */
	static JsonObject event(Store store, JsonObject c, String uuid, int t, String mid) {
		JsonObject e = obj("id", Store.uuid(), "cid", str(c, "id"), "uid", uuid, "s", Store.now(),
				"u", identity(store, uuid), "t", t);
		if (mid != null) e.addProperty("mid", mid);
		return e;
	}

	/** The Chat contract of c as uuid sees it. */
	static JsonObject out(Store store, JsonObject c, String uuid) {
		JsonObject o = new JsonObject();
		for (String k : new String[]{"id", "type", "name", "external_id", "external_type", "external_tags", "external_admin_id"})
			o.add(k, c.get(k));
		o.add("identity", c.has("identity") ? c.get("identity") : obj("n", str(c, "name"), "p", null));
		JsonArray users = new JsonArray();
		for (String u : users(c)) users.add(user(store, u));
		o.add("users", users);
		JsonArray m = c.getAsJsonArray("messages");
		o.add("message", m.size() == 0 ? null : m.get(m.size() - 1));
		o.addProperty("unread", isMember(c, uuid) ? unread(c, uuid) : 0);
		o.addProperty("muted_level", muted(c, uuid));
		return o;
	}

	/** The chat a member (or, for a public chat, anyone) may read. */
	static JsonObject readable(Http.Req req) {
		JsonObject c = find(req.store, req.p("id"));
		if (c == null) throw error(404, "not_found", "chat_not_found");
		if (type(c) != PUBLIC && !isMember(c, req.me().uuid)) throw error(403, "forbidden", "chat_private");
		return c;
	}

	static JsonObject member(Http.Req req, String id) {
		JsonObject c = find(req.store, id);
		if (c == null) throw error(404, "not_found", "chat_not_found");
		if (!isMember(c, req.me().uuid)) throw error(403, "forbidden", "chat_private");
		return c;
	}

	/** The server time as the app's chat contracts parse utc_now: ISO 8601 with milliseconds, UTC. */
	static String utcNow() {
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
		f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		return f.format(new java.util.Date());
	}

	/** {"data","more","utc_now"} for limit/offset of items. */
	static JsonObject page(Http.Req req, JsonArray items) {
		int off = Math.max(0, req.qInt("offset", 0)), lim = Math.max(1, req.qInt("limit", 20));
		JsonArray data = new JsonArray();
		for (int i = off; i < Math.min(items.size(), off + lim); i++) data.add(items.get(i));
		return obj("data", data, "more", off + lim < items.size(), "utc_now", utcNow());
	}

	static JsonArray reversed(JsonArray a) {
		JsonArray r = new JsonArray();
		for (int i = a.size() - 1; i >= 0; i--) r.add(a.get(i));
		return r;
	}

	static List<String> strings(JsonArray a) {
		List<String> l = new ArrayList<>();
		if (a != null)
			for (JsonElement e : a)
				if (!e.isJsonNull()) l.add(e.getAsString());
		return l;
	}

	/** {"error": {"type", "info", "request_id"}} with status, as apichat BaseResponse reads it. */
	static Http.Fail error(int status, String type, String info) {
		return new Http.Fail(status, obj("error", obj("type", type, "info", info, "request_id", Store.uuid())));
	}

	private Chat() {
	}
}
