/*
 * Replaces the HTTP side of the app's backend servers (main API and the others): a small router on the
 * JDK's com.sun.net.httpserver.HttpServer. Routes are "METHOD /path/{param}/..."; a handler returns an
 * object that is written as JSON with Gson (a Resp for another status, null for an empty 200).
 * Repeated and trailing slashes in request paths are ignored ("//rest-api/..." matches "/rest-api/...").
 * Every handler runs while holding the Store's lock, so handlers need no locking of their own.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class Http {
	public static final Gson GSON = new GsonBuilder().serializeNulls().create();

	public interface Handler {
		Object handle(Req r) throws Exception;
	}

	/** A response with its own status (and optional body). */
	public static final class Resp {
		public final int status;
		public final Object body;
		public final Map<String, String> headers = new LinkedHashMap<>();

		public Resp(int status, Object body) {
			this.status = status;
			this.body = body;
		}
	}

	/** Thrown by handlers to answer with a status and a body (e.g. field errors). */
	public static final class Fail extends RuntimeException {
		public final int status;
		public final Object body;

		public Fail(int status, Object body) {
			super("HTTP " + status);
			this.status = status;
			this.body = body;
		}
	}

	public static Resp status(int status, Object body) {
		return new Resp(status, body);
	}

	/** {"detail": msg} with the given status. */
	public static Fail fail(int status, String detail) {
		JsonObject o = new JsonObject();
		o.addProperty("detail", detail);
		return new Fail(status, o);
	}

	/** 400 {"fields_errors": {field: [code]}, "field_errors": {...}} as BaseResponse reads it. */
	public static Fail fieldError(String field, String code) {
		JsonObject o = new JsonObject();
		JsonObject f = new JsonObject();
		com.google.gson.JsonArray a = new com.google.gson.JsonArray();
		a.add(code);
		f.add(field, a);
		o.add("fields_errors", f);
		o.add("field_errors", f.deepCopy());
		return new Fail(400, o);
	}

	/** 400 {"errors": [code], "error": {"code": code, "message": readable text}} as FieldErrors reads it. */
	public static Fail error(int status, String code) {
		JsonObject o = new JsonObject();
		com.google.gson.JsonArray a = new com.google.gson.JsonArray();
		a.add(code);
		o.add("errors", a);
		JsonObject e = new JsonObject();
		e.addProperty("code", code);
		// the app shows the message as it is: "incorrect_password" reads "Incorrect password."
		e.addProperty("message", code.contains(" ") ? code : Character.toUpperCase(code.charAt(0)) + code.substring(1).replace('_', ' ') + ".");
		o.add("error", e);
		return new Fail(status, o);
	}

	/** One request as a handler sees it. */
	public static final class Req {
		public final String method, path;
		public final Map<String, String> params = new LinkedHashMap<>();
		public final Map<String, List<String>> query = new LinkedHashMap<>();
		public final Map<String, List<String>> headers;
		public final byte[] body;
		public final String contentType;
		public final Store store;
		private JsonElement json;

		Req(String method, String path, String rawQuery, Map<String, List<String>> headers, byte[] body, Store store) {
			this.method = method;
			this.path = path;
			this.headers = headers;
			this.body = body;
			this.store = store;
			String ct = header("Content-Type");
			this.contentType = ct == null ? "" : ct.toLowerCase();
			parseForm(rawQuery, query);
			if (contentType.startsWith("application/x-www-form-urlencoded"))
				parseForm(new String(body, StandardCharsets.UTF_8), query);
		}

		public String header(String name) {
			for (Map.Entry<String, List<String>> e : headers.entrySet())
				if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty())
					return e.getValue().get(0);
			return null;
		}

		/** Path parameter. */
		public String p(String name) {
			return params.get(name);
		}

		public int pInt(String name) {
			try {
				return Integer.parseInt(params.get(name));
			} catch (NumberFormatException e) {
				throw fail(404, "Not found.");
			}
		}

		/** First query (or form) value, or null. */
		public String q(String name) {
			List<String> v = query.get(name);
			return v == null || v.isEmpty() ? null : v.get(0);
		}

		public List<String> qAll(String name) {
			List<String> v = query.get(name);
			return v == null ? new ArrayList<>() : v;
		}

		public int qInt(String name, int def) {
			String v = q(name);
			if (v == null || v.isEmpty()) return def;
			try {
				return (int) Double.parseDouble(v);
			} catch (NumberFormatException e) {
				return def;
			}
		}

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		/** Body as JSON (JsonNull when empty or not JSON). */
		public JsonElement json() {
			if (json == null) {
				try {
					json = body.length == 0 ? JsonNull.INSTANCE : JsonParser.parseString(text());
				} catch (RuntimeException e) {
					json = JsonNull.INSTANCE;
				}
				if (json == null) json = JsonNull.INSTANCE;
			}
			return json;
		}

		/** Body as a JSON object (empty when it is not one). */
		public JsonObject obj() {
			JsonElement j = json();
			return j.isJsonObject() ? j.getAsJsonObject() : new JsonObject();
		}

		/** The body parsed into a class (Gson), never null. */
		public <T> T body(Class<T> c) {
			T t = GSON.fromJson(json(), c);
			if (t == null) {
				try {
					return c.getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
			return t;
		}

		/** Token from "Authorization: Token <t>" (or "Bearer <t>"), else null. */
		public String token() {
			String a = header("Authorization");
			if (a == null) return null;
			a = a.trim();
			int sp = a.indexOf(' ');
			String t = sp < 0 ? a : a.substring(sp + 1).trim();
			return t.isEmpty() || "null".equals(t) ? null : t;
		}

		/** The signed-in user, or null for a guest. */
		public Store.User user() {
			return store.userByToken(token());
		}

		/** The signed-in user; a guest gets 401. */
		public Store.User me() {
			Store.User u = user();
			if (u == null) throw fail(401, "Authentication credentials were not provided.");
			return u;
		}

		/** Parts of a multipart/form-data body: name -> bytes (file parts keep their filename in partNames). */
		public Map<String, byte[]> parts() {
			Map<String, byte[]> out = new LinkedHashMap<>();
			int b = contentType.indexOf("boundary=");
			if (b < 0) return out;
			String boundary = contentType.substring(b + 9).replace("\"", "");
			int semi = boundary.indexOf(';');
			if (semi >= 0) boundary = boundary.substring(0, semi);
			String all = new String(body, StandardCharsets.ISO_8859_1);
			String sep = "--" + boundary;
			for (String part : all.split(java.util.regex.Pattern.quote(sep))) {
				int h = part.indexOf("\r\n\r\n");
				if (h < 0) continue;
				String head = part.substring(0, h);
				int n = head.indexOf("name=\"");
				if (n < 0) continue;
				String name = head.substring(n + 6, head.indexOf('"', n + 6));
				String data = part.substring(h + 4);
				if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
				out.put(name, data.getBytes(StandardCharsets.ISO_8859_1));
			}
			return out;
		}

		/** Base URL of this server as the client reached it ("http://host:port/"). */
		public String base() {
			String h = header("Host");
			return "http://" + (h == null ? "127.0.0.1" : h) + "/";
		}
	}

	static void parseForm(String s, Map<String, List<String>> into) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int eq = kv.indexOf('=');
			String k = dec(eq < 0 ? kv : kv.substring(0, eq));
			String v = eq < 0 ? "" : dec(kv.substring(eq + 1));
			into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
		}
	}

	private static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** Routes "METHOD /a/{b}/c" to handlers. */
	public static final class Router {
		private static final class Route {
			final String method;
			final String[] parts;
			final Handler h;

			Route(String method, String[] parts, Handler h) {
				this.method = method;
				this.parts = parts;
				this.h = h;
			}
		}

		private final List<Route> routes = new ArrayList<>();
		public final Store store;

		public Router(Store store) {
			this.store = store;
		}

		/** route: "GET /rest-api/v1/events/{id}"; several methods may be given as "GET|POST /...". */
		public Router on(String route, Handler h) {
			int sp = route.indexOf(' ');
			String[] parts = split(route.substring(sp + 1));
			for (String m : route.substring(0, sp).split("\\|"))
				routes.add(new Route(m, parts, h));
			return this;
		}

		static String[] split(String path) {
			List<String> out = new ArrayList<>();
			for (String s : path.split("/"))
				if (!s.isEmpty()) out.add(s);
			return out.toArray(new String[0]);
		}

		/** Finds and runs the handler; unknown paths get 404, other methods on a known path 405. */
		public Resp dispatch(String method, String rawPath, String rawQuery, Map<String, List<String>> headers, byte[] body) {
			String[] segs = split(rawPath);
			for (int i = 0; i < segs.length; i++) segs[i] = dec(segs[i]);
			// the matching route with the most literal segments wins ("posts/destinations" before
			// "posts/{uuid}"); among equals, the first added
			boolean pathKnown = false;
			Route best = null;
			Map<String, String> bestParams = null;
			int bestLit = -1;
			for (Route rt : routes) {
				Map<String, String> params = match(rt.parts, segs);
				if (params == null) continue;
				pathKnown = true;
				if (!rt.method.equals(method)) continue;
				int lit = rt.parts.length - params.size();
				if (lit > bestLit) {
					best = rt;
					bestParams = params;
					bestLit = lit;
				}
			}
			if (best != null) {
				Req r = new Req(method, "/" + String.join("/", segs), rawQuery, headers, body, store);
				r.params.putAll(bestParams);
				try {
					Object out;
					synchronized (store) {
						out = best.h.handle(r);
					}
					return out instanceof Resp ? (Resp) out : new Resp(200, out);
				} catch (Fail f) {
					return new Resp(f.status, f.body);
				} catch (Exception e) {
					e.printStackTrace();
					JsonObject o = new JsonObject();
					o.addProperty("detail", String.valueOf(e));
					return new Resp(500, o);
				}
			}
			JsonObject o = new JsonObject();
			o.addProperty("detail", "Not found.");
			return new Resp(pathKnown ? 405 : 404, o);
		}

		private static Map<String, String> match(String[] pat, String[] segs) {
			if (pat.length != segs.length) return null;
			Map<String, String> params = new LinkedHashMap<>();
			for (int i = 0; i < pat.length; i++) {
				String p = pat[i];
				if (p.startsWith("{") && p.endsWith("}")) params.put(p.substring(1, p.length() - 1), segs[i]);
				else if (!p.equals(segs[i])) return null;
			}
			return params;
		}

		/** Serves this router on 127.0.0.1:port (0 = a free port); returns the started server. */
		public HttpServer serve(int port) throws IOException {
			HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			s.createContext("/", this::exchange);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stubserver-http");
				t.setDaemon(true);
				return t;
			}));
			s.start();
			return s;
		}

		private void exchange(HttpExchange ex) throws IOException {
			try {
				byte[] body = readAll(ex.getRequestBody());
				// the raw path keeps %2F inside a segment apart from real slashes; a request line "//a/b"
				// parses as authority "a" and path "/b", so the authority is put back in front
				java.net.URI uri = ex.getRequestURI();
				String path = uri.getRawPath() == null ? "/" : uri.getRawPath();
				if (uri.getScheme() == null && uri.getRawAuthority() != null) path = "/" + uri.getRawAuthority() + path;
				Resp resp = dispatch(ex.getRequestMethod().toUpperCase(), path,
						ex.getRequestURI().getRawQuery(), ex.getRequestHeaders(), body);
				byte[] out;
				if (resp.body == null) out = new byte[0];
				else if (resp.body instanceof byte[]) out = (byte[]) resp.body;
				else if (resp.body instanceof String) out = ((String) resp.body).getBytes(StandardCharsets.UTF_8);
				else out = GSON.toJson(resp.body).getBytes(StandardCharsets.UTF_8);
				if (!(resp.body instanceof byte[]))
					ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				ex.getResponseHeaders().set("X-Server-Time", Tickets.iso(new java.util.Date()));
				for (Map.Entry<String, String> h : resp.headers.entrySet())
					ex.getResponseHeaders().set(h.getKey(), h.getValue());
				if (Servers.verbose)
					System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + resp.status);
				boolean noBody = "HEAD".equals(ex.getRequestMethod()) || resp.status == 204 || resp.status == 304;
				ex.sendResponseHeaders(resp.status, noBody ? -1 : (out.length == 0 ? -1 : out.length));
				if (!noBody && out.length > 0) {
					try (OutputStream os = ex.getResponseBody()) {
						os.write(out);
					}
				}
			} finally {
				ex.close();
			}
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
		return bo.toByteArray();
	}

	private Http() {
	}
}
