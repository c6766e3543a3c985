/*
 * Replaces the main API's event endpoints: event details, visitors, related events, attending status,
 * sponsors, map POIs, photos, movies, reviews, "going" (check-in) and "interested" (follow), performance
 * likes, the statuses feed, and the discover screens (highlighted, greetings, curated, venues, my events).
 * Data file keys read: "events" (Event objects, times as "yyyy-MM-ddTHH:mm:ss"; server-side extras: "related": [{"type","id"}],
 * "event_group", "curated": [keys]), "venues", "sponsors" / "pois" / "photos" / "movies" / "reviews"
 * (each item with "event_id"), "highlighted" ({"highlighted_objects": [event ids], "sections": [{"id",
 * "title","subtitle","scrollable_lists": [{"id","title","subtitle","event_ids"}],"tile_lists": [Tile]}]}),
 * "curated" ([{"key","name","short_name","subtitle","lazy","shuffle","show_highlighted_objects",
 * "event_ids"}]), "greetings" ({language: "text with {name}"}).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import static stubserver.Accounts.bool;
import static stubserver.Accounts.str;
import static stubserver.MainApi.empty;
import static stubserver.MainApi.obj;

final class Events {
	static final String GOING = "going_events", INTERESTED = "interested_events", VENUES = "interested_venues",
			PERFORMANCES = "liked_performances", ARTISTS = "followed_artists";

	static void routes(Http.Router r) {
		r.on("GET /rest-api/v3/events/{id}", req -> full(req, event(req, req.p("id")), req.user()));
		r.on("GET /rest-api/v2/events/{id}/visitors", Events::visitors);
		r.on("GET /rest-api/v1/events/{id}/related", req -> {
			JsonObject e = event(req, req.p("id"));
			List<JsonElement> out = new ArrayList<>();
			if (e.has("related"))
				for (JsonElement x : e.getAsJsonArray("related")) {
					JsonObject rel = req.store.find("events", str(x.getAsJsonObject(), "id"));
					if (rel != null) out.add(obj("type", str(x.getAsJsonObject(), "type"), "event", highlight(req, rel)));
				}
			return MainApi.paged(req, out, 1, Math.max(1, out.size()));
		});
		r.on("GET /rest-api/v1/events/{id}/attending_status", req -> {
			Store.User u = req.me();
			String id = str(event(req, req.p("id")), "id");
			return obj("attending", u.marks(GOING).contains(id), "following", u.marks(INTERESTED).contains(id));
		});
		r.on("GET /rest-api/v1/events/{id}/sponsors", req -> {
			List<JsonObject> l = req.store.where("sponsors", "event_id", str(event(req, req.p("id")), "id"));
			return MainApi.paged(req, l, 1, Math.max(1, l.size()));
		});
		r.on("GET /rest-api/v1/events/{id}/map/pois", req -> {
			JsonArray a = new JsonArray();
			req.store.where("pois", "event_id", str(event(req, req.p("id")), "id")).forEach(a::add);
			return obj("data", a);
		});
		r.on("GET /rest-api/v3/photos/events/{id}", req -> {
			List<JsonObject> l = photos(req, "event_id", str(event(req, req.p("id")), "id"));
			return MainApi.paged(req, l, Math.max(1, req.qInt("page", 1)), 20);
		});
		r.on("GET /rest-api/v1/events/{id}/instagram-photos/{page}", req ->
				MainApi.paged(req, new ArrayList<JsonObject>(), 1, 20));
		r.on("GET /rest-api/v1/movies/event/{id}", req -> {
			List<JsonObject> l = new ArrayList<>();
			Store.User u = req.user();
			for (JsonObject m : req.store.where("movies", "event_id", str(event(req, req.p("id")), "id"))) {
				JsonObject c = m.deepCopy();
				c.addProperty("likes", likes(req.store, "liked_movies", str(m, "id")) + intOf(m, "likes"));
				l.add(c);
			}
			return MainApi.paged(req, l, Math.max(1, req.qInt("page", 1)), 20);
		});
		likeRoutes(r, "/rest-api/v1/movies/{id}/like", "movies", "liked_movies");
		likeRoutes(r, "/rest-api/v1/photos/{id}/like", "photos", "liked_photos");
		r.on("DELETE /rest-api/v1/photos/{id}", req -> {
			Store.User u = req.me();
			JsonObject p = req.store.find("photos", req.p("id"));
			if (p == null) throw Http.fail(404, "Not found.");
			if (!String.valueOf(u.id).equals(str(p, "user_id"))) throw Http.fail(403, "You do not have permission to perform this action.");
			req.store.remove("photos", req.p("id"));
			return null;
		});

		// reviews
		r.on("GET /rest-api/v1/events/{event}/reviews", Events::reviews);
		r.on("POST /rest-api/v1/events/{event}/reviews", req -> saveReview(req, null));
		r.on("PUT /rest-api/v1/events/{event}/reviews/{review}", req -> saveReview(req, req.p("review")));
		r.on("DELETE /rest-api/v1/events/{event}/reviews/{review}", req -> {
			JsonObject rv = ownReview(req);
			req.store.remove("reviews", str(rv, "id"));
			return null;
		});
		r.on("PUT /rest-api/v1/events/{event}/reviews/{id}/like", req -> reviewLike(req, true));
		r.on("DELETE /rest-api/v1/events/{event}/reviews/{id}/like", req -> reviewLike(req, false));
		r.on("GET /rest-api/v1/events/{event}/reviews/event_group", req -> group(req, false));
		r.on("GET /rest-api/v1/events/{event}/reviews/event_group/overview", req -> group(req, true));
		r.on("POST /rest-api/v1/events/{event}/report_timetable", req -> {
			Store.User u = req.user();
			JsonObject rep = req.obj().deepCopy();
			rep.addProperty("event_id", str(event(req, req.p("event")), "id"));
			rep.addProperty("user_id", u == null ? null : u.id);
			rep.addProperty("created_at", Store.now());
			req.store.list("timetable_reports").add(rep);
			return null;
		});

		// going / interested / likes (loopj)
		r.on("POST /api/v1/check_in", req -> {
			Store.User u = req.me();
			JsonObject b = req.obj();
			if (b.has("event") && !b.get("event").isJsonNull()) {
				String id = str(event(req, str(b, "event")), "id");
				mark(u, GOING, id, !Boolean.FALSE.equals(bool(b, "is_check_in")));
			} else if (b.has("venue") && !b.get("venue").isJsonNull()) {
				JsonObject v = req.store.find("venues", str(b, "venue"));
				if (v == null) throw Http.fail(404, "Not found.");
				mark(u, "checked_in_venues", str(v, "id"), true);
			} else throw Http.fieldError("event", "field_required");
			return obj("status", 1);
		});
		r.on("POST /api/v1/event/check_out", req -> {
			Store.User u = req.me();
			JsonObject b = req.obj();
			String id = b.has("event") ? str(b, "event") : str(b, "id");
			mark(u, GOING, str(event(req, id), "id"), false);
			return obj("status", 1);
		});
		r.on("DELETE /rest-api/v1/venues/{id}/check_in", req -> {
			mark(req.me(), "checked_in_venues", req.p("id"), false);
			return null;
		});
		r.on("POST /rest-api/v1/{kind}/{id}/check_in", req -> {
			Store.User u = req.me();
			if ("events".equals(req.p("kind"))) mark(u, GOING, str(event(req, req.p("id")), "id"), true);
			else if ("venues".equals(req.p("kind"))) mark(u, "checked_in_venues", req.p("id"), true);
			else throw Http.fail(404, "Not found.");
			return obj("status", 1);
		});
		r.on("POST /api/v1/followers/follow", req -> follow(req, true));
		r.on("POST /api/v1/followers/unfollow", req -> follow(req, false));
		r.on("PUT /rest-api/v1/events/{e}/performances/{p}/like", req -> {
			mark(req.me(), PERFORMANCES, performance(req).get("id").getAsString(), true);
			return obj("status", 1);
		});
		r.on("PUT /rest-api/v1/events/{e}/performances/{p}/unlike", req -> {
			mark(req.me(), PERFORMANCES, performance(req).get("id").getAsString(), false);
			return obj("status", 1);
		});
		r.on("GET /rest-api/v1/users/me/statuses", Events::statuses);

		// discover
		r.on("GET /rest-api/v4/events/highlighted", Events::highlighted);
		r.on("GET /rest-api/v1/events/me/calendar", req -> {
			// a guest's Discover asks too (its row is a placeholder): no events
			Store.User u = req.user();
			JsonObject o = new JsonObject();
			o.add("my_events", u == null ? new JsonArray() : myEvents(req, u));
			o.add("interested_event_ids", Http.GSON.toJsonTree(u == null ? new ArrayList<String>() : u.marks(INTERESTED)));
			o.addProperty("server_time", Store.now());
			return o;
		});
		r.on("GET /rest-api/v1/users/me/greetings", req -> {
			Store.User u = req.user();
			JsonObject g = req.store.object("greetings");
			String lang = empty(req.q("language")) ? "en" : req.q("language");
			JsonElement t = g.has(lang) ? g.get(lang) : g.get("en");
			String text = t == null ? "" : t.getAsString();
			String name = u == null ? "" : (empty(u.str("first_name")) ? u.name() : u.str("first_name"));
			// the name is the part of the text the app shows highlighted
			return obj("text", text.replace("{name}", name).replaceAll("\\s+([,!.])", "$1").trim(), "deeplink", str(g, "deeplink"),
					"highlighted", empty(name) ? new String[0] : new String[]{name});
		});
		r.on("GET /rest-api/v1/recommender/curated", req -> {
			JsonArray sections = new JsonArray();
			for (JsonElement c : req.store.list("curated")) {
				JsonObject s = c.getAsJsonObject().deepCopy();
				s.remove("event_ids");
				JsonArray evs = new JsonArray();
				if (!Boolean.TRUE.equals(bool(s, "lazy")))
					for (JsonObject e : curatedEvents(req, c.getAsJsonObject())) evs.add(highlight(req, e));
				s.add("events", evs);
				sections.add(s);
			}
			return obj("results", sections, "server_time", Store.now());
		});
		r.on("POST /rest-api/v1/recommender/curated/{key}", req -> {
			JsonObject c = curated(req, req.p("key"));
			List<JsonObject> evs = curatedEvents(req, c);
			evs.removeIf(e -> !Search.filterMatches(req.obj(), e));
			JsonObject o = MainApi.paged(req, highlights(req, evs), Math.max(1, req.qInt("page", 1)), 20);
			o.add("title", c.get("name"));
			o.add("shuffle", c.get("shuffle"));
			return o;
		});
		r.on("GET /rest-api/v2/events/curated/{id}", req -> {
			JsonObject c = curated(req, req.p("id"));
			List<JsonElement> all = highlights(req, curatedEvents(req, c));
			int page = Math.max(1, req.qInt("page", 1));
			JsonObject pg = MainApi.paged(req, all, page, 20);
			JsonObject o = obj("key", str(c, "key"), "title", str(c, "name"), "subtitle", str(c, "subtitle"), "page", page,
					"show_highlighted_objects", bool(c, "show_highlighted_objects"));
			o.add("id", c.get("id"));
			o.add("events", pg.get("results"));
			JsonArray hl = new JsonArray();
			if (page == 1 && !all.isEmpty()) hl.add(promoted(all.get(0)));
			o.add("highlighted_objects", hl);
			return o;
		});
		r.on("GET /rest-api/v1/recommender/venues", req -> {
			List<JsonElement> out = new ArrayList<>();
			for (JsonElement v : req.store.list("venues")) {
				JsonObject vo = v.getAsJsonObject();
				List<JsonObject> evs = venueEvents(req, vo);
				if (evs.isEmpty()) continue;
				JsonObject h = obj("uuid", venueUuid(vo), "name", str(vo, "name"), "thumbnail", str(vo, "photo"), "lazy", true, "shuffle", false);
				h.add("location", vo.has("address") ? vo.get("address") : obj("city", str(vo, "city"), "country", str(vo, "country")));
				h.add("events", new JsonArray());
				out.add(h);
			}
			return MainApi.paged(req, out, Math.max(1, req.qInt("page", 1)), 10);
		});
		r.on("POST /rest-api/v1/recommender/venues/{uuid}", req -> {
			JsonObject v = null;
			for (JsonElement x : req.store.list("venues"))
				if (req.p("uuid").equals(venueUuid(x.getAsJsonObject()))) v = x.getAsJsonObject();
			if (v == null) throw Http.fail(404, "Not found.");
			List<JsonObject> evs = venueEvents(req, v);
			evs.removeIf(e -> !Search.filterMatches(req.obj(), e));
			JsonObject o = MainApi.paged(req, highlights(req, evs), Math.max(1, req.qInt("page", 1)), 20);
			o.addProperty("title", str(v, "name"));
			return o;
		});

		// people (loopj)
		r.on("POST /rest-api/v1/profiles/{id}/follow", req -> followProfile(req, true));
		r.on("POST /rest-api/v1/profiles/{id}/unfollow", req -> followProfile(req, false));
		r.on("GET /rest-api/v1/profiles/{id}", req -> {
			Store.User o = req.store.userById(req.p("id"));
			if (o == null) throw Http.fail(404, "Not found.");
			return profile(req, o);
		});
		r.on("GET /rest-api/v1/users/me/followed_profiles", req -> {
			Store.User u = req.me();
			List<JsonElement> out = new ArrayList<>();
			for (String id : u.marks("followed_profiles")) {
				Store.User o = req.store.userById(id);
				if (o != null) out.add(profile(req, o));
			}
			return MainApi.paged(req, out, 1, Math.max(1, out.size()));
		});
	}

	// ---- helpers ----

	/** The event with this id or permalink; 404 otherwise. */
	static JsonObject event(Http.Req req, String idOrPermalink) {
		JsonObject e = req.store.find("events", idOrPermalink);
		if (e == null) throw Http.fail(404, "Not found.");
		return e;
	}

	static JsonObject performance(Http.Req req) {
		JsonObject e = event(req, req.p("e"));
		for (JsonElement p : req.store.list("performances"))
			if (Store.eq(p.getAsJsonObject(), "id", req.p("p"))) return p.getAsJsonObject();
		for (JsonObject p : performances(e))
			if (Store.eq(p, "id", req.p("p"))) return p;
		throw Http.fail(404, "Not found.");
	}

	/** The event's performances: its plans and those under its "performances" areas. */
	static List<JsonObject> performances(JsonObject e) {
		List<JsonObject> out = new ArrayList<>();
		if (e.has("performances_plans"))
			for (JsonElement p : e.getAsJsonArray("performances_plans")) out.add(p.getAsJsonObject());
		if (e.has("performances"))
			for (JsonElement a : e.getAsJsonObject("performances").getAsJsonArray("areas"))
				for (JsonElement p : a.getAsJsonObject().getAsJsonArray("performances")) out.add(p.getAsJsonObject());
		return out;
	}

	static int intOf(JsonObject o, String f) {
		JsonElement e = o.get(f);
		return e == null || e.isJsonNull() ? 0 : e.getAsInt();
	}

	/** Adds or removes id in the user's set and logs the change for the statuses feed. */
	static void mark(Store.User u, String set, String id, boolean on) {
		boolean changed = on ? u.marks(set).add(id) : u.marks(set).remove(id);
		if (!changed) return;
		JsonArray log = u.data.has("status_log") ? u.data.getAsJsonArray("status_log") : new JsonArray();
		u.data.add("status_log", log);
		log.add(obj("t", Store.now(), "set", set, "id", id, "on", on));
	}

	/** How many users have id in their set. */
	static int likes(Store store, String set, String id) {
		int n = 0;
		for (Store.User u : store.users())
			if (u.marks(set).contains(id)) n++;
		return n;
	}

	static void likeRoutes(Http.Router r, String path, String list, String set) {
		r.on("POST " + path, req -> {
			if (req.store.find(list, req.p("id")) == null) throw Http.fail(404, "Not found.");
			req.me().marks(set).add(req.p("id"));
			return null;
		});
		r.on("DELETE " + path, req -> {
			if (req.store.find(list, req.p("id")) == null) throw Http.fail(404, "Not found.");
			req.me().marks(set).remove(req.p("id"));
			return null;
		});
	}

	/** Photos whose field equals value, with likes and the user's like. */
	static List<JsonObject> photos(Http.Req req, String field, String value) {
		Store.User u = req.user();
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject p : req.store.where("photos", field, value)) {
			JsonObject c = p.deepCopy();
			c.addProperty("likes", likes(req.store, "liked_photos", str(p, "id")) + intOf(p, "likes"));
			c.addProperty("user_like", u != null && u.marks("liked_photos").contains(str(p, "id")));
			out.add(c);
		}
		return out;
	}

	static String venueUuid(JsonObject v) {
		return v.has("uuid") ? str(v, "uuid") : "venue-" + str(v, "id");
	}

	static List<JsonObject> venueEvents(Http.Req req, JsonObject v) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : req.store.list("events")) {
			JsonObject eo = e.getAsJsonObject();
			if (eo.has("venue") && eo.get("venue").isJsonObject() && Store.eq(eo.getAsJsonObject("venue"), "id", str(v, "id"))) out.add(eo);
		}
		out.sort(Comparator.comparing(x -> String.valueOf(str(x, "start"))));
		return out;
	}

	/** The full Event for u: stored fields plus the computed counts and the user's own flags. */
	static JsonObject full(Http.Req req, JsonObject e, Store.User u) {
		JsonObject o = e.deepCopy();
		String id = str(e, "id");
		o.remove("related");
		// Event and Performance read their times as "yyyy-MM-dd HH:mm:ss"
		List<JsonObject> timed = performances(o);
		timed.add(o);
		for (JsonObject x : timed)
			for (String f : new String[]{"start", "end"})
				if (x.has(f) && !x.get(f).isJsonNull()) x.addProperty(f, str(x, f).replace('T', ' '));
		o.addProperty("visitors_count", likes(req.store, GOING, id));
		o.addProperty("is_user_checked_in", u != null && u.marks(GOING).contains(id));
		o.addProperty("is_followed", u != null && u.marks(INTERESTED).contains(id));
		List<JsonObject> rv = req.store.where("reviews", "event_id", id);
		o.addProperty("reviews_count", rv.size());
		o.add("overall_rating", rv.isEmpty() ? null : Http.GSON.toJsonTree(average(rv)));
		boolean reviewed = false;
		for (JsonObject x : rv)
			if (u != null && String.valueOf(u.id).equals(str(x, "user_id"))) reviewed = true;
		o.addProperty("is_already_reviewed", reviewed);
		o.addProperty("photos_count", req.store.where("photos", "event_id", id).size());
		return o;
	}

	/** Mean of the reviews' "recommend" ratings (0-10), rounded to one decimal. */
	static float average(List<JsonObject> reviews) {
		float sum = 0;
		int n = 0;
		for (JsonObject r : reviews) {
			JsonObject ra = r.has("ratings") && r.get("ratings").isJsonObject() ? r.getAsJsonObject("ratings") : r;
			if (ra.has("recommend") && !ra.get("recommend").isJsonNull()) {
				sum += ra.get("recommend").getAsFloat();
				n++;
			}
		}
		return n == 0 ? 0 : Math.round(sum / n * 10) / 10f;
	}

	/** The EventHighlighted form of a stored event. */
	static JsonObject highlight(Http.Req req, JsonObject e) {
		String id = str(e, "id");
		JsonObject venue = e.has("venue") && e.get("venue").isJsonObject() ? e.getAsJsonObject("venue") : new JsonObject();
		JsonObject h = obj("id", e.get("id").getAsInt(), "name", str(e, "name"),
				"photo", str(e, "photo"), "cover_photo", e.has("cover_photo") ? str(e, "cover_photo") : str(e, "photo"),
				"thumbnail", e.has("thumbnail") ? str(e, "thumbnail") : str(e, "photo"),
				"venue", str(venue, "name"), "start", str(e, "start"), "end", str(e, "end"),
				"visitors_count", likes(req.store, GOING, id), "followers_count", likes(req.store, INTERESTED, id),
				"deeplink", "beappic://event/" + id, "is_cancelled", Boolean.TRUE.equals(bool(e, "is_cancelled")));
		JsonObject loc = e.has("address") && e.get("address").isJsonObject() ? e.getAsJsonObject("address").deepCopy() : new JsonObject();
		if (!loc.has("city") && venue.has("city")) loc.add("city", venue.get("city"));
		loc.addProperty("venue_name", str(venue, "name"));
		h.add("location", loc);
		if (e.has("ui")) h.add("ui", e.get("ui"));
		return h;
	}

	/** A highlighted object (a promoted item, shown as an ad): an event's highlight with its type; plain events have none. */
	static JsonObject promoted(JsonElement h) {
		JsonObject c = h.getAsJsonObject().deepCopy();
		c.addProperty("type", "event");
		return c;
	}

	static List<JsonElement> highlights(Http.Req req, List<JsonObject> events) {
		List<JsonElement> out = new ArrayList<>();
		for (JsonObject e : events) out.add(highlight(req, e));
		return out;
	}

	static JsonArray myEvents(Http.Req req, Store.User u) {
		List<JsonObject> evs = new ArrayList<>();
		for (JsonElement e : req.store.list("events")) {
			String id = str(e.getAsJsonObject(), "id");
			if (u.marks(GOING).contains(id) || u.marks(INTERESTED).contains(id)) evs.add(e.getAsJsonObject());
		}
		evs.sort(Comparator.comparing(x -> String.valueOf(str(x, "start"))));
		JsonArray a = new JsonArray();
		highlights(req, evs).forEach(a::add);
		return a;
	}

	static Object highlighted(Http.Req req) {
		Store.User u = req.user();
		JsonObject hl = req.store.object("highlighted");
		JsonObject o = new JsonObject();
		JsonArray promoted = new JsonArray();
		eventsByIds(req, hl.get("highlighted_objects")).forEach(h -> promoted.add(promoted(h)));
		o.add("highlighted_objects", promoted);
		JsonArray sections = new JsonArray();
		if (hl.has("sections"))
			for (JsonElement s : hl.getAsJsonArray("sections")) {
				JsonObject sc = s.getAsJsonObject().deepCopy();
				JsonArray lists = new JsonArray();
				if (sc.has("scrollable_lists"))
					for (JsonElement l : sc.getAsJsonArray("scrollable_lists")) {
						JsonObject lc = l.getAsJsonObject().deepCopy();
						lc.add("events", eventsByIds(req, lc.remove("event_ids")));
						lists.add(lc);
					}
				sc.add("scrollable_lists", lists);
				if (!sc.has("tile_lists")) sc.add("tile_lists", new JsonArray());
				sections.add(sc);
			}
		o.add("sections", sections);
		o.add("scrollable_lists", new JsonArray());
		o.add("my_events", u == null ? new JsonArray() : myEvents(req, u));
		o.add("interested_event_ids", Http.GSON.toJsonTree(u == null ? new ArrayList<String>() : u.marks(INTERESTED)));
		// recommended: upcoming events sharing a music style the user rated above 0
		JsonArray rec = new JsonArray();
		Set<String> liked = new java.util.HashSet<>();
		if (u != null) {
			JsonObject prefs = Accounts.settings(u).getAsJsonObject("preferences");
			if (prefs != null)
				for (java.util.Map.Entry<String, JsonElement> p : prefs.entrySet())
					if (!p.getValue().isJsonNull() && p.getValue().getAsInt() > 0) liked.add(p.getKey());
		}
		for (JsonElement e : req.store.list("events")) {
			JsonObject eo = e.getAsJsonObject();
			if (eo.has("music_styles"))
				for (JsonElement m : eo.getAsJsonArray("music_styles"))
					if (liked.contains(m.getAsString())) {
						rec.add(highlight(req, eo));
						break;
					}
		}
		o.add("recommended_events", rec);
		o.addProperty("recommendations_available", rec.size() > 0);
		o.addProperty("server_time", Store.now());
		return o;
	}

	static JsonArray eventsByIds(Http.Req req, JsonElement ids) {
		JsonArray a = new JsonArray();
		if (ids != null && ids.isJsonArray())
			for (JsonElement id : ids.getAsJsonArray()) {
				JsonObject e = req.store.find("events", id.getAsString());
				if (e != null) a.add(highlight(req, e));
			}
		return a;
	}

	static JsonObject curated(Http.Req req, String key) {
		for (JsonElement c : req.store.list("curated"))
			if (key.equals(str(c.getAsJsonObject(), "key")) || key.equals(str(c.getAsJsonObject(), "id"))) return c.getAsJsonObject();
		throw Http.fail(404, "Not found.");
	}

	/** A curated list's events: its "event_ids", else the events whose "curated" names its key. */
	static List<JsonObject> curatedEvents(Http.Req req, JsonObject c) {
		List<JsonObject> out = new ArrayList<>();
		if (c.has("event_ids")) {
			for (JsonElement id : c.getAsJsonArray("event_ids")) {
				JsonObject e = req.store.find("events", id.getAsString());
				if (e != null) out.add(e);
			}
			return out;
		}
		for (JsonElement e : req.store.list("events")) {
			JsonObject eo = e.getAsJsonObject();
			if (eo.has("curated"))
				for (JsonElement k : eo.getAsJsonArray("curated"))
					if (k.getAsString().equals(str(c, "key"))) out.add(eo);
		}
		return out;
	}

	static Object visitors(Http.Req req) {
		JsonObject e = event(req, req.p("id"));
		Store.User me = req.user();
		String id = str(e, "id");
		String gender = req.q("gender"), intention = req.q("visiting_intention");
		int ageMin = req.qInt("age_min", 0), ageMax = req.qInt("age_max", 0);
		boolean meetUps = "true".equals(req.q("meet_ups_only"));
		List<JsonElement> out = new ArrayList<>();
		int friends = 0;
		for (Store.User u : req.store.users()) {
			if (!u.marks(GOING).contains(id)) continue;
			JsonObject p = profile(req, u);
			if (!empty(gender) && !"both".equals(gender) && !"all".equals(gender)) {
				int g = p.has("gender") && !p.get("gender").isJsonNull() ? p.get("gender").getAsInt() : 0;
				if (("male".equals(gender) || "1".equals(gender)) && g != 1) continue;
				if (("female".equals(gender) || "2".equals(gender)) && g != 2) continue;
			}
			Integer age = age(u.str("birth_date"));
			if (ageMin > 0 && (age == null || age < ageMin)) continue;
			if (ageMax > 0 && (age == null || age > ageMax)) continue;
			JsonObject mp = Accounts.settings(u).getAsJsonObject("meet_up_preferences");
			if (meetUps && (mp == null || !Boolean.TRUE.equals(bool(mp, "is_enabled")))) continue;
			if (!empty(intention) && !"both".equals(intention) && !intention.equals(str(u.data, "visiting_intention_" + id))) continue;
			if (me != null && me.marks("followed_profiles").contains(String.valueOf(u.id))) friends++;
			out.add(p);
		}
		int limit = Math.max(1, req.qInt("limit", 20));
		JsonObject o = MainApi.offset(req, out, limit);
		o.addProperty("friends_count", friends);
		return o;
	}

	static Integer age(String birth) {
		if (empty(birth) || birth.length() < 4) return null;
		try {
			java.time.LocalDate b = birth.length() >= 10 ? java.time.LocalDate.parse(birth.substring(0, 10)) : java.time.LocalDate.of(Integer.parseInt(birth.substring(0, 4)), 1, 1);
			return java.time.Period.between(b, java.time.LocalDate.now()).getYears();
		} catch (RuntimeException ex) {
			return null;
		}
	}

	/** The Profile (PersonBase) form of an account. */
	static JsonObject profile(Http.Req req, Store.User u) {
		Store.User me = req.user();
		JsonObject p = obj("id", u.id, "uuid", u.uuid, "name", u.name(), "first_name", u.str("first_name"), "last_name", u.str("last_name"),
				"thumbnail", u.str("profile_photo"), "photo", u.str("profile_photo"), "full_photo", u.str("profile_photo"),
				"birth_date", u.str("birth_date"), "city", u.str("city"), "country", u.str("country"),
				"description", u.str("tag_line"), "joined_at", u.str("date_joined"),
				"has_placeholder_photo", empty(u.str("profile_photo")),
				"is_followed", me != null && me.marks("followed_profiles").contains(String.valueOf(u.id)),
				"is_friend", me != null && me.marks("followed_profiles").contains(String.valueOf(u.id)) && u.marks("followed_profiles").contains(String.valueOf(me.id)),
				"followers_count", likes(req.store, "followed_profiles", String.valueOf(u.id)));
		p.add("gender", u.info.has("gender") ? u.info.get("gender") : null);
		return p;
	}

	static Object followProfile(Http.Req req, boolean on) {
		Store.User me = req.me();
		Store.User o = req.store.userById(req.p("id"));
		if (o == null) throw Http.fail(404, "Not found.");
		if (o == me) throw Http.error(400, "cannot_follow_yourself");
		boolean was = me.marks("followed_profiles").contains(String.valueOf(o.id));
		if (on) me.marks("followed_profiles").add(String.valueOf(o.id));
		else me.marks("followed_profiles").remove(String.valueOf(o.id));
		if (on && !was) Notifications.add(req.store, o, "friends", me, "started following you", null, "beappic://page/" + me.uuid);
		return obj("status", 1);
	}

	/** loopj follow/unfollow of an event, venue, artist or performance (FollowContract). */
	static Object follow(Http.Req req, boolean on) {
		Store.User u = req.me();
		JsonObject b = req.obj();
		String type = str(b, "object_type"), id = str(b, "object_id");
		if (empty(id)) throw Http.fieldError("object_id", "field_required");
		if ("event".equals(type)) mark(u, INTERESTED, str(event(req, id), "id"), on);
		else if ("venue".equals(type)) mark(u, VENUES, id, on);
		else if ("artist".equals(type)) mark(u, ARTISTS, id, on);
		else if ("performance".equals(type)) mark(u, PERFORMANCES, id, on);
		else if ("profile".equals(type)) {
			req.params.put("id", id);
			return followProfile(req, on);
		} else throw Http.fieldError("object_type", "invalid_choice");
		return obj("status", 1);
	}

	/** Created/deleted ids since last_update (everything current when absent). */
	static Object statuses(Http.Req req) {
		Store.User u = req.me();
		String since = req.q("last_update");
		JsonObject o = new JsonObject();
		o.add("events", obj("attending", changes(u, GOING, since), "interested", changes(u, INTERESTED, since)));
		o.add("venues", obj("interested", changes(u, VENUES, since)));
		o.add("artists", obj("interested", changes(u, ARTISTS, since)));
		JsonObject perf = changes(u, PERFORMANCES, since);
		JsonArray created = new JsonArray();
		for (JsonElement id : perf.getAsJsonArray("created")) {
			JsonObject p = null;
			for (JsonElement e : req.store.list("events")) {
				JsonObject eo = e.getAsJsonObject();
				for (JsonObject x : performances(eo))
					if (Store.eq(x, "id", id.getAsString()))
						p = obj("id", id.getAsInt(), "name", str(x, "name"), "event_id", eo.get("id").getAsInt(),
								"start", str(x, "start"), "photo", x.get("photo"));
			}
			if (p == null) p = obj("id", id.getAsInt());
			created.add(p);
		}
		o.add("performances", obj("interested", obj("created", created, "deleted", perf.get("deleted"))));
		o.addProperty("last_update", Store.now());
		return o;
	}

	static JsonObject changes(Store.User u, String set, String since) {
		JsonArray created = new JsonArray(), deleted = new JsonArray();
		if (empty(since)) {
			for (String id : u.marks(set)) created.add(num(id));
		} else if (u.data.has("status_log")) {
			java.util.Map<String, Boolean> last = new java.util.LinkedHashMap<>();
			for (JsonElement l : u.data.getAsJsonArray("status_log")) {
				JsonObject lo = l.getAsJsonObject();
				if (set.equals(str(lo, "set")) && str(lo, "t").compareTo(since) >= 0) last.put(str(lo, "id"), lo.get("on").getAsBoolean());
			}
			for (java.util.Map.Entry<String, Boolean> e : last.entrySet()) (e.getValue() ? created : deleted).add(num(e.getKey()));
		}
		return obj("created", created, "deleted", deleted);
	}

	static JsonElement num(String id) {
		try {
			return new com.google.gson.JsonPrimitive(Integer.parseInt(id));
		} catch (NumberFormatException e) {
			return new com.google.gson.JsonPrimitive(id);
		}
	}

	// ---- reviews ----

	static JsonObject reviewOut(Http.Req req, JsonObject rv) {
		Store.User me = req.user();
		JsonObject o = rv.deepCopy();
		String id = str(rv, "id");
		Store.User author = req.store.userById(str(rv, "user_id"));
		if (author != null) o.add("profile", profile(req, author));
		o.remove("user_id");
		o.remove("event_id");
		o.addProperty("likes", likes(req.store, "liked_reviews", id));
		o.addProperty("dislikes", likes(req.store, "disliked_reviews", id));
		o.addProperty("is_liked", me != null && me.marks("liked_reviews").contains(id));
		o.addProperty("is_disliked", me != null && me.marks("disliked_reviews").contains(id));
		return o;
	}

	static Object reviews(Http.Req req) {
		String id = str(event(req, req.p("event")), "id");
		Store.User me = req.user();
		List<JsonObject> rv = req.store.where("reviews", "event_id", id);
		// ordering as the app sends it: "-rank", "rank" (the review's rating), "-created_at", "created_at"; newest first by default
		String ordering = empty(req.q("ordering")) ? "-created_at" : req.q("ordering");
		Comparator<JsonObject> by = ordering.contains("likes") ? Comparator.comparingInt(x -> likes(req.store, "liked_reviews", str(x, "id")))
				: ordering.contains("rank") ? Comparator.comparingDouble(x -> average(java.util.Collections.singletonList(x)))
				: Comparator.comparing((JsonObject x) -> String.valueOf(str(x, "created_at")));
		rv.sort(ordering.startsWith("-") ? by.reversed() : by);
		List<JsonElement> out = new ArrayList<>();
		JsonObject mine = null;
		for (JsonObject x : rv) {
			out.add(reviewOut(req, x));
			if (me != null && String.valueOf(me.id).equals(str(x, "user_id"))) mine = reviewOut(req, x);
		}
		JsonObject o = MainApi.paged(req, out, Math.max(1, req.qInt("page", 1)), 20);
		o.add("user_review", mine);
		return o;
	}

	static Object saveReview(Http.Req req, String reviewId) {
		Store.User u = req.me();
		String eid = str(event(req, req.p("event")), "id");
		JsonObject b = req.obj();
		JsonObject rv;
		if (reviewId == null) {
			for (JsonObject x : req.store.where("reviews", "event_id", eid))
				if (String.valueOf(u.id).equals(str(x, "user_id"))) throw new Http.Fail(400, obj("non_field_errors", Games.list("event_is_already_reviewed")));
			rv = obj("id", req.store.nextId(), "event_id", num(eid), "user_id", u.id, "created_at", Store.now());
			req.store.list("reviews").add(rv);
		} else rv = ownReview(req);
		JsonObject ratings = new JsonObject();
		for (String f : new String[]{"recommend", "decoration", "location", "atmosphere", "line_up", "facilities", "logistics", "sound_quality", "price_ticket"})
			if (b.has(f)) ratings.add(f, b.get(f));
		rv.add("ratings", ratings);
		if (b.has("comment")) rv.add("comment", b.get("comment"));
		return reviewOut(req, rv);
	}

	static JsonObject ownReview(Http.Req req) {
		Store.User u = req.me();
		JsonObject rv = req.store.find("reviews", req.p("review") != null ? req.p("review") : req.p("id"));
		if (rv == null) throw Http.fail(404, "Not found.");
		if (!String.valueOf(u.id).equals(str(rv, "user_id"))) throw Http.fail(403, "You do not have permission to perform this action.");
		return rv;
	}

	static Object reviewLike(Http.Req req, boolean like) {
		Store.User u = req.me();
		String id = req.p("id");
		if (req.store.find("reviews", id) == null) throw Http.fail(404, "Not found.");
		if (like) {
			u.marks("liked_reviews").add(id);
			u.marks("disliked_reviews").remove(id);
		} else {
			u.marks("liked_reviews").remove(id);
			u.marks("disliked_reviews").add(id);
		}
		return null;
	}

	/** Reviews of the events in this event's "event_group" (previous editions), per event. */
	static Object group(Http.Req req, boolean overview) {
		JsonObject e = event(req, req.p("event"));
		Store.User u = req.user();
		String group = str(e, "event_group");
		List<JsonElement> out = new ArrayList<>();
		boolean reviewed = false;
		for (JsonElement x : req.store.list("events")) {
			JsonObject xo = x.getAsJsonObject();
			boolean same = xo == e || (group != null && group.equals(str(xo, "event_group")));
			if (!same) continue;
			List<JsonObject> rv = req.store.where("reviews", "event_id", str(xo, "id"));
			for (JsonObject r : rv)
				if (u != null && String.valueOf(u.id).equals(str(r, "user_id")) && xo == e) reviewed = true;
			if (rv.isEmpty()) continue;
			JsonObject ov = new JsonObject();
			for (String f : new String[]{"recommend", "decoration", "location", "atmosphere", "line_up", "facilities", "logistics", "sound_quality", "price_ticket"}) {
				float sum = 0;
				int n = 0;
				for (JsonObject r : rv) {
					JsonObject ra = r.has("ratings") ? r.getAsJsonObject("ratings") : r;
					if (ra.has(f) && !ra.get(f).isJsonNull()) {
						sum += ra.get(f).getAsFloat();
						n++;
					}
				}
				if (n > 0) ov.addProperty(f, Math.round(sum / n * 10) / 10f);
			}
			JsonObject ev = obj("id", xo.get("id").getAsInt(), "name", str(xo, "name"), "start", str(xo, "start"), "end", str(xo, "end"),
					"thumbnail", str(xo, "photo"));
			out.add(obj("event", ev, "overview", ov, "review_count", rv.size()));
			if (overview) break;
		}
		JsonObject o = MainApi.paged(req, out, 1, Math.max(1, out.size()));
		o.addProperty("is_already_reviewed", reviewed);
		return o;
	}

	private Events() {
	}
}
