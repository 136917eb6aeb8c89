// Stand-in for Google's Documents List API v3 (https://docs.google.com/feeds/) as far as the
// memo sync uses it: folders and documents kept in memory; folder feeds, folder creation, uploads
// (Slug, raw bytes) that become documents holding the image, DELETE with If-Match, the HTML export
// of a document (its text lines as paragraphs, its image linked back here) and the images.
// Feeds need the signed-in account's Authorization header; images and the test door do not.
// Test door, for a change made on the server side: POST /feeds/test/document?folder=TITLE&title=T&text=LINES
// adds a document to the root folder of that title, ?docId=ID&text=LINES[&title=T] changes one;
// a non-empty body becomes its image. Either moves its updated time on and answers its id.
// GET /feeds/test/documents lists every item as resourceId, parent title (or root), title and etag.
package googlehosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

class DocsList implements HttpHandler {

	private static final String FULL = "/feeds/default/private/full/";
	private static final String NS = " xmlns=\"http://www.w3.org/2005/Atom\" xmlns:gd=\"http://schemas.google.com/g/2005\"";

	private static class Item {
		String id, kind, parent, title, etag, text = "";
		long updated;
		byte[] image;
	}

	private final String authorization;
	private final Map<String, Item> items = new LinkedHashMap<String, Item>();
	private int next;

