/*
 * Replaces the main API's search endpoints (Retrofit and loopj): events, venues, profiles, artists,
 * community pages by type, suggestions, the universal search and its presets. Everything is filtered
 * from the stored world by the query and the filters the app sends.
 * Data file keys read: "events", "venues", "pages", "search_presets" (SearchPresetsResponse object),
 * "shop_products" (the universal search's "tickets" type, see Shop).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static stubserver.Accounts.str;
import static stubserver.MainApi.empty;
import static stubserver.MainApi.obj;

final class Search {
	static void routes(Http.Router r) {
		r.on("GET /rest-api/v1/search/events", req -> {
			List<JsonObject> evs = new ArrayList<>();
			for (JsonElement e : req.store.list("events"))
				if (eventMatches(req, e.getAsJsonObject(), req.q("name"))) evs.add(e.getAsJsonObject());
			evs.sort(java.util.Comparator.comparing(x -> String.valueOf(str(x, "start"))));
			return MainApi.paged(req, Events.highlights(req, evs), Math.max(1, req.qInt("page", 1)), Math.max(1, req.qInt("limit", 20)));
		});
		r.on("GET /rest-api/v1/search/venues", req -> {
			List<JsonElement> out = new ArrayList<>();
			for (JsonElement v : req.store.list("venues")) {
				JsonObject vo = v.getAsJsonObject();
				if (!contains(str(vo, "name"), req.q("name")) && !contains(str(vo, "city"), req.q("name"))) continue;
				if (!near(req, vo)) continue;
				if (!stylesMatch(req.q("music_styles"), vo)) continue;
				out.add(Events.full(req, vo, req.user()));
			}
			return MainApi.paged(req, out, Math.max(1, req.qInt("page", 1)), Math.max(1, req.qInt("limit", 20)));
		});
		r.on("GET /rest-api/v1/search/profiles", req -> {
			Store.User me = req.user();
			String gender = req.q("gender");
			int ageMin = req.qInt("age_min", 0), ageMax = req.qInt("age_max", 0);
			List<JsonElement> out = new ArrayList<>();
			for (Store.User u : req.store.users()) {
				if (u == me || !contains(u.name(), req.q("name"))) continue;
				if (!empty(gender) && !"both".equals(gender) && !gender.equals(u.str("gender"))
						&& !(("male".equals(gender) && "1".equals(u.str("gender"))) || ("female".equals(gender) && "2".equals(u.str("gender")))))
					continue;
				Integer age = Events.age(u.str("birth_date"));
				if (ageMin > 0 && (age == null || age < ageMin) || ageMax > 0 && (age == null || age > ageMax)) continue;
				if (!empty(req.q("latitude")) && !empty(req.q("distance")) && u.info.has("lat")
						&& km(Double.parseDouble(req.q("latitude")), Double.parseDouble(req.q("longitude")), u.info.get("lat").getAsDouble(), u.info.get("lon").getAsDouble()) > Double.parseDouble(req.q("distance")))
					continue;
				out.add(Events.profile(req, u));
			}
			return MainApi.paged(req, out, Math.max(1, req.qInt("page", 1)), Math.max(1, req.qInt("limit", 20)));
		});
		r.on("GET /rest-api/v1/search/artists", req -> {
			List<JsonElement> out = new ArrayList<>();
			for (JsonElement p : req.store.list("pages")) {
				JsonObject po = p.getAsJsonObject();
				if (!"artist".equals(str(po, "type")) || !contains(str(po, "name"), req.q("name")) || !stylesMatch(req.q("music_styles"), po)) continue;
				out.add(artist(req, po));
			}
			return MainApi.paged(req, out, Math.max(1, req.qInt("page", 1)), Math.max(1, req.qInt("limit", 20)));
		});
		r.on("GET /rest-api/v1/users/me/following/artists", req -> {
			Store.User u = req.me();
			List<JsonElement> out = new ArrayList<>();
			for (JsonElement p : req.store.list("pages")) {
				JsonObject po = p.getAsJsonObject();
				if ("artist".equals(str(po, "type")) && (u.marks(Community.FOLLOWED).contains(str(po, "uuid")) || u.marks(Events.ARTISTS).contains(str(po, "source_id"))))
					out.add(artist(req, po));
			}
			return MainApi.paged(req, out, Math.max(1, req.qInt("page", 1)), Math.max(1, req.qInt("limit", 20)));
		});
		r.on("GET /rest-api/v1/community/search/pages", req -> {
			JsonArray groups = new JsonArray();
			for (String type : new String[]{"user", "event", "venue", "artist", "concept"}) {
				JsonArray res = new JsonArray();
				for (JsonObject p : Community.allPages(req.store))
					if (type.equals(str(p, "type")) && contains(str(p, "name"), req.q("name"))) res.add(Community.pageOut(req, p));
				if (res.size() > 0) groups.add(obj("page_type", type, "results", res));
			}
			return groups;
		});
		r.on("GET /rest-api/v1/community/search/suggestions", req -> {
			JsonArray out = new JsonArray();
			String q = req.q("name") == null ? "" : req.q("name").toLowerCase();
			for (JsonObject p : Community.allPages(req.store)) {
				String n = str(p, "name");
				if (n != null && !q.isEmpty() && n.toLowerCase().startsWith(q) && !out.contains(new com.google.gson.JsonPrimitive(n))) out.add(n);
			}
			return out;
		});
		r.on("GET /rest-api/v1/community/search/pages/{type}", req -> {
			String type = "profile".equals(req.p("type")) ? "user" : req.p("type");
			List<JsonElement> out = new ArrayList<>();
			for (JsonObject p : Community.allPages(req.store)) {
				if (!type.equals(str(p, "type")) || !contains(str(p, "name"), req.q("name"))) continue;
				JsonObject src = "event".equals(type) ? req.store.find("events", str(p, "source_id")) : "venue".equals(type) ? req.store.find("venues", str(p, "source_id")) : p;
				if (src != null && !stylesMatch(req.q("music_styles"), src)) continue;
				if (src != null && !near(req, src)) continue;
				if ("event".equals(type) && src != null) {
					if (!empty(req.q("date_since")) && String.valueOf(str(src, "end")).compareTo(req.q("date_since")) < 0) continue;
					if ("true".equals(req.q("has_live_stream")) && !src.has("live_streams") && !Boolean.TRUE.equals(Accounts.bool(src, "has_live_stream"))) continue;
				}
				out.add(Community.pageOut(req, p));
			}
			return MainApi.paged(req, out, Math.max(1, req.qInt("page", 1)), 20);
		});
		r.on("POST /rest-api/v2/search/universal", Search::universal);
		r.on("GET /rest-api/v2/search/presets", req -> {
			JsonObject p = req.store.object("search_presets");
			JsonObject o = obj("highlighted_music_styles", new JsonArray(), "filter_presets", new JsonArray(), "tags", new JsonArray(), "date_presets", new JsonArray());
			for (java.util.Map.Entry<String, JsonElement> e : p.entrySet()) o.add(e.getKey(), e.getValue());
			return o;
		});
	}

	static boolean contains(String hay, String q) {
		return empty(q) || (hay != null && hay.toLowerCase().contains(q.trim().toLowerCase()));
	}

	/** True when the item has one of the comma-separated styles (or none were asked). */
	static boolean stylesMatch(String styles, JsonObject item) {
		if (empty(styles)) return true;
		List<String> want = Arrays.asList(styles.split("[,+]"));
		for (String m : styleKeys(item))
			if (want.contains(m)) return true;
		return false;
	}

	/** The item's music style keys: events and venues list them as keys, pages as {"key","name","uuid"} (Page.MusicStyle). */
	static List<String> styleKeys(JsonObject item) {
		List<String> keys = new ArrayList<>();
		if (item.has("music_styles"))
			for (JsonElement m : item.getAsJsonArray("music_styles")) keys.add(m.isJsonObject() ? str(m.getAsJsonObject(), "key") : m.getAsString());
		return keys;
	}

	/** An artist page as the older artist screens read it (ArtistNew, Artist): its id and its music styles by key. */
	static JsonObject artist(Http.Req req, JsonObject page) {
		JsonObject o = Community.pageOut(req, page);
		o.add("id", page.get("source_id"));
		o.add("music_styles", Http.GSON.toJsonTree(styleKeys(page)));
		return o;
	}

	static double[] latLon(JsonObject o) {
		for (String f : new String[]{"location", "address"})
			if (o.has(f) && o.get(f).isJsonObject()) {
				JsonObject l = o.getAsJsonObject(f);
				JsonElement la = l.has("lat") ? l.get("lat") : l.get("latitude"), lo = l.has("lon") ? l.get("lon") : l.get("longitude");
				if (la != null && lo != null && !la.isJsonNull() && !lo.isJsonNull()) return new double[]{la.getAsDouble(), lo.getAsDouble()};
			}
		return null;
	}

	static double km(double la1, double lo1, double la2, double lo2) {
		double dl = Math.toRadians(la2 - la1), dn = Math.toRadians(lo2 - lo1);
		double a = Math.sin(dl / 2) * Math.sin(dl / 2) + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.sin(dn / 2) * Math.sin(dn / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Within "distance" km of latitude/longitude when those are sent (items without a place pass). */
	static boolean near(Http.Req req, JsonObject item) {
		String la = req.q("latitude"), lo = req.q("longitude"), d = req.q("distance");
		if (empty(la) || empty(lo) || empty(d)) return true;
		double[] p = latLon(item);
		try {
			return p == null || km(Double.parseDouble(la), Double.parseDouble(lo), p[0], p[1]) <= Double.parseDouble(d);
		} catch (NumberFormatException e) {
			return true;
		}
	}

	static boolean eventMatches(Http.Req req, JsonObject e, String name) {
		JsonObject venue = e.has("venue") && e.get("venue").isJsonObject() ? e.getAsJsonObject("venue") : new JsonObject();
		if (!contains(str(e, "name"), name) && !contains(str(venue, "name"), name)) return false;
		if (!empty(req.q("category")) && !req.q("category").equals(str(e, "category"))) return false;
		if (!stylesMatch(req.q("music_styles"), e)) return false;
		if (!empty(req.q("location_name")) && empty(req.q("latitude")) && !contains(str(venue, "city"), req.q("location_name"))) return false;
		if (!near(req, e)) return false;
		if ("true".equals(req.q("has_live_stream")) && !e.has("live_streams") && !Boolean.TRUE.equals(Accounts.bool(e, "has_live_stream"))) return false;
		String date = req.q("date");
		if (!empty(date) && date.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
			String day = date.substring(0, 10);
			String s = String.valueOf(str(e, "start")), en = str(e, "end") == null ? s : str(e, "end");
			if (en.substring(0, Math.min(10, en.length())).compareTo(day) < 0 || s.substring(0, Math.min(10, s.length())).compareTo(day) > 0) return false;
		}
		return true;
	}

	/** SearchFilter body: types, phrase, music styles, tags, place and dates; results as SearchResult. */
	static Object universal(Http.Req req) {
		JsonObject f = req.obj();
		String phrase = str(f, "search_phrase");
		List<String> types = strings(f, "types");
		List<JsonElement> out = new ArrayList<>();
		Store.User me = req.user();
		if (types.isEmpty() || types.contains("event"))
			for (JsonElement e : req.store.list("events")) {
				JsonObject eo = e.getAsJsonObject();
				JsonObject venue = eo.has("venue") && eo.get("venue").isJsonObject() ? eo.getAsJsonObject("venue") : new JsonObject();
				if (!filterMatches(f, eo)) continue;
				String s = String.valueOf(str(eo, "start")), en = str(eo, "end") == null ? s : str(eo, "end");
				JsonObject res = obj("uuid", Community.eventPage(eo).get("uuid").getAsString(), "source_id", eo.get("id").getAsInt(), "type", "event",
						"name", str(eo, "name"), "venue", str(venue, "name"), "thumbnail", str(eo, "photo"), "start", str(eo, "start"), "end", str(eo, "end"),
						"start_day", s.substring(0, Math.min(10, s.length())), "end_day", en.substring(0, Math.min(10, en.length())),
						"is_liked", me != null && me.marks(Events.INTERESTED).contains(str(eo, "id")),
						"main_music_style", eo.has("music_styles") && eo.getAsJsonArray("music_styles").size() > 0 ? eo.getAsJsonArray("music_styles").get(0).getAsString() : null);
				res.add("location", eo.get("address"));
				out.add(res);
			}
		for (String type : new String[]{"venue", "artist", "user"}) {
			if (!types.isEmpty() ? !types.contains(type) : empty(phrase)) continue;
			for (JsonObject p : Community.allPages(req.store))
				if (type.equals(str(p, "type")) && contains(str(p, "name"), phrase))
					out.add(obj("uuid", str(p, "uuid"), "source_id", p.get("source_id"), "type", type, "name", str(p, "name"), "thumbnail", str(p, "photo"),
							"is_liked", me != null && me.marks(Community.FOLLOWED).contains(str(p, "uuid"))));
		}
		if (types.contains("tickets")) {
			// the shop's products, one result per event holding its products that match; the phrase
			// matches the products, the other filters their event
			java.util.Map<String, JsonArray> byEvent = new java.util.LinkedHashMap<>();
			for (JsonElement e : req.store.list(Shop.PRODUCTS)) {
				JsonObject p = e.getAsJsonObject();
				if (!empty(phrase) && !Shop.matches(p, phrase.trim())) continue;
				byEvent.computeIfAbsent(str(p, "event_id"), k -> new JsonArray()).add(Shop.product(p));
			}
			JsonObject eventFilter = f.deepCopy();
			eventFilter.remove("search_phrase");
			for (java.util.Map.Entry<String, JsonArray> en : byEvent.entrySet()) {
				JsonObject eo = req.store.find("events", en.getKey());
				if (eo == null || !filterMatches(eventFilter, eo)) continue;
				JsonObject res = obj("uuid", Community.eventPage(eo).get("uuid").getAsString(), "source_id", eo.get("id").getAsInt(), "type", "event",
						"name", str(eo, "name"), "thumbnail", str(eo, "photo"), "start", str(eo, "start"), "end", str(eo, "end"));
				res.add("products", en.getValue());
				out.add(res);
			}
		}
		JsonObject o = MainApi.paged(req, out, Math.max(1, req.qInt("page", 1)), 20);
		o.add("did_you_mean", null);
		return o;
	}

	/** Whether an event passes a SearchFilter body: event ids, phrase, music styles, tags, dates, distance from the location. */
	static boolean filterMatches(JsonObject f, JsonObject eo) {
		String phrase = str(f, "search_phrase");
		List<String> styles = strings(f, "music_styles"), tags = strings(f, "tags"), ids = strings(f, "event_ids");
		String from = str(f, "date_from"), to = str(f, "date_to");
		Double dist = f.has("distance") && !f.get("distance").isJsonNull() ? f.get("distance").getAsDouble() : null;
		double[] at = f.has("location") && f.get("location").isJsonObject() ? latLon(obj("location", f.get("location"))) : null;
		JsonObject venue = eo.has("venue") && eo.get("venue").isJsonObject() ? eo.getAsJsonObject("venue") : new JsonObject();
		if (!ids.isEmpty() && !ids.contains(str(eo, "id"))) return false;
		if (!contains(str(eo, "name"), phrase) && !contains(str(venue, "name"), phrase) && !contains(str(venue, "city"), phrase)) return false;
		if (!styles.isEmpty() && !stylesMatch(String.join(",", styles), eo)) return false;
		if (!tags.isEmpty()) {
			boolean t = false;
			if (eo.has("tags")) for (JsonElement x : eo.getAsJsonArray("tags")) t |= tags.contains(str(x.getAsJsonObject(), "key"));
			if (!t) return false;
		}
		// the app sends "yyyy-MM-dd HH:mm:ss", the data file has "yyyy-MM-ddTHH:mm:ss"
		String s = String.valueOf(str(eo, "start")).replace('T', ' '), en = str(eo, "end") == null ? s : str(eo, "end").replace('T', ' ');
		if (!empty(from) && en.compareTo(from.replace('T', ' ')) < 0) return false;
		if (!empty(to) && s.compareTo(to.replace('T', ' ')) > 0) return false;
		double[] p = latLon(eo);
		// the app sends no distance as 0 or less
		return dist == null || dist <= 0 || at == null || p == null || km(at[0], at[1], p[0], p[1]) <= dist;
	}

	static List<String> strings(JsonObject o, String f) {
		List<String> l = new ArrayList<>();
		if (o.has(f) && o.get(f).isJsonArray()) for (JsonElement e : o.getAsJsonArray(f)) if (!e.isJsonNull()) l.add(e.getAsString());
		return l;
	}

	private Search() {
	}
}
