/*
 * Replaces the main API's shop and loyalty sections: the ticketing shop list and products (loopj and
 * Retrofit), product autocomplete, the old v3 product, loyalty points (badges, transactions) and
 * referral codes. The shop's public API (carts, reservations, orders) is ShopPublic.
 * Payment is a billing service and is not rebuilt: an order stays unpaid until markPaid(orderUuid)
 * (for tests) marks it paid; a paid order puts its tickets in the wallet and adds the points to gain.
 * Data file keys read:
 *   "shop":          {"uuid","description"}                     the app's shop
 *   "shop_products": [ProductV2 fields, plus "id" (int), "stock", "product_type", "created_at",
 *                     "max_quantity", "point_discounts": [{"code","loyalty_points_amount","money_amount"}]]
 *   "loyalty":       {"referral_points" (to the code's owner), "referee_points" (to the new user),
 *                     "start_points": {user id: points the user starts with}}
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static stubserver.Accounts.str;
import static stubserver.MainApi.empty;
import static stubserver.MainApi.obj;
import static stubserver.Tickets.iso;
import static stubserver.Tickets.parse;
import static stubserver.Tickets.timed;

public final class Shop {
	static final String PRODUCTS = "shop_products";

	/** For tests: the billing service reports the order paid. False when there is no such unpaid order. */
	public static boolean markPaid(String orderUuid) {
		Store s = Servers.store();
		synchronized (s) {
			JsonObject o = s.find(ShopPublic.ORDERS, orderUuid);
			if (o == null || !"processing".equals(str(o, "status"))) return false;
			ShopPublic.paid(s, o);
			return true;
		}
	}

	static void routes(Http.Router r) {
		r.on("GET /rest-api/v1/ticketing/shops/appic", req -> {
			Date changed = parse(str(req.store.object("shop"), "updated_at"));
			Date since = parse(req.q("last_update"));
			if (since != null && changed != null && !changed.after(since)) return "";
			JsonObject o = shop(req.store);
			JsonArray ps = new JsonArray();
			String q = req.q("query");
			for (JsonElement e : req.store.list(PRODUCTS)) {
				JsonObject p = e.getAsJsonObject();
				if (!empty(req.q("event")) && !Store.eq(p, "event_id", req.q("event"))) continue;
				if (!empty(q) && !matches(p, q)) continue;
				ps.add(product(p));
			}
			o.add("products", ps);
			return timed(o);
		});
		r.on("GET /rest-api/v1/ticketing/shops/appic/{product}", req -> timed(product(find(req, req.p("product")))));
		r.on("GET /rest-api/v3/shop/products/autocomplete", req -> {
			List<JsonObject> names = new ArrayList<>();
			for (JsonElement e : req.store.list(PRODUCTS)) {
				JsonObject p = e.getAsJsonObject();
				if (empty(req.q("name")) || matches(p, req.q("name"))) names.add(obj("name", str(p, "title")));
			}
			return MainApi.offset(req, names, 10);
		});
		r.on("GET /rest-api/v3/shop/products/{id}", req -> {
			JsonObject p = find(req, req.p("id"));
			JsonObject price = obj("id", p.get("id"), "currency", str(p, "currency"), "money_amount", str(p, "price"),
					"loyalty_points_amount", p.get("loyalty_points_amount"), "loyalty_points_to_gain", p.get("loyalty_points_to_gain"));
			JsonObject o = obj("id", p.get("id"), "title", str(p, "title"), "thumbnail", str(p, "photo_url"), "photo", str(p, "photo_url"),
					"description", str(p, "description"), "status", left(p) > 0 ? "available" : "sold_out", "product_type", str(p, "product_type"),
					"best_pricing_option_id", p.get("id"), "is_new", isNew(p), "instances_available", left(p), "pricing_options_count", 1,
					"location", str(p, "venue"), "expire_at", str(p, "available_to"));
			o.add("original_price", price);
			o.add("best_pricing_option", price);
			o.add("pricing_options", Games.list(price));
			if (p.has("event_id")) o.add("relation", obj("id", p.get("event_id"), "type", "event"));
			return o;
		});

		// ---- loyalty ----
		r.on("GET /rest-api/v1/users/me/loyalty_shop_badges", req -> {
			Store.User u = req.me();
			JsonObject o = balance(u);
			Date since = parse(req.q("timestamp__gt") == null ? null : req.q("timestamp__gt").replace(' ', 'T'));
			int products = 0, tickets = 0, deals = 0, other = 0;
			for (JsonElement e : req.store.list(PRODUCTS)) {
				JsonObject p = e.getAsJsonObject();
				Date at = parse(str(p, "created_at"));
				if (since != null && (at == null || !at.after(since))) continue;
				if (since == null && !isNew(p)) continue;
				String t = str(p, "product_type");
				if ("ticket".equals(t) || "mobile_ticket".equals(t)) tickets++;
				else if ("bar_deal".equals(t)) deals++;
				else if ("merchandise".equals(t)) products++;
				else other++;
			}
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			o.addProperty("timestamp", f.format(new Date()));
			o.addProperty("shop_new_products", products);
			o.addProperty("shop_new_tickets", tickets);
			o.addProperty("shop_new_bar_deals", deals);
			o.addProperty("shop_new_other", other);
			return o;
		});
		r.on("GET /rest-api/v1/loyalty/transactions", req -> {
			Store.User u = req.me();
			List<JsonObject> l = new ArrayList<>();
			for (JsonElement e : transactions(u)) l.add(0, e.getAsJsonObject());
			JsonObject o = MainApi.offset(req, l, 20);
			o.add("balance", balance(u));
			return o;
		});

		// ---- referral codes ----
		r.on("GET /rest-api/v1/users/me/referral_code_info", req -> {
			Store.User u = req.me();
			return obj("referral_code", myCode(req.store, u), "app_id", "com.bravelin");
		});
		r.on("GET /rest-api/v1/users/me/referral_code", req -> referral(req.store, req.me()));
		r.on("POST /rest-api/v1/users/me/referral_code_investigation_request", req -> {
			Store.User u = req.me();
			u.data.addProperty("referral_status", "investigation_request_sent");
			return referral(req.store, u);
		});
		r.on("POST /rest-api/v1/users/me/referral_code", req -> {
			Store.User u = req.me();
			String code = str(req.obj(), "referral_code");
			code = code == null ? "" : code.trim();
			String st;
			Store.User owner = null;
			for (Store.User x : req.store.users()) if (code.equalsIgnoreCase(myCode(req.store, x))) owner = x;
			boolean wingame = false;
			for (JsonElement e : req.store.list(Games.SESSIONS)) wingame |= code.equalsIgnoreCase(str(e.getAsJsonObject(), "invitation_code"));
			if (u.data.has("referral_code_used")) st = code.equalsIgnoreCase(str(u.data, "referral_code_used"))
					? "user_has_already_used_code" : "user_has_already_used_another_referral_code";
			else if (owner == u) st = "user_used_her_own_referral_code";
			else if (wingame) st = "user_used_wingame_code";
			else if (owner == null) st = "user_used_non_existing_code";
			else {
				st = "accepted";
				JsonObject cfg = req.store.object("loyalty");
				double mine = cfg.has("referee_points") ? cfg.get("referee_points").getAsDouble() : 0;
				double theirs = cfg.has("referral_points") ? cfg.get("referral_points").getAsDouble() : 0;
				u.data.addProperty("referral_code_used", code);
				u.data.addProperty("referrer_id", owner.id);
				u.data.addProperty("referral_points", mine);
				if (mine > 0) points(req.store, u, mine, "Referral code " + code, "completed");
				if (theirs > 0) points(req.store, owner, theirs, "Friend joined: " + u.name(), "completed");
			}
			if (!"accepted".equals(st) && !u.data.has("referral_code_used")) u.data.addProperty("referral_status", st);
			JsonObject o = referral(req.store, u);
			o.addProperty("status", st);
			if (!"accepted".equals(st)) o.addProperty("referral_code", code);
			return o;
		});
	}

	/** The user's referral state (ReferralCodeStatusResponse). */
	static JsonObject referral(Store s, Store.User u) {
		String used = str(u.data, "referral_code_used");
		Store.User ref = used == null ? null : s.userById(str(u.data, "referrer_id"));
		String st = used != null ? "accepted" : u.data.has("referral_status") ? str(u.data, "referral_status") : "user_has_not_used_referral_code_yet";
		JsonObject o = obj("status", st, "referral_code", used, "loyalty_points_gained", u.data.has("referral_points") ? u.data.get("referral_points") : null);
		o.add("referrer", Games.person(ref, null));
		return o;
	}

	static String myCode(Store s, Store.User u) {
		if (!u.data.has("referral_code")) {
			String n = Store.nz(u.str("first_name")).replaceAll("[^A-Za-z]", "").toUpperCase();
			u.data.addProperty("referral_code", (n.isEmpty() ? "FRIEND" : n.substring(0, Math.min(6, n.length()))) + u.id);
		}
		return str(u.data, "referral_code");
	}

	// ---- points ----

	static JsonArray transactions(Store.User u) {
		if (!u.data.has("loyalty_transactions")) {
			u.data.add("loyalty_transactions", new JsonArray());
			JsonElement start = Servers.store().object("loyalty").has("start_points")
					? Servers.store().object("loyalty").getAsJsonObject("start_points").get(String.valueOf(u.id)) : null;
			if (start != null && start.getAsDouble() != 0) points(null, u, start.getAsDouble(), "Welcome points", "completed");
		}
		return u.data.getAsJsonArray("loyalty_transactions");
	}

	/** Adds (or, negative, spends) points with a transaction line; returns the transaction. */
	static JsonObject points(Store s, Store.User u, double amount, String description, String status) {
		JsonArray l = transactions(u);
		JsonObject t = obj("id", l.size() + 1, "created_at", iso(new Date()), "description", description, "amount", amount,
				"status", status, "deeplink", "beappic://shop/transactions");
		l.add(t);
		return t;
	}

	/** Balance: total gained, spent and what is left (cancelled lines do not count). */
	static JsonObject balance(Store.User u) {
		double gained = 0, spent = 0;
		for (JsonElement e : transactions(u)) {
			JsonObject t = e.getAsJsonObject();
			if ("cancelled".equals(str(t, "status"))) continue;
			double a = t.get("amount").getAsDouble();
			if (a > 0) {
				if (!"processing".equals(str(t, "status"))) gained += a;
			} else spent -= a;
		}
		return obj("loyalty_points_total", gained, "loyalty_points_balance", gained - spent, "loyalty_points_spent", spent);
	}

	// ---- products ----

	static JsonObject shop(Store s) {
		JsonObject sh = s.object("shop");
		JsonObject o = obj("uuid", empty(str(sh, "uuid")) ? "appic" : str(sh, "uuid"), "description", str(sh, "description"),
				"server_time", iso(new Date()), "last_update", iso(new Date()));
		return o;
	}

	static JsonObject find(Http.Req req, String idOrUuid) {
		JsonObject p = req.store.find(PRODUCTS, idOrUuid);
		if (p == null) throw Http.fail(404, "Not found.");
		return p;
	}

	static boolean matches(JsonObject p, String q) {
		String l = q.toLowerCase();
		for (String f : new String[]{"title", "event_name", "venue", "city", "product_name"})
			if (str(p, f) != null && str(p, f).toLowerCase().contains(l)) return true;
		return false;
	}

	static int left(JsonObject p) {
		return p.has("stock") ? p.get("stock").getAsInt() : Integer.MAX_VALUE;
	}

	static boolean isNew(JsonObject p) {
		Date at = parse(str(p, "created_at"));
		return at != null && System.currentTimeMillis() - at.getTime() < 7 * 24 * 3600000L;
	}

	/** The product as ProductV2 reads it. */
	static JsonObject product(JsonObject p) {
		JsonObject o = p.deepCopy();
		o.remove("stock");
		o.remove("point_discounts");
		o.remove("max_quantity");
		// the app shows the price with the service fee (a cart's amount plus its total_service_fee)
		o.addProperty("price", ShopPublic.dec(p, "price").add(ShopPublic.dec(p, "service_fee")));
		boolean out = left(p) <= 0;
		o.addProperty("sold_out", out);
		o.addProperty("is_sold_out", out);
		o.addProperty("is_new", isNew(p));
		return o;
	}

	/** Stock changed: shop lists cached with an older last_update are stale. */
	static void touched(Store s) {
		s.object("shop").addProperty("updated_at", iso(new Date(System.currentTimeMillis() + 1000)));
	}

	private Shop() {
	}
}
