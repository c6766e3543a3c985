/*
 * Replaces the app's backend data: the world the servers serve, loaded from a JSON data file
 * (stubs/server/data.json), plus the accounts, tokens and per-user state that requests create.
 * Nothing is written back to the file; a restart starts from the file again.
 *
 * Data file layout (one JSON object; every key optional; each list holds objects shaped as the app's
 * contracts under com.bravelin.api.contracts / api.data parse them):
 *   "users":        sample accounts: {"id","uuid","email","phone_number","password","first_name","last_name",
 *                   "nick_name","gender","birth_date","city","country","lat","lon","profile_photo", ...};
 *                   any LoginResponse field may be given, "password" is the plain sign-in password
 *   "events", "venues", "performances", "pages", "photos", "movies", "sponsors", "pois", "reviews",
 *   "posts", "comments", "polls", "curated", "greetings", "install_reasons", "changelog", "tags",
 *   "variables", "presets", "feature_toggles", ... : the world; each handler file says which keys it reads
 *   and which fields of their items it uses.
 * Lists that requests add to (posts, comments, reviews, notifications ...) start from the file's items.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public final class Store {
	/** One account with its own state. */
	public static final class User {
		public final int id;
		public final String uuid;
		public String password;
		/** LoginResponse-shaped fields (email, phone_number, first_name, settings ...), without auth_token. */
		public final JsonObject info = new JsonObject();
		/** Named sets of ids the user marked: "going_events", "interested_events", "followed_pages", "blocked", ... */
		private final Map<String, Set<String>> marks = new LinkedHashMap<>();
		/** Confirmation codes the server sent, by login method type ("email", "phone", "password" ...). */
		public final Map<String, String> codes = new LinkedHashMap<>();
		/** Notifications for this user, newest last. */
		public final List<JsonObject> notifications = new ArrayList<>();
		/** Other per-user state, by name. */
		public final JsonObject data = new JsonObject();

		User(int id, String uuid) {
			this.id = id;
			this.uuid = uuid;
			info.addProperty("id", id);
			info.addProperty("uuid", uuid);
		}

		public Set<String> marks(String name) {
			return marks.computeIfAbsent(name, k -> new LinkedHashSet<>());
		}

		public String str(String field) {
			JsonElement e = info.get(field);
			return e == null || e.isJsonNull() ? null : e.getAsString();
		}

		public String email() {
			return str("email");
		}

		public String phone() {
			return str("phone_number");
		}

		/** "First Last", or the nick name, or the e-mail's name part. */
		public String name() {
			String n = ((nz(str("first_name")) + " " + nz(str("last_name")))).trim();
			if (n.isEmpty()) n = nz(str("nick_name"));
			if (n.isEmpty() && email() != null) n = email().replaceAll("@.*", "");
			return n;
		}
	}

	private final JsonObject world;
	private final List<User> users = new ArrayList<>();
	private final Map<String, User> tokens = new LinkedHashMap<>();
	private int nextId = 100000;

	public Store(JsonObject world) {
		this.world = world == null ? new JsonObject() : world;
		for (JsonElement e : list("users")) {
			JsonObject o = e.getAsJsonObject();
			int id = o.has("id") ? o.get("id").getAsInt() : nextId();
			User u = new User(id, o.has("uuid") ? o.get("uuid").getAsString() : uuid());
			for (Map.Entry<String, JsonElement> f : o.entrySet())
				if (!f.getKey().equals("password")) u.info.add(f.getKey(), f.getValue().deepCopy());
			u.password = o.has("password") ? o.get("password").getAsString() : null;
			users.add(u);
			if (id >= nextId) nextId = id + 1;
		}
	}

	public static Store load(File data) throws IOException {
		if (data == null || !data.exists()) return new Store(new JsonObject());
		String s = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
		return new Store(JsonParser.parseString(s).getAsJsonObject());
	}

	/** The world's top-level value for key (null when absent). */
	public JsonElement get(String key) {
		return world.get(key);
	}

	/** The world's list for key, created empty when absent; changes stay in the store. */
	public JsonArray list(String key) {
		JsonElement e = world.get(key);
		if (e == null || !e.isJsonArray()) {
			JsonArray a = new JsonArray();
			world.add(key, a);
			return a;
		}
		return e.getAsJsonArray();
	}

	/** The world's object for key, created empty when absent. */
	public JsonObject object(String key) {
		JsonElement e = world.get(key);
		if (e == null || !e.isJsonObject()) {
			JsonObject o = new JsonObject();
			world.add(key, o);
			return o;
		}
		return e.getAsJsonObject();
	}

	/** Item of list key whose "id", "uuid" or "permalink" equals idOrUuid (as text), else null. */
	public JsonObject find(String key, String idOrUuid) {
		if (idOrUuid == null) return null;
		for (JsonElement e : list(key)) {
			JsonObject o = e.getAsJsonObject();
			if (eq(o, "id", idOrUuid) || eq(o, "uuid", idOrUuid) || eq(o, "permalink", idOrUuid)) return o;
		}
		return null;
	}

	/** Items of list key whose field equals value (as text). */
	public List<JsonObject> where(String key, String field, String value) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : list(key))
			if (eq(e.getAsJsonObject(), field, value)) out.add(e.getAsJsonObject());
		return out;
	}

	/** Removes the item of list key found by find(); true when one was removed. */
	public boolean remove(String key, String idOrUuid) {
		JsonObject o = find(key, idOrUuid);
		if (o == null) return false;
		JsonArray a = list(key);
		for (int i = 0; i < a.size(); i++)
			if (a.get(i) == o) {
				a.remove(i);
				return true;
			}
		return false;
	}

	public static boolean eq(JsonObject o, String field, String value) {
		JsonElement e = o.get(field);
		if (e == null || e.isJsonNull() || value == null) return false;
		if (e.isJsonPrimitive()) {
			String s = e.getAsString();
			if (s.equals(value)) return true;
			if (e.getAsJsonPrimitive().isNumber()) {
				try {
					return Double.parseDouble(value) == e.getAsDouble();
				} catch (NumberFormatException ignore) {
					return false;
				}
			}
		}
		return false;
	}

	public synchronized int nextId() {
		return nextId++;
	}

	public static String uuid() {
		return UUID.randomUUID().toString();
	}

	/** Current server time as "yyyy-MM-dd'T'HH:mm:ss'Z'" in UTC. */
	public static String now() {
		return iso(new Date());
	}

	public static String iso(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	// ---- accounts ----

	public List<User> users() {
		return users;
	}

	/** Adds an account; the caller checks that e-mail/phone are free. */
	public User addUser(String email, String phone, String password) {
		User u = new User(nextId(), uuid());
		if (email != null) u.info.addProperty("email", email);
		if (phone != null) u.info.addProperty("phone_number", phone);
		u.password = password;
		u.info.addProperty("date_joined", now());
		users.add(u);
		return u;
	}

	public void removeUser(User u) {
		users.remove(u);
		tokens.values().removeIf(x -> x == u);
	}

	/** Account whose e-mail (case-insensitive) or phone number equals login. */
	public User userByLogin(String login) {
		if (login == null || login.trim().isEmpty()) return null;
		String l = login.trim();
		for (User u : users)
			if (l.equalsIgnoreCase(u.email()) || samePhone(l, u.phone())) return u;
		return null;
	}

	static boolean samePhone(String a, String b) {
		if (a == null || b == null) return false;
		String x = a.replaceAll("[^0-9]", ""), y = b.replaceAll("[^0-9]", "");
		return !x.isEmpty() && x.equals(y);
	}

	public User userById(String idOrUuid) {
		if (idOrUuid == null) return null;
		for (User u : users)
			if (String.valueOf(u.id).equals(idOrUuid) || u.uuid.equals(idOrUuid)) return u;
		return null;
	}

	/** A new token for u (each sign-in gets its own). */
	public String issueToken(User u) {
		String t = UUID.randomUUID().toString().replace("-", "");
		tokens.put(t, u);
		return t;
	}

	public User userByToken(String token) {
		return token == null ? null : tokens.get(token);
	}

	public void revokeToken(String token) {
		if (token != null) tokens.remove(token);
	}

	/** Last confirmation code sent to the account with this e-mail/phone for type, for tests. */
	public synchronized String code(String login, String type) {
		User u = userByLogin(login);
		return u == null ? null : u.codes.get(type);
	}

	static String nz(String s) {
		return s == null ? "" : s;
	}
}
