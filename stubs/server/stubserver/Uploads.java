/*
 * Replaces the main API's media storage: bytes of uploaded photos, served back at media/photos/{id}.jpg.
 */
package stubserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Uploads {
	private static final Map<Integer, byte[]> FILES = new ConcurrentHashMap<>();

	static void routes(Http.Router r) {
		r.on("GET /media/photos/{file}", req -> {
			byte[] b = FILES.get(Integer.parseInt(req.p("file").replaceAll("\\D", "")));
			if (b == null) throw Http.fail(404, "Not found.");
			Http.Resp resp = Http.status(200, b);
			resp.headers.put("Content-Type", "image/jpeg");
			return resp;
		});
	}

	static void put(int id, byte[] bytes) {
		FILES.put(id, bytes);
	}

	private Uploads() {
	}
}
