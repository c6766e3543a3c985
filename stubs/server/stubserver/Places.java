/*
 * Replaces the app's geocoder (default-SharedPreferences key "api-geocoder"; apigeocoder/retrofit/
 * AppicGeocoderClient: GET /v1.0/autocomplete/city?term) and the TomTom search API (key "api-tomtom";
 * api/tomtom/retrofit/TomTomClient: GET /search/2/search/{term}.json, GET /search/2/reverseGeocode/{lon},{lat}.json),
 * answering from the places of the data file.
 * Google's geocoding too (key "api-googlemaps", its endpoint URL; api/APIGoogleMapsClient: GET /maps/api/geocode/json?address).
 * Data file key "places": [{"type": "city"|"poi", "name", "street", "number", "postal_code", "city" (of a poi),
 * "province", "country" (ISO code), "lat", "lon"}].
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import static stubserver.Accounts.str;
import static stubserver.MainApi.empty;
import static stubserver.MainApi.obj;

final class Places {
	/** Starts the geocoder on port; returns its base URL. */
	static String geocoder(Store store, int port) throws java.io.IOException {
		Http.Router r = new Http.Router(store);
		r.on("GET /v1.0/autocomplete/city", req -> {
			JsonArray data = new JsonArray();
			for (JsonObject p : match(req.store, req.q("term"), "city", null, null, 10))
				data.add(obj("city", str(p, "name"), "country", str(p, "country"), "province", str(p, "province"),
						"lat", num(p, "lat"), "lon", num(p, "lon")));
			return obj("data", data);
		});
		return Servers.url(Servers.serve(r, port));
	}

	/** Starts the TomTom search replacement on port; returns its base URL. */
	static String tomtom(Store store, int port) throws java.io.IOException {
		Http.Router r = new Http.Router(store);
		// TomTom's fuzzy search needs a key parameter, answers with a "summary" object next to
		// "results", and matches loosely. This stub reads no key and ignores every parameter but
		// idxSet, language, lat, lon and limit. It sends no summary, and a place matches only
		// where one of its stored names, or a word in them, starts with the term.
		r.on("GET /search/2/search/{term}", req -> {
			String idx = req.q("idxSet") == null ? "Geo,POI" : req.q("idxSet");
			Locale lang = Locale.forLanguageTag(req.q("language") == null ? "en" : req.q("language"));
			String lat = req.q("lat"), lon = req.q("lon");
			double[] near = lat == null || lon == null ? null : new double[]{Double.parseDouble(lat), Double.parseDouble(lon)};
			JsonArray results = new JsonArray();
			for (JsonObject p : match(req.store, req.p("term").replaceFirst("\\.json$", ""), null, idx, near, req.qInt("limit", 10))) {
				boolean city = "city".equals(str(p, "type"));
				JsonObject o = obj("type", city ? "Geography" : "POI", "id", str(p, "type") + ":" + str(p, "name"),
						"address", address(p, lang), "position", obj("lat", num(p, "lat"), "lon", num(p, "lon")));
				if (city) o.addProperty("entityType", "Municipality");
				else o.add("poi", obj("name", str(p, "name")));
				results.add(o);
			}
			return obj("results", results);
		});
		// TomTom's reverse geocoding lists its matches under "addresses" beside a "summary", can
		// give street-level addresses, and writes position as latitude,longitude. This stub
		// answers under "results" with at most the nearest stored city within 50 km, and writes
		// position as longitude,latitude.
		r.on("GET /search/2/reverseGeocode/{position}", req -> {
			String[] ll = req.p("position").replaceFirst("\\.json$", "").split(",");
			double lon = Double.parseDouble(ll[0]), lat = Double.parseDouble(ll[1]);
			JsonArray results = new JsonArray();
			JsonObject best = null;
			for (JsonElement e : req.store.list("places"))
				if ("city".equals(str(e.getAsJsonObject(), "type")) && (best == null || km(e.getAsJsonObject(), lat, lon) < km(best, lat, lon)))
					best = e.getAsJsonObject();
			// a place further than 50 km away is not this point's address
			if (best != null && km(best, lat, lon) <= 50)
				results.add(obj("position", lon + "," + lat, "address", address(best, Locale.ENGLISH)));
			return obj("results", results);
		});
		return Servers.url(Servers.serve(r, port));
	}

	/** Starts the Google geocoding replacement on port; returns its endpoint URL. */
	static String google(Store store, int port) throws java.io.IOException {
		Http.Router r = new Http.Router(store);
		// Google's geocoding needs an API key and adds a top-level "status" such as OK or
		// ZERO_RESULTS, plus fields like formatted_address. This stub reads no key and never sends
		// a status. It gives at most one city, with only a locality and a country component.
		r.on("GET /maps/api/geocode/json", req -> {
			JsonArray results = new JsonArray();
			for (JsonObject p : match(req.store, req.q("address"), "city", null, null, 1)) {
				String code = str(p, "country");
				results.add(obj("geometry", obj("location", obj("lat", num(p, "lat"), "lng", num(p, "lon"))), "address_components", new JsonObject[]{
						obj("long_name", str(p, "name"), "short_name", str(p, "name"), "types", new String[]{"locality", "political"}),
						obj("long_name", new Locale("", code).getDisplayCountry(Locale.ENGLISH), "short_name", code, "types", new String[]{"country", "political"})}));
			}
			return obj("results", results);
		});
		return Servers.url(Servers.serve(r, port)) + "maps/api/geocode/json";
	}

	/**
	 * Places of type (or of TomTom's index set: Geo = cities, POI/PAD/Addr/Str = points of interest) whose
	 * name, city or street (or a word of it) starts with term; nearest first when near is given.
	 */
	private static List<JsonObject> match(Store store, String term, String type, String idxSet, double[] near, int limit) {
		List<JsonObject> out = new ArrayList<>();
		String t = plain(term);
		if (t.isEmpty()) return out;
		for (JsonElement e : store.list("places")) {
			JsonObject p = e.getAsJsonObject();
			boolean city = "city".equals(str(p, "type"));
			if (type != null && !type.equals(str(p, "type"))) continue;
			if (idxSet != null && !(city ? idxSet.contains("Geo") : idxSet.matches(".*(POI|PAD|Addr|Str).*"))) continue;
			if (rank(p, t) < 2) out.add(p);
		}
		Comparator<JsonObject> c = Comparator.comparingInt(p -> rank(p, t));
		if (near != null) c = c.thenComparingDouble(p -> km(p, near[0], near[1]));
		out.sort(c);
		return out.subList(0, Math.min(Math.max(limit, 0), out.size()));
	}

	/** 0: a name starts with t, 1: one of its words does, 2: no match. */
	private static int rank(JsonObject p, String t) {
		int best = 2;
		for (String f : new String[]{"name", "city", "street"}) {
			String v = plain(str(p, f));
			if (v.startsWith(t)) return 0;
			if ((" " + v).contains(" " + t)) best = 1;
		}
		return best;
	}

	private static String plain(String s) {
		return s == null ? "" : Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
	}

	/** TomTom's Address of a place, country named in lang. */
	private static JsonObject address(JsonObject p, Locale lang) {
		boolean city = "city".equals(str(p, "type"));
		String code = str(p, "country"), town = city ? str(p, "name") : str(p, "city");
		Locale c = new Locale("", code == null ? "" : code);
		String street = empty(str(p, "street")) ? null : (str(p, "street") + (empty(str(p, "number")) ? "" : " " + str(p, "number")));
		String free = city ? town : String.join(", ", nonEmpty(street, (Store.nz(str(p, "postal_code")) + " " + Store.nz(town)).trim()));
		return obj("freeformAddress", free, "streetName", str(p, "street"), "streetNumber", str(p, "number"),
				"streetNameAndNumber", street, "postalCode", str(p, "postal_code"), "municipality", town,
				"countrySubdivision", str(p, "province"), "countryCode", code, "country", code == null ? null : c.getDisplayCountry(lang),
				"countryCodeISO3", code == null ? null : c.getISO3Country());
	}

	private static List<String> nonEmpty(String... s) {
		List<String> l = new ArrayList<>();
		for (String x : s)
			if (!empty(x)) l.add(x);
		return l;
	}

	private static double num(JsonObject o, String f) {
		JsonElement e = o.get(f);
		return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
	}

	/** Great-circle distance in km from p to lat/lon. */
	private static double km(JsonObject p, double lat, double lon) {
		double dLat = Math.toRadians(num(p, "lat") - lat), dLon = Math.toRadians(num(p, "lon") - lon);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(num(p, "lat"))) * Math.pow(Math.sin(dLon / 2), 2);
		return 12742 * Math.asin(Math.sqrt(a));
	}

	private Places() {
	}
}
