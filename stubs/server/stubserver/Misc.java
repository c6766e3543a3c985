/*
 * Replaces the main API's remaining endpoints: sharing links and their clicks, referrals, reports,
 * telemetry, changelog, app rating, feature toggles, party bus, event-map friend groups, variables,
 * the main-API chat calls, meet-up requests and friend location requests.
 * Data file keys read: "changelog" ([Changelog]), "feature_toggles" ({name: true/false}),
 * "party_buses" ([{"id","bus_name","chat_url","chat_deeplink"}]),
 * "variables" (VariablesResponse object), "pages" (artists for api/v1/artist).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static stubserver.Accounts.str;
import static stubserver.MainApi.empty;
import static stubserver.MainApi.obj;

final class Misc {
	static void routes(Http.Router r) {
		r.on("POST /rest-api/v1/sharing/links", req -> {
			Store.User u = req.user();
			JsonObject b = req.obj();
			String uuid = Store.uuid();
			String ctx = str(b, "sharing_context"), id = str(b, "object_id");
			JsonObject link = obj("uuid", uuid, "sharing_context", ctx, "object_id", id, "user_id", u == null ? null : u.id, "created_at", Store.now(), "clicks", 0,
					"profile_id", b.get("profile_id"));
			req.store.list("sharing_links").add(link);
			// an invitation to one friend (the invite sheet's profile_id): marked for the friends list, and the friend is told
			Store.User friend = u == null ? null : req.store.userById(str(b, "profile_id"));
			if (friend != null) {
				u.marks("invited:" + ctx + ":" + id).add(friend.uuid);
				Notifications.add(req.store, friend, "friends", u, "invites you", id, "beappic://" + (empty(ctx) ? "" : ctx.replaceAll("s$", "")) + (empty(id) ? "" : "/" + id));
			}
			String url = req.base() + "s/" + uuid;
			return obj("uuid", uuid, "link", url, "text", (u == null ? "" : u.name() + " shares ") + url);
		});
		r.on("POST /rest-api/v1/sharing/links/{uuid}/clicks", req -> {
			JsonObject link = req.store.find("sharing_links", req.p("uuid"));
			if (link == null) throw Http.fail(404, "Not found.");
			link.addProperty("clicks", link.get("clicks").getAsInt() + 1);
			Store.User sharer = req.store.userById(str(link, "user_id"));
			String ctx = str(link, "sharing_context"), id = str(link, "object_id");
			String deeplink = "beappic://" + (empty(ctx) ? "" : ctx.replaceAll("s$", "")) + (empty(id) ? "" : "/" + id);
			JsonObject text = obj("verb", sharer == null ? "shared a link" : sharer.name() + " shared this with you", "deeplink", deeplink, "unread", true);
			return obj("uuid", req.p("uuid"), "text", text, "thumbnail", sharer == null ? null : sharer.str("profile_photo"), "deeplink", deeplink,
					"context", ctx, "install_source", "friend", "install_reason", null);
		});
		r.on("GET /rest-api/v1/sharing/friends", req -> {
			Store.User me = req.me();
			List<JsonElement> out = new ArrayList<>();
			for (Store.User u : req.store.users()) {
				if (u == me || !Search.contains(u.name(), req.q("name"))) continue;
				boolean friend = me.marks(Community.FOLLOWED).contains(u.uuid) || me.marks("followed_profiles").contains(String.valueOf(u.id));
				if (!friend && empty(req.q("name"))) continue;
				JsonObject p = Events.profile(req, u);
				p.addProperty("profile_photo", u.str("profile_photo"));
				p.addProperty("invite_status", me.marks("invited:" + req.q("sharing_context") + ":" + req.q("object_id")).contains(u.uuid) ? "invited" : "not_invited");
				out.add(p);
			}
			return MainApi.paged(req, out, Math.max(1, req.qInt("page", 1)), 20);
		});
		r.on("POST /rest-api/v1/users/me/referrals", req -> {
			Store.User u = req.me();
			String code = str(req.obj(), "referral");
			if (empty(code)) throw Http.fieldError("referral", "field_required");
			u.data.addProperty("referral", code);
			return obj("status", 1);
		});
		r.on("POST /rest-api/v1/report_entity/{entity}", req -> {
			Store.User u = req.user();
			JsonObject rep = req.obj().deepCopy();
			rep.addProperty("entity", req.p("entity"));
			rep.addProperty("reporter_id", u == null ? null : u.id);
			rep.addProperty("created_at", Store.now());
			req.store.list("reports").add(rep);
			return null;
		});
		r.on("POST /rest-api/v1/telemetry/list-views", req -> {
			req.store.list("telemetry").add(req.obj());
			return null;
		});
		r.on("GET /rest-api/v1/app/changelog", req -> {
			String since = req.q("last_updated");
			JsonArray out = new JsonArray();
			for (JsonElement c : req.store.list("changelog")) {
				JsonObject co = c.getAsJsonObject();
				if (empty(since) || String.valueOf(str(co, "last_update_time")).compareTo(since) > 0) out.add(co);
			}
			return obj("changelogs", out, "deleted_ids", new JsonArray(), "deleted_records_ids", new JsonArray(), "timestamp", Store.now());
		});
		r.on("GET /rest-api/v1/app/rating", req -> obj("app_rating_exists", req.me().data.has("app_rating")));
		r.on("POST /rest-api/v1/app/rating", req -> {
			req.me().data.add("app_rating", req.obj());
			return null;
		});
		r.on("GET /rest-api/v1/feature-toggles/{feature}", req -> {
			JsonElement v = req.store.object("feature_toggles").get(req.p("feature"));
			return obj("enabled", v != null && v.getAsBoolean());
		});
		r.on("POST /rest-api/v1/partybus/join/{id}", req -> {
			Store.User u = req.me();
			JsonObject bus = req.store.find("party_buses", req.p("id"));
			if (bus == null) throw Http.fail(404, "Not found.");
			u.marks("party_buses").add(req.p("id"));
			return obj("bus_name", str(bus, "bus_name"), "chat_url", str(bus, "chat_url"), "chat_deeplink", str(bus, "chat_deeplink"));
		});
		r.on("POST /rest-api/v1/users/friends-groups", req -> {
			// joins the map group of the user who shared the link; the app confirms first
			Store.User u = req.me();
			JsonObject b = req.obj();
			JsonObject link = req.store.find("sharing_links", str(b, "sharing_link_uuid"));
			Store.User owner = link == null ? null : req.store.userById(str(link, "user_id"));
			if (owner == null) throw new Http.Fail(400, obj("non_field_errors", Games.list("group_does_not_exist")));
			if (!Boolean.TRUE.equals(Accounts.bool(b, "confirmation"))) throw new Http.Fail(400, obj("non_field_errors", Games.list("confirmation_required")));
			u.marks("friends_groups").add(owner.uuid);
			owner.marks("friends_groups").add(u.uuid);
			return obj("status", 1);
		});
		r.on("GET /api/v1/variables", req -> req.store.object("variables"));
		r.on("POST /api/v1/artist", req -> {
			String id = str(req.obj(), "id");
			for (JsonElement p : req.store.list("pages"))
				if ("artist".equals(str(p.getAsJsonObject(), "type")) && (Store.eq(p.getAsJsonObject(), "source_id", id) || Store.eq(p.getAsJsonObject(), "uuid", id)))
					return Search.artist(req, p.getAsJsonObject());
			throw Http.fail(404, "Not found.");
		});

		// main-API chat calls (the chat server itself is a separate replacement)
		r.on("POST /rest-api/v1/chats", req -> {
			Store.User u = req.me();
			JsonObject b = req.obj();
			JsonObject chat = obj("uuid", Store.uuid(), "name", str(b, "name"), "type", str(b, "type"), "context_name", str(b, "context_name"),
					"object_id", str(b, "object_id"), "created_by", u.id, "created_at", Store.now());
			JsonArray members = new JsonArray();
			members.add(u.id);
			Store.User other = req.store.userById(str(b, "object_id"));
			if (other != null && other != u) members.add(other.id);
			chat.add("members", members);
			req.store.list("chats").add(chat);
			return obj("chat_uuid", str(chat, "uuid"));
		});
		r.on("DELETE /rest-api/v1/chats/{id}", req -> {
			Store.User u = req.me();
			JsonObject chat = req.store.find("chats", req.p("id"));
			if (chat == null) throw Http.fail(404, "Not found.");
			if (!Store.eq(chat, "created_by", String.valueOf(u.id))) throw Http.fail(403, "You do not have permission to perform this action.");
			req.store.remove("chats", req.p("id"));
			return null;
		});
		r.on("POST /api/v1/chat/meet_up_request", req -> {
			Store.User u = req.me();
			JsonObject b = req.obj();
			Store.User o = req.store.userById(str(b, "id"));
			if (o == null) throw Http.fail(404, "Not found.");
			u.marks("meet_up_requests").add(String.valueOf(o.id));
			boolean match = o.marks("meet_up_requests").contains(String.valueOf(u.id));
			Notifications.add(req.store, o, "meet_ups", u, match ? "is a match" : "wants to meet up", u.uuid, "beappic://page/" + u.uuid);
			return obj("status", 1, "match", match);
		});
		r.on("POST /api/v1/chat/remove_match", req -> {
			Store.User u = req.me();
			JsonObject b = req.obj();
			String id = str(b, "id");
			u.marks("meet_up_requests").remove(id);
			return obj("status", 1);
		});
		r.on("POST /rest-api/v1/profiles/{id}/event-map-location-requests", req -> {
			Store.User u = req.me();
			Store.User o = req.store.userById(req.p("id"));
			if (o == null) throw Http.fail(404, "Not found.");
			Notifications.add(req.store, o, "friends", u, "asks where you are", u.uuid, "beappic://page/" + u.uuid);
			return obj("status", 1);
		});
	}

	private Misc() {
	}
}
