/*
 * Replaces the app's servers for the start command and the tests: starts the main API replacement
 * (and the other servers registered below) in this process on 127.0.0.1, sharing one Store.
 *
 * Usage:
 *   Map<String, String> urls = Servers.startAll(new File("stubs/server/data.json"));
 *     -> default-SharedPreferences key -> base URL, e.g. "api" -> "http://127.0.0.1:41234/";
 *        write them into <package>_preferences.xml before the app starts.
 *   Servers.store()     the shared Store (accounts, tokens, confirmation codes: store().code(login, type)).
 *   Servers.stopAll()   stops what startAll started.
 *   Standalone: mvn -q test-compile exec:java -Dexec.args="--port 8080 --data stubs/server/data.json [--verbose]"
 *     main API on 8080, further servers on 8081, 8082 ... (in the order they are registered).
 *
 * Adding a server or routes (other helpers): routes of the main API go into the same Router
 * ("api" below: one line `YourArea.routes(api);`); a server of its own gets a port from port(base, n)
 * and one line `urls.put("api-xyz", ...)`. Http.Router: r.on("GET /path/{id}", req -> result);
 * req.me() is the signed-in user (401 otherwise), req.p/q/obj/body read the request, Http.fail/
 * fieldError/error answer with an error status. Handlers run holding the Store's lock.
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Servers {
	static volatile boolean verbose;
	private static Store store;
	private static final List<Runnable> stoppers = new ArrayList<>();

	/** Starts every server on free ports. */
	public static Map<String, String> startAll(File data) throws IOException {
		return startAll(data, 0);
	}

	/** Starts every server; basePort 0 takes free ports, else basePort, basePort+1, ... */
	public static synchronized Map<String, String> startAll(File data, int basePort) throws IOException {
		store = Store.load(data);
		Map<String, String> urls = new LinkedHashMap<>();

		Http.Router api = new Http.Router(store);
		Chat.routes(api); // before MainApi: the main API's chat calls make and leave chats of the chat server
		MainApi.routes(api);
		Tickets.routes(api);
		Games.routes(api);
		Shop.routes(api);
		ShopPublic.routes(api);
		// other areas of the main API: one line each, e.g. Tickets.routes(api);

		urls.put("api", url(serve(api, port(basePort, 0))));
		// other servers: urls.put("api-chat", ...port(basePort, 1)...);
		urls.put("api-chat", Chat.serve(store, port(basePort, 1)));
		urls.put("api-maps", Maps.serve(store, port(basePort, 2)));
		urls.put("api-geocoder", Places.geocoder(store, port(basePort, 3)));
		urls.put("api-tomtom", Places.tomtom(store, port(basePort, 4)));
		urls.put("api-googlemaps", Places.google(store, port(basePort, 5)));
		return urls;
	}

	/** Port n of a run: 0 (free port) when basePort is 0. */
	public static int port(int basePort, int n) {
		return basePort == 0 ? 0 : basePort + n;
	}

	/** Serves router on port and remembers it for stopAll(). */
	public static HttpServer serve(Http.Router router, int port) throws IOException {
		HttpServer s = router.serve(port);
		addStopper(() -> s.stop(0));
		return s;
	}

	public static String url(HttpServer s) {
		return "http://127.0.0.1:" + s.getAddress().getPort() + "/";
	}

	public static synchronized void addStopper(Runnable r) {
		stoppers.add(r);
	}

	public static synchronized void stopAll() {
		for (Runnable r : stoppers) r.run();
		stoppers.clear();
	}

	public static Store store() {
		return store;
	}

	public static void main(String[] args) throws IOException {
		int port = 8080;
		File data = new File("stubs/server/data.json");
		for (int i = 0; i < args.length; i++) {
			if ("--port".equals(args[i])) port = Integer.parseInt(args[++i]);
			else if ("--data".equals(args[i])) data = new File(args[++i]);
			else if ("--verbose".equals(args[i])) verbose = true;
		}
		Map<String, String> urls = startAll(data, port);
		for (Map.Entry<String, String> e : urls.entrySet())
			System.out.println(e.getKey() + " = " + e.getValue());
		// the servers' threads are daemons: keep the process alive
		try {
			Thread.currentThread().join();
		} catch (InterruptedException ignore) {
		}
	}

	private Servers() {
	}
}