	DocsList(String account) {
		authorization = "GoogleLogin auth=" + SignIn.token(account);
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
		String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort();
		byte[] body = body(exchange);
		if (path.startsWith("/feeds/files/") && items.containsKey(path.substring(13)) && items.get(path.substring(13)).image != null) {
			send(exchange, 200, "image/jpeg", items.get(path.substring(13)).image);
		} else if (path.equals("/feeds/test/document") && "POST".equals(method)) {
			Item doc = query.containsKey("docId") ? items.get(query.get("docId")) : add("document", folder(query.get("folder")), null);
			if (doc == null) {
				send(exchange, 404, "text/plain", "No such document\n");
				return;
			}
			doc.title = query.containsKey("title") ? query.get("title") : doc.title;
			doc.text = query.containsKey("text") ? query.get("text") : doc.text;
			doc.image = body.length > 0 ? body : doc.image;
			if (query.containsKey("docId")) {
				touch(doc);
			}
			send(exchange, 200, "text/plain", doc.id);
		} else if (path.equals("/feeds/test/documents")) {
			StringBuilder list = new StringBuilder();
			for (Item item : items.values()) {
				String parent = items.containsKey(item.parent) ? items.get(item.parent).title : item.parent;
				list.append(item.kind + ":" + item.id + "\t" + parent + "\t" + item.title + "\t" + item.etag + "\n");
			}
			send(exchange, 200, "text/plain; charset=UTF-8", list.toString());
		} else if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			send(exchange, 401, "text/plain", "Error=AuthRequired\n");
		} else if (path.equals("/feeds/download/documents/Export") && "GET".equals(method) && items.containsKey(query.get("docId"))) {
			send(exchange, 200, "text/html; charset=UTF-8", export(items.get(query.get("docId")), base));
		} else if (path.startsWith(FULL) || path.equals(FULL.substring(0, FULL.length() - 1))) {
			full(exchange, method, path.substring(Math.min(path.length(), FULL.length())).replaceAll("/$", ""), body, base);
		} else {
			send(exchange, 404, "text/plain", "Not found\n");
		}
	}

	/** Requests under /feeds/default/private/full/; rest has no trailing slash. */
	private void full(HttpExchange exchange, String method, String rest, byte[] body, String base) throws IOException {
		Matcher contents = Pattern.compile("folder:([^/]+)/contents(/-/folder)?").matcher(rest);
		Matcher resource = Pattern.compile("(document|folder):([^/]+)").matcher(rest);
		String xml = new String(body, StandardCharsets.UTF_8);
		if ("GET".equals(method) && contents.matches() && (contents.group(1).equals("root") || items.containsKey(contents.group(1)))) {
			// The whole folder comes in one feed, with no paging and no query parameters read, and
			// each entry lacks the real feed's content, author and further links.
			StringBuilder feed = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><feed" + NS + "><id>" + base + FULL + rest
					+ "</id><title>Contents</title><updated>" + time(System.currentTimeMillis()) + "</updated>");
			for (Item item : items.values()) {
				if (item.parent.equals(contents.group(1)) && (contents.group(2) == null || item.kind.equals("folder"))) {
					feed.append(entry(item, base, ""));
				}
			}
			send(exchange, 200, "application/atom+xml; charset=UTF-8", feed.append("</feed>").toString());
		} else if ("POST".equals(method) && rest.isEmpty() && xml.matches("(?s).*term=[\"'][^\"']*#folder[\"'].*")) {
			Matcher title = Pattern.compile("(?s)<title[^>]*>(.*?)</title>").matcher(xml);
			// Only these three entities are undone, where an XML parser would decode every entity
			// and CDATA.
			String name = title.find() ? title.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "Untitled";
			created(exchange, add("folder", "root", name), base);
		} else if ("POST".equals(method) && contents.matches() && contents.group(2) == null && items.containsKey(contents.group(1))) {
			String slug = exchange.getRequestHeaders().getFirst("Slug");
			Item doc = add("document", contents.group(1), slug == null ? "Untitled" : URLDecoder.decode(slug.replace("+", "%2B"), "UTF-8"));
			doc.image = body;
			created(exchange, doc, base);
		} else if ("DELETE".equals(method) && resource.matches()) {
			Item item = items.get(resource.group(2));
			String ifMatch = exchange.getRequestHeaders().getFirst("If-Match");
			if (item == null || !item.kind.equals(resource.group(1))) {
				send(exchange, 404, "text/plain", "Not found\n");
			} else if (ifMatch != null && !ifMatch.equals("*") && !ifMatch.equals(item.etag)) {
				send(exchange, 412, "text/plain", "Etags do not match\n");
			} else {
				// The item is removed outright here, whereas the real API moves it to the trash
				// unless delete=true is given.
				items.remove(item.id);
				send(exchange, 200, "text/plain", "");
			}
		} else {
			send(exchange, 404, "text/plain", "Not found\n");
		}
	}

	private Item add(String kind, String parent, String title) {
		Item item = new Item();
		item.id = (kind.equals("folder") ? "F" : "D") + ++next;
		item.kind = kind;
		item.parent = parent;
		item.title = title;
		touch(item);
		items.put(item.id, item);
		return item;
	}

	/** A new updated time, a later second than the last one, and a new etag. */
	private void touch(Item item) {
		item.updated = Math.max(System.currentTimeMillis(), item.updated + 1000);
		item.etag = "\"E" + ++next + "\"";
	}

	/** The id of the root folder of that title, made if missing. */
	private String folder(String title) {
		for (Item item : items.values()) {
			if (item.kind.equals("folder") && item.parent.equals("root") && item.title.equals(title)) {
				return item.id;
			}
		}
		return add("folder", "root", title).id;
	}

	private void created(HttpExchange exchange, Item item, String base) throws IOException {
		send(exchange, 201, "application/atom+xml; charset=UTF-8", "<?xml version='1.0' encoding='UTF-8'?>" + entry(item, base, NS));
	}

	private static String entry(Item item, String base, String ns) {
		String resourceId = item.kind + ":" + item.id;
		return "<entry" + ns + " gd:etag=\"" + escape(item.etag) + "\"><id>" + base + "/feeds/id/" + resourceId + "</id><title>"
				+ escape(item.title) + "</title><updated>" + time(item.updated) + "</updated><gd:resourceId>" + resourceId
				+ "</gd:resourceId><category scheme=\"http://schemas.google.com/g/2005#kind\" term=\"http://schemas.google.com/docs/2007#"
				+ item.kind + "\" label=\"" + item.kind + "\"/><link rel=\"edit\" href=\"" + base + FULL + resourceId + "\"/></entry>";
	}

	private static String export(Item doc, String base) {
		StringBuilder html = new StringBuilder("<html><body>\n");
		for (String line : doc.text.isEmpty() ? new String[0] : doc.text.split("\n")) {
			html.append("<p>").append(escape(line)).append("</p>\n");
		}
		if (doc.image != null) {
			html.append("<p><img src=\"").append(base).append("/feeds/files/").append(doc.id).append("\" alt=\"\"></p>\n");
		}
		return html.append("</body></html>\n").toString();
	}

	private static String time(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The request body, un-gzipped when sent so. */
	static byte[] body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		return in.readAllBytes();
	}

	/** Decoded name=value pairs of a query string or form. */
	static Map<String, String> params(String encoded) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
			int eq = pair.indexOf('=');
			params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
