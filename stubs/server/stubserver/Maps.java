/*
 * Replaces the app's maps server (default-SharedPreferences key "api-maps"; api/APIMapsClient and the
 * WebSocket of api/WSClient): POST websockets (the main API token in the body; answers the WebSocket URL,
 * the user's own position and the friends' last positions), POST v2/locations (a batch of the user's
 * positions), PUT locations/ghost-mode/on|off, and the WebSocket of friends' positions: a client's
 * {"message_type": "location_update"|"location_hide", "data": {latitude, longitude, ghost_mode}} becomes its
 * last location and goes on to its friends' sockets as {"message_type", "user": Friend}. Users in ghost mode
 * are sent without coordinates. Friends are users who follow each other (the main API's
 * "followed_profiles" marks).
 * Data file key "map_locations": {user id: {"latitude", "longitude", "ghost_mode", "updated_at" (seconds)}};
 * the users' last locations and ghost mode are kept there.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static stubserver.Accounts.str;
import static stubserver.MainApi.obj;

final class Maps implements WebSocket.Upgrader {
	private final Store store;
	/** WebSocket URL ticket -> user, from POST websockets. */
	private final Map<String, Store.User> tickets = new HashMap<>();
	private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();

	private Maps(Store store) {
		this.store = store;
	}

	/** Starts the maps server (REST and WebSocket) on port; returns its base URL. */
	static String serve(Store store, int port) throws java.io.IOException {
		Maps m = new Maps(store);
		Http.Router r = new Http.Router(store);
		r.on("POST /websockets", req -> {
			JsonObject b = req.obj();
			Store.User u = store.userByToken(str(b, "token"));
			if (u == null) throw Http.fail(401, "Invalid token.");
			double lat = num(b, "latitude"), lon = num(b, "longitude");
			m.set(u, lat == 0 && lon == 0 ? null : new double[]{lat, lon}, b.has("ghost_mode") && b.get("ghost_mode").getAsBoolean(),
					System.currentTimeMillis() / 1000);
			String ticket = Store.uuid();
			m.tickets.put(ticket, u);
			List<JsonObject> friends = new ArrayList<>();
			for (Store.User f : m.friends(u))
				if (m.location(f) != null) friends.add(m.friend(f, true));
			return obj("websocket_url", req.base().replaceFirst("^http", "ws") + "ws/" + ticket, "user", m.friend(u, false), "friends", friends);
		});
		r.on("POST /v2/locations", req -> {
			JsonObject b = req.obj();
			Store.User u = req.user() != null ? req.user() : store.userByToken(str(b, "token"));
			if (u == null) throw Http.fail(401, "Invalid token.");
			JsonObject latest = null;
			if (b.has("locations") && b.get("locations").isJsonArray())
				for (JsonElement e : b.getAsJsonArray("locations"))
					if (latest == null || num(e.getAsJsonObject(), "timestamp") >= num(latest, "timestamp")) latest = e.getAsJsonObject();
			boolean ghost = b.has("ghost_mode") && b.get("ghost_mode").getAsBoolean();
			if (latest == null) m.set(u, null, ghost, System.currentTimeMillis() / 1000);
			else m.set(u, new double[]{num(latest, "latitude"), num(latest, "longitude")},
					latest.has("ghost_mode") ? latest.get("ghost_mode").getAsBoolean() : ghost, (long) num(latest, "timestamp"));
			return obj("status", 1);
		});
		r.on("PUT /locations/ghost-mode/{mode}", req -> {
			Store.User u = req.user() != null ? req.user() : store.userByToken(str(req.obj(), "token"));
			if (u == null) throw Http.fail(401, "Invalid token.");
			if (!req.p("mode").matches("on|off")) throw Http.fail(404, "Not found.");
			m.set(u, null, req.p("mode").equals("on"), System.currentTimeMillis() / 1000);
			return obj("ghost_mode", req.p("mode").equals("on"));
		});
		return WebSocket.serve(r, port, m);
	}

	@Override
	public WebSocket.Listener accept(WebSocket ws) {
		synchronized (store) {
			Store.User u = ws.path.startsWith("/ws/") ? tickets.remove(ws.path.substring(4)) : null;
			if (u == null) return null;
			ws.attachment = u;
		}
		sockets.add(ws);
		return new WebSocket.Listener() {
			@Override
			public void onText(WebSocket ws, String text) {
				synchronized (store) {
					JsonObject o = JsonParser.parseString(text).getAsJsonObject();
					JsonObject d = o.has("data") && o.get("data").isJsonObject() ? o.getAsJsonObject("data") : new JsonObject();
					boolean ghost = "location_hide".equals(str(o, "message_type")) || (d.has("ghost_mode") && d.get("ghost_mode").getAsBoolean());
					set((Store.User) ws.attachment, new double[]{num(d, "latitude"), num(d, "longitude")}, ghost, System.currentTimeMillis() / 1000);
				}
			}

			@Override
			public void onClose(WebSocket ws) {
				sockets.remove(ws);
			}
		};
	}

	/** Keeps u's position (null: unchanged) and ghost mode, and tells u's friends' sockets. */
	private void set(Store.User u, double[] latLon, boolean ghost, long at) {
		JsonObject l = location(u);
		if (l == null) {
			l = obj("latitude", 0, "longitude", 0);
			store.object("map_locations").add(String.valueOf(u.id), l);
		}
		if (latLon != null) {
			l.addProperty("latitude", latLon[0]);
			l.addProperty("longitude", latLon[1]);
		}
		l.addProperty("ghost_mode", ghost);
		l.addProperty("updated_at", at);
		String msg = Http.GSON.toJson(obj("message_type", ghost ? "location_hide" : "location_update", "user", friend(u, true)));
		List<Store.User> friends = friends(u);
		for (WebSocket ws : sockets)
			if (friends.contains(ws.attachment)) ws.send(msg);
	}

	private JsonObject location(Store.User u) {
		JsonElement l = store.object("map_locations").get(String.valueOf(u.id));
		return l == null || !l.isJsonObject() ? null : l.getAsJsonObject();
	}

	/** Users who follow u and whom u follows. */
	private List<Store.User> friends(Store.User u) {
		List<Store.User> out = new ArrayList<>();
		for (Store.User f : store.users())
			if (f != u && u.marks("followed_profiles").contains(String.valueOf(f.id)) && f.marks("followed_profiles").contains(String.valueOf(u.id)))
				out.add(f);
		return out;
	}

	/** The Friend contract of u; hide drops the coordinates of a user in ghost mode. */
	private JsonObject friend(Store.User u, boolean hide) {
		JsonObject l = location(u);
		boolean ghost = l != null && l.has("ghost_mode") && l.get("ghost_mode").getAsBoolean();
		boolean show = l != null && !(hide && ghost);
		return obj("id", u.id, "profile_id", u.id, "uuid", u.uuid, "first_name", u.str("first_name"), "last_name", u.str("last_name"),
				"name", u.name(), "profile_photo", u.str("profile_photo"), "ghost_mode", ghost,
				"latitude", show ? num(l, "latitude") : 0, "longitude", show ? num(l, "longitude") : 0,
				"updated_at", l == null ? 0 : (long) num(l, "updated_at"));
	}

	private static double num(JsonObject o, String f) {
		JsonElement e = o.get(f);
		return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
	}
}
