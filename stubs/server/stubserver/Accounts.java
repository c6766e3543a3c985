/*
 * Replaces the main API's account endpoints (registration, login, users/me, passwords, login methods
 * and confirmation codes, profile settings, onboarding, device registrations, account deletion).
 * Accounts live in the Store; a sign-in hands out a token that later calls send as
 * "Authorization: Token <token>".
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Random;

import static stubserver.MainApi.empty;
import static stubserver.MainApi.obj;

final class Accounts {
	private static final Random RANDOM = new Random();

	static void routes(Http.Router r) {
		r.on("POST /rest-api/v2/users/registration", Accounts::register);
		r.on("POST /rest-api/v2/users/login", Accounts::login);
		r.on("GET /rest-api/v2/users/me", req -> me(req, req.me(), req.token()));
	}

	/** The e-mail or "+<country code><number>" a contract names, or null. */
	static String phone(JsonObject b) {
		String n = str(b, "phone_number");
		if (empty(n)) return null;
		String cc = str(b, "phone_country_code");
		n = n.replaceAll("[^0-9+]", "");
		if (n.startsWith("+") || empty(cc)) return n;
		return "+" + cc.replaceAll("[^0-9]", "") + n.replaceFirst("^0+", "");
	}

	static boolean validEmail(String e) {
		return e != null && e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	static boolean validPhone(String p) {
		return p != null && p.replaceAll("[^0-9]", "").length() >= 6;
	}

	static Object register(Http.Req req) {
		JsonObject b = req.obj();
		String email = str(b, "email"), phone = phone(b), password = str(b, "password");
		if (!empty(email)) {
			if (!validEmail(email)) throw Http.fieldError("email", "Enter a valid email address.");
			if (req.store.userByLogin(email) != null) throw Http.fieldError("email", "Login not available");
		} else if (phone != null) {
			if (!validPhone(phone)) throw Http.fieldError("phone_number", "Enter a valid phone number.");
			if (req.store.userByLogin(phone) != null) throw Http.fieldError("phone_number", "Login not available");
		} else throw Http.fieldError("email", "field_required");
		if (empty(password)) throw Http.fieldError("password", "field_required");
		Store.User u = req.store.addUser(empty(email) ? null : email.trim(), phone, password);
		u.info.addProperty("form_version", 1);
		u.info.addProperty("email_confirmed", false);
		u.info.addProperty("phone_number_confirmed", false);
		if (!empty(str(b, "language"))) u.info.addProperty("language", str(b, "language"));
		sendCode(u, email != null && !email.isEmpty() ? "email" : "phone");
		return me(req, u, req.store.issueToken(u));
	}

	static Object login(Http.Req req) {
		JsonObject b = req.obj();
		String email = str(b, "email"), phone = phone(b);
		String login = !empty(email) ? email : phone;
		if (empty(login)) throw Http.error(400, "no_user_found");
		if (!empty(email) && !validEmail(email)) throw Http.error(400, "Enter a valid email address.");
		Store.User u = req.store.userByLogin(login);
		if (u == null) throw Http.error(400, "no_user_found");
		String pw = str(b, "password");
		if (u.password == null || !u.password.equals(pw)) throw Http.error(400, "incorrect_password");
		return me(req, u, req.store.issueToken(u));
	}

	/** A new 6-digit confirmation code for the login method type; kept on the user for checking. */
	static String sendCode(Store.User u, String type) {
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		u.codes.put(type, code);
		return code;
	}

	/** The LoginResponse for u with token; missing profile fields come back as field errors. */
	static JsonObject me(Http.Req req, Store.User u, String token) {
		JsonObject o = u.info.deepCopy();
		o.addProperty("auth_token", token);
		o.addProperty("status", 1);
		if (!o.has("gender")) o.addProperty("gender", 0);
		o.addProperty("onboarding_completed", u.data.has("onboarding_completed") && u.data.get("onboarding_completed").getAsBoolean());
		o.add("settings", settings(u));
		JsonObject fe = new JsonObject();
		for (String f : new String[]{"first_name", "last_name", "birth_date"})
			if (empty(u.str(f))) {
				JsonArray a = new JsonArray();
				a.add("field_required");
				fe.add(f, a);
			}
		if (fe.size() > 0) o.add("fields_errors", fe);
		return o;
	}

	/** The user's SettingsContract (created with defaults on first use). */
	static JsonObject settings(Store.User u) {
		JsonElement s = u.info.get("settings");
		if (s == null || !s.isJsonObject()) {
			JsonObject d = new JsonObject();
			d.add("preferences", new JsonObject());
			d.add("privacy", obj("display_name", 1, "show_my_profile", 1, "created_at", Store.now()));
			d.add("general", obj("newsletter", 0, "activity_email", 0, "information_email", false, "created_at", Store.now()));
			d.add("push_notifications", obj("push_notifications_allowed", true, "meet_ups", true, "events", true, "win_games", true, "society", true));
			d.add("meet_up_preferences", obj("is_enabled", false, "gender_preference", "both"));
			u.info.add("settings", d);
			return d;
		}
		return s.getAsJsonObject();
	}

	static String str(JsonObject o, String f) {
		JsonElement e = o.get(f);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private Accounts() {
	}
}
