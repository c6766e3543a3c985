/*
 * Replaces the main API's community endpoints: pages (made from the accounts, the events, the venues
 * and the data file's "pages" of artists/concepts), follows, followers, blocks, page notification
 * settings, socials, the main and page feeds, posts, likes, mutes, pins, comments, replies, polls,
 * post destinations, photo uploads and the own profile photos.
 * Data file keys read: "pages" ([Page objects with "uuid", "type", "source_id", "music_styles": [{"key","name","uuid"}]]), "posts" ([Post objects
 * plus "destination_uuid", "created_by_uuid"; a poll post has content.poll {"uuid","question",
 * "answers": [{"uuid","text"}],"voting_start","voting_end"}]), "comments" ([{"uuid","post_uuid",
 * "parent_uuid","text","created_by_uuid","created_at"}]).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static stubserver.Accounts.bool;
import static stubserver.Accounts.str;
import static stubserver.MainApi.empty;
import static stubserver.MainApi.obj;

final class Community {
	static final String FOLLOWED = "followed_pages", BLOCKED = "blocked_pages";

	static void routes(Http.Router r) {
		// pages
		r.on("GET /rest-api/v1/community/pages/related_to_event/{event_id}", req -> {
			JsonObject e = Events.event(req, req.p("event_id"));
			List<JsonElement> out = new ArrayList<>();
			JsonObject v = e.has("venue") && e.get("venue").isJsonObject() ? req.store.find("venues", str(e.getAsJsonObject("venue"), "id")) : null;
			if (v != null) out.add(pageOut(req, venuePage(v)));
			for (JsonObject p : Events.performances(e))
				for (JsonElement a : req.store.list("pages"))
					if (str(a.getAsJsonObject(), "name") != null && str(a.getAsJsonObject(), "name").equals(str(p, "name")))
						out.add(pageOut(req, a.getAsJsonObject()));
			return MainApi.paged(req, out, 1, Math.max(1, out.size()));
		});
		r.on("GET /rest-api/v1/community/pages/{uuid}", req -> pageOut(req, page(req, req.p("uuid"))));
		r.on("GET /rest-api/v1/community/pages/{type}/{id}", req -> pageOut(req, page(req, req.p("type"), req.p("id"))));
		r.on("POST /rest-api/v1/community/pages/{uuid}/follow", req -> follow(req, page(req, req.p("uuid")), true));
		r.on("DELETE /rest-api/v1/community/pages/{uuid}/follow", req -> follow(req, page(req, req.p("uuid")), false));
		r.on("GET /rest-api/v1/community/pages/{uuid}/followers", req -> followers(req, page(req, req.p("uuid"))));
		r.on("GET /rest-api/v1/community/pages/{type}/{id}/followers", req -> followers(req, page(req, req.p("type"), req.p("id"))));
		r.on("GET /rest-api/v1/community/pages/{uuid}/following", req -> following(req, page(req, req.p("uuid"))));
		r.on("GET /rest-api/v1/community/pages/{type}/{id}/following", req -> following(req, page(req, req.p("type"), req.p("id"))));
		r.on("GET /rest-api/v1/community/pages/{uuid}/livestreams", req -> livestreams(req, page(req, req.p("uuid"))));
		r.on("GET /rest-api/v1/community/pages/{type}/{id}/livestreams", req -> livestreams(req, page(req, req.p("type"), req.p("id"))));
		r.on("GET /rest-api/v1/community/pages/{uuid}/profile_photos", req -> MainApi.offset(req, pagePhotos(req, page(req, req.p("uuid"))), 20));
		r.on("GET /rest-api/v1/community/pages/{uuid}/feed", req -> feed(req, page(req, req.p("uuid"))));
		r.on("GET /rest-api/v1/community/pages/{type}/{id}/feed", req -> feed(req, page(req, req.p("type"), req.p("id"))));
		r.on("GET /rest-api/v1/community/pages/{uuid}/notification_settings", req -> notificationSettings(req.me(), page(req, req.p("uuid"))));
		r.on("PUT /rest-api/v1/community/pages/{uuid}/notification_settings", req -> {
			Store.User u = req.me();
			JsonObject p = page(req, req.p("uuid"));
			Accounts.merge(notificationSettings(u, p), req.obj());
			return null;
		});
		// the app's kinds by name: "{uuid}/{kind}" would tie with "{type}/{id}" above, and the router gives a tie to the first added
		for (String kind : new String[]{"upcoming_events", "past_events"})
			r.on("GET /rest-api/v1/community/pages/{uuid}/" + kind, req -> related(req, page(req, req.p("uuid")), kind));
		r.on("GET /rest-api/v1/community/pages/{type}/{id}/{kind}", req -> related(req, page(req, req.p("type"), req.p("id")), req.p("kind")));
		r.on("POST /rest-api/v1/community/pages/{page}/feed/pin/{post}", req -> pin(req, true));
		r.on("DELETE /rest-api/v1/community/pages/{page}/feed/pin/{post}", req -> pin(req, false));
		r.on("DELETE /rest-api/v1/community/me/followers/{uuid}", req -> {
			Store.User me = req.me();
			Store.User f = req.store.userById(req.p("uuid"));
			if (f == null || !f.marks(FOLLOWED).remove(me.uuid)) throw Http.fail(404, "Not found.");
			return null;
		});
		r.on("GET /rest-api/v1/community/me/statuses", req -> {
			Store.User u = req.me();
			String since = req.q("last_update");
			JsonObject ch = Events.changes(u, FOLLOWED, since);
			JsonArray followed = new JsonArray();
			for (JsonElement id : ch.getAsJsonArray("created")) {
				JsonObject p = findPage(req.store, id.getAsString());
				if (p != null) followed.add(pageOut(req, p));
			}
			return obj("followed", followed, "unfollowed", ch.get("deleted"), "last_update", Store.now());
		});
		r.on("GET /rest-api/v1/community/recent_updates", req -> {
			// pages I follow whose posts changed after last_update (milliseconds)
			Store.User u = req.me();
			long since = req.qInt("last_update", 0) == 0 ? 0 : Long.parseLong(req.q("last_update"));
			List<JsonElement> out = new ArrayList<>();
			for (String uuid : u.marks(FOLLOWED)) {
				JsonObject p = findPage(req.store, uuid);
				if (p == null) continue;
				long updated = 0;
				for (JsonObject post : posts(req.store, p))
					updated = Math.max(updated, millis(str(post, "created_at")));
				if (updated > since)
					out.add(obj("uuid", uuid, "name", str(p, "name"), "photo", str(p, "photo"), "type", str(p, "type"), "updated", updated, "read", 0));
			}
			return MainApi.paged(req, out, 1, Math.max(1, out.size()));
		});
		r.on("GET /rest-api/v1/community/settings/followed_pages", req -> {
			Store.User u = req.me();
			String type = req.q("type");
			List<JsonElement> out = new ArrayList<>();
			for (String uuid : u.marks(FOLLOWED)) {
				JsonObject p = findPage(req.store, uuid);
				if (p != null && (empty(type) || type.equals(str(p, "type")))) out.add(pageOut(req, p));
			}
			return MainApi.offset(req, out, 20);
		});
		r.on("GET /rest-api/v1/community/settings/blocked_users", req -> obj("blocked_users", req.me().marks(BLOCKED)));
		r.on("POST /rest-api/v1/community/settings/blocked_users/{uuid}", req -> {
			Store.User u = req.me();
			page(req, req.p("uuid"));
			u.marks(BLOCKED).add(req.p("uuid"));
			Events.mark(u, FOLLOWED, req.p("uuid"), false);
			return null;
		});
		r.on("DELETE /rest-api/v1/community/settings/blocked_users/{uuid}", req -> {
			if (!req.me().marks(BLOCKED).remove(req.p("uuid"))) throw Http.fail(404, "Not found.");
			return null;
		});
		r.on("GET /rest-api/v1/community/me/socials", req -> {
			JsonObject s = Accounts.sub(req.me().data, "socials");
			JsonArray out = new JsonArray();
			for (String k : new String[]{"web_page", "facebook", "twitter", "instagram", "soundcloud", "youtube", "snapchat", "spotify", "tiktok", "partyflock"})
				out.add(obj("key", k, "value", str(s, k)));
			return obj("results", out);
		});
		r.on("POST /rest-api/v1/community/me/socials", req -> {
			JsonObject s = Accounts.sub(req.me().data, "socials");
			JsonObject b = req.obj();
			JsonObject errors = new JsonObject();
			for (java.util.Map.Entry<String, JsonElement> e : b.entrySet()) {
				String v = e.getValue().isJsonNull() ? null : e.getValue().getAsString();
				if (!empty(v) && "web_page".equals(e.getKey()) && !v.matches("(?i)https?://\\S+")) {
					JsonArray a = new JsonArray();
					a.add("Enter a valid URL.");
					errors.add(e.getKey(), a);
				} else s.add(e.getKey(), e.getValue());
			}
			if (errors.size() > 0) return Http.status(400, obj("fields_errors", errors));
			return obj("status", 1);
		});

		// posts
		r.on("GET /rest-api/v1/community/feed", req -> {
			Store.User u = req.user();
			List<JsonObject> all = new ArrayList<>();
			for (JsonElement p : req.store.list("posts")) all.add(p.getAsJsonObject());
			JsonObject o = feedOf(req, all);
			o.add("user_page", u == null ? null : pageOut(req, userPage(u)));
			o.addProperty("session_id", empty(req.q("session_id")) ? Store.uuid() : req.q("session_id"));
			return o;
		});
		r.on("GET /rest-api/v1/community/posts/destinations", req -> destinations(req));
		r.on("POST /rest-api/v1/community/posts", Community::postAdd);
		r.on("GET /rest-api/v1/community/posts/{uuid}", req -> postOut(req, post(req, req.p("uuid"))));
		r.on("DELETE /rest-api/v1/community/posts/{uuid}", req -> {
			JsonObject p = post(req, req.p("uuid"));
			Store.User u = req.me();
			if (!u.uuid.equals(str(p, "created_by_uuid")) && !u.uuid.equals(str(p, "destination_uuid")))
				throw Http.fail(403, "You do not have permission to perform this action.");
			req.store.remove("posts", req.p("uuid"));
			return null;
		});
		r.on("GET /rest-api/v1/community/posts/{uuid}/groups", req -> {
			JsonObject p = post(req, req.p("uuid"));
			List<JsonElement> out = new ArrayList<>();
			JsonObject d = findPage(req.store, str(p, "destination_uuid"));
			if (d != null) out.add(pageOut(req, d));
			return MainApi.paged(req, out, 1, Math.max(1, out.size()));
		});
		r.on("POST /rest-api/v1/community/posts/{uuid}/like", req -> like(req, "posts", "liked_posts", true));
		r.on("DELETE /rest-api/v1/community/posts/{uuid}/like", req -> like(req, "posts", "liked_posts", false));
		r.on("GET /rest-api/v1/community/posts/{uuid}/likes", req -> likers(req, "posts", "liked_posts"));
		r.on("POST /rest-api/v1/community/posts/{uuid}/mute", req -> {
			post(req, req.p("uuid"));
			req.me().marks("muted_posts").add(req.p("uuid"));
			return null;
		});
		r.on("DELETE /rest-api/v1/community/posts/{uuid}/mute", req -> {
			post(req, req.p("uuid"));
			req.me().marks("muted_posts").remove(req.p("uuid"));
			return null;
		});
		r.on("POST /rest-api/v1/community/posts/{uuid}/interested", req -> {
			Store.User u = req.me();
			JsonObject p = post(req, req.p("uuid"));
			u.marks("interested_posts").add(req.p("uuid"));
			Notifications.add(req.store, req.store.userById(str(p, "created_by_uuid")), "society", u,
					"is interested in your post" + (empty(str(req.obj(), "message")) ? "" : ": " + str(req.obj(), "message")),
					str(p, "uuid"), "beappic://post/" + str(p, "uuid"));
			return null;
		});
		r.on("POST /rest-api/v1/community/polls/{uuid}/vote", Community::vote);
		r.on("POST /rest-api/v1/community/content/analyze", req -> {
			String text = str(req.obj(), "text");
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("https?://([^/\\s]+)\\S*").matcher(text == null ? "" : text);
			if (!m.find()) return obj("url", null);
			return obj("url", m.group(), "url_domain", m.group(1), "title", m.group(1), "url_title", m.group(1));
		});

		// comments
		r.on("GET /rest-api/v1/community/posts/{uuid}/comments", req -> {
			post(req, req.p("uuid"));
			return comments(req, "post_uuid", req.p("uuid"), true);
		});
		r.on("POST /rest-api/v1/community/posts/{uuid}/comments", req -> {
			JsonObject p = post(req, req.p("uuid"));
			if (Boolean.FALSE.equals(bool(p, "comments_enabled"))) throw Http.error(400, "comments_disabled");
			JsonObject c = commentAdd(req, p, null);
			Notifications.add(req.store, req.store.userById(str(p, "created_by_uuid")), "society", req.me(), "commented on your post",
					str(p, "uuid"), "beappic://post/" + str(p, "uuid"));
			return commentOut(req, c);
		});
		r.on("GET /rest-api/v1/community/comments/mention_lookup", req -> {
			String name = req.q("name") == null ? "" : req.q("name").toLowerCase();
			List<JsonElement> out = new ArrayList<>();
			for (Store.User u : req.store.users())
				if (u.name().toLowerCase().contains(name)) out.add(pageOut(req, userPage(u)));
			return MainApi.paged(req, out, 1, Math.max(1, out.size()));
		});
		r.on("GET /rest-api/v1/community/comments/{uuid}", req -> commentOut(req, comment(req, req.p("uuid"))));
		r.on("DELETE /rest-api/v1/community/comments/{uuid}", req -> {
			JsonObject c = comment(req, req.p("uuid"));
			Store.User u = req.me();
			JsonObject p = req.store.find("posts", str(c, "post_uuid"));
			if (!u.uuid.equals(str(c, "created_by_uuid")) && (p == null || !u.uuid.equals(str(p, "created_by_uuid"))))
				throw Http.fail(403, "You do not have permission to perform this action.");
			req.store.remove("comments", req.p("uuid"));
			for (JsonObject reply : req.store.where("comments", "parent_uuid", req.p("uuid"))) req.store.remove("comments", str(reply, "uuid"));
			return null;
		});
		r.on("POST /rest-api/v1/community/comments/{uuid}/like", req -> like(req, "comments", "liked_comments", true));
		r.on("DELETE /rest-api/v1/community/comments/{uuid}/like", req -> like(req, "comments", "liked_comments", false));
		r.on("GET /rest-api/v1/community/comments/{uuid}/likes", req -> likers(req, "comments", "liked_comments"));
		r.on("GET /rest-api/v1/community/comments/{uuid}/replies", req -> {
			comment(req, req.p("uuid"));
			return comments(req, "parent_uuid", req.p("uuid"), false);
		});
		r.on("POST /rest-api/v1/community/comments/{uuid}/replies", req -> {
			JsonObject parent = comment(req, req.p("uuid"));
			JsonObject p = req.store.find("posts", str(parent, "post_uuid"));
			JsonObject c = commentAdd(req, p, parent);
			Notifications.add(req.store, req.store.userById(str(parent, "created_by_uuid")), "society", req.me(), "replied to your comment",
					str(p, "uuid"), "beappic://post/" + str(p, "uuid"));
			return commentOut(req, c);
		});

		// photos
		r.on("POST /rest-api/v1/community/photos/upload", req -> upload(req, null));
		r.on("DELETE /rest-api/v1/community/photos/upload/{id}", req -> {
			JsonObject p = req.store.find("photos", req.p("id"));
			if (p == null || !String.valueOf(req.me().id).equals(str(p, "user_id"))) throw Http.fail(404, "Not found.");
			req.store.remove("photos", req.p("id"));
			return null;
		});
		r.on("POST /rest-api/v1/profiles/me/profile_photos", req -> {
			Store.User u = req.me();
			JsonObject p = upload(req, "profile");
			if (empty(u.str("profile_photo"))) u.info.addProperty("profile_photo", str(p, "photo"));
			return p;
		});
		r.on("POST /api/v1/profile/photos/upload", req -> {
			JsonObject p = upload(req, null);
			byte[] event = req.parts().get("event");
			if (event != null) p.addProperty("event_id", Integer.parseInt(new String(event, java.nio.charset.StandardCharsets.UTF_8).trim()));
			return p;
		});
		r.on("POST /rest-api/v1/profiles/me/sync_fb_photo", req -> {
			Store.User u = req.me();
			if (empty(u.str("fb_id"))) throw Http.error(400, "no_facebook_account");
			JsonObject p = newPhoto(req, u, "https://graph.facebook.invalid/" + u.str("fb_id") + "/picture", "profile");
			u.info.addProperty("profile_photo", str(p, "photo"));
			return p;
		});
		r.on("PUT /rest-api/v1/profiles/me/profile_photos/{id}/main", req -> {
			Store.User u = req.me();
			JsonObject p = ownPhoto(req);
			u.info.addProperty("profile_photo", str(p, "photo"));
			return null;
		});
		r.on("PUT /rest-api/v1/profiles/me/profile_photos/{id}/position", req -> {
			Store.User u = req.me();
			JsonObject p = ownPhoto(req);
			List<JsonObject> mine = profilePhotos(req.store, u);
			mine.remove(p);
			int pos = Math.max(0, Math.min(mine.size(), req.obj().has("position") ? req.obj().get("position").getAsInt() : 0));
			mine.add(pos, p);
			for (int i = 0; i < mine.size(); i++) mine.get(i).addProperty("position", i);
			return null;
		});
		r.on("DELETE /rest-api/v1/profiles/me/profile_photos/{id}", req -> {
			Store.User u = req.me();
			JsonObject p = ownPhoto(req);
			req.store.remove("photos", req.p("id"));
			if (str(p, "photo").equals(u.str("profile_photo"))) {
				List<JsonObject> left = profilePhotos(req.store, u);
				u.info.addProperty("profile_photo", left.isEmpty() ? null : str(left.get(0), "photo"));
			}
			return null;
		});
		r.on("POST /api/v1/report/photo", req -> {
			JsonObject rep = req.obj().deepCopy();
			Store.User u = req.user();
			rep.addProperty("user_id", u == null ? null : u.id);
			rep.addProperty("created_at", Store.now());
			req.store.list("photo_reports").add(rep);
			return null;
		});
		r.on("GET /api/v1/photos/{type}/{id}/{page}", req -> {
			String field = "event".equals(req.p("type")) ? "event_id" : "venue".equals(req.p("type")) ? "venue_id" : "user_id";
			return MainApi.paged(req, Events.photos(req, field, req.p("id")), Math.max(1, req.pInt("page")), 20);
		});
	}

	// ---- pages ----

	static JsonObject userPage(Store.User u) {
		JsonObject p = obj("uuid", u.uuid, "type", "user", "source_id", u.id, "name", u.name(), "city", u.str("city"),
				"country", u.str("country"), "photo", u.str("profile_photo"), "thumbnail", u.str("profile_photo"),
				"description", u.str("tag_line"), "age", Events.age(u.str("birth_date")));
		p.add("profile_photo", obj("id", u.id, "photo", u.str("profile_photo"), "thumbnail", u.str("profile_photo")));
		JsonObject s = u.data.has("socials") ? u.data.getAsJsonObject("socials") : new JsonObject();
		for (java.util.Map.Entry<String, JsonElement> e : s.entrySet()) p.add(e.getKey(), e.getValue());
		return p;
	}

	static JsonObject eventPage(JsonObject e) {
		JsonObject venue = e.has("venue") && e.get("venue").isJsonObject() ? e.getAsJsonObject("venue") : new JsonObject();
		JsonObject p = obj("uuid", e.has("uuid") ? str(e, "uuid") : "event-" + str(e, "id"), "type", "event", "source_id", e.get("id").getAsInt(),
				"name", str(e, "name"), "photo", str(e, "photo"), "thumbnail", str(e, "photo"), "description", str(e, "short_description"),
				"start", str(e, "start"), "end", str(e, "end"), "city", str(venue, "city"), "country", str(venue, "country"));
		p.add("address", e.get("address"));
		p.add("profile_photo", obj("id", e.get("id").getAsInt(), "photo", str(e, "photo"), "thumbnail", str(e, "photo")));
		return p;
	}

	static JsonObject venuePage(JsonObject v) {
		JsonObject p = obj("uuid", Events.venueUuid(v), "type", "venue", "source_id", v.get("id").getAsInt(), "name", str(v, "name"),
				"photo", str(v, "photo"), "thumbnail", str(v, "photo"), "city", str(v, "city"), "country", str(v, "country"),
				"description", str(v, "short_description"));
		p.add("address", v.get("address"));
		p.add("profile_photo", obj("id", v.get("id").getAsInt(), "photo", str(v, "photo"), "thumbnail", str(v, "photo")));
		return p;
	}

	/** Every page of the world: accounts, events, venues and the data file's pages. */
	static List<JsonObject> allPages(Store store) {
		List<JsonObject> out = new ArrayList<>();
		for (Store.User u : store.users()) out.add(userPage(u));
		for (JsonElement e : store.list("events")) out.add(eventPage(e.getAsJsonObject()));
		for (JsonElement v : store.list("venues")) out.add(venuePage(v.getAsJsonObject()));
		for (JsonElement p : store.list("pages")) out.add(p.getAsJsonObject());
		return out;
	}

	static JsonObject findPage(Store store, String uuidOrPermalink) {
		if (uuidOrPermalink == null) return null;
		for (JsonObject p : allPages(store))
			if (uuidOrPermalink.equals(str(p, "uuid")) || uuidOrPermalink.equals(str(p, "permalink"))) return p;
		JsonObject e = store.find("events", uuidOrPermalink);
		return e == null ? null : eventPage(e);
	}

	static JsonObject page(Http.Req req, String uuid) {
		JsonObject p = findPage(req.store, uuid);
		if (p == null) throw Http.fail(404, "Not found.");
		return p;
	}

	static JsonObject page(Http.Req req, String type, String sourceId) {
		String t = "profile".equals(type) ? "user" : type;
		for (JsonObject p : allPages(req.store))
			if (t.equals(str(p, "type")) && Store.eq(p, "source_id", sourceId)) return p;
		throw Http.fail(404, "Not found.");
	}

	/** A page with the reader's flags and the counts computed. */
	static JsonObject pageOut(Http.Req req, JsonObject page) {
		Store.User me = req.user();
		JsonObject o = page.deepCopy();
		String uuid = str(page, "uuid");
		int followers = 0;
		for (Store.User u : req.store.users())
			if (u.marks(FOLLOWED).contains(uuid)) followers++;
		o.addProperty("followers_count", followers);
		o.addProperty("is_followed", me != null && me.marks(FOLLOWED).contains(uuid));
		boolean owned = me != null && me.uuid.equals(uuid);
		o.addProperty("is_owned", owned);
		Store.User owner = "user".equals(str(page, "type")) ? req.store.userById(uuid) : null;
		o.addProperty("is_friend", me != null && owner != null && me.marks(FOLLOWED).contains(uuid) && owner.marks(FOLLOWED).contains(me.uuid));
		o.addProperty("posting_allowed", me != null && (owned || !"user".equals(str(page, "type"))));
		o.addProperty("show_followers", true);
		o.addProperty("show_following", "user".equals(str(page, "type")));
		if (me != null) o.add("settings", notificationSettings(me, page));
		if (owned) o.addProperty("role", "owner");
		return o;
	}

	static JsonObject notificationSettings(Store.User u, JsonObject page) {
		JsonObject all = Accounts.sub(u.data, "page_notifications");
		String uuid = str(page, "uuid");
		if (!all.has(uuid)) all.add(uuid, obj("show_posts_in_user_feed", true, "upcoming_events", true, "upcoming_events_distance_km", 50.0));
		return all.getAsJsonObject(uuid);
	}

	static Object follow(Http.Req req, JsonObject page, boolean on) {
		Store.User me = req.me();
		String uuid = str(page, "uuid");
		if (me.uuid.equals(uuid)) throw Http.error(400, "cannot_follow_yourself");
		boolean was = me.marks(FOLLOWED).contains(uuid);
		Events.mark(me, FOLLOWED, uuid, on);
		if (on && !was && "user".equals(str(page, "type")))
			Notifications.add(req.store, req.store.userById(uuid), "friends", me, "started following you", me.uuid, "beappic://page/" + me.uuid);
		return null;
	}

	static Object followers(Http.Req req, JsonObject page) {
		List<JsonElement> out = new ArrayList<>();
		for (Store.User u : req.store.users())
			if (u.marks(FOLLOWED).contains(str(page, "uuid"))) out.add(pageOut(req, userPage(u)));
		return MainApi.offset(req, out, 20);
	}

	static Object following(Http.Req req, JsonObject page) {
		List<JsonElement> out = new ArrayList<>();
		Store.User u = "user".equals(str(page, "type")) ? req.store.userById(str(page, "uuid")) : null;
		if (u != null)
			for (String uuid : u.marks(FOLLOWED)) {
				JsonObject p = findPage(req.store, uuid);
				if (p != null) out.add(pageOut(req, p));
			}
		return MainApi.offset(req, out, 20);
	}

	static Object livestreams(Http.Req req, JsonObject page) {
		JsonArray out = new JsonArray();
		for (JsonElement e : req.store.list("events")) {
			JsonObject eo = e.getAsJsonObject();
			if (!eo.has("live_streams")) continue;
			boolean rel = "event".equals(str(page, "type")) ? Store.eq(page, "source_id", str(eo, "id"))
					: "venue".equals(str(page, "type")) && eo.has("venue") && Store.eq(eo.getAsJsonObject("venue"), "id", str(page, "source_id"));
			if (rel) eo.getAsJsonArray("live_streams").forEach(out::add);
		}
		List<JsonElement> l = new ArrayList<>();
		out.forEach(l::add);
		JsonObject pg = MainApi.offset(req, l, 20);
		return obj("livestreams", pg.get("results"), "server_time", Store.now());
	}

	/** Events of a page by kind ("events", "upcoming_events", "past_events", "visited_events" ...). */
	static Object related(Http.Req req, JsonObject page, String kind) {
		List<JsonObject> evs = new ArrayList<>();
		String type = str(page, "type");
		Store.User u = "user".equals(type) ? req.store.userById(str(page, "uuid")) : null;
		for (JsonElement e : req.store.list("events")) {
			JsonObject eo = e.getAsJsonObject();
			String id = str(eo, "id");
			boolean rel;
			if (u != null) rel = u.marks(Events.GOING).contains(id) || u.marks(Events.INTERESTED).contains(id);
			else if ("venue".equals(type)) rel = eo.has("venue") && Store.eq(eo.getAsJsonObject("venue"), "id", str(page, "source_id"));
			else if ("event".equals(type)) rel = false;
			else {
				rel = false;
				for (JsonObject p : Events.performances(eo))
					if (String.valueOf(str(page, "name")).equals(str(p, "name"))) rel = true;
			}
			if (!rel) continue;
			String end = str(eo, "end") == null ? str(eo, "start") : str(eo, "end");
			boolean past = end != null && end.compareTo(Store.now().substring(0, 19)) < 0;
			if (kind.contains("past") && !past) continue;
			if ((kind.contains("upcoming") || kind.contains("future")) && past) continue;
			evs.add(eo);
		}
		evs.sort(Comparator.comparing(x -> String.valueOf(str(x, "start"))));
		return MainApi.offset(req, Events.highlights(req, evs), 20);
	}

	static List<JsonElement> pagePhotos(Http.Req req, JsonObject page) {
		List<JsonElement> out = new ArrayList<>();
		String type = str(page, "type");
		if ("user".equals(type)) {
			Store.User u = req.store.userById(str(page, "uuid"));
			if (u != null) out.addAll(profilePhotos(req.store, u));
		} else out.addAll(Events.photos(req, "event".equals(type) ? "event_id" : "venue_id", str(page, "source_id")));
		return out;
	}

	static List<JsonObject> profilePhotos(Store store, Store.User u) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject p : store.where("photos", "user_id", String.valueOf(u.id)))
			if ("profile".equals(str(p, "kind"))) out.add(p);
		out.sort(Comparator.comparingInt(p -> p.has("position") ? p.get("position").getAsInt() : 0));
		return out;
	}

	static JsonObject ownPhoto(Http.Req req) {
		JsonObject p = req.store.find("photos", req.p("id"));
		if (p == null || !String.valueOf(req.me().id).equals(str(p, "user_id"))) throw Http.fail(404, "Not found.");
		return p;
	}

	/** Stores an uploaded image (multipart, first part) and answers the Photo. */
	static JsonObject upload(Http.Req req, String kind) {
		Store.User u = req.me();
		java.util.Map<String, byte[]> parts = req.parts();
		byte[] img = null;
		for (java.util.Map.Entry<String, byte[]> e : parts.entrySet())
			if (!"event".equals(e.getKey()) && (img == null || e.getValue().length > img.length)) img = e.getValue();
		if (img == null || img.length == 0) throw Http.fieldError("file", "field_required");
		int id = req.store.nextId();
		Uploads.put(id, img);
		return newPhoto(req, u, req.base() + "media/photos/" + id + ".jpg", kind, id);
	}

	static JsonObject newPhoto(Http.Req req, Store.User u, String url, String kind) {
		return newPhoto(req, u, url, kind, req.store.nextId());
	}

	static JsonObject newPhoto(Http.Req req, Store.User u, String url, String kind, int id) {
		JsonObject p = obj("id", id, "user_id", u.id, "photo", url, "thumbnail", url, "medium", url, "url", url, "standard", url,
				"uploaded_at", Store.now(), "likes", 0, "kind", kind);
		p.add("user", obj("id", u.id, "name", u.name()));
		req.store.list("photos").add(p);
		return p;
	}

	// ---- posts ----

	static JsonObject post(Http.Req req, String uuid) {
		JsonObject p = req.store.find("posts", uuid);
		if (p == null) throw Http.fail(404, "Not found.");
		return p;
	}

	static List<JsonObject> posts(Store store, JsonObject page) {
		List<JsonObject> out = new ArrayList<>();
		String uuid = str(page, "uuid");
		for (JsonElement e : store.list("posts")) {
			JsonObject p = e.getAsJsonObject();
			if (uuid.equals(str(p, "destination_uuid")) || (uuid.equals(str(p, "created_by_uuid")) && empty(str(p, "destination_uuid"))))
				out.add(p);
		}
		return out;
	}

	static Object feed(Http.Req req, JsonObject page) {
		JsonObject o = feedOf(req, posts(req.store, page));
		Store.User me = req.user();
		o.addProperty("admin_permission", me != null && me.uuid.equals(str(page, "uuid")));
		return o;
	}

	/** Newest first (pinned first), without blocked authors or muted posts, by categories, offset paged. */
	static JsonObject feedOf(Http.Req req, List<JsonObject> posts) {
		Store.User me = req.user();
		List<String> cats = new ArrayList<>();
		for (String c : req.qAll("categories")) for (String x : c.split(",")) if (!x.isEmpty()) cats.add(x);
		List<JsonObject> sel = new ArrayList<>();
		for (JsonObject p : posts) {
			if (me != null && me.marks(BLOCKED).contains(str(p, "created_by_uuid"))) continue;
			if (!cats.isEmpty() && p.has("category") && !cats.contains(str(p, "category"))) continue;
			sel.add(p);
		}
		sel.sort(Comparator.comparing((JsonObject p) -> Boolean.TRUE.equals(bool(p, "is_pinned")) ? 1 : 0)
				.thenComparing(p -> String.valueOf(str(p, "created_at"))).reversed());
		List<JsonElement> out = new ArrayList<>();
		for (JsonObject p : sel) out.add(postOut(req, p));
		JsonObject o = MainApi.offset(req, out, 20);
		o.addProperty("admin_permission", false);
		return o;
	}

	static JsonObject postOut(Http.Req req, JsonObject p) {
		Store.User me = req.user();
		String uuid = str(p, "uuid");
		JsonObject o = p.deepCopy();
		o.remove("created_by_uuid");
		o.addProperty("likes", Events.likes(req.store, "liked_posts", uuid));
		o.addProperty("comments_count", req.store.where("comments", "post_uuid", uuid).size());
		o.addProperty("groups_count", empty(str(p, "destination_uuid")) ? 0 : 1);
		o.addProperty("is_liked", me != null && me.marks("liked_posts").contains(uuid));
		o.addProperty("is_muted", me != null && me.marks("muted_posts").contains(uuid));
		o.addProperty("is_owned", me != null && me.uuid.equals(str(p, "created_by_uuid")));
		if (!o.has("comments_enabled")) o.addProperty("comments_enabled", true);
		o.addProperty("deeplink", "beappic://post/" + uuid);
		JsonObject by = findPage(req.store, str(p, "created_by_uuid"));
		o.add("created_by", by == null ? null : pageOut(req, by));
		JsonObject dest = findPage(req.store, str(p, "destination_uuid"));
		o.add("destination", dest == null ? null : pageOut(req, dest));
		JsonObject content = o.has("content") && o.get("content").isJsonObject() ? o.getAsJsonObject("content") : new JsonObject();
		o.add("content", content);
		if (content.has("poll") && content.get("poll").isJsonObject()) content.add("poll", pollOut(req, content.getAsJsonObject("poll")));
		if (content.has("event_id") && !content.get("event_id").isJsonNull()) {
			JsonObject e = req.store.find("events", str(content, "event_id"));
			if (e != null) content.add("event", pageOut(req, eventPage(e)));
		}
		return o;
	}

	static Object destinations(Http.Req req) {
		Store.User me = req.me();
		String q = req.q("search") == null ? "" : req.q("search").toLowerCase();
		List<JsonElement> out = new ArrayList<>();
		for (JsonObject p : allPages(req.store)) {
			if ("user".equals(str(p, "type"))) continue;
			if (!q.isEmpty() && !String.valueOf(str(p, "name")).toLowerCase().contains(q)) continue;
			if (q.isEmpty() && !me.marks(FOLLOWED).contains(str(p, "uuid"))) continue;
			out.add(pageOut(req, p));
		}
		JsonObject o = MainApi.paged(req, out, Math.max(1, req.qInt("page", 1)), 20);
		o.add("own_page", pageOut(req, userPage(me)));
		return o;
	}

	static Object postAdd(Http.Req req) {
		Store.User me = req.me();
		JsonObject b = req.obj();
		String type = str(b, "type");
		if (empty(type)) throw Http.fieldError("type", "field_required");
		JsonObject content = b.has("content") && b.get("content").isJsonObject() ? b.getAsJsonObject("content").deepCopy() : new JsonObject();
		String dest = b.has("destination_uuid") ? str(b, "destination_uuid") : b.has("destination") && b.get("destination").isJsonObject() ? str(b.getAsJsonObject("destination"), "uuid") : null;
		if (!empty(dest) && !dest.equals(me.uuid)) page(req, dest);
		if (me.uuid.equals(dest)) dest = null;
		// uploaded photos by id
		if (content.has("photo_ids") && content.get("photo_ids").isJsonArray()) {
			JsonArray photos = new JsonArray();
			for (JsonElement id : content.getAsJsonArray("photo_ids")) {
				JsonObject ph = req.store.find("photos", id.getAsString());
				if (ph != null) photos.add(ph);
			}
			content.add("photos", photos);
		}
		if ("poll".equals(type) && content.has("poll") && content.get("poll").isJsonObject()) {
			JsonObject poll = content.getAsJsonObject("poll");
			JsonArray answers = new JsonArray();
			if (poll.has("choices"))
				for (JsonElement c : poll.getAsJsonArray("choices")) answers.add(obj("uuid", Store.uuid(), "text", c.getAsString()));
			else if (poll.has("answers"))
				for (JsonElement a : poll.getAsJsonArray("answers")) answers.add(obj("uuid", Store.uuid(), "text", str(a.getAsJsonObject(), "text")));
			poll.add("answers", answers);
			poll.remove("choices");
			poll.addProperty("uuid", Store.uuid());
			if (!poll.has("voting_start") || poll.get("voting_start").isJsonNull()) poll.addProperty("voting_start", Store.now());
		}
		JsonObject p = obj("uuid", Store.uuid(), "type", type, "language", str(b, "language"), "created_at", Store.now(),
				"destination_uuid", dest, "created_by_uuid", me.uuid, "comments_enabled", !Boolean.FALSE.equals(bool(b, "comments_enabled")));
		p.add("content", content);
		req.store.list("posts").add(p);
		JsonObject destPage = findPage(req.store, dest);
		if (destPage != null && "user".equals(str(destPage, "type")))
			Notifications.add(req.store, req.store.userById(dest), "society", me, "posted on your page", str(p, "uuid"), "beappic://post/" + str(p, "uuid"));
		return postOut(req, p);
	}

	static Object pin(Http.Req req, boolean on) {
		Store.User me = req.me();
		JsonObject page = page(req, req.p("page"));
		JsonObject p = post(req, req.p("post"));
		if (!me.uuid.equals(str(page, "uuid"))) throw Http.fail(403, "You do not have permission to perform this action.");
		p.addProperty("is_pinned", on);
		return null;
	}

	static JsonObject pollOut(Http.Req req, JsonObject poll) {
		Store.User me = req.user();
		String uuid = str(poll, "uuid");
		JsonObject o = poll.deepCopy();
		int total = 0;
		List<Integer> counts = new ArrayList<>();
		JsonArray answers = o.has("answers") ? o.getAsJsonArray("answers") : new JsonArray();
		for (JsonElement a : answers) {
			int n = Events.likes(req.store, "poll_votes", uuid + "/" + str(a.getAsJsonObject(), "uuid"));
			counts.add(n);
			total += n;
		}
		boolean voted = false;
		JsonArray selected = new JsonArray();
		for (int i = 0; i < answers.size(); i++) {
			JsonObject a = answers.get(i).getAsJsonObject();
			a.addProperty("votes", counts.get(i));
			a.addProperty("percent", total == 0 ? "0" : String.valueOf(Math.round(counts.get(i) * 100f / total)));
			boolean mine = me != null && me.marks("poll_votes").contains(uuid + "/" + str(a, "uuid"));
			if (mine) selected.add(str(a, "uuid"));
			voted |= mine;
		}
		o.add("selected", selected);
		String now = Store.now();
		boolean active = (empty(str(poll, "voting_start")) || str(poll, "voting_start").compareTo(now) <= 0)
				&& (empty(str(poll, "voting_end")) || str(poll, "voting_end").compareTo(now) > 0);
		o.addProperty("voted", voted);
		o.addProperty("voting_active", active);
		o.addProperty("server_time", now);
		return o;
	}

	static Object vote(Http.Req req) {
		Store.User me = req.me();
		String uuid = req.p("uuid");
		JsonObject poll = null;
		for (JsonElement e : req.store.list("posts")) {
			JsonObject c = e.getAsJsonObject().has("content") ? e.getAsJsonObject().getAsJsonObject("content") : null;
			if (c != null && c.has("poll") && uuid.equals(str(c.getAsJsonObject("poll"), "uuid"))) poll = c.getAsJsonObject("poll");
		}
		if (poll == null) throw Http.fail(404, "Not found.");
		if (!Boolean.TRUE.equals(bool(pollOut(req, poll), "voting_active"))) throw Http.error(400, "voting_closed");
		JsonElement votes = req.obj().get("votes");
		me.marks("poll_votes").removeIf(v -> v.startsWith(uuid + "/"));
		if (votes != null && votes.isJsonArray())
			for (JsonElement v : votes.getAsJsonArray())
				for (JsonElement a : poll.getAsJsonArray("answers"))
					if (v.getAsString().equals(str(a.getAsJsonObject(), "uuid"))) me.marks("poll_votes").add(uuid + "/" + v.getAsString());
		return pollOut(req, poll);
	}

	static Object like(Http.Req req, String list, String set, boolean on) {
		Store.User me = req.me();
		JsonObject item = req.store.find(list, req.p("uuid"));
		if (item == null) throw Http.fail(404, "Not found.");
		boolean added = on ? me.marks(set).add(req.p("uuid")) : me.marks(set).remove(req.p("uuid"));
		if (on && added) {
			String post = "posts".equals(list) ? str(item, "uuid") : str(item, "post_uuid");
			Notifications.add(req.store, req.store.userById(str(item, "created_by_uuid")), "society", me,
					"posts".equals(list) ? "likes your post" : "likes your comment", post, "beappic://post/" + post);
		}
		return null;
	}

	static Object likers(Http.Req req, String list, String set) {
		if (req.store.find(list, req.p("uuid")) == null) throw Http.fail(404, "Not found.");
		List<JsonElement> out = new ArrayList<>();
		for (Store.User u : req.store.users())
			if (u.marks(set).contains(req.p("uuid"))) out.add(pageOut(req, userPage(u)));
		return MainApi.offset(req, out, 20);
	}

	// ---- comments ----

	static JsonObject comment(Http.Req req, String uuid) {
		JsonObject c = req.store.find("comments", uuid);
		if (c == null) throw Http.fail(404, "Not found.");
		return c;
	}

	static Object comments(Http.Req req, String field, String value, boolean topLevel) {
		Store.User me = req.user();
		List<JsonObject> sel = new ArrayList<>();
		for (JsonObject c : req.store.where("comments", field, value)) {
			if (topLevel && !empty(str(c, "parent_uuid"))) continue;
			sel.add(c);
		}
		sel.sort(Comparator.comparing(c -> String.valueOf(str(c, "created_at"))));
		List<JsonElement> out = new ArrayList<>();
		for (JsonObject c : sel) {
			JsonObject o = commentOut(req, c);
			o.addProperty("_blocked", me != null && me.marks(BLOCKED).contains(str(c, "created_by_uuid")));
			if (topLevel) {
				// a comment comes with its first replies; the rest load from .../replies
				List<JsonObject> rs = req.store.where("comments", "parent_uuid", str(c, "uuid"));
				rs.sort(Comparator.comparing(r -> String.valueOf(str(r, "created_at"))));
				JsonArray replies = new JsonArray();
				for (JsonObject r : rs.subList(0, Math.min(3, rs.size()))) replies.add(commentOut(req, r));
				o.add("comments", replies);
			}
			out.add(o);
		}
		JsonObject o = MainApi.offset(req, out, 20);
		JsonObject post = topLevel ? req.store.find("posts", value) : null;
		o.addProperty("admin_permission", me != null && post != null && me.uuid.equals(str(post, "created_by_uuid")));
		return o;
	}

	static JsonObject commentOut(Http.Req req, JsonObject c) {
		Store.User me = req.user();
		String uuid = str(c, "uuid");
		JsonObject o = c.deepCopy();
		o.remove("created_by_uuid");
		JsonObject by = findPage(req.store, str(c, "created_by_uuid"));
		o.add("created_by", by == null ? null : pageOut(req, by));
		o.addProperty("likes", Events.likes(req.store, "liked_comments", uuid));
		o.addProperty("is_liked", me != null && me.marks("liked_comments").contains(uuid));
		o.addProperty("is_owned", me != null && me.uuid.equals(str(c, "created_by_uuid")));
		o.addProperty("comments_count", req.store.where("comments", "parent_uuid", uuid).size());
		o.addProperty("is_reply", !empty(str(c, "parent_uuid")));
		return o;
	}

	static JsonObject commentAdd(Http.Req req, JsonObject post, JsonObject parent) {
		Store.User me = req.me();
		String text = str(req.obj(), "text");
		if (empty(text)) throw Http.fieldError("text", "field_required");
		JsonObject c = obj("uuid", Store.uuid(), "post_uuid", str(post, "uuid"), "parent_uuid", parent == null ? null : str(parent, "uuid"),
				"text", text, "created_by_uuid", me.uuid, "created_at", Store.now(), "language", str(req.obj(), "language"));
		if (req.obj().has("tags")) c.add("tags", req.obj().get("tags")); // mentions: "<key>" in the text -> {"page": Page}
		req.store.list("comments").add(c);
		return c;
	}

	static long millis(String iso) {
		try {
			return java.time.Instant.parse(iso.endsWith("Z") ? iso : iso + "Z").toEpochMilli();
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private Community() {
	}
}
