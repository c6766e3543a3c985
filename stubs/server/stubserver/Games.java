/*
 * Replaces the main API's win games: the v2 card game (Retrofit: rest-api/v4 sessions, play/init,
 * play/pick, claim, decline, send_prizes, newsletter consent) and the v1 slot machine (loopj: games,
 * sessions, exclusive codes, plays, claim or pass the prize, winners, invitation/promo codes).
 * Sessions are kept per user; play draws a result from the game's prizes (by "chance", while "stock"
 * lasts); claiming puts the prize in the ticket wallet (Tickets) or adds loyalty points (Shop).
 * Data file key read: "win_games": [{"id" (int, v1), "uuid" (v2), "version" (1 or 2), "title",
 *   "event_id", "start", "end", "min_age", "sponsor", "is_exclusive", "exclusive_codes": [codes],
 *   "play_again_chance", "hours_for_sharing", "claim_minutes", "prizes": [{"prize_key","prize_type",
 *   "prize_title","prize_order","appic_points","chance","stock","tickets","invites"}], ...}] (other
 *   fields as WinGameV1/WinGameV2 read them are passed on).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import static stubserver.Accounts.str;
import static stubserver.MainApi.empty;
import static stubserver.MainApi.obj;
import static stubserver.Tickets.iso;
import static stubserver.Tickets.parse;
import static stubserver.Tickets.timed;

final class Games {
	static final String GAMES = "win_games", SESSIONS = "game_sessions";
	static final int CODE_TRIES = 5;
	static final Random random = new Random();

	static void routes(Http.Router r) {
		// ---- v2 ----
		r.on("GET /rest-api/v4/events/{event_id}/win-game", req -> {
			JsonObject o = new JsonObject();
			o.add("v1", null);
			o.add("v2", null);
			for (JsonElement e : req.store.list(GAMES)) {
				JsonObject g = e.getAsJsonObject();
				if (!Store.eq(g, "event_id", req.p("event_id"))) continue;
				String v = version(g) == 2 ? "v2" : "v1";
				if (o.get(v).isJsonNull()) o.add(v, gameOut(g));
			}
			return timed(o);
		});
		r.on("GET /rest-api/v4/win-games/{game}/sessions", req -> v2Out(req, v2Session(req, game(req, req.p("game")))));
		r.on("POST /rest-api/v4/win-games/{game}/sessions", req -> {
			JsonObject s = v2Session(req, game(req, req.p("game")));
			if (Store.eq(s, "current_screen", "wingame_prizes_information") || Store.eq(s, "current_screen", "wingame_prizes_information_sponsor"))
				s.addProperty("current_screen", "wingame_cards_shuffle");
			return v2Out(req, s);
		});
		r.on("POST /rest-api/v4/win-games/sessions/{s}/play/init", req -> {
			JsonObject s = session(req, req.p("s"));
			if (!Store.eq(s, "current_screen", "wingame_cards_shuffle")) throw Http.error(400, "not_allowed");
			JsonArray cards = new JsonArray();
			for (int i = 0; i < 9; i++) cards.add("hidden");
			s.add("cards", cards);
			s.addProperty("current_screen", "wingame_cards_dealt");
			return v2Out(req, s);
		});
		r.on("POST /rest-api/v4/win-games/sessions/{s}/play/pick", Games::pick);
		r.on("POST /rest-api/v4/win-games/sessions/{s}/claim", req -> {
			Store.User u = req.me();
			JsonObject s = session(req, req.p("s"));
			if (!Store.eq(s, "current_screen", "wingame_show_cards_won")) throw Http.error(400, "not_allowed");
			Date until = parse(str(s, "claim_available_until"));
			JsonObject g = req.store.find(GAMES, str(s, "game_uuid"));
			JsonObject prize = prize(g, str(s, "result_prize_key"));
			if ((until != null && until.before(new Date())) || !inStock(prize)) {
				s.addProperty("current_screen", "wingame_status_expired");
				return v2Out(req, s);
			}
			take(prize);
			playTomorrow(s, g);
			if ("appic_points".equals(str(prize, "prize_type"))) {
				Shop.points(req.store, u, prize.get("appic_points").getAsDouble(), str(g, "title"), "completed");
				s.addProperty("current_screen", "wingame_status_won_appic_points_accepted");
				return v2Out(req, s);
			}
			JsonArray tickets = new JsonArray();
			for (JsonObject p : award(req.store, u, g, prize)) {
				JsonObject t = obj("id", p.get("id"), "ticket_ownership", tickets.size() == 0 ? "owner" : "awaiting_share");
				tickets.add(t);
				p.addProperty("ticket_ownership", str(t, "ticket_ownership"));
			}
			s.add("tickets", tickets);
			int hours = g.has("hours_for_sharing") ? g.get("hours_for_sharing").getAsInt() : 24;
			s.addProperty("hours_for_sharing", hours);
			s.addProperty("share_available_until", iso(new Date(System.currentTimeMillis() + hours * 3600000L)));
			s.addProperty("current_screen", "wingame_status_won_accepted");
			return v2Out(req, s);
		});
		r.on("DELETE /rest-api/v4/win-games/sessions/{s}/claim", req -> {
			JsonObject s = session(req, req.p("s"));
			if (!Store.eq(s, "current_screen", "wingame_show_cards_won")) throw Http.error(400, "not_allowed");
			s.addProperty("current_screen", "wingame_status_declined");
			playTomorrow(s, req.store.find(GAMES, str(s, "game_uuid")));
			s.addProperty("decline_reason", req.q("reason"));
			return v2Out(req, s);
		});
		r.on("POST /rest-api/v4/win-games/sessions/{s}/send_prizes", req -> {
			JsonObject s = session(req, req.p("s"));
			if (!Store.eq(s, "current_screen", "wingame_status_won_accepted")) throw Http.error(400, "not_allowed");
			// the tickets not shared yet stay in the wallet, ready to be shared from there
			s.addProperty("current_screen", "wingame_status_won_prizes_send");
			return v2Out(req, s);
		});
		r.on("POST /rest-api/v2/win-games/newsletter/{game}", req -> {
			req.me().marks("newsletter_games").add(str(game(req, req.p("game")), "uuid"));
			return null;
		});
		r.on("DELETE /rest-api/v2/win-games/newsletter/{game}", req -> {
			req.me().marks("newsletter_games").remove(str(game(req, req.p("game")), "uuid"));
			return null;
		});

		// ---- v1 ----
		r.on("GET /rest-api/v3/win-games/{id}", req -> {
			JsonObject g = game(req, req.p("id"));
			JsonObject o = gameOut(g);
			o.addProperty("referral_deeplink", v1Link(g, v1Session(req, g, false)));
			return o;
		});
		r.on("GET /rest-api/v2/win-games/{id}/sessions", req -> v1Out(req, v1Session(req, game(req, req.p("id")), true)));
		r.on("GET /rest-api/v2/win-games/{id}/exclusive-code-attempts/remaining", req ->
				obj("remaining", CODE_TRIES - fails(req.me(), "exclusive_" + str(game(req, req.p("id")), "id"), false)));
		r.on("POST /rest-api/v2/win-games/{id}/sessions", Games::exclusive);
		r.on("POST /rest-api/v1/win-games/{id}/sessions/{sid}/plays", Games::spin);
		r.on("POST /rest-api/v1/win-games/{id}/sessions/{sid}/prizes", req -> {
			Store.User u = req.me();
			JsonObject s = session(req, req.p("sid"));
			JsonObject g = req.store.find(GAMES, str(s, "game_id"));
			JsonObject prize = prize(g, str(s, "result_prize_key"));
			if (!"claim".equals(str(s, "state"))) throw Http.error(400, "not_allowed");
			if (!inStock(prize)) {
				s.addProperty("state", "claim_expired");
				return v1Out(req, s);
			}
			take(prize);
			award(req.store, u, g, prize);
			int invites = prize.has("invites") ? prize.get("invites").getAsInt() : 0;
			s.addProperty("state", invites > 0 ? "invite" : "claimed");
			s.addProperty("invites_left", invites);
			if (invites > 0) s.addProperty("invitation_code", code(req.store));
			s.addProperty("prize_sent_at", iso(new Date()));
			s.addProperty("inviting_end", iso(new Date(System.currentTimeMillis() + 48 * 3600000L)));
			return v1Out(req, s);
		});
		r.on("DELETE /rest-api/v1/win-games/{id}/sessions/{sid}/prizes", req -> {
			JsonObject s = session(req, req.p("sid"));
			if (!"claim".equals(str(s, "state"))) throw Http.error(400, "not_allowed");
			s.addProperty("state", "passed");
			return v1Out(req, s);
		});
		r.on("GET /rest-api/v1/win-games/sessions/{sid}/winners", req -> {
			JsonObject s = req.store.find(SESSIONS, req.p("sid")); // the winner's, or the one the friend joined
			if (s == null || !req.p("sid").equals(str(req.me().data, "invited_to")) && !Store.eq(s, "user_id", String.valueOf(req.me().id))) s = session(req, req.p("sid"));
			JsonObject g = req.store.find(GAMES, str(s, "game_id"));
			JsonObject o = obj("id", s.get("id"), "prize_sent_at", str(s, "prize_sent_at"), "inviting_end", str(s, "inviting_end"),
					"invitation_code", str(s, "invitation_code"), "remaining", s.has("invites_left") ? s.get("invites_left").getAsInt() : 0);
			o.add("original_winner", person(req.store.userById(str(s, "user_id")), str(s, "prize_sent_at")));
			JsonArray w = new JsonArray();
			if (s.has("winners"))
				for (JsonElement e : s.getAsJsonArray("winners")) {
					JsonObject x = e.getAsJsonObject();
					w.add(person(req.store.userById(str(x, "user_id")), str(x, "created_at")));
				}
			o.add("winners", w);
			o.add("game", gameOut(g));
			o.addProperty("referral_deeplink", v1Link(g, s));
			return o;
		});
		r.on("GET /rest-api/v2/win-games/invitations", req -> {
			Store.User u = req.me();
			int left = CODE_TRIES - fails(u, "invitations", false);
			if (left <= 0) return Http.status(400, obj("remaining", 0, "errors", list("blocked")));
			return obj("remaining", left);
		});
		r.on("POST /rest-api/v2/win-games/invitations", Games::invitation);
	}

	// ---- games ----

	static int version(JsonObject g) {
		return g.has("version") ? g.get("version").getAsInt() : (g.has("uuid") && !g.has("id") ? 2 : 1);
	}

	static JsonObject game(Http.Req req, String idOrUuid) {
		JsonObject g = req.store.find(GAMES, idOrUuid);
		if (g == null) throw Http.fail(404, "Not found.");
		return g;
	}

	static String status(JsonObject g) {
		Date now = new Date(), start = parse(str(g, "start")), end = parse(str(g, "end"));
		if (start != null && now.before(start)) return "upcoming";
		if (end != null && now.after(end)) return "expired";
		return "available";
	}

	/** The game as the app reads it (no chances or stock). */
	static JsonObject gameOut(JsonObject g) {
		JsonObject o = g.deepCopy();
		o.remove("exclusive_codes");
		if (o.has("prizes"))
			for (JsonElement e : o.getAsJsonArray("prizes")) {
				e.getAsJsonObject().remove("chance");
				e.getAsJsonObject().remove("stock");
			}
		o.addProperty("status", status(g));
		o.addProperty("server_time", iso(new Date()));
		return o;
	}

	static List<JsonObject> prizes(JsonObject g) {
		List<JsonObject> l = new ArrayList<>();
		if (g.has("prizes")) for (JsonElement e : g.getAsJsonArray("prizes")) l.add(e.getAsJsonObject());
		l.sort((a, b) -> Integer.compare(a.has("prize_order") ? a.get("prize_order").getAsInt() : 0, b.has("prize_order") ? b.get("prize_order").getAsInt() : 0));
		return l;
	}

	static JsonObject prize(JsonObject g, String key) {
		for (JsonObject p : prizes(g)) if (Store.eq(p, "prize_key", key)) return p;
		return null;
	}

	static boolean inStock(JsonObject p) {
		return p != null && (!p.has("stock") || p.get("stock").getAsInt() > 0);
	}

	static void take(JsonObject p) {
		if (p.has("stock")) p.addProperty("stock", p.get("stock").getAsInt() - 1);
	}

	/** Draws from the game: a prize (by its chance, while in stock), "play_again" or "lost". */
	static JsonObject draw(JsonObject g, boolean playAgainAllowed) {
		double x = random.nextDouble();
		for (JsonObject p : prizes(g)) {
			if (!inStock(p)) continue;
			x -= p.has("chance") ? p.get("chance").getAsDouble() : 0.1;
			if (x < 0) return p;
		}
		x -= playAgainAllowed ? (g.has("play_again_chance") ? g.get("play_again_chance").getAsDouble() : 0.15) : 0;
		return x < 0 ? obj("prize_key", "play_again") : null;
	}

	/** Puts the prize's tickets ("tickets", default 1) into u's wallet. */
	static List<JsonObject> award(Store store, Store.User u, JsonObject g, JsonObject prize) {
		List<JsonObject> out = new ArrayList<>();
		int n = prize.has("tickets") ? prize.get("tickets").getAsInt() : 1;
		String type = str(prize, "prize_type");
		String walletType = "free_ticket".equals(type) ? "mobile_ticket" : "product".equals(type) ? "merchandise" : empty(type) ? "other" : type;
		for (int i = 0; i < n; i++) {
			JsonObject p = Tickets.add(store, u, "wingame", walletType, str(prize, "prize_title"),
					store.find("events", str(g, "event_id")), null, null);
			p.addProperty("thumbnail", str(prize, "prize_image"));
			p.addProperty("code", Store.uuid().substring(0, 8).toUpperCase());
			p.addProperty("ticket", str(p, "code"));
			p.addProperty("ticket_type", "qr");
			out.add(p);
		}
		return out;
	}

	static boolean underAge(Store.User u, JsonObject g) {
		int min = g.has("min_age") && !g.get("min_age").isJsonNull() ? g.get("min_age").getAsInt() : 0;
		Date born = parse(u.str("birth_date"));
		if (min <= 0 || born == null) return false;
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, -min);
		return born.after(c.getTime());
	}

	// ---- sessions ----

	static JsonObject session(Http.Req req, String id) {
		Store.User u = req.me();
		JsonObject s = req.store.find(SESSIONS, id);
		if (s == null || !Store.eq(s, "user_id", String.valueOf(u.id))) throw Http.fail(404, "Not found.");
		return s;
	}

	/** u's latest session of game g, or null. */
	static JsonObject latest(Http.Req req, JsonObject g) {
		JsonObject last = null;
		for (JsonObject s : req.store.where(SESSIONS, "user_id", String.valueOf(req.me().id)))
			if (Store.eq(s, "game_key", key(g))) last = s;
		return last;
	}

	static String key(JsonObject g) {
		return version(g) == 2 ? str(g, "uuid") : str(g, "id");
	}

	/** The v2 session: the current one, or a new one when there is none or its next_game has come. */
	static JsonObject v2Session(Http.Req req, JsonObject g) {
		Store.User u = req.me();
		JsonObject s = latest(req, g);
		Date next = s == null ? null : parse(str(s, "next_game"));
		boolean again = s != null && next != null && !next.after(new Date());
		if (s == null || again) {
			s = obj("uuid", Store.uuid(), "user_id", u.id, "game_key", key(g), "game_uuid", str(g, "uuid"), "created_at", iso(new Date()));
			req.store.list(SESSIONS).add(s);
			s.addProperty("current_screen", g.has("sponsor") && !g.get("sponsor").isJsonNull() ? "wingame_prizes_information_sponsor" : "wingame_prizes_information");
		}
		String st = status(g);
		if (underAge(u, g)) s.addProperty("current_screen", "wingame_under_age");
		else if ("upcoming".equals(st)) s.addProperty("current_screen", "wingame_state_before");
		else if ("expired".equals(st) && (Store.eq(s, "current_screen", "wingame_prizes_information")
				|| Store.eq(s, "current_screen", "wingame_prizes_information_sponsor") || Store.eq(s, "current_screen", "wingame_state_before")))
			s.addProperty("current_screen", "wingame_state_after");
		return s;
	}

	static Http.Resp v2Out(Http.Req req, JsonObject s) {
		JsonObject o = s.deepCopy();
		o.remove("user_id");
		o.remove("game_key");
		o.remove("deck");
		JsonObject g = req.store.find(GAMES, str(s, "game_uuid"));
		o.add("game", gameOut(g));
		JsonObject prize = prize(g, str(s, "result_prize_key"));
		o.add("result_prize", prize == null ? null : gameOut(obj("prizes", list(prize))).getAsJsonArray("prizes").get(0));
		for (String f : new String[]{"game_over_action", "game_over_image", "game_over_url", "game_over_text", "game_over_button_text", "game_over_videos"})
			if (g.has(f) && !o.has(f)) o.add(f, g.get(f));
		return timed(o);
	}

	static Object pick(Http.Req req) {
		JsonObject s = session(req, req.p("s"));
		if (!Store.eq(s, "current_screen", "wingame_cards_dealt") && !Store.eq(s, "current_screen", "wingame_show_cards_play_again"))
			throw Http.error(400, "not_allowed");
		int index = req.obj().has("card_index") ? req.obj().get("card_index").getAsInt() : -1;
		JsonArray cards = s.getAsJsonArray("cards");
		if (index < 0 || index >= cards.size() || "play_again".equals(cards.get(index).getAsString())) throw Http.fieldError("card_index", "invalid");
		JsonObject g = req.store.find(GAMES, str(s, "game_uuid"));
		List<JsonObject> ps = prizes(g);
		JsonObject won = draw(g, true);
		String card;
		if (won == null) card = "lost";
		else if ("play_again".equals(str(won, "prize_key"))) card = "play_again";
		else card = ps.indexOf(won) == 0 ? "first_prize" : "second_prize";
		// the other cards show what could have been drawn
		List<String> rest = new ArrayList<>();
		if (!card.equals("first_prize") && !ps.isEmpty()) rest.add("first_prize");
		if (!card.equals("second_prize") && ps.size() > 1) rest.add("second_prize");
		if (!card.equals("play_again")) rest.add("play_again");
		while (rest.size() < cards.size() - 1) rest.add("lost");
		Collections.shuffle(rest, random);
		JsonArray shown = new JsonArray();
		for (int i = 0, k = 0; i < cards.size(); i++) shown.add(i == index ? card : rest.get(k++));
		s.add("cards", shown);
		s.addProperty("result", card);
		if (won != null && !"play_again".equals(card)) {
			s.addProperty("result_prize_key", str(won, "prize_key"));
			int minutes = g.has("claim_minutes") ? g.get("claim_minutes").getAsInt() : 15;
			s.addProperty("claim_available_until", iso(new Date(System.currentTimeMillis() + minutes * 60000L)));
			s.addProperty("current_screen", "wingame_show_cards_won");
		} else if ("play_again".equals(card)) {
			s.addProperty("current_screen", "wingame_show_cards_play_again");
		} else {
			s.remove("result_prize_key");
			s.addProperty("current_screen", playTomorrow(s, g) ? "wingame_status_lost_play_tomorrow" : "wingame_status_lost_ended");
		}
		return v2Out(req, s);
	}

	/** The next game of this user starts tomorrow, if the game still runs then; false when it does not. */
	static boolean playTomorrow(JsonObject s, JsonObject g) {
		Date tomorrow = tomorrow(), end = parse(str(g, "end"));
		boolean more = end == null || end.after(tomorrow);
		if (more) s.addProperty("next_game", iso(tomorrow));
		return more;
	}

	static Date tomorrow() {
		Calendar c = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
		c.add(Calendar.DATE, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	// ---- v1 ----

	/** u's v1 session of g (states: play, claim, lost, passed, claimed, invite, claim_expired); created when asked and allowed. */
	static JsonObject v1Session(Http.Req req, JsonObject g, boolean create) {
		JsonObject s = latest(req, g);
		if (s != null && "lost".equals(str(s, "state"))) {
			Date next = parse(str(s, "next_game"));
			if (next != null && !next.after(new Date())) s.addProperty("state", "play");
		}
		if (s == null && "available".equals(status(g)) && !Boolean.TRUE.equals(Accounts.bool(g, "is_exclusive"))) s = v1New(req, g);
		return s;
	}

	static JsonObject v1New(Http.Req req, JsonObject g) {
		JsonObject s = obj("id", req.store.nextId(), "user_id", req.me().id, "game_key", key(g), "game_id", g.get("id"),
				"state", "play", "created_at", iso(new Date()));
		req.store.list(SESSIONS).add(s);
		return s;
	}

	/** Where the app goes for the session's state (referral_deeplink). */
	static String v1Link(JsonObject g, JsonObject s) {
		String base = "beappic://wingame/" + str(g, "id");
		String st = status(g);
		if (s == null) {
			if ("upcoming".equals(st)) return base + "/soon";
			if ("expired".equals(st)) return base + "/expired";
			return Boolean.TRUE.equals(Accounts.bool(g, "is_exclusive")) ? base + "/exclusive-code" : base;
		}
		String ss = base + "/sessions/" + str(s, "id") + "/";
		boolean ex = Boolean.TRUE.equals(Accounts.bool(g, "is_exclusive"));
		switch (str(s, "state")) {
			case "play":
				return "expired".equals(st) ? base + "/expired" : ss + (ex ? "exclusive-fruits" : "fruits");
			case "claim":
				return ss + "claim";
			case "passed":
				return ss + "claim/pass";
			case "claim_expired":
				return ss + "claim/expired";
			case "invite":
				return ss + "invite/info";
			case "claimed":
				return ss + "noinvite";
			default:
				return ss + (ex ? "exclusive-lost" : "lost") + (s.has("next_game") ? "/timer" : "");
		}
	}

	static Object v1Out(Http.Req req, JsonObject s) {
		if (s == null) throw Http.fail(404, "Not found.");
		JsonObject g = req.store.find(GAMES, str(s, "game_id"));
		JsonObject o = obj("id", s.get("id"), "invitation_code", str(s, "invitation_code"), "referral_deeplink", v1Link(g, s));
		o.add("game", gameOut(g));
		return o;
	}

	static Object spin(Http.Req req) {
		JsonObject s = session(req, req.p("sid"));
		JsonObject g = req.store.find(GAMES, str(s, "game_id"));
		if (!"play".equals(str(s, "state")) || !"available".equals(status(g))) throw Http.error(400, "not_allowed");
		JsonObject won = draw(g, true);
		String res = won == null ? "lose" : "play_again".equals(str(won, "prize_key")) ? "play_again" : "win";
		JsonArray wheels = new JsonArray();
		if ("lose".equals(res)) {
			// never three of a kind
			String[] kinds = {"win", "play_again", "lose"};
			int a = random.nextInt(3), b = random.nextInt(3), c = random.nextInt(3);
			if (a == b && b == c) c = (c + 1) % 3;
			wheels.add(kinds[a]);
			wheels.add(kinds[b]);
			wheels.add(kinds[c]);
			Date tomorrow = tomorrow(), end = parse(str(g, "end"));
			s.addProperty("state", "lost");
			if (end == null || end.after(tomorrow)) s.addProperty("next_game", iso(tomorrow));
			else s.remove("next_game");
		} else {
			for (int i = 0; i < 3; i++) wheels.add(res);
			if ("win".equals(res)) {
				s.addProperty("state", "claim");
				s.addProperty("result_prize_key", str(won, "prize_key"));
			}
		}
		JsonObject o = obj("referral_deeplink", v1Link(g, s));
		o.add("wheels", wheels);
		return o;
	}

	/** Exclusive games: a session only with one of the game's codes, each usable once. */
	static Object exclusive(Http.Req req) {
		Store.User u = req.me();
		JsonObject g = game(req, req.p("id"));
		String base = "beappic://wingame/" + str(g, "id") + "/exclusive-code/";
		String key = "exclusive_" + str(g, "id");
		if (latest(req, g) != null) return Http.status(400, obj("remaining", CODE_TRIES - fails(u, key, false), "referral_deeplink", base + "already-played", "errors", list("already_played")));
		if (fails(u, key, false) >= CODE_TRIES) return Http.status(400, obj("remaining", 0, "referral_deeplink", base + "can-not-play", "errors", list("blocked")));
		String code = req.q("code");
		boolean known = false;
		if (g.has("exclusive_codes")) for (JsonElement e : g.getAsJsonArray("exclusive_codes")) known |= e.getAsString().equalsIgnoreCase(code);
		if (!known) {
			int left = CODE_TRIES - fails(u, key, true);
			return Http.status(400, obj("remaining", left, "referral_deeplink", left > 0 ? null : base + "can-not-play", "errors", list("incorrect_code")));
		}
		for (JsonElement e : req.store.list(SESSIONS))
			if (code.equalsIgnoreCase(str(e.getAsJsonObject(), "exclusive_code")))
				return Http.status(400, obj("remaining", CODE_TRIES - fails(u, key, false), "referral_deeplink", base + "already-used/" + code, "errors", list("already_used")));
		JsonObject s = v1New(req, g);
		s.addProperty("exclusive_code", code);
		return obj("remaining", CODE_TRIES - fails(u, key, false), "referral_deeplink", v1Link(g, s));
	}

	/** A friend's invitation code: the friend joins the winner's prize, which lands in their wallet. */
	static Object invitation(Http.Req req) {
		Store.User u = req.me();
		String code = str(req.obj(), "code");
		if (fails(u, "invitations", false) >= CODE_TRIES) return Http.status(400, obj("remaining", 0, "errors", list("blocked")));
		JsonObject s = null;
		for (JsonElement e : req.store.list(SESSIONS))
			if (!empty(code) && code.equalsIgnoreCase(str(e.getAsJsonObject(), "invitation_code"))) s = e.getAsJsonObject();
		if (s == null || s.get("invites_left").getAsInt() <= 0)
			return Http.status(400, obj("remaining", CODE_TRIES - fails(u, "invitations", true), "errors", list("incorrect_code")));
		int left = CODE_TRIES - fails(u, "invitations", false);
		JsonObject g = req.store.find(GAMES, str(s, "game_id"));
		String done = "beappic://wingame/code/";
		if (Store.eq(s, "user_id", String.valueOf(u.id))) return obj("remaining", left, "referral_deeplink", done + "used-own-code");
		for (JsonObject x : req.store.where(SESSIONS, "user_id", String.valueOf(u.id)))
			if (Store.eq(x, "game_key", key(g)) && x.has("prize_sent_at")) return obj("remaining", left, "referral_deeplink", done + "won-already");
		if (u.data.has("invited_to")) return obj("remaining", left, "referral_deeplink", done + "invited-to-another-session-already");
		u.data.addProperty("invited_to", str(s, "id"));
		s.addProperty("invites_left", s.get("invites_left").getAsInt() - 1);
		if (!s.has("winners")) s.add("winners", new JsonArray());
		s.getAsJsonArray("winners").add(obj("user_id", u.id, "created_at", iso(new Date())));
		JsonObject prize = prize(g, str(s, "result_prize_key"));
		JsonObject one = prize.deepCopy();
		one.addProperty("tickets", 1);
		award(req.store, u, g, one);
		return obj("remaining", left, "referral_deeplink", "beappic://wingame/" + str(g, "id") + "/sessions/" + str(s, "id") + "/invite/sent");
	}

	/** Failed code tries of u for key (counting one more when add). */
	static int fails(Store.User u, String key, boolean add) {
		JsonObject f = u.data.has("code_fails") ? u.data.getAsJsonObject("code_fails") : new JsonObject();
		u.data.add("code_fails", f);
		int n = f.has(key) ? f.get(key).getAsInt() : 0;
		if (add) f.addProperty(key, ++n);
		return n;
	}

	static String code(Store store) {
		return "WG" + Integer.toString(store.nextId(), 36).toUpperCase() + Integer.toString(random.nextInt(1296), 36).toUpperCase();
	}

	static JsonObject person(Store.User u, String at) {
		if (u == null) return null;
		JsonObject o = obj("id", u.id, "uuid", u.uuid, "first_name", u.str("first_name"), "last_name", u.str("last_name"),
				"name", u.name(), "profile_photo", u.str("profile_photo"), "created_at", at);
		return o;
	}

	static JsonArray list(Object... items) {
		JsonArray a = new JsonArray();
		for (Object x : items) a.add(Http.GSON.toJsonTree(x));
		return a;
	}

	private Games() {
	}
}
