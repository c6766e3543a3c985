/*
 * Replaces the main API's ticket wallet (prizes): tickets and prizes per user, added by sharing code,
 * by a custom import (scanned or typed code), by PDF upload, by a win game or by a shop order; listed,
 * archived, e-mailed, cancelled, removed, transferred, personalised, marked downloaded, and bar deals
 * claimed inside their claiming hours by server time (UTC; the X-Server-Time header carries it).
 * Data file keys read:
 *   "ticket_codes": [{"code","event_id","title","prize_type","ticket_type","ticket","tickets" (count),
 *                    "valid_until","invalidated"}]   sharing codes; each imports once
 *   "wallet":       [Prize objects with "owner_id"]   tickets users start with (Prize fields as the app
 *                    reads them, "ticket" the code: the app gets the URL of its QR or Code 128 image;
 *                    bar deals with "claiming_hours" {"monday": {"open","close"}, ...},
 *                    "claim_validity_seconds"); the list is the live wallet of every user
 *   "events":       event names for imported tickets
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import static stubserver.Accounts.str;
import static stubserver.MainApi.empty;
import static stubserver.MainApi.obj;

final class Tickets {
	static final String WALLET = "wallet";
	static final int CODE_TRIES = 5, BLOCK_MINUTES = 60;
	/** PDF files uploaded, by prize id. */
	private static final Map<Integer, byte[]> pdfs = new java.util.HashMap<>();

	static void routes(Http.Router r) {
		r.on("GET /rest-api/v1/ticket-wallet/tickets", req -> {
			Store.User u = req.me();
			List<JsonObject> mine = new ArrayList<>();
			for (JsonObject p : owned(req.store, u)) mine.add(0, out(req, p));
			JsonObject o = MainApi.paged(req, mine, Math.max(1, req.qInt("page", 1)), 20);
			o.addProperty("page", Math.max(1, req.qInt("page", 1)));
			o.addProperty("server_time", iso(new Date()));
			return timed(o);
		});
		r.on("GET /rest-api/v4/users/me/win-games/prizes", req -> {
			Store.User u = req.me();
			List<JsonObject> mine = new ArrayList<>();
			for (JsonObject p : owned(req.store, u))
				if (Store.eq(p, "event_id", req.q("event"))) mine.add(0, out(req, p));
			JsonObject o = MainApi.paged(req, mine, 1, Math.max(1, mine.size()));
			o.addProperty("server_time", iso(new Date()));
			return timed(o);
		});
		r.on("GET /rest-api/v1/ticket-wallet/tickets/{id}", req -> timed(out(req, mine(req))));
		r.on("GET /rest-api/v1/ticket-wallet/codes/{code}", req -> {
			// the image of a ticket's code (out() gives its URL): a QR code, or a Code 128 barcode for "code128"
			boolean line = "code128".equalsIgnoreCase(req.q("ticket_type"));
			com.google.zxing.common.BitMatrix m = new com.google.zxing.MultiFormatWriter().encode(req.p("code"),
					line ? com.google.zxing.BarcodeFormat.CODE_128 : com.google.zxing.BarcodeFormat.QR_CODE, line ? 600 : 400, line ? 200 : 400);
			java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(m.getWidth(), m.getHeight(), java.awt.image.BufferedImage.TYPE_BYTE_BINARY);
			for (int x = 0; x < m.getWidth(); x++)
				for (int y = 0; y < m.getHeight(); y++) img.setRGB(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
			java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
			javax.imageio.ImageIO.write(img, "png", png);
			Http.Resp resp = new Http.Resp(200, png.toByteArray());
			resp.headers.put("Content-Type", "image/png");
			return resp;
		});
		r.on("GET /rest-api/v1/ticket-wallet/tickets/{id}/pdf", req -> {
			byte[] pdf = pdfs.get(req.pInt("id"));
			if (pdf == null) throw Http.fail(404, "Not found.");
			Http.Resp resp = new Http.Resp(200, pdf);
			resp.headers.put("Content-Type", "application/pdf");
			return resp;
		});
		r.on("PUT /rest-api/v1/ticket-wallet/tickets/{id}/download", req -> {
			mine(req).addProperty("downloaded_at", iso(new Date()));
			return new JsonObject();
		});
		r.on("PUT /rest-api/v1/ticket-wallet/tickets/{id}/email", req -> {
			JsonObject p = mine(req);
			String email = str(req.obj(), "email");
			if (empty(email) || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw Http.fieldError("email", "invalid");
			p.addProperty("action_recipient", email);
			p.addProperty("emailed_at", iso(new Date()));
			return null;
		});
		r.on("PUT /rest-api/v1/ticket-wallet/tickets/{id}/cancel", req -> {
			JsonObject p = mine(req);
			if (!actions(p).contains("cancel")) throw Http.error(400, "not_allowed");
			p.addProperty("ticket_ownership", "cancelled");
			return null;
		});
		r.on("DELETE /rest-api/v1/ticket-wallet/tickets/{id}", req -> {
			JsonObject p = mine(req);
			if (!actions(p).contains("delete")) throw Http.error(400, "not_allowed");
			req.store.remove(WALLET, str(p, "id"));
			return null;
		});
		r.on("PUT /rest-api/v1/ticket-wallet/tickets/{id}/archive", req -> {
			JsonObject p = mine(req);
			Boolean v = Accounts.bool(req.obj(), "value");
			p.addProperty("is_archived", v == null || v);
			return null;
		});
		r.on("PUT /rest-api/v1/ticket-wallet/tickets/{id}/transfer", req -> {
			Store.User u = req.me();
			JsonObject p = mine(req);
			Store.User to = req.store.userById(str(req.obj(), "profile_id"));
			if (to == null) throw Http.fieldError("profile_id", "does_not_exist");
			if (to == u || !actions(p).contains("transfer_2")) throw Http.error(400, "not_allowed");
			JsonObject copy = p.deepCopy();
			copy.addProperty("id", req.store.nextId());
			copy.addProperty("owner_id", to.id);
			copy.addProperty("ticket_ownership", "received_transfer");
			copy.addProperty("action_recipient", u.name());
			copy.remove("personalization");
			copy.remove("owner_status");
			copy.remove("owner_name");
			req.store.list(WALLET).add(copy);
			p.addProperty("ticket_ownership", "transferred");
			p.addProperty("action_recipient", to.name());
			return null;
		});
		r.on("PUT /rest-api/v1/ticket-wallet/tickets/{id}/personalize", Tickets::personalize);
		r.on("PUT /rest-api/v1/ticket-wallet/tickets/{id}/claim", Tickets::claim);

		r.on("GET /rest-api/v1/ticketing/sharing-codes/tickets", req -> tries(req.me(), null));
		r.on("POST /rest-api/v1/ticketing/sharing-codes/tickets", Tickets::importCode);
		r.on("POST /rest-api/v1/tickets/import", req -> {
			Store.User u = req.me();
			JsonObject b = req.obj();
			String code = str(b, "ticket_code");
			if (empty(code)) throw nonField("invalid_ticket_code_format", u, false);
			for (JsonObject p : owned(req.store, u))
				if (code.equals(str(p, "code"))) throw nonField("ticket_code_already_exists", u, false);
			JsonObject ev = req.store.find("events", str(b, "event_id"));
			JsonObject p = add(req.store, u, "user_import", "ticket", empty(str(b, "ticket_title")) ? "Ticket" : str(b, "ticket_title"),
					ev, str(b, "event_name"), str(b, "event_date"));
			p.addProperty("code", code);
			p.addProperty("ticket", code);
			p.addProperty("ticket_type", str(b, "ticket_type"));
			return imported(p, ev);
		});
		r.on("POST /rest-api/v1/ticket-wallet/upload/pdf-ticket", req -> {
			Store.User u = req.me();
			Map<String, byte[]> parts = req.parts();
			byte[] pdf = parts.get("photo");
			if (pdf == null || pdf.length == 0) throw Http.fieldError("photo", "required");
			String title = text(parts, "ticket_title");
			JsonObject ev = req.store.find("events", text(parts, "event_id"));
			JsonObject p = add(req.store, u, "user_import", "ticket", empty(title) ? "Ticket" : title, ev,
					text(parts, "event_title"), text(parts, "event_date"));
			int id = p.get("id").getAsInt();
			pdfs.put(id, pdf);
			p.addProperty("ticket_type", "pdf");
			p.addProperty("ticket", req.base() + "rest-api/v1/ticket-wallet/tickets/" + id + "/pdf");
			return obj("id", id, "title", str(p, "title"));
		});
	}

	// ---- wallet ----

	static List<JsonObject> owned(Store s, Store.User u) {
		return s.where(WALLET, "owner_id", String.valueOf(u.id));
	}

	/** The user's prize from the path, else 404. */
	static JsonObject mine(Http.Req req) {
		Store.User u = req.me();
		JsonObject p = req.store.find(WALLET, req.p("id"));
		if (p == null || !Store.eq(p, "owner_id", String.valueOf(u.id))) throw Http.error(404, "not_found");
		return p;
	}

	/** A new prize in u's wallet for an event (or the given event name/date). */
	static JsonObject add(Store s, Store.User u, String source, String type, String title, JsonObject ev, String evName, String evDate) {
		JsonObject p = new JsonObject();
		p.addProperty("id", s.nextId());
		p.addProperty("owner_id", u.id);
		p.addProperty("source", source);
		p.addProperty("prize_type", type);
		p.addProperty("title", title);
		p.addProperty("ticket_ownership", "owner");
		p.addProperty("won_at", iso(new Date()));
		p.addProperty("is_archived", false);
		if (ev != null) {
			p.add("event_id", ev.get("id"));
			p.addProperty("prize_description", str(ev, "name"));
			p.addProperty("thumbnail", str(ev, "photo"));
			p.addProperty("location", ev.has("venue") && ev.get("venue").isJsonObject() ? str(ev.getAsJsonObject("venue"), "name") : str(ev, "location"));
			p.addProperty("valid_until", str(ev, "end"));
		} else {
			p.addProperty("prize_description", evName);
			p.addProperty("valid_until", evDate);
		}
		s.list(WALLET).add(p);
		return p;
	}

	static java.util.Set<String> actions(JsonObject p) {
		java.util.Set<String> a = new java.util.LinkedHashSet<>();
		String own = str(p, "ticket_ownership");
		boolean imported = "user_import".equals(str(p, "source"));
		a.add("archive");
		if ("cancelled".equals(own) || "transferred".equals(own) || imported) a.add("delete");
		if ("cancelled".equals(own) || "transferred".equals(own)) return a;
		a.add("view");
		if ("payment_required".equals(own)) {
			a.add("cancel");
			return a;
		}
		a.add("email");
		if (!imported) {
			a.add("transfer_2");
			a.add("share");
			a.add(p.has("personalization") && p.getAsJsonArray("personalization").size() > 0
					&& p.getAsJsonArray("personalization").get(0).getAsJsonObject().has("value") ? "personalization_edit" : "personalization_add");
		}
		return a;
	}

	/** The prize as the app reads it: server-side fields computed, a ticket's code as the URL of its image. */
	static JsonObject out(Http.Req req, JsonObject p) {
		JsonObject o = p.deepCopy();
		String ticket = str(p, "ticket");
		if (!empty(ticket) && !ticket.matches("(?i)https?://.*"))
			o.addProperty("ticket", req.base() + "rest-api/v1/ticket-wallet/codes/" + MainApi.enc(ticket) + "?ticket_type=" + MainApi.enc(String.valueOf(str(p, "ticket_type"))));
		JsonArray a = new JsonArray();
		for (String s : actions(p)) a.add(s);
		o.add("available_actions", a);
		o.addProperty("server_time", iso(new Date()));
		if (!o.has("key")) o.addProperty("key", "user_import".equals(str(p, "source")) ? "user_import" : str(p, "source"));
		if (!o.has("personalization")) o.add("personalization", form(null));
		return o;
	}

	/** Ticket holder form: first name, last name, e-mail, birth date (values from the prize). */
	static JsonArray form(JsonObject values) {
		JsonArray f = new JsonArray();
		String[][] fields = {{"first_name", "First name", "string"}, {"last_name", "Last name", "string"},
				{"email", "E-mail", "string"}, {"birth_date", "Birth date", "date"}};
		for (String[] x : fields) {
			JsonObject e = obj("guid", x[0], "name", x[0], "translated_name", x[1], "type", x[2], "editable", true, "required", !"birth_date".equals(x[0]));
			if (values != null && values.has(x[0])) e.add("value", values.get(x[0]));
			f.add(e);
		}
		return f;
	}

	static Object personalize(Http.Req req) {
		JsonObject p = mine(req);
		JsonObject b = req.obj();
		String status = str(b, "owner_status");
		JsonObject vals = b.has("personalization") && b.get("personalization").isJsonObject() ? b.getAsJsonObject("personalization") : new JsonObject();
		JsonObject errors = new JsonObject();
		if ("user".equals(status)) {
			// the ticket holder is the user: the form is filled from the account
			Store.User u = req.me();
			for (String f : new String[]{"first_name", "last_name", "email", "birth_date"})
				if (!vals.has(f) && u.str(f) != null) vals.addProperty(f, u.str(f));
		}
		if (!"skipped".equals(status)) {
			for (JsonElement e : form(null)) {
				JsonObject f = e.getAsJsonObject();
				String g = str(f, "guid");
				if (f.get("required").getAsBoolean() && (!vals.has(g) || empty(vals.get(g).isJsonNull() ? null : vals.get(g).getAsString()))) {
					JsonArray a = new JsonArray();
					a.add("This field is required.");
					errors.add(g, a);
				}
			}
		}
		// the account lacks what the ticket holder form needs: the app opens the form, filled as far as it goes
		if (errors.size() > 0 && "user".equals(status)) throw new Http.Fail(400, obj("form", form(vals)));
		if (errors.size() > 0) throw new Http.Fail(400, errors);
		p.addProperty("owner_status", empty(status) ? "manual" : status);
		p.add("personalization", form(vals));
		String name = (nz(vals, "first_name") + " " + nz(vals, "last_name")).trim();
		if (!name.isEmpty()) p.addProperty("owner_name", name);
		else p.remove("owner_name");
		// done: no form left to fill, no field errors
		return new JsonObject();
	}

	private static String nz(JsonObject o, String f) {
		return o.has(f) && !o.get(f).isJsonNull() ? o.get(f).getAsString() : "";
	}

	// ---- bar deals ----

	static final String[] DAYS = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};

	static Object claim(Http.Req req) {
		JsonObject p = mine(req);
		Date now = new Date();
		if (!"bar_deal".equals(str(p, "prize_type"))) throw barDealError("not_found", now, null);
		if (p.has("claimed_at")) throw barDealError("bar_deal_already_claimed", now, null);
		Date until = parse(str(p, "valid_until"));
		if (until != null && until.before(now)) throw barDealError("bar_deal_expired", now, null);
		JsonObject hours = p.has("claiming_hours") && p.get("claiming_hours").isJsonObject() ? p.getAsJsonObject("claiming_hours") : null;
		if (hours != null && hours.size() > 0) {
			Date[] w = window(hours, now);
			if (w == null || w[0].after(now)) throw barDealError("claimed_outside_claiming_timeframe", now, w);
		}
		p.addProperty("claimed_at", iso(now));
		int validity = p.has("claim_validity_seconds") ? p.get("claim_validity_seconds").getAsInt() : 0;
		p.addProperty("blocked_at", iso(new Date(now.getTime() + validity * 1000L)));
		return timed(obj("server_time", iso(now)));
	}

	private static Http.Fail barDealError(String code, Date now, Date[] window) {
		JsonObject o = obj("error", code, "server_time", iso(now));
		if (window != null)
			o.add("context", obj("closest_claiming_hours", obj("start", iso(window[0]), "end", iso(window[1]))));
		return new Http.Fail(400, o);
	}

	/** The claiming window open at now, else the next one (within a week); null when none. */
	static Date[] window(JsonObject hours, Date now) {
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
		day.setTime(now);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		day.add(Calendar.DATE, -1);
		for (int i = 0; i < 9; i++, day.add(Calendar.DATE, 1)) {
			JsonElement d = hours.get(DAYS[day.get(Calendar.DAY_OF_WEEK) - 1]);
			if (d == null || !d.isJsonObject()) continue;
			String open = str(d.getAsJsonObject(), "open"), close = str(d.getAsJsonObject(), "close");
			if (open == null) open = str(d.getAsJsonObject(), "start");
			if (close == null) close = str(d.getAsJsonObject(), "end");
			if (open == null || close == null) continue;
			long start = day.getTimeInMillis() + minutes(open) * 60000L, end = day.getTimeInMillis() + minutes(close) * 60000L;
			if (end <= start) end += 24 * 3600000L;
			if (end > now.getTime()) return new Date[]{new Date(start), new Date(end)};
		}
		return null;
	}

	private static int minutes(String hhmm) {
		String[] s = hhmm.split(":");
		return Integer.parseInt(s[0]) * 60 + Integer.parseInt(s[1]);
	}

	// ---- sharing codes ----

	/** {"remaining","blocked_minutes"}; a failed try is counted when failed is given. */
	static JsonObject tries(Store.User u, String failed) {
		JsonArray fails = u.data.has("ticket_code_fails") ? u.data.getAsJsonArray("ticket_code_fails") : new JsonArray();
		long now = System.currentTimeMillis();
		JsonArray recent = new JsonArray();
		for (JsonElement e : fails)
			if (now - e.getAsLong() < BLOCK_MINUTES * 60000L) recent.add(e);
		if (failed != null) recent.add(now);
		u.data.add("ticket_code_fails", recent);
		int remaining = Math.max(0, CODE_TRIES - recent.size());
		int blocked = remaining > 0 ? 0 : (int) Math.ceil((BLOCK_MINUTES * 60000L - (now - recent.get(recent.size() - CODE_TRIES).getAsLong())) / 60000.0);
		JsonObject o = obj("remaining", remaining, "blocked_minutes", blocked);
		if (failed != null) {
			JsonArray nf = new JsonArray();
			nf.add(remaining > 0 ? failed : "blocked");
			o.add("non_field_errors", nf);
		}
		return o;
	}

	/** 400 {"non_field_errors": [code]}, with the tries left when u is given (counting this one when count). */
	private static Http.Fail nonField(String code, Store.User u, boolean count) {
		JsonObject o = u == null ? new JsonObject() : tries(u, count ? code : null);
		JsonArray nf = new JsonArray();
		nf.add(!count && u != null && o.get("remaining").getAsInt() <= 0 ? "blocked" : code);
		if (!o.has("non_field_errors")) o.add("non_field_errors", nf);
		return new Http.Fail(400, o);
	}

	static Object importCode(Http.Req req) {
		Store.User u = req.me();
		if (tries(u, null).get("remaining").getAsInt() <= 0) throw nonField("blocked", u, false);
		String code = str(req.obj(), "code");
		if (code == null || !code.trim().matches("[A-Za-z0-9-]{4,40}")) throw nonField("invalid_ticket_code_format", u, true);
		code = code.trim();
		JsonObject c = null;
		for (JsonElement e : req.store.list("ticket_codes"))
			if (code.equalsIgnoreCase(str(e.getAsJsonObject(), "code"))) c = e.getAsJsonObject();
		if (c == null) throw nonField("incorrect_code", u, true);
		if (Boolean.TRUE.equals(Accounts.bool(c, "invalidated"))) throw nonField("invalidated_code", u, false);
		Date until = parse(str(c, "valid_until"));
		if (until != null && until.before(new Date())) throw nonField("expired_code", u, false);
		String by = str(c, "imported_by");
		if (by != null) throw nonField(by.equals(String.valueOf(u.id)) ? "already_added" : "used_by_another_user", u, false);
		c.addProperty("imported_by", u.id);
		JsonObject ev = req.store.find("events", str(c, "event_id"));
		JsonArray out = new JsonArray();
		int n = c.has("tickets") ? c.get("tickets").getAsInt() : 1;
		for (int i = 0; i < n; i++) {
			JsonObject p = add(req.store, u, "user_import", empty(str(c, "prize_type")) ? "mobile_ticket" : str(c, "prize_type"),
					empty(str(c, "title")) ? "Ticket" : str(c, "title"), ev, null, null);
			p.addProperty("code", code);
			p.addProperty("ticket", (empty(str(c, "ticket")) ? code : str(c, "ticket")) + (n > 1 ? "-" + (i + 1) : ""));
			p.addProperty("ticket_type", empty(str(c, "ticket_type")) ? "qr" : str(c, "ticket_type"));
			if (c.has("valid_until")) p.add("valid_until", c.get("valid_until"));
			out.addAll(imported(p, ev));
		}
		return out;
	}

	/** [{"user_ticket_id","event"}] for one imported ticket. */
	private static JsonArray imported(JsonObject p, JsonObject ev) {
		JsonArray a = new JsonArray();
		JsonObject o = obj("id", p.get("id"), "user_ticket_id", p.get("id"));
		o.add("event", ev == null ? null : eventNew(ev));
		a.add(o);
		return a;
	}

	/** The event as EventNew reads it (flat venue and address texts). */
	static JsonObject eventNew(JsonObject ev) {
		JsonObject venue = ev.has("venue") && ev.get("venue").isJsonObject() ? ev.getAsJsonObject("venue") : new JsonObject();
		JsonObject addr = ev.has("address") && ev.get("address").isJsonObject() ? ev.getAsJsonObject("address") : new JsonObject();
		return obj("id", ev.get("id"), "name", str(ev, "name"), "city", str(venue, "city"), "venue_name", str(venue, "name"),
				"address", str(addr, "street"), "thumbnail", str(ev, "photo"), "start", str(ev, "start"), "end", str(ev, "end"));
	}

	private static String text(Map<String, byte[]> parts, String name) {
		byte[] b = parts.get(name);
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	// ---- time ----

	/** Server time as the app parses it ("2031-06-13T22:00:00+00:00", UTC). */
	static String iso(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	/** A date from the data ("yyyy-MM-dd'T'HH:mm:ss" with optional zone, or "yyyy-MM-dd"); null when none. */
	static Date parse(String s) {
		if (empty(s)) return null;
		try {
			return Date.from(java.time.OffsetDateTime.parse(s.replace("Z", "+00:00")).toInstant());
		} catch (RuntimeException e) {
			try {
				SimpleDateFormat f = new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd", Locale.US);
				f.setTimeZone(TimeZone.getTimeZone("UTC"));
				return f.parse(s);
			} catch (ParseException e2) {
				return null;
			}
		}
	}

	/** body with the X-Server-Time header the app reads the server's clock from. */
	static Http.Resp timed(Object body) {
		Http.Resp r = new Http.Resp(200, body);
		r.headers.put("X-Server-Time", iso(new Date()));
		return r;
	}

	private Tickets() {
	}
}
