/*
 * Replaces the main API's account endpoints (registration, login, users/me, passwords, login methods
 * and confirmation codes, profile settings, onboarding, device registrations, account deletion: the
 * store's "deleted_accounts" list keeps each deleted account's id, login and reason).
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
		r.on("POST /rest-api/v2/users/validate_email", Accounts::validateEmail);
		r.on("POST /rest-api/v2/users/validate_phone", Accounts::validatePhone);
		r.on("POST /rest-api/v1/users/reset_password", Accounts::resetPassword);
		r.on("POST /rest-api/v1/users/change_password/make_token", Accounts::makeToken);
		r.on("POST /rest-api/v1/users/change_password", Accounts::changePassword);
		r.on("POST /rest-api/v1/users/facebook_login", Accounts::facebookLogin);
		r.on("POST /rest-api/v2/users/contact_email", req -> {
			Store.User u = req.me();
			String email = str(req.obj(), "email");
			if (!validEmail(email)) throw Http.fieldError("email", "Enter a valid email address.");
			u.info.addProperty("contact_email", email.trim());
			u.info.addProperty("contact_email_confirmed", false);
			sendCode(u, "contact_email");
			return null;
		});
		r.on("POST /rest-api/v1/users/me/delete_account", req -> {
			Store.User u = req.me();
			// the deleted account's record keeps the reason and details the user gave
			req.store.list("deleted_accounts").add(obj("id", u.id, "uuid", u.uuid, "email", u.email(), "phone_number", u.phone(), "deleted_at", Store.now(),
					"delete_reason_code", str(req.obj(), "delete_reason_code"), "delete_reason_text", str(req.obj(), "delete_reason_text")));
			req.store.removeUser(u);
			return null;
		});
		r.on("POST /rest-api/v1/users/me/login-tokens", req -> {
			Store.User u = req.me();
			String t = Store.uuid();
			u.data.addProperty("short_lived_token", t);
			return obj("status", 1, "token", t);
		});
		r.on("GET /rest-api/v1/users/onboarding/install_reasons", req -> obj(
				"install_reasons", req.store.list("install_reasons"), "install_sources", req.store.list("install_sources")));
		r.on("GET /rest-api/facebook/permissions", req -> {
			// the permissions listed in the data file, "enabled" filtering when asked for
			JsonArray out = new JsonArray();
			boolean enabled = "true".equals(req.q("enabled"));
			for (JsonElement e : req.store.list("facebook_permissions"))
				if (!enabled || Boolean.TRUE.equals(bool(e.getAsJsonObject(), "enabled"))) out.add(e);
			return MainApi.paged(req, list(out), 1, Math.max(1, out.size()));
		});

		// login methods and their confirmation codes
		r.on("GET /rest-api/v2/users/login_methods", req -> loginMethods(req.me()));
		r.on("POST /rest-api/v2/users/login_methods/create_token", req -> {
			Store.User u = req.me();
			JsonObject b = req.obj();
			String pw = str(b, "password");
			boolean ok = (pw != null && pw.equals(u.password)) || (u.password == null && pw == null)
					|| (!empty(str(b, "fb_access_token")) && u.info.has("fb_id")) || !empty(str(b, "access_token"));
			if (!ok) throw Http.error(400, "incorrect_password");
			String t = Store.uuid();
			u.data.addProperty("login_methods_token", t);
			return obj("token", t, "expires_at", Store.iso(new java.util.Date(System.currentTimeMillis() + 600000)));
		});
		r.on("POST /rest-api/v2/users/login_methods/update", Accounts::loginMethodsUpdate);
		r.on("POST /rest-api/v2/users/login_methods/{type}/resend_validation", req -> {
			Store.User u = req.me();
			String type = req.p("type");
			if (empty(methodValue(u, type))) throw Http.fail(404, "Not found.");
			sendCode(u, type);
			return null;
		});
		r.on("POST /rest-api/v2/users/login_methods/{type}/validate", req -> {
			Store.User u = req.me();
			String type = req.p("type"), code = str(req.obj(), "code");
			String sent = u.codes.get(type);
			if (sent == null || code == null || !sent.equals(code.trim())) throw Http.error(400, "invalid_code");
			u.codes.remove(type);
			u.info.addProperty("email".equals(type) ? "email_confirmed" : "phone".equals(type) ? "phone_number_confirmed" : "contact_email_confirmed", true);
			return null;
		});

		// profile and settings
		r.on("POST /api/v1/profile/settings/details", req -> {
			Store.User u = req.me();
			JsonObject b = req.obj();
			for (String f : new String[]{"first_name", "last_name", "nick_name", "birth_date", "gender", "city", "country",
					"country_name", "lat", "lon", "language", "profile_photo"})
				if (b.has(f) && !b.get(f).isJsonNull()) u.info.add(f, b.get(f));
			return obj("status", 1);
		});
		r.on("PUT /rest-api/v1/profiles/me/details", req -> {
			req.me().info.add("tag_line", req.obj().get("tag_line"));
			return null;
		});
		r.on("POST /rest-api/v1/users/me/profile_preferences", req -> {
			Store.User u = req.me();
			merge(settings(u), req.obj());
			JsonElement nick = req.obj().get("nick_name");
			if (nick != null && !nick.isJsonNull()) u.info.add("nick_name", nick);
			return obj("status", 1);
		});
		r.on("PUT /rest-api/v1/users/me/meet_up_preferences", req -> {
			merge(sub(settings(req.me()), "meet_up_preferences"), req.obj());
			return obj("status", 1);
		});
		r.on("POST /rest-api/v1/users/me/push_notification_settings", req -> {
			merge(sub(settings(req.me()), "push_notifications"), req.obj());
			return obj("status", 1);
		});
		r.on("PUT /rest-api/v1/users/me/onboarding/completed", req -> {
			Store.User u = req.me();
			u.data.addProperty("onboarding_completed", true);
			u.data.add("onboarding", req.obj());
			return obj("status", 1);
		});
		r.on("PUT /rest-api/v1/users/me/email", req -> {
			Store.User u = req.me();
			String email = str(req.obj(), "email");
			if (!validEmail(email)) throw Http.fieldError("email", "Enter a valid email address.");
			Store.User other = req.store.userByLogin(email);
			if (other != null && other != u) throw Http.fieldError("email", "email_not_unique");
			u.info.addProperty("email", email.trim());
			return obj("status", 1);
		});
		r.on("PUT /rest-api/v1/users/me/facebook_permissions", req -> {
			req.me().data.add("facebook_permissions", req.obj());
			return obj("status", 1);
		});
		r.on("PUT /rest-api/v1/users/me/facebook_account", req -> {
			Store.User u = req.me();
			String fbId = str(req.obj(), "fb_id");
			for (Store.User o : req.store.users())
				if (o != u && fbId != null && fbId.equals(o.str("fb_id")))
					return Http.status(400, obj("reason", "fb_account_already_connected_to_another_account"));
			if (fbId != null && fbId.equals(u.str("fb_id"))) return Http.status(400, obj("reason", "fb_account_already_connected"));
			u.info.addProperty("fb_id", fbId);
			u.info.addProperty("fb_access_token", str(req.obj(), "fb_access_token"));
			return obj("fb_id", fbId, "fb_access_token", str(req.obj(), "fb_access_token"));
		});

		// device (FCM) registrations; the token that signed in is dropped by nothing but delete_account
		r.on("POST /rest-api/v3/users/me/registrations", req -> {
			Store.User u = req.me();
			int id = req.store.nextId();
			JsonObject reg = req.obj().deepCopy();
			reg.addProperty("id", id);
			sub(u.data, "registrations").add(String.valueOf(id), reg);
			return obj("status", 1, "id", id);
		});
		r.on("PUT /rest-api/v3/users/me/registrations/{id}", req -> {
			JsonObject regs = sub(req.me().data, "registrations");
			if (!regs.has(req.p("id"))) throw Http.fail(404, "Not found.");
			JsonObject reg = req.obj().deepCopy();
			reg.addProperty("id", req.pInt("id"));
			regs.add(req.p("id"), reg);
			return obj("status", 1, "id", req.pInt("id"));
		});
		r.on("DELETE /rest-api/v3/users/me/registrations/{id}", req -> {
			JsonObject regs = sub(req.me().data, "registrations");
			if (regs.remove(req.p("id")) == null) throw Http.fail(404, "Not found.");
			return null;
		});
	}

	static Object validateEmail(Http.Req req) {
		String email = str(req.obj(), "email");
		if (!validEmail(email)) return obj("is_valid", false, "code", "not_deliverable", "reason", "Enter a valid email address.");
		if (req.store.userByLogin(email) != null) // taken: fine to sign in with, not to register
			return obj("is_valid", !"register".equals(str(req.obj(), "mode")), "code", "user_exists", "reason", "Login not available");
		return obj("is_valid", true, "code", null, "reason", null);
	}

	static Object validatePhone(Http.Req req) {
		String phone = phone(req.obj());
		if (!validPhone(phone)) return obj("is_valid", false, "code", "not_deliverable", "reason", "Enter a valid phone number.");
		if (req.store.userByLogin(phone) != null) // taken: fine to sign in with, not to register
			return obj("is_valid", !"register".equals(str(req.obj(), "mode")), "code", "user_exists", "reason", "Login not available");
		return obj("is_valid", true, "code", null, "reason", null);
	}

	/** Sends (stores) a password reset code for the account; the code doubles as the change_password token. */
	static Object resetPassword(Http.Req req) {
		JsonObject b = req.obj();
		String login = !empty(str(b, "email")) ? str(b, "email") : phone(b);
		Store.User u = req.store.userByLogin(login);
		if (u == null) {
			Store.User me = req.user();
			if (empty(login) && me != null) u = me;
			else throw Http.error(400, "no_user_found");
		}
		sendCode(u, "password");
		return obj("status", 1);
	}

	static Object makeToken(Http.Req req) {
		Store.User u = req.me();
		String pw = str(req.obj(), "password");
		if (u.password == null || !u.password.equals(pw)) throw Http.error(400, "invalid_password");
		String t = Store.uuid();
		u.codes.put("password", t);
		return obj("token", t);
	}

	/** New password with a token from make_token or a reset code; signed in or not. */
	static Object changePassword(Http.Req req) {
		JsonObject b = req.obj();
		String p1 = str(b, "password1"), p2 = str(b, "password2"), token = str(b, "token");
		if (empty(p1)) throw Http.fieldError("password1", "field_required");
		if (!p1.equals(p2)) throw new Http.Fail(400, obj("non_field_errors", Games.list("passwords_do_not_match")));
		Store.User u = null;
		for (Store.User x : req.store.users())
			if (token != null && token.trim().equals(x.codes.get("password"))) u = x;
		if (u == null) throw new Http.Fail(400, obj("non_field_errors", Games.list("invalid_token")));
		u.codes.remove("password");
		u.password = p1;
		return obj("status", 1);
	}

	/** Facebook sign-in stand-in: the account with this fb_id (or e-mail) signs in, else a new one is made from the details sent. */
	static Object facebookLogin(Http.Req req) {
		JsonObject b = req.obj();
		String fbId = str(b, "fb_id");
		if (empty(fbId) || empty(str(b, "fb_access_token"))) throw Http.error(400, "wrong_fb_access_token");
		JsonObject d = b.has("data") && b.get("data").isJsonObject() ? b.getAsJsonObject("data") : new JsonObject();
		Store.User u = null;
		for (Store.User x : req.store.users())
			if (fbId.equals(x.str("fb_id"))) u = x;
		if (u == null && validEmail(str(d, "email"))) u = req.store.userByLogin(str(d, "email"));
		// no account yet and too few details to make one: refused, with what is known, for the app's registration form
		if (u == null && (empty(str(d, "first_name")) || empty(str(d, "last_name")) || empty(str(d, "birth_date"))))
			return Http.status(400, obj("fb_id", fbId, "fb_access_token", str(b, "fb_access_token"), "data", d));
		if (u == null) {
			u = req.store.addUser(validEmail(str(d, "email")) ? str(d, "email") : null, null, str(d, "password"));
			for (String f : new String[]{"first_name", "last_name", "birth_date", "gender", "city", "country", "country_name"})
				if (d.has(f) && !d.get(f).isJsonNull()) u.info.add(f, d.get(f));
			if (d.has("latitude")) u.info.add("lat", d.get("latitude"));
			if (d.has("longitude")) u.info.add("lon", d.get("longitude"));
		}
		u.info.addProperty("fb_id", fbId);
		u.info.addProperty("fb_access_token", str(b, "fb_access_token"));
		return me(req, u, req.store.issueToken(u));
	}

	static String methodValue(Store.User u, String type) {
		switch (type) {
			case "email": return u.email();
			case "phone": return u.phone();
			case "facebook": return u.str("fb_id");
			case "apple": return u.str("apple_id");
			case "contact_email": return u.str("contact_email");
			default: return null;
		}
	}

	static JsonObject loginMethods(Store.User u) {
		JsonArray methods = new JsonArray();
		for (String type : new String[]{"email", "phone", "facebook", "apple"}) {
			String v = methodValue(u, type);
			boolean codeType = type.equals("email") || type.equals("phone");
			Boolean validated = type.equals("email") ? bool(u.info, "email_confirmed") : type.equals("phone") ? bool(u.info, "phone_number_confirmed") : null;
			methods.add(obj("method", type, "value", v, "name", type.equals("facebook") ? u.name() : v,
					"connected", !empty(v), "validated", !empty(v) && (validated == null || validated),
					"can_validate", codeType && !empty(v)));
		}
		return obj("password_set", u.password != null, "methods", methods);
	}

	static Object loginMethodsUpdate(Http.Req req) {
		Store.User u = req.me();
		JsonObject b = req.obj();
		String t = str(b, "token");
		if (t == null || !u.data.has("login_methods_token") || !t.equals(u.data.get("login_methods_token").getAsString()))
			throw Http.error(400, "invalid_token");
		if (!empty(str(b, "set_password"))) u.password = str(b, "set_password");
		if (b.has("email") && b.get("email").isJsonObject()) {
			String email = str(b.getAsJsonObject("email"), "email");
			if (!validEmail(email)) throw Http.fieldError("email", "Enter a valid email address.");
			Store.User o = req.store.userByLogin(email);
			if (o != null && o != u) throw Http.fieldError("email", "Login not available");
			u.info.addProperty("email", email.trim());
			u.info.addProperty("email_confirmed", false);
			sendCode(u, "email");
		}
		if (b.has("phone") && b.get("phone").isJsonObject()) {
			String phone = phone(b.getAsJsonObject("phone"));
			if (!validPhone(phone)) throw Http.fieldError("phone_number", "Enter a valid phone number.");
			Store.User o = req.store.userByLogin(phone);
			if (o != null && o != u) throw Http.fieldError("phone_number", "Login not available");
			u.info.addProperty("phone_number", phone);
			u.info.addProperty("phone_number_confirmed", false);
			sendCode(u, "phone");
		}
		if (b.has("facebook") && b.get("facebook").isJsonObject()) {
			JsonObject f = b.getAsJsonObject("facebook");
			u.info.add("fb_id", f.get("fb_id"));
			u.info.add("fb_access_token", f.get("fb_access_token"));
		}
		if (b.has("apple") && b.get("apple").isJsonObject()) u.info.add("apple_id", b.getAsJsonObject("apple").get("apple_id"));
		return loginMethods(u);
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

	/** Copies b's fields into target; objects are merged field by field. */
	static void merge(JsonObject target, JsonObject b) {
		for (java.util.Map.Entry<String, JsonElement> e : b.entrySet()) {
			JsonElement old = target.get(e.getKey());
			if (old != null && old.isJsonObject() && e.getValue().isJsonObject()) merge(old.getAsJsonObject(), e.getValue().getAsJsonObject());
			else target.add(e.getKey(), e.getValue().deepCopy());
		}
	}

	/** o's object field name, created when absent. */
	static JsonObject sub(JsonObject o, String name) {
		JsonElement e = o.get(name);
		if (e == null || !e.isJsonObject()) {
			JsonObject n = new JsonObject();
			o.add(name, n);
			return n;
		}
		return e.getAsJsonObject();
	}

	static Boolean bool(JsonObject o, String f) {
		JsonElement e = o.get(f);
		return e == null || e.isJsonNull() ? null : e.getAsBoolean();
	}

	static java.util.List<JsonElement> list(JsonArray a) {
		java.util.List<JsonElement> l = new java.util.ArrayList<>();
		a.forEach(l::add);
		return l;
	}

	static String str(JsonObject o, String f) {
		JsonElement e = o.get(f);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private Accounts() {
	}
}
