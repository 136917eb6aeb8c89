// Stand-in for Google's maps host: the place search (GET /maps?q=...&output=kml) answers the places
// of stubs/googlehosts/places.txt (read from the working directory) whose names contain the query,
// as KML; the directions (GET or POST /maps/api/directions/json?origin=lat,lon&destination=lat,lon)
// answer a route from origin to destination (first along the origin's latitude, then along the
// destination's longitude) in Google's encoded polyline, or status INVALID_REQUEST.
package googlehosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MapsHandler implements HttpHandler {

	private final List<String> places;

	public MapsHandler() throws IOException {
		places = Files.readAllLines(Paths.get("stubs/googlehosts/places.txt"), StandardCharsets.UTF_8);
	}

	public void handle(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		Map<String, String> query = DocsList.params(exchange.getRequestURI().getRawQuery());
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/maps/api/directions/json")) {
			DocsList.send(exchange, 200, "application/json; charset=UTF-8", directions(query.get("origin"), query.get("destination")));
		} else if (path.equals("/maps") && query.get("q") != null) {
			DocsList.send(exchange, 200, "application/vnd.google-earth.kml+xml; charset=UTF-8", search(query.get("q")));
		} else {
			DocsList.send(exchange, 400, "text/plain; charset=UTF-8", "bad request");
		}
	}

	/** KML with one Placemark a line, the shape the app reads. */
	private String search(String q) {
		StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml><Document>\n");
		for (String line : places) {
			String[] f = line.split("\t");
			if (line.startsWith("#") || f.length < 3 || !f[2].toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT))) {
				continue;
			}
			String name = f[2].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			kml.append("<Placemark><name>").append(name).append("</name><Point><coordinates>")
					.append(f[1]).append(',').append(f[0]).append(",0</coordinates></Point></Placemark>\n");
		}
		return kml.append("</Document></kml>\n").toString();
	}

	private String directions(String origin, String destination) {
		double[] from = latLon(origin), to = latLon(destination);
		// Only lat,lon pairs are read, while the real service also geocodes addresses, which here
		// give INVALID_REQUEST.
		if (from == null || to == null) {
			return "{\"status\":\"INVALID_REQUEST\",\"routes\":[]}";
		}
		double[][] route = { from, { from[0], to[1] }, to };
		StringBuilder points = new StringBuilder();
		long lat = 0, lon = 0;
		for (double[] p : route) {
			long pLat = Math.round(p[0] * 1e5), pLon = Math.round(p[1] * 1e5);
			encode(points, pLat - lat);
			encode(points, pLon - lon);
			lat = pLat;
			lon = pLon;
		}
		// Only the overview polyline is given, whereas the real answer also has legs, steps,
		// bounds and a summary.
		return "{\"status\":\"OK\",\"routes\":[{\"copyrights\":\"Map data: stand-in server\","
				+ "\"overview_polyline\":{\"points\":\"" + points.toString().replace("\\", "\\\\") + "\"}}]}";
	}

	private static double[] latLon(String s) {
		try {
			String[] f = s.split(",");
			return new double[] { Double.parseDouble(f[0]), Double.parseDouble(f[1]) };
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Google's polyline encoding of one value: zig-zag sign, then 5-bit chunks, low first, plus 63. */
	private static void encode(StringBuilder out, long value) {
		long v = value < 0 ? ~(value << 1) : value << 1;
		while (v >= 0x20) {
			out.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		out.append((char) (v + 63));
	}
}
