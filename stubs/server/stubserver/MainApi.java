/*
 * Replaces the app's main API server (default-SharedPreferences key "api"): the routes of
 * api/retrofit/AppicClient and the loopj api/APIClient for accounts, events, discover, search,
 * pages, posts, sharing and notifications. Each area lives in its own class; this one wires them up
 * and holds the small helpers they share (paging, JSON building).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

public final class MainApi {
	public static void routes(Http.Router r) {
		Accounts.routes(r);
		Events.routes(r);
		Notifications.routes(r);
		Community.routes(r);
		Uploads.routes(r);
		Search.routes(r);
		Misc.routes(r);
	}

	/** {"count","next","previous","results"} for a page of items (page from 1). */
	static JsonObject paged(Http.Req r, List<? extends JsonElement> items, int page, int size) {
		JsonObject o = new JsonObject();
		int from = Math.max(0, (page - 1) * size), to = Math.min(items.size(), from + size);
		JsonArray res = new JsonArray();
		for (int i = from; i < to; i++) res.add(items.get(i));
		o.addProperty("count", items.size());
		o.addProperty("next", to < items.size() ? link(r, "page", page + 1) : null);
		o.addProperty("previous", page > 1 ? link(r, "page", page - 1) : null);
		o.add("results", res);
		return o;
	}

	/** {"count","next","previous","results"} for offset/limit paging. */
	static JsonObject offset(Http.Req r, List<? extends JsonElement> items, int defLimit) {
		int off = Math.max(0, r.qInt("offset", 0)), lim = Math.max(1, r.qInt("limit", defLimit));
		JsonObject o = new JsonObject();
		int to = Math.min(items.size(), off + lim);
		JsonArray res = new JsonArray();
		for (int i = off; i < to; i++) res.add(items.get(i));
		o.addProperty("count", items.size());
		o.addProperty("next", to < items.size() ? link(r, "offset", to) : null);
		o.addProperty("previous", off > 0 ? link(r, "offset", Math.max(0, off - lim)) : null);
		o.add("results", res);
		return o;
	}

	/** This request's URL with one query parameter replaced. */
	static String link(Http.Req r, String key, int value) {
		StringBuilder sb = new StringBuilder(r.base()).append(r.path.substring(1)).append('?');
		for (java.util.Map.Entry<String, List<String>> e : r.query.entrySet()) {
			if (e.getKey().equals(key)) continue;
			for (String v : e.getValue())
				sb.append(enc(e.getKey())).append('=').append(enc(v)).append('&');
		}
		return sb.append(key).append('=').append(value).toString();
	}

	static String enc(String s) {
		try {
			return java.net.URLEncoder.encode(s, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** {"key": value, ...} from pairs. */
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < kv.length; i += 2) o.add((String) kv[i], Http.GSON.toJsonTree(kv[i + 1]));
		return o;
	}

	static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private MainApi() {
	}
}
