/*
 * Replaces the shop's public API (apipublic/retrofit/AppicPublicClient). Its paths start with "/", so
 * Retrofit resolves them from the main API's host root ("/public-api/v1.0/..."): they are served on the
 * main API's router. Reservations take one unit of a product's stock into a shopping cart for 15
 * minutes (an expired or deleted cart gives its stock back); loyalty-point discounts are offered per
 * product and spend the user's points when the order is placed; orders are placed with the chosen
 * payment method and stay unpaid ("processing") until Shop.markPaid, unless nothing is left to pay.
 * Errors: {"error": {"type","info","request_id"}} as apipublic/contracts/BaseResponse reads it.
 * Data file keys read: "shop", "shop_products" (see Shop), "payment_methods": [PaymentMethod objects:
 * {"name","display_name","logo_image","transaction_fee","variants": [{"name","display_name","logo_image"}]}].
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.Date;

import static stubserver.Accounts.str;
import static stubserver.MainApi.empty;
import static stubserver.MainApi.obj;
import static stubserver.Tickets.iso;
import static stubserver.Tickets.parse;
import static stubserver.Tickets.timed;

final class ShopPublic {
	static final String CARTS = "shopping_carts", ORDERS = "shop_orders";
	static final long HOLD_MS = 15 * 60000L;

	static void routes(Http.Router r) {
		String v = "/public-api/v1.0";
		r.on("POST " + v + "/shops/{shop}/reservations", req -> {
			Store.User u = req.user();
			if (!req.p("shop").equals(str(Shop.shop(req.store), "uuid"))) throw err(404, "not_found");
			JsonObject b = req.obj();
			JsonObject p = req.store.find(Shop.PRODUCTS, str(b, "product_uuid"));
			if (p == null) throw err(404, "not_found");
			JsonObject cart = empty(str(b, "shopping_cart_uuid")) ? null : cart(req, str(b, "shopping_cart_uuid"));
			if (cart == null) {
				cart = obj("uuid", Store.uuid(), "shop_uuid", req.p("shop"), "status", "active", "created_at", iso(new Date()),
						"user_id", u == null ? null : u.id);
				cart.add("reservations", new JsonArray());
				cart.add("discounts", new JsonArray());
				req.store.list(CARTS).add(cart);
			}
			int max = p.has("max_quantity") ? p.get("max_quantity").getAsInt() : 10, n = 0;
			for (JsonElement e : cart.getAsJsonArray("reservations"))
				if (Store.eq(e.getAsJsonObject(), "product_uuid", str(p, "uuid"))) n++;
			if (n >= max || Shop.left(p) <= 0) throw err(400, "maximum_quantity_has_been_reached");
			if (p.has("stock")) p.addProperty("stock", p.get("stock").getAsInt() - 1);
			Shop.touched(req.store);
			JsonObject res = obj("uuid", Store.uuid(), "product_uuid", str(p, "uuid"), "created_at", iso(new Date()));
			cart.getAsJsonArray("reservations").add(res);
			cart.addProperty("reserved_until", iso(new Date(System.currentTimeMillis() + HOLD_MS)));
			return reservation(req, cart, res);
		});
		r.on("DELETE " + v + "/reservations/{reservation}", req -> {
			for (JsonElement e : req.store.list(CARTS)) {
				JsonObject cart = e.getAsJsonObject();
				JsonArray rs = cart.getAsJsonArray("reservations");
				for (int i = 0; i < rs.size(); i++) {
					JsonObject res = rs.get(i).getAsJsonObject();
					if (!Store.eq(res, "uuid", req.p("reservation"))) continue;
					active(req, cart);
					if (locked(cart, str(res, "product_uuid"))) throw err(400, "reservation_locked");
					rs.remove(i);
					release(req.store, str(res, "product_uuid"));
					return reservation(req, cart, res);
				}
			}
			throw err(404, "not_found");
		});
		r.on("GET " + v + "/shopping-carts/{cart}", req -> timed(cartOut(req, cart(req, req.p("cart")), req.q("payment_method_name"))));
		r.on("DELETE " + v + "/shopping-carts/{cart}", req -> {
			JsonObject cart = cart(req, req.p("cart"));
			active(req, cart);
			close(req.store, cart, "cancelled");
			return null;
		});
		r.on("GET " + v + "/shopping-carts/{cart}/payment-methods", req -> {
			cart(req, req.p("cart"));
			return req.store.list("payment_methods");
		});
		r.on("POST " + v + "/shopping-carts/{cart}/discounts", req -> {
			JsonObject cart = cart(req, req.p("cart"));
			active(req, cart);
			String code = str(req.obj(), "code");
			JsonObject d = null, product = null;
			for (JsonElement e : cart.getAsJsonArray("discounts"))
				if (Store.eq(e.getAsJsonObject(), "code", code)) throw err(400, "discount_already_used");
			for (JsonElement e : req.store.list(Shop.PRODUCTS)) {
				JsonObject p = e.getAsJsonObject();
				if (p.has("point_discounts"))
					for (JsonElement x : p.getAsJsonArray("point_discounts"))
						if (Store.eq(x.getAsJsonObject(), "code", code)) {
							d = x.getAsJsonObject();
							product = p;
						}
			}
			if (d == null) throw err(400, "discount_not_available");
			if (count(cart, str(product, "uuid")) == 0) throw err(400, "required_product_not_included");
			Store.User u = req.me();
			if (Shop.balance(u).get("loyalty_points_balance").getAsDouble() < d.get("loyalty_points_amount").getAsDouble())
				throw err(400, "insufficient_loyalty_points");
			// one discount per cart: a new one replaces the old
			JsonArray ds = new JsonArray();
			JsonObject nd = d.deepCopy();
			nd.addProperty("product_uuid", str(product, "uuid"));
			ds.add(nd);
			cart.add("discounts", ds);
			return reservation(req, cart, null);
		});
		r.on("DELETE " + v + "/shopping-carts/{cart}/discounts/{code}", req -> {
			JsonObject cart = cart(req, req.p("cart"));
			active(req, cart);
			JsonArray ds = cart.getAsJsonArray("discounts");
			for (int i = 0; i < ds.size(); i++)
				if (Store.eq(ds.get(i).getAsJsonObject(), "code", req.p("code"))) {
					ds.remove(i);
					return reservation(req, cart, null);
				}
			throw err(404, "not_found");
		});
		r.on("POST " + v + "/orders", ShopPublic::order);
		r.on("GET " + v + "/orders/{order}", req -> {
			JsonObject o = req.store.find(ORDERS, req.p("order"));
			Store.User u = req.user();
			if (o == null || (o.has("user_id") && !o.get("user_id").isJsonNull() && (u == null || o.get("user_id").getAsInt() != u.id)))
				throw err(404, "not_found");
			return orderOut(o);
		});
	}

	// ---- carts ----

	static Http.Fail err(int status, String type) {
		return new Http.Fail(status, obj("error", obj("type", type, "info", type, "request_id", Store.uuid())));
	}

	/** The cart (expired when its hold ran out; its stock then goes back); someone else's is forbidden. */
	static JsonObject cart(Http.Req req, String uuid) {
		JsonObject c = req.store.find(CARTS, uuid);
		if (c == null) throw err(404, "not_found");
		Store.User u = req.user();
		if (c.has("user_id") && !c.get("user_id").isJsonNull() && (u == null || c.get("user_id").getAsInt() != u.id)) throw err(403, "forbidden");
		Date until = parse(str(c, "reserved_until"));
		if ("active".equals(str(c, "status")) && until != null && until.before(new Date())) close(req.store, c, "expired");
		return c;
	}

	/** Changes need an active cart. */
	static void active(Http.Req req, JsonObject cart) {
		String st = str(cart, "status");
		if ("expired".equals(st)) throw err(400, "shopping_cart_expired");
		if ("cancelled".equals(st)) throw err(400, "shopping_cart_cancelled");
		if ("ordered".equals(st)) throw err(400, "order_for_this_shopping_cart_already_created");
	}

	static void close(Store s, JsonObject cart, String status) {
		for (JsonElement e : cart.getAsJsonArray("reservations")) release(s, str(e.getAsJsonObject(), "product_uuid"));
		cart.add("reservations", new JsonArray());
		cart.add("discounts", new JsonArray());
		cart.addProperty("status", status);
	}

	static void release(Store s, String productUuid) {
		JsonObject p = s.find(Shop.PRODUCTS, productUuid);
		if (p != null && p.has("stock")) p.addProperty("stock", p.get("stock").getAsInt() + 1);
		Shop.touched(s);
	}

	static int count(JsonObject cart, String productUuid) {
		int n = 0;
		for (JsonElement e : cart.getAsJsonArray("reservations"))
			if (Store.eq(e.getAsJsonObject(), "product_uuid", productUuid)) n++;
		return n;
	}

	static boolean locked(JsonObject cart, String productUuid) {
		for (JsonElement e : cart.getAsJsonArray("discounts"))
			if (Store.eq(e.getAsJsonObject(), "product_uuid", productUuid)) return true;
		return false;
	}

	static BigDecimal dec(JsonObject o, String f) {
		return o == null || !o.has(f) || o.get(f).isJsonNull() ? BigDecimal.ZERO : o.get(f).getAsBigDecimal();
	}

	/** The cart as ShoppingCart reads it, totals computed (with the payment method's fee when named). */
	static JsonObject cartOut(Http.Req req, JsonObject cart, String method) {
		JsonObject o = obj("uuid", str(cart, "uuid"), "shop_uuid", str(cart, "shop_uuid"), "status", str(cart, "status"),
				"created_at", str(cart, "created_at"), "reserved_until", str(cart, "reserved_until"), "server_time", iso(new Date()));
		JsonArray products = new JsonArray(), reservations = new JsonArray(), discounts = new JsonArray();
		BigDecimal total = BigDecimal.ZERO, fees = BigDecimal.ZERO, discount = BigDecimal.ZERO, gain = BigDecimal.ZERO;
		String currency = null;
		java.util.Set<String> seen = new java.util.LinkedHashSet<>();
		for (JsonElement e : cart.getAsJsonArray("reservations")) {
			reservations.add(e.deepCopy());
			seen.add(str(e.getAsJsonObject(), "product_uuid"));
		}
		for (String uuid : seen) {
			JsonObject p = req.store.find(Shop.PRODUCTS, uuid);
			int n = count(cart, uuid);
			BigDecimal line = dec(p, "price").multiply(BigDecimal.valueOf(n));
			currency = str(p, "currency");
			total = total.add(line);
			fees = fees.add(dec(p, "service_fee").multiply(BigDecimal.valueOf(n)));
			gain = gain.add(dec(p, "loyalty_points_to_gain").multiply(BigDecimal.valueOf(n)));
			products.add(obj("uuid", uuid, "title", str(p, "title"), "event_name", str(p, "event_name"), "amount", dec(p, "price"),
					"currency", currency, "quantity", n, "total", line, "is_locked", locked(cart, uuid)));
		}
		for (JsonElement e : cart.getAsJsonArray("discounts")) {
			JsonObject d = e.getAsJsonObject();
			discount = discount.add(dec(d, "money_amount"));
			discounts.add(obj("code", str(d, "code"), "loyalty_points_amount", dec(d, "loyalty_points_amount"),
					"money_amount", dec(d, "money_amount"), "currency", currency));
		}
		BigDecimal fee = BigDecimal.ZERO;
		if (!empty(method))
			for (JsonElement e : req.store.list("payment_methods"))
				if (Store.eq(e.getAsJsonObject(), "name", method)) fee = dec(e.getAsJsonObject(), "transaction_fee");
		if (seen.isEmpty()) fee = BigDecimal.ZERO;
		BigDecimal toPay = total.add(fees).subtract(discount).max(BigDecimal.ZERO);
		if (toPay.signum() == 0) fee = BigDecimal.ZERO;
		JsonObject summary = obj("currency", currency, "total_loyalty_points_to_gain", gain, "total_amount", toPay.add(fee),
				"total_discount", discount, "total_transaction_fee", fee, "total_service_fee", fees);
		summary.add("products", products);
		summary.add("reservations", reservations);
		summary.add("discounts", discounts);
		o.add("summary", summary);
		// the point discounts on offer for the products in the cart
		JsonObject avail = new JsonObject();
		JsonArray groups = new JsonArray();
		for (String uuid : seen) {
			JsonObject p = req.store.find(Shop.PRODUCTS, uuid);
			if (p == null || !p.has("point_discounts")) continue;
			JsonArray ds = new JsonArray();
			for (JsonElement e : p.getAsJsonArray("point_discounts")) {
				JsonObject d = e.getAsJsonObject().deepCopy();
				d.addProperty("currency", str(p, "currency"));
				ds.add(d);
			}
			JsonObject g = obj("product_uuid", uuid);
			g.add("discounts", ds);
			groups.add(g);
		}
		avail.add("products", groups);
		avail.add("other", new JsonArray());
		o.add("available_discounts", avail);
		return o;
	}

	static Http.Resp reservation(Http.Req req, JsonObject cart, JsonObject res) {
		JsonObject o = obj("shop_uuid", str(cart, "shop_uuid"), "shopping_cart_uuid", str(cart, "uuid"),
				"reservation_uuid", res == null ? null : str(res, "uuid"), "product_uuid", res == null ? null : str(res, "product_uuid"),
				"reserved_until", str(cart, "reserved_until"), "server_time", iso(new Date()));
		o.add("shopping_cart", cartOut(req, cart, null));
		return timed(o);
	}

	// ---- orders ----

	static Object order(Http.Req req) {
		Store.User u = req.user();
		JsonObject b = req.obj();
		JsonObject cart = cart(req, str(b, "shopping_cart_uuid"));
		active(req, cart);
		if (cart.getAsJsonArray("reservations").size() == 0) throw err(400, "shopping_cart_empty");
		JsonObject buyer = b.has("buyer") && b.get("buyer").isJsonObject() ? b.getAsJsonObject("buyer") : null;
		if (buyer == null || empty(str(buyer, "email")) || empty(str(buyer, "first_name")) || empty(str(buyer, "last_name")))
			throw err(400, "buyer_info_required");
		Date born = parse(str(buyer, "birth_date"));
		if (born != null && born.after(new Date())) throw err(400, "buyer_birthdate_in_future");
		JsonObject summary = cartOut(req, cart, str(b, "payment_method_name")).getAsJsonObject("summary");
		boolean free = dec(summary, "total_amount").signum() == 0;
		JsonObject method = null;
		for (JsonElement e : req.store.list("payment_methods"))
			if (Store.eq(e.getAsJsonObject(), "name", str(b, "payment_method_name"))) method = e.getAsJsonObject();
		if (method == null && !free) throw err(400, "validation_error");
		// the points of the discounts and of products priced in points are spent when the order is placed
		double points = 0;
		for (JsonElement e : cart.getAsJsonArray("discounts")) points += dec(e.getAsJsonObject(), "loyalty_points_amount").doubleValue();
		for (JsonElement e : cart.getAsJsonArray("reservations"))
			points += dec(req.store.find(Shop.PRODUCTS, str(e.getAsJsonObject(), "product_uuid")), "loyalty_points_amount").doubleValue();
		if (points > 0 && (u == null || Shop.balance(u).get("loyalty_points_balance").getAsDouble() < points))
			throw err(400, "insufficient_loyalty_points");
		String uuid = Store.uuid();
		JsonObject o = obj("uuid", uuid, "shopping_cart_uuid", str(cart, "uuid"), "user_id", u == null ? null : u.id,
				"status", "processing", "payment_status", "open", "payment_method_name", str(b, "payment_method_name"),
				"payment_method_variant_name", str(b, "payment_method_variant_name"), "created_at", iso(new Date()),
				"total_amount", summary.get("total_amount"), "total_currency", str(summary, "currency"),
				"discount_amount", summary.get("total_discount"), "discount_currency", str(summary, "currency"),
				"transaction_fee_amount", summary.get("total_transaction_fee"), "transaction_fee_currency", str(summary, "currency"),
				"service_fee_amount", summary.get("total_service_fee"), "service_fee_currency", str(summary, "currency"),
				"total_loyalty_points_to_gain", summary.get("total_loyalty_points_to_gain"),
				"payment_url", free ? null : req.base() + "public-api/v1.0/orders/" + uuid + "/payment",
				"deeplink", "beappic://shop/transaction/" + uuid);
		o.add("buyer", buyer.deepCopy());
		JsonArray lines = new JsonArray();
		for (JsonElement e : summary.getAsJsonArray("products")) {
			JsonObject p = e.getAsJsonObject();
			JsonObject prod = req.store.find(Shop.PRODUCTS, str(p, "uuid"));
			lines.add(obj("uuid", Store.uuid(), "amount", p.get("total"), "currency", str(p, "currency"), "event_name", str(p, "event_name"),
					"product_name", str(p, "title"), "product_type", str(prod, "product_type"), "product_uuid", str(p, "uuid"), "quantity", p.get("quantity")));
		}
		o.add("order_lines", lines);
		if (points > 0) o.addProperty("points_transaction", Shop.points(req.store, u, -points, "Order " + uuid.substring(0, 8), "processing").get("id").getAsInt());
		req.store.list(ORDERS).add(o);
		cart.addProperty("status", "ordered");
		if (free) paid(req.store, o);
		return orderOut(o);
	}

	/** The billing service's "paid": tickets into the buyer's wallet, points spent and gained. */
	static void paid(Store s, JsonObject o) {
		o.addProperty("status", "paid");
		o.addProperty("payment_status", "paid");
		Store.User u = s.userById(str(o, "user_id"));
		if (u == null) return;
		for (JsonElement e : o.getAsJsonArray("order_lines")) {
			JsonObject l = e.getAsJsonObject();
			JsonObject prod = s.find(Shop.PRODUCTS, str(l, "product_uuid"));
			for (int i = 0; i < l.get("quantity").getAsInt(); i++) {
				String type = str(l, "product_type");
				JsonObject p = Tickets.add(s, u, "shop", empty(type) ? "ticket" : type, str(l, "product_name"),
						prod == null ? null : s.find("events", str(prod, "event_id")), str(l, "event_name"), null);
				p.addProperty("code", Store.uuid().substring(0, 10).toUpperCase());
				p.addProperty("ticket", str(p, "code"));
				p.addProperty("ticket_type", "qr");
				if (prod != null) p.addProperty("thumbnail", str(prod, "photo_url"));
				if (i == 0) {
					l.addProperty("ticket_code", str(p, "code"));
					l.addProperty("wallet_id", p.get("id").getAsInt());
				}
				if (prod != null && prod.has("claiming_hours")) p.add("claiming_hours", prod.get("claiming_hours"));
				if (prod != null && prod.has("claim_validity_seconds")) p.add("claim_validity_seconds", prod.get("claim_validity_seconds"));
			}
		}
		if (o.has("points_transaction"))
			for (JsonElement e : Shop.transactions(u))
				if (e.getAsJsonObject().get("id").getAsInt() == o.get("points_transaction").getAsInt()) e.getAsJsonObject().addProperty("status", "completed");
		double gain = o.get("total_loyalty_points_to_gain").getAsDouble();
		if (gain > 0) Shop.points(s, u, gain, "Order " + str(o, "uuid").substring(0, 8), "completed");
	}

	static JsonObject orderOut(JsonObject o) {
		JsonObject x = o.deepCopy();
		x.remove("user_id");
		x.remove("points_transaction");
		return x;
	}

	private ShopPublic() {
	}
}
